/*
 * Records one change to another stored record as an entry holding a type, the target's id and
 * type, and a list of per-field diffs, and can later replay that change. Callers start an entry
 * with create, call set once per changed field to collect old and new string values, and later
 * call apply. apply loads or instantiates the target, checks that its id and type match the entry,
 * writes the diffs back through applyDiffs, and then creates, updates or hard-deletes the record.
 * After apply, the entry keeps a JSON snapshot and a label of the target. Approval state lives in
 * the approved and rejected timestamps and the two reviewer fields.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.HiddenField;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.ListField;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.NotEmpty;
import com.brasato.bitframe.annotations.NotNull;
import com.brasato.bitframe.annotations.SqlFieldType;
import com.brasato.bitframe.annotations.SqlIndexedField;
import com.brasato.bitframe.annotations.StaticSelectField;
import com.brasato.bitframe.annotations.StaticSelectFieldOption;
import com.brasato.bitframe.annotations.UsesTimePicker;
import com.brasato.bitframe.bitdoc.staticopts.ChangeLogEntryTypes;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.dao.DatabaseObject;
import com.brasato.bitframe.dao.ListMember;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.utils.Util;
import com.brasato.bitframe.web.DynamicRequestHandler;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@EffectiveCounter(field = "dateAdded")
@ModelLabels(singular = "Entry", plural = "Entries")
public class ChangeLogEntry extends DataModule {

    /**
     * Staff record that made the change; the user field below holds the console user who made it.
     */
    @SqlIndexedField(indexType = "BTREE")
    @FieldLabel(label = "Made By")
    @LinkedTo(type = Staff.class)
    @NotNull
    @NotEmpty
    public Integer staff;

    /**
     * Console user behind the change; isMadeByAdmin treats a null value here as an admin change.
     */
    @SqlIndexedField(indexType = "BTREE")
    @FieldLabel(label = "User")
    @LinkedTo(type = DataConsoleUser.class)
    @NotNull
    @NotEmpty
    public Integer user;

    /**
     * Stored as the option value. apply acts only on ADD, EDIT and DELETE, so the two document
     * types fall straight through to the snapshot step.
     */
    @SqlIndexedField(indexType = "BTREE")
    @FieldLabel(label = "Entry Type")
    @StaticSelectField(options = {
        @StaticSelectFieldOption(name = "Add", value = "ADD"),
        @StaticSelectFieldOption(name = "Edit", value = "EDIT"),
        @StaticSelectFieldOption(name = "Delete", value = "DELETE"),
        @StaticSelectFieldOption(name = "Add Document", value = "ADD_DOCUMENT"),
        @StaticSelectFieldOption(name = "Delete Document", value = "DELETE_DOCUMENT")
    })
    @NotNull
    @NotEmpty
    public String entryType;

    /**
     * Id of the changed record. It is null for an ADD, since apply refuses an ADD whose target
     * already has an id.
     */
    @HiddenField
    public Integer objectId;
    /**
     * Doc type name of the changed record. apply resolves it to a class through
     * Database.classByDocType and checks it against the target's getType.
     */
    @HiddenField
    public String objectType;

    /**
     * Setting either timestamp ends the pending state. getStatusText checks approval first, so an
     * entry with both timestamps set reads as approved.
     */
    @FieldLabel(label = "Approved")
    public Timestamp dateApproved;

    @FieldLabel(label = "Rejected")
    public Timestamp dateRejected;

    /**
     * Console user who reviewed the entry. A null value makes isReviewedByAdmin true, and
     * getStatusText then prints Admin instead of the reviewing staff.
     */
    @SqlIndexedField(indexType = "BTREE")
    @LinkedTo(type = DataConsoleUser.class)
    @NotNull
    @NotEmpty
    public Integer reviewedByUser;

    @FieldLabel(label = "Reviewed By")
    @SqlIndexedField(indexType = "BTREE")
    @LinkedTo(type = Staff.class)
    @NotNull
    @NotEmpty
    public Integer reviewedByStaff;

    /**
     * ChangeLogEntryDiff items, one per field changed through set; applyDiffs reads each item's
     * fieldName and newValue.
     */
    @ListField(type = ChangeLogEntryDiff.class)
    public ListMember diffs;

    /**
     * JSON of the target as it stood after apply, kept in a MEDIUMTEXT column so larger records
     * fit.
     */
    @FieldLabel(label = "Snapshot")
    @SqlFieldType(type = "MEDIUMTEXT", size = "")
    public String snapshot;

    /**
     * Target's toString at snapshot time.
     */
    @FieldLabel(label = "Snapshot Label")
    public String snapshotLabel;

    @FieldLabel(label = "Import UUID")
    public String importUUID;

    @FieldLabel(label = "Import Filename")
    public String importFilename;

    public ChangeLogEntry() {
    }

    /**
     * Returns at once when the record is null or not yet saved; any exception inside is swallowed.
     */
    public static void update(DataModule doc, DataConsoleUser user) {
        try {
            if (doc == null || doc.id == null) {
                return;
            }
            ChangeLogEntry entry = new ChangeLogEntry();
            entry.clientId = user.clientId;
            entry.user = user.id;
            entry.objectId = doc.id;
            entry.objectType = doc.getType();
        } catch (Exception e) {
        }
    }

    /**
     * Starts an entry stamped with the acting user's id, client and department and with the type's
     * id string; objectId, objectType and diffs are not set here.
     */
    public static ChangeLogEntry create(ChangeLogEntryTypes.EntryType entryType, DataConsoleUser user) {
        ChangeLogEntry entry = new ChangeLogEntry();
        entry.entryType = entryType.id;
        entry.user = user.id;
        entry.clientId = user.clientId;
        entry.department = user.department;
        return entry;
    }

    /**
     * Compares the record's current value of field with the incoming val and appends a diff when
     * they differ. The old value comes from the record and the new value is the caller's
     * stringVal, so this must be called before the new value is written to the record. Reflection
     * or formatting errors are printed and no diff is added.
     */
    public void set(Field field, DataModule doc, String stringVal, Object val) {
        try {
            Object oldVal = field.get(doc);
            String fieldName = field.getName();
            DateFormat df;
            // Time-picker fields format old values as a 12-hour clock with an AM/PM marker, in the
            // request's time zone when one is known; other dates format as month abbreviation, day
            // and year.
            if (field.isAnnotationPresent(UsesTimePicker.class)) {
                df = new SimpleDateFormat("hh:mm a");
                String timeZone = DynamicRequestHandler.getTimeZone();
                if (timeZone != null) {
                    df.setTimeZone(TimeZone.getTimeZone(timeZone));
                }
            } else {
                //format this field for output 
                df = new SimpleDateFormat("MMM dd, yyyy");
            }

            //if there is an old value and a new value, check if they are same
            if (oldVal != null && val != null) {
                //we have an old val and a new value
                //if it's a date field and both have the same date value
                if ((oldVal instanceof Date) && doc.sameDateValue(field, (Date) val)) {
                    return;
                }
                //Fallback option, check for equality by checking if their 
                //string values are equal
                if (oldVal.toString().equals(val.toString())) {
                    // Comparing string forms lets an Integer 5 and a String "5" count as
                    // unchanged, so no diff is written for them.
                    return;
                }
            }

            // Reached when either side is null or the string forms differ. When both sides are
            // null nothing is recorded, and a value cleared to null gives a diff with only an old
            // value.
            if ((oldVal != null && !oldVal.equals(val))
                    || (val != null && !val.equals(oldVal))) {
                //record the change as a new diff
                ChangeLogEntryDiff diff = new ChangeLogEntryDiff();
                diff.fieldName = fieldName;
                if (oldVal != null) {
                    if (oldVal instanceof Date) {
                        // Dates are stored in the display format chosen above, not in their raw
                        // toString form.
                        diff.oldValue = df.format(oldVal);
                    } else {
                        diff.oldValue = oldVal.toString();
                    }
                }
                if (val != null) {
                    // The new side keeps the caller's string form, which applyDiffs later parses
                    // back according to the field type.
                    diff.newValue = stringVal;
                }

                // The list is created only on the first real change, so an entry with no changes
                // keeps diffs null and hasDiffs reports false.
                if (diffs == null) {
                    diffs = new ListMember();
                }
                diffs.add(diff);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Replays against the record found by objectId and objectType.
     */
    public void apply(DataConsole website) {
        apply(null, website);
    }

    public void apply(DataModule doc, DataConsole website) {
        apply(doc, website, null);
    }

    //apply the change to the object
    public void apply(DataModule doc, DataConsole website, Runnable after) {
        // The target is the given doc, otherwise the stored record with objectId and objectType,
        // otherwise a new instance of the type's class. The checks below return silently, without
        // a snapshot, when the target does not match the entry. The after callback runs once the
        // write is done but before the record's own hook, and its exceptions are ignored.
        try {
            //get the database 
            Database db = getDatabase();
            //get the class of the object type
            Class cls = db.classByDocType(objectType);

            if (doc == null) {
                doc = (DataModule) db.docByIdAndType(objectId, objectType);
            }

            if (doc == null) {
                //we have no instance for the object type
                //get a new instance of this class
                doc = (DataModule) cls.newInstance();
            }

            // An entry without an id may apply only to an unsaved instance; an entry with an id
            // may apply only to the record carrying that same id.
            if (objectId == null) {
                if (doc.id != null) {
                    //we can't add an already created id
                    return;
                }
            } else {
                //if changelog is for an existing doc id
                if (!objectId.equals(doc.id)) {
                    //instance doc don't match, likely an error somewhere
                    return;
                }
            }

            if (objectType == null) {
                if (doc.getType() != null) {
                    //types don't match
                    return;
                }
            } else if (!objectType.equals(doc.getType())) {
                //instance doc don't match, likely an error somewhere
                return;
            }

            // entryType must be set: a null value throws here, and the outer catch only prints the
            // exception.
            if (entryType.equals("ADD")) {
                if (doc.id != null) {
                    //changelog is said to be for a new record, but 
                    //the object has an id already.
                    //return without applying
                    return;
                }
                // Diffs go in first and clientId is set afterwards, so the entry's client wins
                // over any clientId diff.
                applyDiffs(doc);
                //find who this object should belong to
                doc.clientId = clientId;
                //add it
                db.createDoc(doc, null, this);
                if (after != null) {
                    try {
                        after.run();
                    } catch (Exception e) {
                    }
                }
                // Passes this entry so the record can react to it, as CustomAction does by running
                // its action.
                doc.afterChange(this, website);
            } else if (entryType.equals("EDIT")) {
                if (doc.id == null) {
                    //the document this changelog says should exist
                    //doesn't have an id, so it's not created yet
                    return;
                }
                // Diffs are written onto the loaded record and saved with update; fields without a
                // diff keep their stored values.
                applyDiffs(doc);
                doc.update();
                if (after != null) {
                    try {
                        after.run();
                    } catch (Exception e) {
                    }
                }
                doc.afterChange(this, website);
            } else if (entryType.equals("DELETE")) {
                if (doc.id == null) {
                    //the document this changelog says should exist
                    //doesn't have an id, so it's not created yet
                    return;
                }
                // DELETE ignores the diffs and removes the row outright, then calls the record's
                // post-delete hook instead of afterChange.
                db.hardDelete(doc);
                if (after != null) {
                    try {
                        after.run();
                    } catch (Exception e) {
                    }
                }
                doc.afterHardDelete();
            }

            // Runs for every type that gets this far. For DELETE it captures the deleted record's
            // in-memory state, and for the document types it captures a record that nothing here
            // changed.
            makeSnapshot(doc);

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    private void makeSnapshot(DatabaseObject doc) {
        if(doc == null){
            return;
        }
        //set the label
        snapshotLabel = doc.toString();
        //and set the json snapshot
        snapshot = Util.jsonFromObject(doc);
    }

    /**
     * Writes each diff's newValue into the field of the same name, parsed by the field's declared
     * type. String is stored as is, Time goes through DataModule.parseTime, Timestamp through
     * getDateInput, and Integer, int, BigDecimal, BigInteger, Boolean and boolean through the
     * parsers below. Other field types, and names the record no longer has, are skipped. diffs
     * must be non-null; any failure is printed and rethrown as a RuntimeException.
     */
    public void applyDiffs(DatabaseObject doc) {
        try {
            final Map<String, ChangeLogEntryDiff> diffsMap = new HashMap<>();

            // Builds a name-to-diff index first so date parsing can see other fields' pending
            // values. With duplicate names the later diff wins, both here and in the loop below.
            for (Object _diff : diffs.values()) {
                ChangeLogEntryDiff diff = (ChangeLogEntryDiff) _diff;
                //index the diff by field name
                diffsMap.put(diff.fieldName, diff);
            }

            for (Object _diff : diffs.values()) {
                ChangeLogEntryDiff diff = (ChangeLogEntryDiff) _diff;
                //get the field 
                Field field = doc.dataField(diff.fieldName);
                //if this field was removed, the dataField method would return null
                if (field == null) {
                    continue;
                }
                Class fieldType = field.getType();
                if (String.class.equals(fieldType)) {
                    field.set(doc, diff.newValue);
                    continue;
                }
                if (Time.class.equals(fieldType)) {
                    String strVal = diff.newValue;
                    Time time = DataModule.parseTime(strVal);
                    field.set(doc, time);
                    continue;
                }
                if (Timestamp.class.equals(fieldType)) {
                    String dateStr = diff.newValue;
                    // getDateInput may ask for other fields by name. The getter answers with this
                    // entry's pending new value first, then the record's rendered or raw current
                    // value, and otherwise null.
                    Timestamp date = DataModule.getDateInput(field, dateStr, new DataModule.ValueGetter() {
                        @Override
                        public String get(String fieldName) {
                            if (diffsMap.containsKey(fieldName) && diffsMap.get(fieldName) != null) {
                                return diffsMap.get(fieldName).newValue;
                            }
                            if (doc instanceof DataModule) {
                                return ((DataModule) doc).renderField(fieldName);
                            }
                            if (doc.get(fieldName) != null) {
                                return doc.get(fieldName).toString();
                            }
                            return null;
                        }
                    });
                    field.set(doc, date);
                    continue;
                }
                if (Integer.class.equals(fieldType) || int.class.equals(fieldType)) {
                    // Unparseable text becomes null, which clears an Integer field. An int field
                    // cannot hold null, so that reflection error is rethrown below.
                    field.set(doc, getIntParam(diff.newValue));
                    continue;
                }
                if (BigDecimal.class.equals(fieldType)) {
                    field.set(doc, getBigDecimalParam(diff.newValue));
                    continue;
                }
                if (BigInteger.class.equals(fieldType)) {
                    field.set(doc, getBigIntegerParam(diff.newValue));
                    continue;
                }
                if (Boolean.class.equals(fieldType) || boolean.class.equals(fieldType)) {
                    field.set(doc, getBoolParam(diff.newValue));
                    continue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for null or non-numeric text: "12" gives 12 and "12a" gives null.
     */
    public Integer getIntParam(String val) {
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            return null;
        }
    }

    public BigDecimal getBigDecimalParam(String val) {
        try {
            return new BigDecimal(val);
        } catch (Exception e) {
            return null;
        }
    }

    public BigInteger getBigIntegerParam(String val) {
        try {
            return new BigInteger(val);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only "on" and "true" map to true, matching the checkbox and literal forms; anything else,
     * null included, gives false.
     */
    public Boolean getBoolParam(String val) {
        try {
            if ("on".equals(val) || "true".equals(val)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * False both when no diff was ever added and when the list is empty.
     */
    public boolean hasDiffs() {
        return diffs != null && !diffs.isEmpty();
    }

    public Integer getUser() {
        return user;
    }

    public void setUser(Integer user) {
        this.user = user;
    }

    public String getEntryType() {
        return entryType;
    }

    public void setEntryType(String entryType) {
        this.entryType = entryType;
    }

    public Integer getObjectId() {
        return objectId;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getSnapshotLabel() {
        return snapshotLabel;
    }

    /**
     * Falls back to a fresh instance of the type's class when no stored record is found. Returns
     * null if that also fails, for example when objectType maps to no class.
     */
    public DatabaseObject getTarget() {
        DatabaseObject target = null;
        Database db = getDatabase();
        try {
            target = db.docByIdAndType(objectId, objectType);
        } catch (Exception e) {
        }
        if (target == null) {
            try {
                target = (DatabaseObject) db.classByDocType(objectType).newInstance();
            } catch (Exception e) {
            }
        }
        return target;
    }

    public Timestamp getDateApproved() {
        return dateApproved;
    }

    public void setDateApproved(Timestamp dateApproved) {
        this.dateApproved = dateApproved;
    }

    public Timestamp getDateRejected() {
        return dateRejected;
    }

    public void setDateRejected(Timestamp dateRejected) {
        this.dateRejected = dateRejected;
    }

    public Integer getReviewedByUser() {
        return reviewedByUser;
    }

    public void setReviewedByUser(Integer reviewedByUser) {
        this.reviewedByUser = reviewedByUser;
    }

    public Integer getReviewedByStaff() {
        return reviewedByStaff;
    }

    public void setReviewedByStaff(Integer reviewedByStaff) {
        this.reviewedByStaff = reviewedByStaff;
    }

    public ListMember getDiffs() {
        return diffs;
    }

    public void setDiffs(ListMember diffs) {
        this.diffs = diffs;
    }

    /**
     * True whenever no console user is recorded as reviewer, including entries not yet reviewed.
     */
    public boolean isReviewedByAdmin() {
        try {
            return reviewedByUser == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True whenever no console user is recorded as author.
     */
    public boolean isMadeByAdmin() {
        try {
            return user == null;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isPending() {
        return dateApproved == null && dateRejected == null;
    }

    public boolean isApproved() {
        return dateApproved != null;
    }

    public boolean isRejected() {
        return dateRejected != null;
    }

    /**
     * Yields "Pending" or "Approved By Admin", or else "Approved By " or "Rejected By " followed
     * by the rendered reviewing staff.
     */
    public String getStatusText() {
        String str = "";
        if (isApproved()) {
            str += "Approved By ";
        } else if (isRejected()) {
            str += "Rejected By ";
        } else {
            return "Pending";
        }

        if (isReviewedByAdmin()) {
            str += "Admin";
        } else {
            str += renderField("reviewedByStaff");
        }
        return str;
    }

    /**
     * True when objectType resolves to a CustomAction subclass, so ADD and EDIT entries for it
     * reach that action's afterChange.
     */
    public boolean isCustomAction() {
        Database db = getDatabase();
        Class cls = db.classByDocType(objectType);
        if (cls == null) {
            return false;
        }
        return CustomAction.class.isAssignableFrom(cls);
    }

}
