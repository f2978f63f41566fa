/*
 * Tests DataModule through a test-only Gadget model whose annotated fields cover each rendering,
 * input and link case, against a real database opened once before all tests. openDb registers
 * every type the tests touch, makes User the staff class and empties the Gadget table. The helpers
 * ts, branch and names build local timestamps, saved branches and comma-joined field names for the
 * assertions. The last test adds a DataConsole to Application, which is global state that outlives
 * the test.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.adminbuilder.dao.User;
import com.brasato.bitframe.annotations.ActionLabel;
import com.brasato.bitframe.annotations.BooleanLabels;
import com.brasato.bitframe.annotations.BulkAction;
import com.brasato.bitframe.annotations.DateFormat;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.HiddenField;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.NumberFormat;
import com.brasato.bitframe.annotations.StaticSelectField;
import com.brasato.bitframe.annotations.StaticSelectFieldOption;
import com.brasato.bitframe.annotations.UsesTimePicker;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.dao.DatabaseObject;
import com.brasato.bitframe.dao.Loginable;
import com.brasato.bitframe.dbm.BitframeDatabase;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DataModule: labels, fields, rendering, links, dates, references and type metadata
 */
public class DataModuleTest {

    /**
     * Unannotated fields (due, opens, qty, spot) show the default formats, and each annotated
     * field hits one special case in rendering, labels or input categories.
     */
    @ModelLabels(singular = "Gadget", plural = "Gadgets")
    public static class Gadget extends DataModule {

        /**
         * Count afterChange and afterHardDelete calls over all Gadget instances, because the hooks
         * bump these static counters.
         */
        static int changes, hardDeletes;

        @FieldLabel(label = "Name")
        public String name;
        @NumberFormat(pattern = "#,##0.00")
        public BigDecimal price;
        @BooleanLabels(tRue = "On", fAlse = "Off")
        public Boolean active;
        @StaticSelectField(options = {@StaticSelectFieldOption(name = "Big", value = "B")})
        public String kind;
        @DateFormat(style = "yyyy-MM-dd")
        public Timestamp made;
        public Timestamp due;
        @UsesTimePicker
        public Timestamp alarm;
        public Time opens;
        public Integer qty;
        @FieldLabel(label = "Branch")
        @LinkedTo(type = OfficeBranch.class)
        public Integer branch;
        @LinkedTo(type = Staff.class)
        public Integer owner;
        public String spot;
        /**
         * describesFieldsLabelsAndInputs expects secret to be left out of getUserFields, while the
         * inherited dateAdded is listed last.
         */
        @HiddenField
        public String secret;

        @Override
        public void afterChange(ChangeLogEntry changes, DataConsole website) {
            Gadget.changes++;
        }

        @Override
        public void afterHardDelete() {
            hardDeletes++;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * openDb registers this action. The custom-button test expects it as the only button on User
     * for one set of flags, and expects none on Gadget.
     */
    @ActionLabel(label = "Notify")
    @BulkAction(actionedClass = Staff.class)
    public static class NotifyStaff extends CustomAction {

        @Override
        public void execute(DatabaseObject actionedObject, ChangeLogEntry changes) {
        }
    }

    /**
     * getListType ties this page to Gadget, so after it is added to a console that Application
     * knows, usesCustomListPage(Gadget.class) turns true.
     */
    public static class GadgetListPage extends DataConsole.CustomPage {

        public String getPath() {
            return "/gadgets";
        }

        public String getTitle() {
            return "Gadgets";
        }

        @Override
        public Class getListType() {
            return Gadget.class;
        }

        @Override
        public void processRequest(Loginable user) {
        }
    }

    static BitframeDatabase db;

    /**
     * The settings property is set before Application.getEnvironment so that db.url, db.user and
     * db.password come from the test properties file.
     */
    static BitframeDatabase openDb() throws Exception {
        System.setProperty("adminconsole.settings", "src/test/resources/test.properties");
        Properties env = Application.getEnvironment();
        BitframeDatabase db = new BitframeDatabase(env.getProperty("db.url"), env.getProperty("db.user"), env.getProperty("db.password"));
        for (Class cls : new Class[]{User.class, OfficeBranch.class, Gadget.class, NotifyStaff.class, DataModuleReference.class,
            ChangeLogEntry.class, DataConsoleUser.class, DataConsoleSetting.class, DataConsoleDevice.class, ItemDelete.class}) {
            db.registerType(cls);
        }
        // Links declared as @LinkedTo(type = Staff.class) then resolve to User, as the "User"
        // result of getLinkedToType("owner") shows.
        db.setStaffClass(User.class);
        try (Connection con = db.getConnection(); Statement st = con.createStatement()) {
            // Gadget rows left by earlier runs are removed so that each test starts from an empty
            // Gadget table.
            st.execute("DELETE FROM Gadget");
        }
        return db;
    }

    @BeforeAll
    static void setUp() throws Exception {
        db = openDb();
    }

    /**
     * Parses at minute precision in the JVM default time zone, so ts("2024-03-05 10:00") is ten
     * o'clock local time on that day.
     */
    static Timestamp ts(String value) throws Exception {
        return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(value).getTime());
    }

    /**
     * create() saves the branch and sets its id, which the tests store in Gadget.branch as a
     * foreign key.
     */
    static OfficeBranch branch(String name) {
        OfficeBranch branch = new OfficeBranch();
        branch.name = name;
        branch.create();
        return branch;
    }

    static String names(List<Field> fields) {
        List<String> names = new ArrayList<>();
        for (Field field : fields) {
            names.add(field.getName());
        }
        return String.join(",", names);
    }

    /**
     * Traced: price 1234.5 with "#,##0.00" gives "1,234.50", and due has no format so it uses "Mar
     * 05, 2024". opens 14:30 shows as "02:30 PM", and the branch id renders as the name of the
     * saved branch.
     */
    @Test
    void rendersValuesByTheirAnnotations() throws Exception {
        Gadget g = new Gadget();
        g.price = new BigDecimal("1234.5");
        g.active = false;
        g.kind = "B";
        g.made = ts("2024-03-05 10:00");
        g.due = ts("2024-03-05 10:00");
        g.opens = Time.valueOf("14:30:00");
        // This saves an OfficeBranch on each run, so rendering the link depends on the database
        // and not only on the object.
        g.branch = branch("Mwanza").id;
        assertEquals("1,234.50", g.renderField("price"));
        assertEquals("Off", g.renderField("active"));
        assertEquals("Big", g.renderField("kind"));
        assertEquals("2024-03-05", g.renderField("made"));
        assertEquals("Mar 05, 2024", g.renderField("due"));
        assertEquals("02:30 PM", g.renderField("opens"));
        assertEquals("Mwanza", g.renderField("branch"));
        assertEquals("Mwanza", g.renderExtendedField("branch_name"));
        // "X" is not one of the StaticSelectField options, so the raw stored value is rendered.
        g.kind = "X";
        assertEquals("X", g.renderField("kind"));
        // A null value, an unknown field, an unknown extended name and an extended field on a null
        // link all render as "" rather than null.
        assertEquals("", g.renderField("name"));
        assertEquals("", g.renderField("nope"));
        assertEquals("", g.renderExtendedField("FAILED"));
        assertEquals("", g.renderExtendedField("owner_name"));
    }

    @Test
    void describesFieldsLabelsAndInputs() {
        Gadget g = new Gadget();
        assertEquals("name,price,active,kind,made,due,alarm,opens,qty,branch,owner,spot,dateAdded", names(g.getUserFields(null)));
        Map<String, List<Field>> extended = DataModule.getExtendedFields(Gadget.class, g.getUserFields(null), null);
        assertEquals("[branch, owner]", extended.keySet().toString());
        assertEquals("name,dateAdded", names(extended.get("branch")));
        assertEquals("Branch", g.getLabelForField("branch"));
        assertEquals("price", g.getLabelForField("price"));
        assertEquals("Name", g.getLabelForExtendedField("branch_name"));
        assertEquals("Email", g.getLabelForExtendedField("owner_email"));
        // The discrete axes are the Boolean, the static select and the two linked fields. Dates
        // and numbers are left out.
        assertEquals("[active, kind, branch, owner]", g.getDiscreteAxisOptions(null).keySet().toString());
        // Linked fields count as StaticSelectField inputs, just like the annotated kind field.
        String[][] categories = {{"kind", "StaticSelectField"}, {"branch", "StaticSelectField"}, {"owner", "StaticSelectField"},
            {"active", "BooleanField"}, {"due", "DateField"}, {"opens", "TimeField"}, {"qty", "NumberField"}, {"name", "TextField"}};
        for (String[] c : categories) {
            assertEquals(c[1], g.getInputCategory(c[0]), c[0]);
        }
        assertNull(g.getInputCategory("nope"));
        assertTrue(g.fieldUsesTimePicker("alarm"));
        assertEquals("Big", g.getOptionsForField("kind")[0].name());
        assertNull(g.getOptionsForField("name"));
    }

    @Test
    void resolvesLinksIncludingStaffLinks() {
        // The base-36 nanoTime suffix keeps these branch names apart from rows made by other runs,
        // so the search further down matches exactly one branch.
        String tag = Long.toString(System.nanoTime(), 36);
        OfficeBranch arusha = branch("Arusha " + tag);
        // This second branch only shares the suffix, so getLinkedToOptions must tell the two apart
        // by the rest of the name.
        branch("Dodoma " + tag);
        User staff = new User();
        staff.email = "owner" + tag + "@x.test";
        staff.create();
        Gadget g = new Gadget();
        g.branch = arusha.id;
        g.owner = staff.id;
        assertEquals("User", g.getLinkedToType("owner"));
        assertEquals(staff.email, ((User) g.getLinkedToValue("owner")).email);
        assertEquals(staff.email, g.renderExtendedField("owner_email"));
        assertEquals(arusha.id, g.getLinkedToId("branch"));
        assertNull(g.getLinkedToId("qty"));
        // The search text is lower case while the saved name starts with a capital letter, and the
        // Arusha branch is still the single match.
        assertEquals(List.of(arusha.id), List.copyOf(g.getLinkedToOptions("branch", "arusha " + tag).keySet()));
        StaticSelectFieldOption[] options = g.getOptionsForField("branch");
        boolean found = false;
        for (StaticSelectFieldOption option : options) {
            // The option list for a linked field is built from the saved branches: value is the id
            // as a string and name is the branch name.
            found |= option.value().equals(arusha.id.toString()) && option.name().equals(arusha.name);
        }
        assertTrue(found);
        // parseLinked takes "Type:id". A different separator or an unregistered type name gives
        // null.
        assertEquals(arusha.name, DataModule.parseLinked("OfficeBranch:" + arusha.id, db).toString());
        assertNull(DataModule.parseLinked("OfficeBranch-" + arusha.id, db));
        assertNull(DataModule.parseLinked("Nope:1", db));
    }

    /**
     * parseTime accepts 12-hour times with AM/PM, "HH:mm" and "HH:mm:ss", and returns null for
     * text it cannot read.
     */
    @Test
    void parsesAndComparesDatesAndTimes() throws Exception {
        assertEquals("14:30:00", DataModule.parseTime("02:30 PM").toString());
        assertEquals("14:30:00", DataModule.parseTime("14:30").toString());
        assertEquals("14:30:15", DataModule.parseTime("14:30:15").toString());
        assertNull(DataModule.parseTime("later"));
        Gadget g = new Gadget();
        // getDateInput reads the text with the field's own format: "MMM dd, yyyy" for due,
        // yyyy-MM-dd for made, and a time of day for the time-picker field alarm.
        assertEquals(ts("2024-03-05 00:00"), DataModule.getDateInput(g.dataField("due"), "Mar 05, 2024", null));
        assertEquals(ts("2024-03-05 00:00"), DataModule.getDateInput(g.dataField("made"), "2024-03-05", null));
        // A time-picker value has no date part, so it lands on 1970-01-01 local time.
        assertEquals(ts("1970-01-01 07:15"), DataModule.getDateInput(g.dataField("alarm"), "07:15 AM", null));
        // When the value is null, the function passed in is asked for the text, and the field's
        // format is still applied.
        assertEquals(ts("2024-03-06 00:00"), DataModule.getDateInput(g.dataField("due"), null, name -> "Mar 06, 2024"));
        assertNull(DataModule.getDateInput(g.dataField("due"), "soon", null));
        g.due = ts("2024-03-05 08:00");
        g.alarm = ts("2024-03-05 08:00");
        // For a date field, sameDateValue compares only the day, so 08:00 and 23:00 on the same
        // day match.
        assertTrue(g.sameDateValue(g.dataField("due"), ts("2024-03-05 23:00")));
        assertFalse(g.sameDateValue(g.dataField("due"), ts("2024-03-06 08:00")));
        // For a @UsesTimePicker field it compares only the time of day, so 08:00 in 2030 matches
        // and 09:00 on the same day does not.
        assertTrue(g.sameDateValue(g.dataField("alarm"), ts("2030-01-01 08:00")));
        assertFalse(g.sameDateValue(g.dataField("alarm"), ts("2024-03-05 09:00")));
    }

    /**
     * getAttachedReferences returns the DataModuleReference rows whose object is this Gadget and
     * whose referred type is the one asked for, keyed by the referred id.
     */
    @Test
    void readsReferencesAndLocations() {
        Gadget g = new Gadget();
        g.create();
        OfficeBranch b = branch("Tanga");
        DataModuleReference ref = new DataModuleReference();
        ref.objectId = g.id;
        ref.objectType = "Gadget";
        ref.referredObjectId = b.id;
        ref.referredObjectType = "OfficeBranch";
        ref.create();
        assertEquals(List.of(b.id), List.copyOf(g.getAttachedReferences("OfficeBranch").keySet()));
        assertTrue(g.getAttachedReferences("DashboardReport").isEmpty());
        // getLocation splits "lat, lng" and handles the space after the comma. Text that is not
        // numeric, or a null value, gives null.
        g.spot = "-6.8, 39.28";
        assertEquals(new BigDecimal("-6.8"), g.getLocation(g.dataField("spot")).getDecimal("latitude"));
        assertEquals(new BigDecimal("39.28"), g.getLocation(g.dataField("spot")).getDecimal("longitude"));
        g.spot = "somewhere";
        assertNull(g.getLocation(g.dataField("spot")));
        g.spot = null;
        assertNull(g.getLocation(g.dataField("spot")));
    }

    /**
     * NotifyStaff shows up on User for one set of flags, and not at all for another set or on
     * Gadget.
     */
    @Test
    void customActionButtonsAndCustomListPages() {
        List<CustomActionButton> buttons = new User().getCustomActionButtons(null, true, true, false);
        assertEquals(1, buttons.size());
        assertEquals("Notify", buttons.get(0).getLabel());
        assertTrue(new User().getCustomActionButtons(null, false, false, true).isEmpty());
        assertTrue(new Gadget().getCustomActionButtons(null, true, true, true).isEmpty());

        assertFalse(DataModule.usesCustomListPage(Gadget.class));
        GadgetListPage registered = new GadgetListPage();
        DataConsole console = new DataConsole(Application.getEnvironment().getProperty("console.domain"), "Test", db, new AccessPolicy(), User.class);
        console.addCustomPage(registered);
        // Adding the console to Application is what makes GadgetListPage visible to the static
        // lookups below.
        Application.addWebsite(console);
        assertTrue(DataModule.usesCustomListPage(Gadget.class));
        assertTrue(DataModule.getCustomListPage(Gadget.class) instanceof GadgetListPage);
        // The lookup hands back a new GadgetListPage, not the registered instance.
        assertNotSame(registered, DataModule.getCustomListPage(Gadget.class));
        assertNull(DataModule.getCustomListPage(OfficeBranch.class));
    }
}
