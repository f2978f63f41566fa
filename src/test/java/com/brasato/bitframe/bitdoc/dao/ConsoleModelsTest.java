/*
 * Exercises the console models against the database from DataModuleTest.openDb: change log entries
 * that add, edit and delete Gadget rows, custom action labels and redirect URLs, console user
 * activation and rules, service login tokens, and device binding. Gadget's static change and
 * hard-delete counters show which change log operations reached the model. A change log entry is
 * filled with set calls and then applied, which writes to the database. The tag helper makes names
 * and emails unique across runs, so the lookups by name or email find only this run's rows.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.adminbuilder.dao.User;
import com.brasato.adminbuilder.dao.UserAttachment;
import com.brasato.bitframe.annotations.ActionLabel;
import com.brasato.bitframe.annotations.ActionedObjectLink;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.bitdoc.dao.DataModuleTest.Gadget;
import com.brasato.bitframe.bitdoc.dao.DataModuleTest.NotifyStaff;
import com.brasato.bitframe.bitdoc.staticopts.ChangeLogEntryTypes.EntryType;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.dao.DatabaseObject;
import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.utils.Security;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The change log, custom actions, console users, the service login token and push device binding
 */
public class ConsoleModelsTest {

    @ActionLabel(label = "Close branch")
    @ActionedObjectLink(field = "branch")
    public static class CloseBranch extends CustomAction {

        static int runs;

        @LinkedTo(type = OfficeBranch.class)
        public Integer branch;

        @Override
        public void execute(DatabaseObject actionedObject, ChangeLogEntry changes) {
            runs++;
        }
    }

    static BitframeDatabase db;

    @BeforeAll
    static void setUp() throws Exception {
        db = DataModuleTest.openDb();
    }

    static String tag() {
        // The base-36 nanoTime is a short suffix that keeps names, emails and departments unique
        // across runs.
        return Long.toString(System.nanoTime(), 36);
    }

    /**
     * Every entry here targets Gadget; objectId is null for an add and the row id for edits and
     * deletes.
     */
    static ChangeLogEntry entry(EntryType type, DataConsoleUser by, Integer objectId) {
        ChangeLogEntry entry = ChangeLogEntry.create(type, by);
        entry.objectType = "Gadget";
        entry.objectId = objectId;
        return entry;
    }

    /**
     * An active user of department 10013 and client 4; the client is what the view and
     * service-login checks compare.
     */
    static DataConsoleUser consoleUser(String name, String email, Integer staff) {
        DataConsoleUser user = new DataConsoleUser();
        user.name = name;
        user.email = email;
        user.staff = staff;
        user.userDepartment = "10013";
        user.clientId = 4;
        user.status = DataConsoleUser.Status.STATUS_ACTIVE;
        return user;
    }

    @Test
    void changeLogAppliesAddEditAndDelete() {
        // The counters are static and shared with other tests, so they are reset here to count
        // only this test's operations.
        Gadget.changes = 0;
        Gadget.hardDeletes = 0;
        DataConsoleUser admin = new DataConsoleSystemAdmin();
        admin.id = 1;
        // The added gadget takes client 4 from this admin, as asserted below.
        admin.clientId = 4;
        String name = "Lamp " + tag();
        ChangeLogEntry add = entry(EntryType.ADD, admin, null);
        Gadget draft = new Gadget();
        // Each set call passes the field, the object, the displayed text and the value.
        add.set(draft.dataField("name"), draft, name, name);
        add.set(draft.dataField("qty"), draft, "3", 3);
        add.set(draft.dataField("due"), draft, "Mar 05, 2024", new Date());
        add.apply(null);
        Gadget saved = db.docByFields(Gadget.class, "name", name);
        assertEquals(3, saved.qty);
        assertEquals(4, saved.clientId);
        assertEquals("Mar 05, 2024", saved.renderField("due"));
        assertEquals(name, add.snapshotLabel);
        // The snapshot is JSON text of the saved row, so the quantity shows up as "qty":3.
        assertTrue(add.snapshot.contains("\"qty\":3"));

        ChangeLogEntry edit = entry(EntryType.EDIT, admin, saved.id);
        edit.set(saved.dataField("qty"), saved, "5", 5);
        edit.apply(null);
        assertEquals(5, db.docByFields(Gadget.class, "id", saved.id).qty);

        // A delete needs no fields; it removes the row and counts one hard delete. The add and the
        // edit make up the two changes.
        entry(EntryType.DELETE, admin, saved.id).apply(null);
        assertNull(db.docByFields(Gadget.class, "id", saved.id));
        assertEquals(2, Gadget.changes);
        assertEquals(1, Gadget.hardDeletes);
    }

    @Test
    void changeLogRecordsOnlyRealChangesAndRefusesMismatchedTargets() throws Exception {
        Gadget g = new Gadget();
        g.name = "Lamp";
        g.due = DataModuleTest.ts("2024-03-05 08:00");
        ChangeLogEntry entry = new ChangeLogEntry();
        // A diff is recorded only where the displayed text changes. Same name, same day at another
        // hour, and null to null add nothing.
        entry.set(g.dataField("name"), g, "Lamp", "Lamp");
        entry.set(g.dataField("due"), g, "Mar 05, 2024", DataModuleTest.ts("2024-03-05 17:00"));
        entry.set(g.dataField("qty"), g, null, null);
        assertFalse(entry.hasDiffs());
        // Mar 05 to Mar 06 is the single diff, and its oldValue is the gadget's current due text,
        // "Mar 05, 2024".
        entry.set(g.dataField("due"), g, "Mar 06, 2024", DataModuleTest.ts("2024-03-06 08:00"));
        assertEquals(1, entry.diffs.size());
        assertEquals("Mar 05, 2024", ((ChangeLogEntryDiff) entry.diffs.values().iterator().next()).oldValue);

        Gadget.changes = 0;
        g.create();
        DataConsoleUser admin = new DataConsoleSystemAdmin();
        ChangeLogEntry add = entry(EntryType.ADD, admin, null);
        add.set(g.dataField("name"), g, "Other", "Other");
        // An ADD applied to an already created gadget, and an EDIT whose objectId is g.id + 1,
        // both leave the stored name "Lamp" and count no changes.
        add.apply(g, null);
        ChangeLogEntry edit = entry(EntryType.EDIT, admin, g.id + 1);
        edit.set(g.dataField("name"), g, "Other", "Other");
        edit.apply(g, null);
        assertEquals("Lamp", db.docByFields(Gadget.class, "id", g.id).name);
        assertEquals(0, Gadget.changes);
    }

    @Test
    void customActionUrlsAndLabelsWhileActionsDoNotExecute() {
        OfficeBranch branch = DataModuleTest.branch("Mbeya");
        CloseBranch action = new CloseBranch();
        action.branch = branch.id;
        assertEquals("Close branch", action.getActionLabel());
        // With false, the chain URL is relative; the redirect URL built with true starts with "/".
        // Both end with the ac-suc flag.
        assertEquals("Action successful", action.postActionRedirectMessage(false));
        assertEquals("detail?id=" + branch.id + "&type=OfficeBranch&ac-suc=on", action.postActionChainUrl(false));
        assertEquals("/detail?id=" + branch.id + "&type=OfficeBranch&ac-suc=on", action.postActionRedirectUrl(true));
        assertEquals("Mbeya", action.getActionedObject().toString());
        // The button URL carries the action type and the branch id taken from the field named in
        // ActionedObjectLink.
        assertEquals("/ad-o-ed?type=CloseBranch&branch=" + branch.id, new CustomActionButton("Close", "lock", CloseBranch.class).getUrl(branch));

        NotifyStaff bulk = new NotifyStaff();
        // The bulk action's target type and labels come from User.
        assertEquals("User", bulk.getActionedObjectType());
        assertEquals("Users", bulk.getActionedObjectModelLabels().plural());
        assertEquals("list?type=User&ac-suc=on", bulk.postActionChainUrl(false));

        // the fixed 2020 date stops every action before it executes
        action.afterChange(null, null);
        assertEquals(0, CloseBranch.runs);
        assertFalse(action.executed);
    }

    @Test
    void consoleUserActivationDisablingAndEmailSync() {
        String tag = tag();
        User staff = new User();
        staff.email = "staff" + tag + "@x.test";
        staff.create();
        // Linked to the staff record through its id, but given a different email, so the later
        // sync is visible.
        DataConsoleUser user = consoleUser("Ann Lee", "old" + tag + "@x.test", staff.id);
        user.create();
        // Activation happens in afterChange. It authorises the user, sets a five-character
        // lowercase or digit tempPassword whose hash is stored, and copies the staff email.
        user.afterChange(null, null);
        DataConsoleUser saved = db.docByFields(DataConsoleUser.class, "id", user.id);
        assertTrue(saved.isAuthorised());
        assertTrue(user.tempPassword.matches("[a-z0-9]{5}"));
        assertTrue(Security.passwordMatches(saved, user.tempPassword));
        assertEquals(staff.email, saved.email);

        staff.email = "new" + tag + "@x.test";
        staff.update();
        // The new email reaches the console user only after the staff record's afterChange.
        staff.afterChange(null, null);
        assertEquals(staff.email, db.docByFields(DataConsoleUser.class, "id", user.id).email);

        saved.status = DataConsoleUser.Status.STATUS_DISABLED;
        // Disabling also goes through afterChange, which removes authorisation in the stored row.
        saved.afterChange(null, null);
        assertFalse(db.docByFields(DataConsoleUser.class, "id", user.id).isAuthorised());
    }

    @Test
    void consoleUserInitialsAttachmentsSettingsAndDepartments() {
        // Extra spaces are skipped ("Ann  Lee" gives "AL"), one word is uppercased, and without a
        // name the email's first letter is used.
        assertEquals("AL", consoleUser("Ann  Lee", null, null).getInitials());
        assertEquals("A", consoleUser("ann", null, null).getInitials());
        assertEquals("Z", consoleUser(null, "zed@x.test", null).getInitials());

        DataConsoleUser user = consoleUser("Ann Lee", "ann" + tag() + "@x.test", null);
        // A fresh department means no setting exists until one is created for client 4 and this
        // department.
        user.userDepartment = "T11-" + tag();
        user.create();
        UserAttachment own = new UserAttachment();
        own.clientId = 4;
        UserAttachment other = new UserAttachment();
        other.clientId = 5;
        // Viewing follows clientId: client 4 matches, client 5 does not, and the system admin sees
        // either.
        assertTrue(user.canView(own));
        assertFalse(user.canView(other));
        assertTrue(new DataConsoleSystemAdmin().canView(other));

        assertFalse(user.hasSettings());
        DataConsoleSetting setting = new DataConsoleSetting();
        setting.clientId = 4;
        setting.department = user.userDepartment;
        setting.create();
        assertTrue(user.hasSettings());

        // Registers the label "Managers", so the department field renders it in place of the code.
        DataConsole.addDepartment("10013", "Managers", true);
        user.userDepartment = "10013";
        assertEquals("Managers", user.renderField("userDepartment"));
        assertEquals("Data Entry", user.getOptionsForField("role")[0].name());

        DataConsoleUser peer = consoleUser("Bo", null, null);
        // Issuing service logins needs providesServiceLogins and a peer of the same client; moving
        // the peer to client 5 refuses it again.
        assertFalse(user.canCreateServiceLoginFor(peer));
        user.providesServiceLogins = true;
        assertTrue(user.canCreateServiceLoginFor(peer));
        peer.clientId = 5;
        assertFalse(user.canCreateServiceLoginFor(peer));
    }

    @Test
    void serviceLoginTokenIsRandomAndExpiresInThreeHours() {
        DataConsoleServiceLoginToken token = new DataConsoleServiceLoginToken();
        token.init();
        // 3 × 3600 × 1000 = 10,800,000 ms, compared with a one-minute tolerance for the time taken
        // between init and the check.
        long threeHours = 3 * 3600 * 1000L;
        assertEquals(threeHours, token.getExpiryDate().getTime() - System.currentTimeMillis(), 60000);
        // 27 characters from the URL-safe alphabet, and a second init replaces the token with a
        // different one.
        assertTrue(token.getToken().matches("[A-Za-z0-9_-]{27}"));
        String first = token.getToken();
        token.init();
        assertNotEquals(first, token.getToken());
    }

    @Test
    void deviceBindsToAUserAndIsReleased() {
        DataConsoleUser user = consoleUser("Cy", "cy" + tag() + "@x.test", null);
        user.create();
        DataConsoleDevice device = new DataConsoleDevice();
        device.registrationToken = "device-" + tag();
        device.create();
        // Binds the device to the user and saves it. Passing null releases it, which hasUser then
        // reports after the reload.
        device.setUserAndUpdate(user);
        DataConsoleDevice saved = db.docByFields(DataConsoleDevice.class, "id", device.id);
        assertTrue(saved.isUser(user));
        assertEquals(saved.registrationToken, user.getDevices().iterator().next().getRegistrationToken());
        saved.setUserAndUpdate(null);
        assertFalse(db.docByFields(DataConsoleDevice.class, "id", device.id).hasUser());
    }
}
