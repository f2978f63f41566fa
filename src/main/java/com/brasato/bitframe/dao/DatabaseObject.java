/*
 * Base class for stored objects whose public fields are their data fields, read and written by
 * reflection through dataField, get and set. The set method converts a raw value, such as one
 * passed in by consumeSql, to the target field's type. cloneAllFields takes a snapshot of the
 * field values into clonedFields so that isChanged can compare against it later; until a snapshot
 * exists, every field reports as changed. create, update and createOrUpdate hand the object to the
 * Database for its concrete class, and subclasses change behaviour by overriding hooks such as
 * beforeCreate, orderByField and existingObjectToReplace.
 */
package com.brasato.bitframe.dao;

import com.brasato.bitframe.annotations.DateFormat;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.GeneratedField;
import com.brasato.bitframe.annotations.HiddenField;
import com.brasato.bitframe.annotations.ListField;
import com.brasato.bitframe.annotations.SqlIndexedField;
import com.brasato.bitframe.bitdoc.dao.ChangeLogEntry;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.utils.Util;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.svenson.JSONProperty;

/**
 * This class represents an object in the database
 */
public abstract class DatabaseObject implements Cloneable {

    @FieldLabel(label = "ID")
    @HiddenField
    public Integer id;

    @FieldLabel(label = "Version")
    @HiddenField
    public Integer version;

    @FieldLabel(label = "Date Added")
    @GeneratedField
    @DateFormat(style = "dd MMMM, yyyy HH:mm:ss")
    public Timestamp dateAdded;

    @FieldLabel(label = "Date Modified")
    @HiddenField
    public Timestamp dateModified;

    /**
     * delete() and setDeleted only flip this flag; isDeleted and mustDelete both read it back.
     */
    @FieldLabel(label = "Deleted")
    @HiddenField
    public boolean deleted = false;

    @FieldLabel(label = "Time Zone")
    @HiddenField
    public String timeZone;

    /**
     * Snapshot of field values keyed by field name. It stays null until cloneField or
     * cloneAllFields runs, and replaceExisting can share it with another object.
     */
    private Map<String, Object> clonedFields;

    public String getTimeZone() {
        return timeZone;
    }

    public boolean ignoreId() {
        return false;
    }

    public String getType() {
        return getClass().getSimpleName();
    }

    public Field primaryField() {
        try {
            return dataField("id");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares values with equals. Two nulls count as unchanged and exactly one null counts as
     * changed. List fields are never put in the snapshot, so their old value reads as null and any
     * non-null list field reports as changed. A reflection failure also reports as changed.
     */
    public boolean isChanged(Field field) {
        try {
            if (clonedFields == null) {
                return true;
            }

            Object val = field.get(this);

            Object oldVal = clonedFields.get(field.getName());

            if (oldVal == null) {
                if (val == null) {
                    return false;
                }
                return true;
            }

            // oldVal is already known to be non-null here, so a null current value always counts
            // as changed.
            if (val == null) {
                if (oldVal == null) {
                    return false;
                }
                return true;

            }

            return !val.equals(oldVal);

        } catch (Exception e) {
            return true;
        }
    }

    private void cloneField(Field field) {
        if (clonedFields == null) {
            clonedFields = new HashMap();
        }
        try {
            // list fields are not tracked for changes
            if (field.isAnnotationPresent(ListField.class)) {
                return;
            }
            // Stores the reference returned by reflection. A mutable object changed in place
            // therefore compares equal to its own snapshot.
            clonedFields.put(field.getName(), field.get(this));
        } catch (Exception e) {
        }
    }

    public final void cloneAllFields() {
        if (clonedFields == null) {
            clonedFields = new HashMap();
        }
        // dataFields includes the inherited public fields, so id, version and the dates are
        // snapshotted too.
        for (Field f : dataFields()) {
            cloneField(f);
        }
    }

    /**
     * Needs a public no-argument constructor. A class like ChainKeySpec, whose constructor is
     * private, makes newInstance throw, so the result is null.
     */
    public static String docTypeByClass(Class cls) {
        /**
         * gets the doc type of a class by creating an instance of it
         */
        try {
            return (String) cls.getMethod("getType")
                    .invoke(cls.newInstance());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * All exceptions are swallowed, so a value that fails to convert leaves the field as it was.
     * "id" is handled first by a direct cast, so a non-Integer id is dropped. For any other name
     * that is not a public field, field is null and the set throws and is ignored. Example: a
     * BigInteger field given the Double 3.7 becomes new BigDecimal("3.7").toBigInteger(), which is
     * 3. A BigDecimal value goes through its string form, so it must print as a whole number.
     */
    @JSONProperty(ignore = true)
    public void set(String fieldname, Object value) {
        try {
            Field field = dataField(fieldname);

            if ("id".equals(fieldname)) {
                id = (Integer) value;
                return;
            }
            if (value == null) {
                field.set(this, null);
                return;
            }
            if (BigDecimal.class.equals(field.getType())) {
                if (BigDecimal.class.equals(value.getClass())) {
                    field.set(this, value);
                } else {
                    field.set(this, new BigDecimal(value.toString()));
                }
                return;
            }

            if (BigInteger.class.equals(field.getType())) {
                if (BigInteger.class.equals(value.getClass())) {
                    field.set(this, value);
                } else if (BigDecimal.class.equals(value.getClass())) {
                    field.set(this, new BigInteger(value.toString()));
                } else {
                    field.set(this, new BigDecimal(value.toString()).toBigInteger());
                }
                return;
            }

            if (String.class.equals(field.getType())) {
                field.set(this, value.toString());
                return;
            }

            if (Character.class.equals(field.getType())) {
                // Keeps only the first character; an empty string throws and the field stays
                // unchanged.
                field.set(this, value.toString().toCharArray()[0]);
                return;
            }

            if (Double.class.equals(field.getType())) {
                field.set(this, Double.parseDouble(value.toString()));
                return;
            }

            // Only this branch also covers a primitive type; a primitive double or float field
            // falls through to the plain assignment at the end.
            if (Integer.class.equals(field.getType()) || int.class.equals(field.getType())) {
                field.set(this, Integer.parseInt(value.toString()));
                return;
            }

            if (Float.class.equals(field.getType())) {
                field.set(this, Float.parseFloat(value.toString()));
                return;
            }

            // Time is a subclass of Date, so it must be checked before the Date branch or it would
            // be converted by toSqlDate.
            if (Time.class.isAssignableFrom(field.getType())) {
                field.set(this, value);
                return;
            }

            // The cast needs a Date value; any other type throws here and is ignored.
            if (Date.class.isAssignableFrom(field.getType())) {
                /**
                 * convert the date to an sql date
                 */
                field.set(this, Util.toSqlDate((Date) value));
                return;
            }

            // Any other field type takes the value unchanged; a type mismatch throws and is
            // ignored.
            field.set(this, value);
            return;
        } catch (Exception e) {

        }

    }

    public String alphaField() {
        return "id";
    }

    /**
     * An unknown field name leaves field null, so field.get throws inside the try, the stack trace
     * is printed and the method returns null.
     */
    public String produceSql(String fieldName) {
        Field field = dataField(fieldName);
        try {
            Object val = field.get(this);
            return Util.toSqlVal(val, field.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * set already catches its own exceptions, so this handler only sees failures from outside it.
     */
    public void consumeSql(String fieldName, Object sqlValue) {
        try {
            set(fieldName, sqlValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Class.getFields returns every public field, inherited ones included, in no order the
     * language guarantees.
     */
    public Field[] dataFields() {
        /**
         * the public fields of the class are its data fields
         */
        return getClass().getFields();
    }

    /**
     * An unknown name contributes a null entry, because dataField returns null rather than
     * throwing.
     */
    public Field[] dataFields(List<String> fieldNames) {
        if (fieldNames == null || fieldNames.isEmpty()) {
            return new Field[]{};
        }
        List<Field> fields = new ArrayList();
        for (String fieldName : fieldNames) {
            fields.add(dataField(fieldName));
        }

        return fields.toArray(new Field[0]);
    }

    public Field dataField(String name) {
        /*
         * returns null when there is no public field with the given name
         */
        try {
            return getClass().getField(name);
        } catch (Exception e) {
            return null;
        }
    }

    @JSONProperty(ignore = true)
    public Object get(String fieldName) {
        try {
            return getClass().getField(fieldName).get(this);
        } catch (Exception e) {
            return null;
        }
    }

    @JSONProperty(ignore = true)
    public Timestamp getDateAdded() {
        return dateAdded;
    }

    @JSONProperty(ignore = true)
    public void setDateAdded(Timestamp dateAdded) {
        this.dateAdded = dateAdded;
    }

    @JSONProperty(ignore = true)
    public Timestamp getDateModified() {
        return dateModified;
    }

    @JSONProperty(ignore = true)
    public void setDateModified(Timestamp dateModified) {
        this.dateModified = dateModified;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public static List<Field> searchFields() {
        return null;
    }

    /**
     * Joins names with " ," placed before every name except the first; for example, fields a and b
     * give "a ,b". It returns null when searchFields does.
     */
    public static String commaSeparatedSearchFieldNames() {
        List<Field> sf = DatabaseObject.searchFields();
        if (sf == null) {
            return null;
        }
        String out = "";
        String sep = "";
        int i = 0;
        for (Field f : DatabaseObject.searchFields()) {
            if (i == 0) {
                sep = "";
            } else {
                sep = " ,";
            }
            out = out + sep + f.getName();
            i++;
        }
        return out;
    }

    /**
     * Maps each field that has SqlIndexedField to the index type it declares; a HashMap keeps no
     * field order.
     */
    public Map<String, String> indexedFields() {
        Map<String, String> indexedFields = new HashMap();
        Field[] fields = dataFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(SqlIndexedField.class)) {
                SqlIndexedField sqlIndexedField = field.getAnnotation(SqlIndexedField.class);
                indexedFields.put(field.getName(), sqlIndexedField.indexType());
            }
        }
        return indexedFields;
    }

    /**
     * Clears id and dateModified and stamps dateAdded with Util.newSqlDate(); version and the
     * snapshot are left untouched.
     */
    @JSONProperty(ignore = true)
    public void setNew() {
        this.id = null;
        this.dateAdded = Util.newSqlDate();
        this.dateModified = null;
    }

    public void generateUniqueName(Database db) {

    }

    /**
     * Throws a NullPointerException when id is null, for example after setNew.
     */
    @JSONProperty(ignore = true)
    public String getUniqueName() {
        return this.id.toString();
    }

    public Integer getDatabaseResultMapKey() {
        /**
         * key of this document in database result maps
         */
        return this.id;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void delete() {
        this.deleted = true;
    }

    /**
     * Whether this document is marked as deleted
     */
    public boolean mustDelete() {
        return deleted;
    }

    public boolean inList() {
        return false;
    }

    /**
     * Both ids must be non-null. The types are compared by getType, which by default is the simple
     * class name, so classes with the same simple name in different packages match unless getType
     * is overridden.
     */
    public boolean sameDoc(DatabaseObject other) {
        /**
         * check if id and doc type are the same
         */
        if (other == null || other.id == null || id == null) {
            return false;
        }
        if (id.equals(other.id)
                && getType().equals(other.getType())) {
            return true;
        }
        return false;
    }

    public void beforeCreate() {

    }

    public void beforeUpdate() {

    }

    public void beforeDelete() {

    }

    public void afterDocFilled(Database db) {

    }

    public static LinkedHashMap<String, List<String>> indexes() {
        return new LinkedHashMap();
    }

    /**
     * A new SimpleDateFormat is built on each call, since that class is not thread-safe. The
     * pattern gives an abbreviated month, a two-digit day and a four-digit year.
     */
    public String getFormattedDate() {
        if (dateAdded == null) {
            return null;
        }
        return new SimpleDateFormat("MMM dd, yyyy").format(dateAdded);
    }

    /**
     * field to order query results by
     */
    public String orderByField() {
        return "dateAdded";
    }

    public String orderDirection() {
        return "desc";
    }

    /**
     * Looked up again on every call by the runtime class, so subclasses reach their own Database.
     */
    @JSONProperty(ignore = true)
    public Database getDatabase() {
        return Database.forType(this.getClass());
    }

    public void update() {
        getDatabase().updateDoc(this);
    }

    public void create() {
        getDatabase().createDoc(this);
    }

    public void createOrUpdate() {
        getDatabase().createOrUpdateDoc(this);
    }

    /**
     * Preconditions: the objects must be of exactly the same class, and this object must have no
     * id yet. Identity, dates, deleted flag, version and the snapshot map are taken from existing.
     * The map is shared rather than copied, so isChanged on this object compares against the
     * existing object's snapshot.
     */
    public void replaceExisting(DatabaseObject existing) throws Exception {
        if (!this.getClass().equals(existing.getClass())) {
            throw new Exception("class mismatch");
        }

        if (this.id != null) {
            throw new Exception("i have an id!");
        }

        this.id = existing.id;
        this.dateAdded = existing.dateAdded;
        this.dateModified = existing.dateModified;
        this.deleted = existing.deleted;
        this.version = existing.version;
        this.clonedFields = existing.clonedFields;
    }

    public DatabaseObject existingObjectToReplace(ChangeLogEntry entry) {
        return null;
    }
}
