/*
 * Runs the database layer end to end against the database named in the test settings. Registering
 * a type extends a table that already exists, and records then go through create, read, update,
 * merge, soft delete, hard delete, and filtered paging and counting, with list items stored as
 * rows of their own. The static db is opened once and shared by all tests, and each test starts
 * from emptied tables, so no test may rely on rows written by another. DbtRecord has one field per
 * mapped Java type, so a single round trip checks every mapping.
 */
package com.brasato.bitframe.dbm;

import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.ListField;
import com.brasato.bitframe.annotations.SqlIndexedField;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.dao.ChangeLogEntry;
import com.brasato.bitframe.dao.DatabaseObject;
import com.brasato.bitframe.dao.ListMember;
import com.brasato.bitframe.dao.inList;
import com.brasato.bitframe.utils.SqlCommand;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class DatabaseTest {

    /**
     * List entry type for DbtRecord.items; the round-trip test shows that each stored item gets
     * its own id, its owner's type name in docType and its owner's id in docId.
     */
    public static class DbtItem extends inList {

        public String label;
    }

    public static class DbtGroup extends DatabaseObject {

        public String name;
    }

    public static class DbtRecord extends DatabaseObject {

        /**
         * Counts beforeDelete calls over the whole run and is never reset, so the hard-delete test
         * compares it with the value read just before deleting.
         */
        static int deletes;

        public Integer num;
        public int prim;
        public Long big;
        /**
         * Only code and text carry index annotations; the first test expects a BTREE index on code
         * and a FULLTEXT one on text, and text gets a text column instead of varchar(255).
         */
        @SqlIndexedField(indexType = "BTREE")
        public String code;
        @SqlIndexedField(indexType = "FULLTEXT")
        public String text;
        public Boolean flag;
        public boolean primFlag;
        public Double dbl;
        public Float flt;
        public BigDecimal money;
        public BigInteger huge;
        public Timestamp stamp;
        public Time time;
        public byte[] data;
        /**
         * Holds the id of a DbtGroup row; the filter test filters on the group's name through this
         * link.
         */
        @LinkedTo(type = DbtGroup.class)
        public Integer grp;
        /**
         * No column is made for this field, which the first test checks; its members are kept as
         * DbtItem rows.
         */
        @ListField(type = DbtItem.class)
        public ListMember items;

        @Override
        public void beforeDelete() {
            deletes++;
        }

        @Override
        public DatabaseObject existingObjectToReplace(ChangeLogEntry entry) {
            return code == null ? null : getDatabase().docByFields(DbtRecord.class, "code", code);
        }
    }

    static BitframeDatabase db;

    @BeforeAll
    static void open() throws Exception {
        // Must be set before getEnvironment reads db.url, db.user and db.password from the test
        // settings.
        System.setProperty("adminconsole.settings", "src/test/resources/test.properties");
        Properties env = Application.getEnvironment();
        db = new BitframeDatabase(env.getProperty("db.url"), env.getProperty("db.user"), env.getProperty("db.password"));
        try (Connection con = db.getConnection(); Statement st = con.createStatement()) {
            // an older table with one column, to be extended
            st.execute("DROP TABLE IF EXISTS DbtRecord");
            // Because only id and num exist at this point, registerType below has to add every
            // other column to a table that is already there.
            st.execute("CREATE TABLE DbtRecord (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, num INT)");
        }
        db.registerType(DbtGroup.class);
        // The first test registers DbtRecord a second time to check that nothing is indexed twice.
        db.registerType(DbtRecord.class);
    }

    @BeforeEach
    void clean() throws Exception {
        try (Connection con = db.getConnection(); Statement st = con.createStatement()) {
            // Emptying all three tables gives each test a known start for the row counts it
            // asserts; DbtItem is not registered here, so this line relies on its table already
            // existing.
            st.execute("DELETE FROM DbtRecord");
            st.execute("DELETE FROM DbtGroup");
            st.execute("DELETE FROM DbtItem");
        }
    }

    static DbtRecord record(String code, int prim, Integer grp) {
        DbtRecord r = new DbtRecord();
        r.code = code;
        r.prim = prim;
        r.grp = grp;
        return r;
    }

    static DbtItem item(String label) {
        DbtItem i = new DbtItem();
        i.label = label;
        return i;
    }

    /**
     * Reads the first column of the first row, so it suits single-value queries such as COUNT(*),
     * which always return one row.
     */
    static int rows(String sql) throws Exception {
        try (Connection con = db.getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void registerTypeExtendsTableWithTypedColumnsAndIndexes() throws Exception {
        Set<String> columns = new HashSet<>();
        Set<String> indexes = new HashSet<>();
        try (Connection con = db.getConnection(); Statement st = con.createStatement()) {
            ResultSet rs = st.executeQuery("SHOW COLUMNS FROM DbtRecord");
            while (rs.next()) {
                columns.add(rs.getString("Field") + " " + rs.getString("Type"));
            }
            rs = st.executeQuery("SHOW INDEX FROM DbtRecord");
            while (rs.next()) {
                indexes.add(rs.getString("Column_name") + " " + rs.getString("Index_type"));
            }
        }
        // Expected types by field: Integer int(11), Long bigint(20), String varchar(255), Boolean
        // tinyint(1), BigDecimal decimal(20,4), BigInteger decimal(40,0), Timestamp datetime(3)
        // and byte[] blob; num keeps the type it already had.
        assertTrue(columns.containsAll(List.of("num int(11)", "big bigint(20)", "code varchar(255)", "text text",
                "flag tinyint(1)", "dbl double", "money decimal(20,4)", "huge decimal(40,0)", "stamp datetime(3)",
                "time time", "data blob", "grp int(11)")), columns.toString());
        assertFalse(columns.toString().contains("items"));
        assertTrue(indexes.containsAll(List.of("code BTREE", "text FULLTEXT")), indexes.toString());
        db.registerType(DbtRecord.class); // indexes are not created twice
        // Counts index entries for the text column in the current schema; exactly one means the
        // second registration added no copy.
        assertEquals(1, rows("SELECT COUNT(*) FROM information_schema.statistics WHERE table_schema=DATABASE()"
                + " AND table_name='DbtRecord' AND column_name='text'"));
    }

    @Test
    void recordRoundTripWithListMembers() {
        DbtRecord r = record("c1", 7, null);
        r.num = 42;
        r.big = 1L << 40;
        r.text = "some long text";
        r.flag = true;
        r.primFlag = true;
        r.dbl = 2.5;
        r.flt = 1.25f;
        r.money = new BigDecimal("1234.5600");
        r.huge = new BigInteger("123456789012345678901234567890");
        r.stamp = Timestamp.valueOf("2021-03-04 05:06:07.123");
        r.time = Time.valueOf("10:11:12");
        r.data = new byte[]{1, 2, 3};
        r.items = new ListMember();
        r.items.add(item("a"));
        r.items.add(item("b"));
        // create stores the record and its two items; afterwards the record has an id, a dateAdded
        // and version 1.
        r.create();

        assertNotNull(r.id);
        assertNotNull(r.dateAdded);
        assertSame(db, Database.forType(DbtRecord.class));
        DbtRecord back = db.docByFields(DbtRecord.class, "id", r.id);
        assertEquals(42, back.num);
        assertEquals(7, back.prim);
        assertEquals(1L << 40, back.big);
        assertEquals("c1", back.code);
        assertEquals("some long text", back.text);
        assertEquals(true, back.flag);
        assertTrue(back.primFlag);
        assertEquals(2.5, back.dbl);
        assertEquals(1.25f, back.flt);
        assertEquals(new BigDecimal("1234.5600"), back.money);
        assertEquals(new BigInteger("123456789012345678901234567890"), back.huge);
        // Equal timestamps, fraction .123 included, show that datetime(3) keeps milliseconds.
        assertEquals(r.stamp, back.stamp);
        assertEquals(r.time, back.time);
        assertArrayEquals(new byte[]{1, 2, 3}, back.data);
        assertNull(back.grp);
        assertEquals(1, back.version);
        assertEquals(2, back.items.size());
        // Items come back keyed by their own id, and each points to the record by type name and
        // id.
        for (Integer key : back.items.keySet()) {
            DbtItem i = (DbtItem) back.items.get(key);
            assertEquals(key, i.id);
            assertEquals("DbtRecord", i.docType);
            assertEquals(r.id, i.docId);
        }

        // update: change one item, delete one, add one
        List<inList> items = new ArrayList<>(back.items.values());
        ((DbtItem) items.get(0)).label = "a2";
        // The item's delete takes effect when the record's update below saves it, along with the
        // label change and the new item c.
        items.get(1).delete();
        back.items.add(item("c"));
        // Setting num to null checks that update writes NULL and does not skip null fields.
        back.num = null;
        back.update();

        DbtRecord again = db.docByFields(DbtRecord.class, "code", "c1");
        assertNull(again.num);
        // The update raises version from 1 to 2 and sets dateModified.
        assertEquals(2, again.version);
        assertNotNull(again.dateModified);
        List<String> labels = new ArrayList<>();
        for (inList i : again.items.values()) {
            labels.add(((DbtItem) i).label);
        }
        assertEquals(List.of("a2", "c"), labels);
        // Two live items remain for the record, a2 and c.
        assertEquals(2, db.docsByFields(DbtItem.class, "docId", r.id).size());
    }

    @Test
    void filterSortPageAndCountAcrossJoin() {
        DbtGroup alpha = new DbtGroup();
        alpha.name = "Alpha";
        alpha.create();
        DbtGroup beta = new DbtGroup();
        beta.name = "Beta";
        beta.create();
        for (int i = 1; i <= 5; i++) {
            record("a" + i, i, alpha.id).create();
        }
        record("b1", 99, beta.id).create();

        ResultsFilter filter = ResultsFilter.defaultFilter(DbtRecord.class);
        // The condition below names a DbtGroup column, reached through the grp link with extended
        // fields turned on.
        filter.addExtendedFields = true;
        filter.condition = SQLQueryCondition.strictSimple("DbtGroup.name=", "Alpha");
        filter.orderBy = "DbtRecord.prim";
        filter.orderDirection = "asc";
        // The five Alpha records have prims 1 to 5, sorted ascending; skipping 1 and taking 2
        // gives 2 and 3, and the Beta record with 99 is filtered out.
        filter.limit = 2;
        filter.skip = 1;
        LinkedHashMap<Integer, DbtRecord> page = db.docsByFields(DbtRecord.class, filter, new Object[]{new LinkedHashMap()});
        List<Integer> prims = new ArrayList<>();
        page.forEach((key, r) -> {
            assertEquals(key, r.id);
            prims.add(r.prim);
        });
        assertEquals(List.of(2, 3), prims);
        // count applies the condition but not limit or skip, so it reports all 5 Alpha records.
        assertEquals(5, db.count("DbtRecord", filter));

        // An unqualified column name also sorts. Descending with no limit puts prim 5 first, not
        // 99, because the Alpha condition still holds.
        filter.orderBy = "prim";
        filter.orderDirection = "desc";
        filter.limit = null;
        assertEquals(5, db.docsByFields(DbtRecord.class, filter).values().iterator().next().prim);
    }

    @Test
    void createDocMergesIntoExistingRecord() throws Exception {
        DbtRecord first = record("same", 1, null);
        first.num = 1;
        first.create();

        DbtRecord imported = record("same", 2, null);
        // imported has first's code, so createDoc writes into first's row: imported takes first's
        // id, prim becomes 2, version rises to 2 and dateAdded stays.
        db.createDoc(imported, null, null);

        assertEquals(first.id, imported.id);
        assertEquals(1, rows("SELECT COUNT(*) FROM DbtRecord"));
        DbtRecord back = db.docByFields(DbtRecord.class, "code", "same");
        assertEquals(2, back.prim);
        assertEquals(2, back.version);
        assertEquals(first.dateAdded, back.dateAdded);

        // A different code finds no match and gets a new row.
        DbtRecord other = record("other", 3, null);
        db.createDoc(other, null, null);
        assertNotEquals(first.id, other.id);
    }

    @Test
    void hardDeleteRunsBeforeDeleteAndRemovesRowAndItems() throws Exception {
        DbtRecord r = record("gone", 1, null);
        r.items = new ListMember();
        r.items.add(item("x"));
        r.create();
        int before = DbtRecord.deletes;

        // hardDelete calls beforeDelete once and removes both the record row and its item row.
        db.hardDelete(r);

        assertEquals(before + 1, DbtRecord.deletes);
        assertEquals(0, rows("SELECT COUNT(*) FROM DbtRecord"));
        assertEquals(0, rows("SELECT COUNT(*) FROM DbtItem"));
    }

    @Test
    void softDeletedRowsAreLeftOut() throws Exception {
        DbtRecord kept = record("kept", 1, null);
        kept.create();
        DbtRecord r = record("soft", 2, null);
        r.create();
        // delete followed by update stores the record as soft-deleted. The row stays, so the raw
        // count is 2, but the finders and the count below leave it out.
        r.delete();
        r.update();

        assertEquals(2, rows("SELECT COUNT(*) FROM DbtRecord"));
        assertNull(db.docByFields(DbtRecord.class, "code", "soft"));
        assertNull(db.docByIdAndType(r.id, "DbtRecord"));
        assertEquals(List.of(kept.id), new ArrayList<>(db.docsByFields(DbtRecord.class).keySet()));
        assertEquals(1, db.count("DbtRecord", ResultsFilter.defaultFilter()));
    }

    @Test
    void setConvertsPlainNumbersForDecimalFields() {
        DbtRecord r = new DbtRecord();
        // set converts plain numbers to the field's decimal type: int 5 becomes BigDecimal 5, and
        // double 2.0 becomes BigInteger 2.
        r.set("money", 5);
        r.set("huge", 2.0);
        assertEquals(new BigDecimal("5"), r.money);
        assertEquals(BigInteger.valueOf(2), r.huge);
    }

    @Test
    void joinFieldsAreSelectedWithAllColumns() throws Exception {
        DbtRecord r = record("j", 1, null);
        r.items = new ListMember();
        r.items.add(item("x"));
        r.create();
        SqlCommand select = SqlCommand.select("DbtRecord");
        // Join columns come back with the dot replaced by an underscore, so DbtItem.label is read
        // as DbtItem_label.
        select.addJoinFields(List.of("DbtItem.label"));
        try (Connection con = db.getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(select.toString())) {
            assertTrue(rs.next());
            assertEquals("x", rs.getString("DbtItem_label"));
        }
    }

    @Test
    void builtUpdateRunsOnTheDatabase() throws Exception {
        record("u", 1, null).create();
        // setCommand turns the select into an UPDATE whose string ends with a space after the
        // WHERE clause; running it changes exactly one row.
        String update = SqlCommand.select("DbtRecord").setCommand("update").addUpdateValue("num", "31").where("code='u'").toString();
        assertEquals("UPDATE DbtRecord SET num=31 WHERE code='u' ", update);
        try (Connection con = db.getConnection(); Statement st = con.createStatement()) {
            assertEquals(1, st.executeUpdate(update));
        }
        assertEquals(31, db.docByFields(DbtRecord.class, "code", "u").num);
    }
}
