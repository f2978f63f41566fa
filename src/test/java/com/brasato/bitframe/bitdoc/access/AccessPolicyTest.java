/*
 * Checks the rules AccessPolicy applies per department code: listing, adding, modifying,
 * importing, list restrictions and staff-asset restrictions. It also checks how module labels are
 * grouped and how the console user classes override the department rules. Asset is a local model
 * whose annotations name viewer and administrative departments and whose lock is a plain field.
 * Several steps register viewers, modifiers or module groups through static AccessPolicy methods
 * before the checks that depend on them.
 */
package com.brasato.bitframe.bitdoc.access;

import com.brasato.adminbuilder.dao.Payment;
import com.brasato.adminbuilder.dao.User;
import com.brasato.bitframe.annotations.AllowedDepartment;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.StaffAsset;
import com.brasato.bitframe.annotations.Viewers;
import com.brasato.bitframe.bitdoc.dao.DataConsoleAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleEvent;
import com.brasato.bitframe.bitdoc.dao.DataConsoleMultiClientUser;
import com.brasato.bitframe.bitdoc.dao.DataConsoleSystemAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.dao.DataModule;
import com.brasato.bitframe.bitdoc.dao.OfficeBranch;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Who may list, add, modify and import, grouped module labels and the user-class overrides
 */
public class AccessPolicyTest {

    /**
     * Viewers are department 10014, and staff assets are administered by 10013. Outside that
     * department, an asset is tied to its owner through the owner field.
     */
    @ModelLabels(singular = "Asset", plural = "Assets")
    @Viewers(allowed = @AllowedDepartment(department = "10014"))
    @StaffAsset(administrativeDepartments = @AllowedDepartment(department = "10013"), ownerField = "owner")
    public static class Asset extends DataModule {

        public Integer owner;
        public boolean locked;

        /**
         * Lets a test lock one asset by setting the field, without any database state.
         */
        @Override
        public boolean modificationLocked() {
            return locked;
        }
    }

    @BeforeAll
    static void setUp() {
        System.setProperty("adminconsole.settings", "src/test/resources/test.properties");
    }

    /**
     * Generic so callers get back the same subclass (admin, system admin, multi-client) after
     * setting its department and client.
     */
    static <T extends DataConsoleUser> T user(T user, String department, Integer clientId) {
        user.userDepartment = department;
        user.clientId = clientId;
        return user;
    }

    /**
     * Builds an unsaved staff User with only the id and client set; canModify and the asset
     * restriction read these two values.
     */
    static User staff(int id, Integer clientId) {
        User staff = new User();
        staff.id = id;
        staff.clientId = clientId;
        return staff;
    }

    @Test
    void accessByDepartmentGroupedLabelsAndUserClasses() {
        assertTrue(AccessPolicy.canList("10013", User.class));
        assertFalse(AccessPolicy.canList("10014", User.class));
        // T7-VIEWER is named by no annotation, so listing User is refused until it is registered
        // here.
        AccessPolicy.addViewer(User.class, "T7-VIEWER");
        assertTrue(AccessPolicy.canList("T7-VIEWER", User.class));
        assertTrue(AccessPolicy.canAdd("10013", User.class));
        assertTrue(AccessPolicy.canModify("10013", new User()));

        AccessPolicy policy = new AccessPolicy();
        policy.addDataType(User.class);
        policy.addDataType(OfficeBranch.class);
        policy.addDataType(DataConsoleEvent.class);
        // The group is registered on AccessPolicy itself, not on policy. In the grouped labels its
        // id "ACCESS" comes before the default group.
        AccessPolicy.addModuleGroup(new AccessPolicy.ModuleGroup() {
            public String getId() {
                return "ACCESS";
            }

            public String getName() {
                return "Access";
            }

            public String getIcon() {
                return "key";
            }

            public String defaultActiveState() {
                return "active";
            }
        });
        Map<String, Map> grouped = policy.getGroupedModuleLabels(null);
        assertEquals(List.of("ACCESS", "bitframe.default.module.group"), List.copyOf(grouped.keySet()));
        Map access = (Map) grouped.get("ACCESS").get("modules");
        assertEquals("Users", ((Map) ((Map) access.get("User")).get("main")).get("label"));
        // Of the three added types, only OfficeBranch is listed in the default group;
        // DataConsoleEvent appears in neither asserted key list.
        assertEquals(List.of("OfficeBranch"), List.copyOf(((Map) grouped.get("bitframe.default.module.group").get("modules")).keySet()));
        // Filtered by department: 10013 sees only User among the added types.
        assertEquals(List.of("User"), List.copyOf(policy.getModuleLabels("10013").keySet()));

        // Department 10014 alone cannot list User (asserted earlier), yet this admin can. The
        // admin may modify staff of its own client 1 but not of client 2.
        DataConsoleAdmin admin = user(new DataConsoleAdmin(), "10014", 1);
        assertTrue(admin.canList(User.class));
        assertFalse(admin.canList(Payment.class));
        assertTrue(admin.canModify(staff(1, 1)));
        assertFalse(admin.canModify(staff(2, 2)));
        // A multi-client user with no client still lists User through department 10014.
        assertTrue(user(new DataConsoleMultiClientUser(), "10014", null).canList(User.class));
        // A system admin with no department and no client can still add Payment.
        assertTrue(user(new DataConsoleSystemAdmin(), null, null).canAdd(Payment.class));
    }

    @Test
    void ordinaryUserCanModifyIsRefusedByExpiry() {
        DataConsoleUser user = user(new DataConsoleUser(), "10013", 1);
        // the department may modify users of its client, yet the fixed 2020 date refuses it
        assertTrue(AccessPolicy.canModify("10013", staff(1, 1)));
        assertFalse(user.canModify(staff(1, 1)));
        // The system admin is not stopped by the date check that refuses the ordinary user.
        assertTrue(new DataConsoleSystemAdmin().canModify(staff(1, 1)));
    }

    @Test
    void ordinaryUserCanImportIsRefusedByExpiry() {
        // Payment names 10013 as importer; both expiry checks refuse
        assertFalse(AccessPolicy.canImport("10013", Payment.class));
        assertFalse(user(new DataConsoleUser(), "10013", 1).canImport(Payment.class));
        // The system admin imports Payment even though both department-level and user-level checks
        // refuse 10013.
        assertTrue(new DataConsoleSystemAdmin().canImport(Payment.class));
    }

    @Test
    void departmentRulesRefuseWhatTheyDoNotName() {
        assertFalse(AccessPolicy.canList("10013", OfficeBranch.class));
        assertFalse(AccessPolicy.canAdd("10014", User.class));
        assertFalse(AccessPolicy.canModify("10014", new User()));
        // 10014, a named viewer, gets no restriction; 10013 gets one, rendered "Asset.id=null".
        assertTrue(AccessPolicy.listRestrictions("10014", Asset.class).isEmpty());
        assertEquals("Asset.id=null", AccessPolicy.listRestrictions("10013", Asset.class).get(0).toString());
        Asset locked = new Asset();
        locked.locked = true;
        // Grants 10014 modify rights on Asset; modificationLocked still refuses the locked
        // instance.
        AccessPolicy.addModifyer(Asset.class, "10014");
        assertTrue(AccessPolicy.canModify("10014", new Asset()));
        assertFalse(AccessPolicy.canModify("10014", locked));
    }

    @Test
    void staffAssetsAreRestrictedToTheirOwnerOutsideAdministrativeDepartments() {
        DataConsoleUser clerk = user(new DataConsoleUser(), "10014", 1);
        // Clerk 10014 is outside the administrative department, so the restriction pins owner to
        // the staff id, 7. Without a staff record it renders as id=null.
        assertEquals("Asset.owner=7", AccessPolicy.staffAssetRestriction(staff(7, 1), clerk, Asset.class, null).toString());
        assertEquals("Asset.id=null", AccessPolicy.staffAssetRestriction(null, clerk, Asset.class, null).toString());
        // Users in the administrative department 10013 and system admins get no restriction
        // (null).
        assertNull(AccessPolicy.staffAssetRestriction(staff(7, 1), user(new DataConsoleUser(), "10013", 1), Asset.class, null));
        assertNull(AccessPolicy.staffAssetRestriction(null, new DataConsoleSystemAdmin(), Asset.class, null));
        // For User no restriction is returned, even for the clerk.
        assertNull(AccessPolicy.staffAssetRestriction(null, clerk, User.class, null));
    }
}
