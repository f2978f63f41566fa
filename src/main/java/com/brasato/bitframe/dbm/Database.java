/*
 * Maps DatabaseObject subclasses onto MariaDB tables through reflection. Registering a class
 * creates its table and adds any missing columns and indexes. Writes build INSERT and UPDATE
 * statements from the persisted public fields, and reads fill new instances from result set
 * columns matched by label. Fields marked @ListField hold a ListMember of inList rows kept in the
 * item class's own table and tied to the owner by docType and docId; saveListMembers runs after
 * every insert or update, and loadListMembers after every row read. Each public operation opens
 * its own connection and closes it when done.
 */
package com.brasato.bitframe.dbm;

import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.LinkedToStaff;
import com.brasato.bitframe.annotations.ListField;
import com.brasato.bitframe.annotations.SqlFieldType;
import com.brasato.bitframe.annotations.SqlIndexedField;
import com.brasato.bitframe.bitdoc.dao.ChangeLogEntry;
import com.brasato.bitframe.bitdoc.dao.Staff;
import com.brasato.bitframe.dao.DatabaseObject;
import com.brasato.bitframe.dao.ListMember;
import com.brasato.bitframe.dao.inList;
import com.brasato.bitframe.utils.SqlCommand;
import com.brasato.bitframe.utils.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Stores DatabaseObjects in MariaDB: table = class simple name, column = public field name
 */
public abstract class Database {

    /**
     * Shared by all instances: class to owning database, filled by registerType and by ensureTable
     * for list item classes; forType falls back to lastOpened when a class is absent.
     */
    private static final Map<Class, Database> DATABASES = new ConcurrentHashMap<>();
    /**
     * Set by every constructor, so with several databases the fallback is whichever was
     * constructed most recently; volatile makes that latest write visible to other threads.
     */
    private static volatile Database lastOpened;

    private final String url;
    private final String user;
    private final String password;
    /**
     * Simple class name to class, in registration order; these keys are what classByDocType looks
     * up and what selectCommand checks before adding a join.
     */
    private final Map<String, Class> dataTypes = new LinkedHashMap<>();
    /**
     * Classes whose table, columns and indexes this instance has already checked; ensureTable
     * returns at once for these.
     */
    private final Set<Class> tables = ConcurrentHashMap.newKeySet();
    private Class staffClass;

    protected Database(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
        lastOpened = this;
    }

    /**
     * The database that registered the class, or the last opened one
     */
    public static Database forType(Class cls) {
        // A null class goes straight to the fallback, because ConcurrentHashMap.get rejects null
        // keys.
        Database db = cls == null ? null : DATABASES.get(cls);
        return db != null ? db : lastOpened;
    }

    /**
     * A new connection; the caller closes it
     */
    public Connection getConnection() throws SQLException {
        // No pooling: each call opens a fresh connection through DriverManager, and the methods
        // here close it with try-with-resources.
        return DriverManager.getConnection(url, user, password);
    }

    public synchronized void registerType(Class cls) {
        // The table is made first, so a failing CREATE or ALTER throws before the class is put
        // into dataTypes or DATABASES.
        ensureTable(cls);
        dataTypes.put(cls.getSimpleName(), cls);
        DATABASES.put(cls, this);
    }

    public Map<String, Class> getDataTypes() {
        return dataTypes;
    }

    public Class classByDocType(String docType) {
        // A null or unknown docType gives null; docByIdAndType treats that as no document.
        return docType == null ? null : dataTypes.get(docType);
    }

    public Class getStaffClass() {
        return staffClass;
    }

    public void setStaffClass(Class staffClass) {
        this.staffClass = staffClass;
    }

    // ---------------------------------------------------------------- schema
    private synchronized void ensureTable(Class cls) {
        // The method is synchronized and reentrant, so the recursive call for list item types
        // below runs under the same lock.
        if (tables.contains(cls)) {
            return;
        }
        String table = cls.getSimpleName();
        try (Connection con = getConnection(); Statement st = con.createStatement()) {
            // Only the id column is created here; every other column is added one at a time below,
            // which also adds columns for fields introduced after the table was first made.
            st.execute("CREATE TABLE IF NOT EXISTS `" + table + "` (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY)"
                    + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            Set<String> columns = new HashSet<>();
            try (ResultSet rs = st.executeQuery(SqlCommand.showColumns(table).toString())) {
                while (rs.next()) {
                    // Names are lower-cased so a field named dateAdded still matches a column
                    // reported as dateadded.
                    columns.add(rs.getString("Field").toLowerCase());
                }
            }
            Set<String> indexes = new HashSet<>();
            try (ResultSet rs = st.executeQuery(SqlCommand.showIndex(table).toString())) {
                while (rs.next()) {
                    // Indexes are keyed as column:type, for example docid:BTREE, so an existing
                    // FULLTEXT index on a column does not count as a BTREE one.
                    indexes.add(rs.getString("Column_name").toLowerCase() + ":" + rs.getString("Index_type"));
                }
            }
            // A throwaway instance supplies the field list and, through indexedFields, the index
            // type requested per field.
            DatabaseObject sample = newInstance(cls);
            Map<String, String> indexed = sample.indexedFields();
            for (Field f : persistedFields(sample)) {
                String name = f.getName();
                String type = sqlType(f);
                // Existing columns are never altered, so changing a field's Java type or
                // @SqlFieldType leaves an already created column as it was.
                if (!columns.contains(name.toLowerCase())) {
                    st.execute("ALTER TABLE `" + table + "` ADD COLUMN `" + name + "` " + type);
                }
                // list items are looked up by their owner's id
                String indexType = "docId".equals(name) && sample.inList() ? "BTREE" : indexed.get(name);
                // Nothing to create when no index is requested or one of the same type is already
                // on the column.
                if (indexType == null || indexes.contains(name.toLowerCase() + ":" + indexType)) {
                    continue;
                }
                // FULLTEXT is made only on VARCHAR or TEXT columns and BTREE only on columns that
                // are not TEXT or BLOB; any other request is skipped without error, e.g. BTREE on
                // a String field whose @SqlIndexedField does not ask for BTREE, since sqlType maps
                // it to TEXT.
                if ("FULLTEXT".equals(indexType) && type.matches("(?i)(VARCHAR|.*TEXT).*")) {
                    st.execute("CREATE FULLTEXT INDEX `ft_" + name + "` ON `" + table + "` (`" + name + "`)");
                } else if ("BTREE".equals(indexType) && !type.matches("(?i).*(TEXT|BLOB).*")) {
                    st.execute("CREATE INDEX `ix_" + name + "` ON `" + table + "` (`" + name + "`) USING BTREE");
                }
            }
            // Marked done before recursing into item types, so an item class that leads back to
            // this one returns at the early check instead of looping.
            tables.add(cls);
            for (Field f : sample.dataFields()) {
                if (f.isAnnotationPresent(ListField.class)) {
                    Class itemType = f.getAnnotation(ListField.class).type();
                    ensureTable(itemType);
                    // Item classes are bound to this database without entering dataTypes, so
                    // classByDocType cannot find them and selectCommand never joins them unless
                    // they are registered separately.
                    DATABASES.put(itemType, this);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    protected String sqlType(Field f) {
        SqlFieldType ft = f.getAnnotation(SqlFieldType.class);
        if (ft != null) {
            String size = ft.size();
            // An empty or "0" size means the type is used bare: type TEXT with size 0 gives TEXT,
            // while VARCHAR with size 64 gives VARCHAR(64).
            return size.isEmpty() || "0".equals(size) ? ft.type() : ft.type() + "(" + size + ")";
        }
        Class t = f.getType();
        // Primitive fields cannot hold null, so their columns are NOT NULL with default 0; boxed
        // types stay nullable.
        String notNull = t.isPrimitive() ? " NOT NULL DEFAULT 0" : "";
        if (t == Integer.class || t == int.class) {
            return "INT" + notNull;
        } else if (t == Long.class || t == long.class) {
            return "BIGINT" + notNull;
        } else if (t == Boolean.class || t == boolean.class) {
            return "BOOLEAN" + notNull;
        } else if (t == Double.class || t == double.class) {
            return "DOUBLE" + notNull;
        } else if (t == Float.class || t == float.class) {
            return "FLOAT" + notNull;
        } else if (t == BigDecimal.class) {
            return "DECIMAL(20,4)";
        } else if (t == BigInteger.class) {
            return "DECIMAL(40,0)";
        } else if (t == Time.class) {
            return "TIME";
        } else if (Date.class.isAssignableFrom(t)) {
            return "DATETIME(3)";
        } else if (t == byte[].class) {
            return "BLOB";
        } else if (t == String.class && f.isAnnotationPresent(SqlIndexedField.class)
                && "BTREE".equals(f.getAnnotation(SqlIndexedField.class).indexType())) {
            return "VARCHAR(255)";
        }
        // Any other type falls back to TEXT, String included unless @SqlIndexedField asks for a
        // BTREE index.
        return "TEXT";
    }

    /**
     * The fields stored as columns: public, not static, not id, not list members
     */
    protected List<Field> persistedFields(DatabaseObject doc) {
        List<Field> fields = new ArrayList<>();
        for (Field f : doc.dataFields()) {
            // id is left out because insert and update handle the key themselves; list fields are
            // left out because their items live in other tables.
            if (!Modifier.isStatic(f.getModifiers()) && !"id".equals(f.getName())
                    && !f.isAnnotationPresent(ListField.class) && !ListMember.class.isAssignableFrom(f.getType())) {
                fields.add(f);
            }
        }
        return fields;
    }

    private static DatabaseObject newInstance(Class cls) {
        try {
            // setAccessible lets a non-public no-argument constructor be used; a class without one
            // fails here with a RuntimeException.
            Constructor constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (DatabaseObject) constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("cannot instantiate " + cls, e);
        }
    }

    // ---------------------------------------------------------------- writing
    public void createDoc(DatabaseObject doc) {
        try (Connection con = getConnection()) {
            insert(con, doc);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the doc, or merges it into the existing record the doc names for these changes
     */
    public void createDoc(DatabaseObject doc, Object unused, ChangeLogEntry changes) {
        // When existingObjectToReplace finds nothing, a plain insert is done; otherwise
        // replaceExisting runs first and the doc is written with UPDATE, which targets whatever id
        // the doc holds after that call.
        DatabaseObject existing = doc.existingObjectToReplace(changes);
        if (existing == null) {
            createDoc(doc);
            return;
        }
        try {
            doc.replaceExisting(existing);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        updateDoc(doc);
    }

    public void updateDoc(DatabaseObject doc) {
        try (Connection con = getConnection()) {
            update(con, doc);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void createOrUpdateDoc(DatabaseObject doc) {
        // Insert or update is chosen only by whether id is set.
        if (doc.id == null) {
            createDoc(doc);
        } else {
            updateDoc(doc);
        }
    }

    /**
     * Removes the row and its list items
     */
    public void hardDelete(DatabaseObject doc) {
        // Makes sure the tables exist, so the DELETE statements do not fail for a class never
        // written before.
        ensureTable(doc.getClass());
        doc.beforeDelete();
        try (Connection con = getConnection()) {
            // The owner row and then each list table's items are deleted one statement after
            // another on one connection, with no transaction opened, so a failure part way leaves
            // the earlier deletes done.
            execute(con, "DELETE FROM `" + doc.getType() + "` WHERE id=?", doc.id);
            for (Field f : doc.dataFields()) {
                if (f.isAnnotationPresent(ListField.class)) {
                    String itemTable = f.getAnnotation(ListField.class).type().getSimpleName();
                    execute(con, "DELETE FROM `" + itemTable + "` WHERE docType=? AND docId=?", doc.getType(), doc.id);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void insert(Connection con, DatabaseObject doc) throws SQLException {
        ensureTable(doc.getClass());
        doc.beforeCreate();
        // dateAdded is kept if it was already set, while version always restarts at 1.
        if (doc.dateAdded == null) {
            doc.dateAdded = Util.newSqlDate();
        }
        doc.version = 1;
        List<Field> fields = persistedFields(doc);
        // An id already on the doc is written explicitly unless ignoreId() says otherwise; in that
        // case the key is generated and read back.
        boolean withId = doc.id != null && !doc.ignoreId();
        StringBuilder cols = new StringBuilder(withId ? "id" : "");
        StringBuilder marks = new StringBuilder(withId ? "?" : "");
        for (Field f : fields) {
            // The length check keeps the first column free of a leading comma, whether or not id
            // came first.
            cols.append(cols.length() > 0 ? "," : "").append('`').append(f.getName()).append('`');
            marks.append(marks.length() > 0 ? "," : "").append('?');
        }
        String sql = "INSERT INTO `" + doc.getType() + "` (" + cols + ") VALUES (" + marks + ")";
        try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            int i = 1;
            if (withId) {
                ps.setObject(i++, doc.id);
            }
            for (Field f : fields) {
                // Values are read through doc.get by field name and converted by jdbcValue, in the
                // same order as the column list.
                ps.setObject(i++, jdbcValue(doc.get(f.getName())));
            }
            ps.executeUpdate();
            if (!withId) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // With the id left out, the single generated key is the new auto-increment id;
                    // it is written onto the doc because saveListMembers needs it for docId.
                    keys.next();
                    doc.id = keys.getInt(1);
                }
            }
        }
        // Items are saved on the same connection once the owner has its id.
        saveListMembers(con, doc);
    }

    private void update(Connection con, DatabaseObject doc) throws SQLException {
        ensureTable(doc.getClass());
        doc.beforeUpdate();
        doc.dateModified = Util.newSqlDate();
        // version counts writes: insert sets 1 and each update adds 1, starting from 1 if it was
        // unset.
        doc.version = doc.version == null ? 1 : doc.version + 1;
        StringBuilder sets = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Field f : persistedFields(doc)) {
            sets.append(sets.length() > 0 ? "," : "").append('`').append(f.getName()).append("`=?");
            // Every persisted column is rewritten, not only the changed ones.
            values.add(doc.get(f.getName()));
        }
        // id goes last to match the placeholder in WHERE id=?.
        values.add(doc.id);
        execute(con, "UPDATE `" + doc.getType() + "` SET " + sets + " WHERE id=?", values.toArray());
        saveListMembers(con, doc);
    }

    /**
     * Creates new items, updates changed ones, deletes items marked deleted or gone from the list
     */
    private void saveListMembers(Connection con, DatabaseObject doc) throws SQLException {
        for (Field f : doc.dataFields()) {
            // Non-list fields give null and are skipped, as are null list fields, so a null list
            // leaves its stored items untouched while an empty list deletes them all.
            ListMember items = (ListMember) (f.isAnnotationPresent(ListField.class) ? doc.get(f.getName()) : null);
            if (items == null) {
                continue;
            }
            String itemTable = f.getAnnotation(ListField.class).type().getSimpleName();
            LinkedHashMap<Integer, inList> saved = new LinkedHashMap<>();
            for (inList item : items.values()) {
                // Items marked for deletion are neither saved nor kept; their rows are removed by
                // the DELETE below because their ids are not in keptIds, and beforeDelete runs
                // only for items that were stored.
                if (item.mustDelete()) {
                    if (item.id != null) {
                        item.beforeDelete();
                    }
                    continue;
                }
                // Stamped on every item on each save, so an item's docType and docId always name
                // the owner being saved.
                item.docType = doc.getType();
                item.docId = doc.id;
                if (item.id == null) {
                    insert(con, item);
                } else if (isChanged(item)) {
                    update(con, item);
                }
                saved.put(item.id, item);
            }
            // Example: kept ids 4 and 7 give " AND id NOT IN (4,7)", removing the owner's other
            // item rows; with nothing kept the clause is dropped and every item row of the owner
            // is removed.
            String keptIds = saved.isEmpty() ? "" : " AND id NOT IN (" + StringUtils.join(saved.keySet(), ",") + ")";
            execute(con, "DELETE FROM `" + itemTable + "` WHERE docType=? AND docId=?" + keptIds, doc.getType(), doc.id);
            // saved items are keyed by id, as loaded ones are
            items.clear();
            // Clearing first also drops the items marked deleted from the in-memory list.
            items.putAll(saved);
        }
    }

    private static boolean isChanged(DatabaseObject doc) {
        for (Field f : doc.dataFields()) {
            if (doc.isChanged(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds values by position starting at 1, each passed through jdbcValue.
     */
    private static void execute(Connection con, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, jdbcValue(values[i]));
            }
            ps.executeUpdate();
        }
    }

    private static Object jdbcValue(Object value) {
        // A plain java.util.Date becomes a Timestamp so date and time both reach DATETIME columns;
        // the java.sql subclasses already have JDBC types and pass through.
        if (value instanceof Date && !(value instanceof Timestamp) && !(value instanceof Time) && !(value instanceof java.sql.Date)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Character) {
            // A Character is bound as a one-character String.
            return value.toString();
        }
        return value;
    }

    // ---------------------------------------------------------------- reading
    public <T extends DatabaseObject> T docByFields(Class<T> cls, Object... fieldValuePairs) {
        // The limit "1" returns at most one row, the first in the class's default order.
        LinkedHashMap<Integer, T> docs = query(cls, fieldsCondition(cls, fieldValuePairs), null, null, "1", false);
        return docs.isEmpty() ? null : docs.values().iterator().next();
    }

    public <T extends DatabaseObject> LinkedHashMap<Integer, T> docsByFields(Class<T> cls, Object... fieldValuePairs) {
        return query(cls, fieldsCondition(cls, fieldValuePairs), null, null, null, false);
    }

    public DatabaseObject docByIdAndType(Integer id, String docType) {
        Class cls = classByDocType(docType);
        // A null id or an unregistered docType returns null without querying.
        if (id == null || cls == null) {
            return null;
        }
        return docByFields(cls, "id", id);
    }

    private SQLQueryCondition fieldsCondition(Class cls, Object... pairs) {
        List<String> conds = new ArrayList<>();
        // Arguments are read as name, value pairs, and a trailing name without a value is ignored;
        // for class Item, ("docId", 5, "note", null) gives two conditions, the second being
        // Item.note IS NULL, joined with AND. No pairs at all gives a null condition.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String column = cls.getSimpleName() + "." + pairs[i];
            Object value = pairs[i + 1];
            // A null value becomes IS NULL because =NULL never matches in SQL; other values are
            // rendered by Util.toSqlVal from their runtime class.
            conds.add(value == null ? column + " IS NULL" : column + "=" + Util.toSqlVal(value, value.getClass()));
        }
        return conds.isEmpty() ? null : SQLQueryCondition.complexAND(conds.toArray(new String[0]));
    }

    /**
     * Select (or count) the non-deleted rows of cls; extended joins the @LinkedTo target tables
     */
    protected SqlCommand selectCommand(Class cls, SQLQueryCondition condition, String orderBy, String direction,
            String limit, boolean extended, boolean count) {
        ensureTable(cls);
        DatabaseObject sample = newInstance(cls);
        String table = sample.getType();
        SqlCommand cmd = SqlCommand.select(table).addSelectField(table + ".*");
        cmd.setCount(count).setCondition(condition).addDeletedCondition().setLimit(limit);
        // An order field that is null or holds anything besides letters, digits, underscore and
        // dot is replaced by the class's orderByField; "name desc" falls back because of its
        // space.
        if (orderBy == null || !orderBy.matches("[A-Za-z0-9_.]+")) {
            orderBy = sample.orderByField();
        }
        if (direction == null) {
            direction = sample.orderDirection();
        }
        // Unqualified names get the table prefix so they stay unambiguous once joins are added;
        // any direction other than desc, ignoring case, sorts ascending.
        cmd.setOrderBy((orderBy.contains(".") ? orderBy : table + "." + orderBy)
                + ("desc".equalsIgnoreCase(direction) ? " DESC" : " ASC"));
        if (extended) {
            Set<String> joined = new HashSet<>();
            for (Field f : sample.dataFields()) {
                Class target = f.isAnnotationPresent(LinkedTo.class) ? f.getAnnotation(LinkedTo.class).type() : null;
                // Links to Staff, and fields marked @LinkedToStaff, use the class set by
                // setStaffClass instead; if none was set, target becomes null and no join is made.
                if (Staff.class.equals(target) || f.isAnnotationPresent(LinkedToStaff.class)) {
                    target = staffClass;
                }
                String name = target == null ? null : target.getSimpleName();
                // A join is added only for a registered table other than this one, and only once
                // per target table, so when several fields link to the same table only the first
                // gets the join.
                if (name != null && !name.equals(table) && dataTypes.containsKey(name) && joined.add(name)) {
                    cmd.join(name, SQLQueryCondition.simple(name + ".id=" + table + "." + f.getName()));
                }
            }
        }
        return cmd;
    }

    protected <T extends DatabaseObject> LinkedHashMap<Integer, T> query(Class<T> cls, SQLQueryCondition condition,
            String orderBy, String direction, String limit, boolean extended) {
        SqlCommand cmd = selectCommand(cls, condition, orderBy, direction, limit, extended, false);
        LinkedHashMap<Integer, T> docs = new LinkedHashMap<>();
        try (Connection con = getConnection(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(cmd.toString())) {
            while (rs.next()) {
                T doc = (T) fill(cls, rs);
                // Each row is completed in this order: list items are loaded with one extra query
                // per list field, then afterDocFilled runs with this database, then cloneAllFields
                // runs last.
                loadListMembers(doc);
                doc.afterDocFilled(this);
                doc.cloneAllFields();
                // Rows with the same result key overwrite earlier ones, and the value stays at the
                // first row's position in the map.
                docs.put(doc.getDatabaseResultMapKey(), doc);
            }
        } catch (SQLException e) {
            // The SQL text of the failing command is put into the message.
            throw new RuntimeException(cmd + ": " + e.getMessage(), e);
        }
        return docs;
    }

    protected int countRows(Class cls, SQLQueryCondition condition, boolean extended) {
        SqlCommand cmd = selectCommand(cls, condition, null, null, null, extended, true);
        try (Connection con = getConnection(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(cmd.toString())) {
            // With count set, the command gives one row whose first column is read as the total.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new RuntimeException(cmd + ": " + e.getMessage(), e);
        }
    }

    private static DatabaseObject fill(Class cls, ResultSet rs) throws SQLException {
        DatabaseObject doc = newInstance(cls);
        ResultSetMetaData meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            // Columns are matched to fields by their label; a label with no matching field is
            // skipped.
            Field f = doc.dataField(meta.getColumnLabel(i));
            if (f == null || Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            // byte[] fields are read with getBytes; every other value is handed to consumeSql as
            // the driver's object.
            Object value = f.getType() == byte[].class ? rs.getBytes(i) : rs.getObject(i);
            if (value == null) {
                // SQL NULL leaves primitives at their current value and sets reference fields to
                // null; a field that cannot be accessed is left as it is.
                if (!f.getType().isPrimitive()) {
                    try {
                        f.set(doc, null);
                    } catch (IllegalAccessException e) {
                    }
                }
            } else {
                doc.consumeSql(f.getName(), value);
            }
        }
        return doc;
    }

    private void loadListMembers(DatabaseObject doc) {
        for (Field f : doc.dataFields()) {
            if (!f.isAnnotationPresent(ListField.class)) {
                continue;
            }
            Class itemType = f.getAnnotation(ListField.class).type();
            ListMember items = new ListMember();
            // Item rows are fetched by the owner's docType and id in ascending id order; each one
            // goes through query, so its own list fields are loaded too.
            items.putAll(query(itemType, fieldsCondition(itemType, "docType", doc.getType(), "docId", doc.id), "id", "asc", null, false));
            try {
                // A new ListMember is set every time, even with no items, so a loaded doc never
                // has a null @ListField field.
                f.set(doc, items);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
