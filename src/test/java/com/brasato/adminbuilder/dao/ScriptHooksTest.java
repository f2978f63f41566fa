/*
 * Writes JavaScript hook scripts to the files that Application.getResourceFile resolves, then
 * checks that the User, Batch and Payment hooks pick them up. Setup points the settings at the
 * test properties, opens the database and registers the three types before any script is written.
 * Each test builds records in memory or in the database and asserts what the hooks return. Payment
 * has no scripts, and User has one script that throws and one that returns the wrong type, so the
 * defaults stay visible. Every written file is remembered, and after all tests the file and its
 * folder are removed.
 */
package com.brasato.adminbuilder.dao;

import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.dao.CustomActionButton;
import com.brasato.bitframe.bitdoc.dao.DataModule;
import com.brasato.bitframe.dbm.BitframeDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * JavaScript hooks of User, Batch and Payment, run from script files under the resources dir
 */
public class ScriptHooksTest {

    static BitframeDatabase db;
    static final List<File> scripts = new ArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // Set before Application.getEnvironment is asked for db.url on the next line, so the URL
        // comes from test.properties.
        System.setProperty("adminconsole.settings", "src/test/resources/test.properties");
        db = new BitframeDatabase(Application.getEnvironment().getProperty("db.url"), "root", "");
        db.registerType(User.class);
        db.registerType(Batch.class);
        db.registerType(Payment.class);
        // The script's value becomes toString: for batch B-7 with status Closed it yields "Batch
        // B-7 (Closed)".
        script("string-value-js/Batch.js", "'Batch ' + entry.batchId + ' (' + entry.status + ')'");
        script("is-modification-locked-js/Batch.js", "entry.status == 'Closed'");
        script("is-import-locked-js/Batch.js", "true");
        // Only a button labelled Reopen depends on the status, and it shows only for Closed
        // batches, so B-3 "In Processing" hides it.
        script("should-show-custom-button-js/Batch.js", "button.getLabel() != 'Reopen' || entry.status == 'Closed'");
        script("text-color-js/Batch.js", "fieldName == 'status' && entry.status == 'Closed' ? 'grey' : 'inherit'");
        // The script gets both the entry and db. It stamps dateClosed with epoch zero and writes
        // the entry back, which the on-save test reads as getTime() == 0.
        script("on-save-js/Batch.js", "entry.dateClosed = new java.sql.Timestamp(0); db.updateDoc(entry);");
        // The last expression, m, is the script's result: an ordered map holding one module "open"
        // with a single SQL condition.
        script("sidebar-modules-js/Batch.js", "var m = new java.util.LinkedHashMap(); var open = new java.util.LinkedHashMap();"
                + " open.put('label', 'Open'); open.put('conditions', java.util.Arrays.asList(\"Batch.status = 'In Processing'\"));"
                + " m.put('open', open); m");
        // Looks up a stored User with the same email, so a second record with that email resolves
        // to the first one.
        script("existing-object-replace-js/User.js",
                "db.docByFields(Java.type('com.brasato.adminbuilder.dao.User').class, 'email', entry.email)");
        // Deliberately broken: the throw and the plain object on the next line must both leave
        // User on its default hook results.
        script("is-modification-locked-js/User.js", "throw 'broken script'");
        script("sidebar-modules-js/User.js", "({open: 'not a LinkedHashMap'})");
    }

    /**
     * Writes the body as UTF-8 and records the file, so tearDown can delete it.
     */
    static void script(String path, String body) throws Exception {
        File file = Application.getResourceFile(path);
        FileUtils.writeStringToFile(file, body, StandardCharsets.UTF_8);
        scripts.add(file);
    }

    @AfterAll
    static void tearDown() {
        // A folder is only deleted once it is empty. is-modification-locked-js holds Batch.js and
        // User.js, so its first delete fails and the second succeeds.
        for (File file : scripts) {
            file.delete();
            file.getParentFile().delete();
        }
    }

    static Batch batch(String batchId, String status) {
        Batch batch = new Batch();
        batch.batchId = batchId;
        batch.status = status;
        return batch;
    }

    @Test
    void batchHooksFollowTheirScripts() {
        Batch closed = batch("B-7", "Closed");
        assertEquals("Batch B-7 (Closed)", closed.toString());
        assertTrue(closed.modificationLocked());
        assertTrue(DataModule.importLocked(Batch.class));
        // The Reopen button here has no action class; only its label matters to the script.
        assertFalse(batch("B-3", "In Processing").shouldShowCustomButton(new CustomActionButton("Reopen", "bolt", null)));
        assertEquals("grey", closed.getTextColor("status"));
        Map<String, Map> modules = closed.sideBarModules();
        assertEquals(List.of("open"), new ArrayList<>(modules.keySet()));
        assertEquals(List.of("Batch.status = 'In Processing'"), modules.get("open").get("conditions"));
    }

    @Test
    void existingObjectToReplaceMergesANewRecordIntoTheOneTheScriptFinds() {
        // nanoTime keeps the email unique across runs, so the script's lookup finds only this
        // test's first record.
        String email = "hooks-" + System.nanoTime() + "@brasato.com";
        User first = new User();
        first.email = email;
        first.name = "First";
        first.staffDepartment = "10013";
        db.createDoc(first);
        User again = new User();
        again.email = email;
        again.name = "Second";
        again.staffDepartment = "10014";
        // The second record goes through the three-argument createDoc, and the assertion expects
        // it to end up with the first record's id.
        db.createDoc(again, null, null);
        assertEquals(first.id, again.id);
    }

    @Test
    void onSaveScriptRunsAfterChangeWithTheDatabase() {
        Batch batch = batch("B-save-" + System.nanoTime(), "In Processing");
        db.createDoc(batch);
        assertNull(batch.dateClosed);
        // Calling afterChange directly with nulls runs the on-save script. The result is then
        // re-read from the database, not from the in-memory batch.
        batch.afterChange(null, null);
        assertEquals(0L, db.docByFields(Batch.class, "id", batch.id).dateClosed.getTime());
    }

    @Test
    void withoutScriptsTheDefaultsApply() {
        Payment payment = new Payment();
        // With no string-value script, the default text is the type name and id: "Payment 12".
        payment.id = 12;
        assertEquals("Payment 12", payment.toString());
        assertFalse(payment.modificationLocked());
        assertFalse(DataModule.importLocked(Payment.class));
        assertTrue(payment.shouldShowCustomButton(new CustomActionButton("Reopen", "bolt", null)));
        assertEquals("inherit", payment.getTextColor("amount"));
        // The default sidebar holds the single module "main".
        assertEquals(List.of("main"), new ArrayList<>(payment.sideBarModules().keySet()));
        assertNull(payment.existingObjectToReplace(null));
    }

    @Test
    void aFailingScriptOrAWrongResultTypeFallsBackToTheDefault() {
        User user = new User();
        assertFalse(user.modificationLocked());
        // The script returned a map whose "open" value is a string, so the default "main" module
        // labelled "Users" is used.
        assertEquals("Users", user.sideBarModules().get("main").get("label"));
    }
}
