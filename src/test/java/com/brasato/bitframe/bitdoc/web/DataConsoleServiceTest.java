package com.brasato.bitframe.bitdoc.web;

import com.brasato.adminbuilder.dao.Payment;
import com.brasato.adminbuilder.dao.User;
import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.dao.DataConsoleSystemAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.dao.DataModuleReference;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 23: the types a user syncs
 */
public class DataConsoleServiceTest {

    @Test
    void syncGivesTheUsersAllowedTypesPlusModuleReferencesEachTime() {
        AccessPolicy policy = new AccessPolicy();
        policy.addDataType(User.class);
        policy.addDataType(Payment.class);
        DataConsole console = new DataConsole("sync.test", "Sync", null, policy, User.class);
        DataConsoleService service = new DataConsoleService() {
            {
                website = console;
            }

            @Override
            public void processRequest(com.brasato.bitframe.dao.Loginable user) {
            }
        };
        DataConsoleService.Sync sync = service.new Sync();
        DataConsoleUser paymaster = new DataConsoleUser();
        paymaster.userDepartment = "10014";

        assertEquals(0, sync.getPublicTypes().length);
        assertEquals(List.of(Payment.class, DataModuleReference.class), List.of(sync.getUserTypes(paymaster)));
        DataConsoleSystemAdmin admin = new DataConsoleSystemAdmin();
        sync.getUserTypes(admin);
        assertEquals(List.of(User.class, Payment.class, DataModuleReference.class), List.of(sync.getUserTypes(admin)));
        assertEquals(List.of(User.class, Payment.class), policy.getAllModules());
    }
}
