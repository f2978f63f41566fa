/*
 * Tests the list of types that DataConsoleService.Sync hands a user. The sync helper builds an
 * anonymous service whose instance initializer sets website, then creates the inner Sync from it.
 * With a policy holding User and Payment, a department-scoped user gets Payment, an admin gets
 * both, and each list ends with DataModuleReference. Repeated calls must not add that type again,
 * and must not change the policy. The second half starts the real server and checks that its
 * console lists no type twice.
 */
package com.brasato.bitframe.bitdoc.web;

import com.brasato.adminbuilder.AdminConsoleServer;
import com.brasato.adminbuilder.dao.Payment;
import com.brasato.adminbuilder.dao.User;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.dao.DataConsoleSystemAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.dao.DataModuleReference;
import com.brasato.bitframe.web.Website;

import java.util.HashSet;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The types a user syncs
 */
public class DataConsoleServiceTest {

    @Test
    void syncGivesTheUsersAllowedTypesPlusModuleReferencesEachTime() throws Exception {
        AccessPolicy policy = new AccessPolicy();
        policy.addDataType(User.class);
        policy.addDataType(Payment.class);
        // A console with a null database is enough here, because only the policy and the user are
        // read.
        DataConsoleService.Sync sync = sync(new DataConsole("sync.test", "Sync", null, policy, User.class));
        DataConsoleUser paymaster = new DataConsoleUser();
        // This department value gives a list holding Payment and no User, as the assertion below
        // shows.
        paymaster.userDepartment = "10014";

        assertEquals(0, sync.getPublicTypes().length);
        assertEquals(List.of(Payment.class, DataModuleReference.class), List.of(sync.getUserTypes(paymaster)));
        DataConsoleSystemAdmin admin = new DataConsoleSystemAdmin();
        // The result of this first call is thrown away, so that the next assertion shows a second
        // call does not append DataModuleReference again.
        sync.getUserTypes(admin);
        assertEquals(List.of(User.class, Payment.class, DataModuleReference.class), List.of(sync.getUserTypes(admin)));
        // Adding DataModuleReference to the sync list leaves the policy's own module list
        // unchanged.
        assertEquals(List.of(User.class, Payment.class), policy.getAllModules());

        // the console as the start registers it names no type twice
        System.setProperty("adminconsole.settings", "src/test/resources/test.properties");
        // Port 0 binds to a free port. The server is stopped in finally, so a failed assertion
        // does not leave it running.
        Server server = AdminConsoleServer.start(0);
        try {
            List<Class> types = List.of(sync(Application.getWebsite("adminconsole.brasato.com")).getUserTypes(admin));
            assertEquals(new HashSet<>(types).size(), types.size(), types.toString());
            assertTrue(types.contains(DataModuleReference.class));
        } finally {
            server.stop();
        }
    }

    /**
     * Sync is an inner class, so it needs an enclosing service instance, and its website field is
     * set in the anonymous subclass's initializer before Sync is created.
     */
    private static DataConsoleService.Sync sync(Website console) {
        DataConsoleService service = new DataConsoleService() {
            {
                website = console;
            }

            @Override
            public void processRequest(com.brasato.bitframe.dao.Loginable user) {
            }
        };
        return service.new Sync();
    }
}
