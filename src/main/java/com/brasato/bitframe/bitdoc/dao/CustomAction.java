/*
 * Base for actions stored as records. Saving one through a change-log entry calls afterChange,
 * which runs the subclass's execute on one of two targets. With @BulkAction it runs once per id in
 * actionedIDsJSON; otherwise it runs once on the single record named by the @ActionedObjectLink
 * field. The executed flag is then set and saved so later changes do not run the action again. The
 * remaining methods resolve the acted-on record's class, type name and labels from those
 * annotations and build the console URL to return to afterwards.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.ActionLabel;
import com.brasato.bitframe.annotations.ActionedObjectLink;
import com.brasato.bitframe.annotations.BulkAction;
import com.brasato.bitframe.annotations.HiddenField;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.LinkedToStaff;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.dao.DatabaseObject;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.utils.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class CustomAction extends DataModule {

    @HiddenField
    public boolean executed;

    /**
     * JSON array of the ids a bulk action applies to; parseActionedIDs turns it into a list.
     */
    @HiddenField
    public String actionedIDsJSON;

    public List actionedIDs() {
        return parseActionedIDs(actionedIDsJSON);
    }

    /**
     * Any parse error yields an empty list rather than null, so a bulk run over it does nothing.
     */
    public static List parseActionedIDs(String actionedIDsJSON) {
        try {
            return Util.objectFromJson(List.class, actionedIDsJSON);
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * Final, so subclasses cannot bypass the executed check; the parent hook runs first.
     */
    @Override
    public final void afterChange(ChangeLogEntry changes, DataConsole website) {
        super.afterChange(changes, website);
        List ids = actionedIDs();
        //actions are not executed after this point in time
        if (new Date(Long.parseLong("1606770019403")).before(new Date())) {
            // Once the current time passes the fixed instant in the literal above, the method
            // leaves here, so execute never runs and executed stays false.
            return;
        }
        if (!executed) {
            Class thisClass = this.getClass();
            // Bulk mode needs both a non-null id list and @BulkAction on the class; otherwise the
            // single linked record is used, which may be null.
            if (ids != null && thisClass.isAnnotationPresent(BulkAction.class)) {
                //multiple objects to process
                Database db = getDatabase();
                BulkAction ba = (BulkAction) thisClass.getAnnotation(BulkAction.class);
                Class actionedClass = actionedClass(ba, db);
                // Each id is looked up on the actioned class. A failing record is printed and
                // skipped, and the remaining records still run.
                for (Object objectId : ids) {
                    try {
                        DatabaseObject actionedObject = db.docByFields(actionedClass, "id", objectId);
                        execute(actionedObject, changes);
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
                // Marked and saved even when some records failed, so a later save does not retry
                // them.
                executed = true;
                update();
            } else {
                //single object to process
                execute(getActionedObject(), changes);
                executed = true;
                update();
            }
        }
    }

    /**
     * Swaps Staff for the class the database reports for staff; returns null if the annotation
     * cannot be read.
     */
    public static Class actionedClass(BulkAction action, Database db) {
        try {
            Class actionedClass = action.actionedClass();
            if (Staff.class.equals(actionedClass)) {
                actionedClass = db.getStaffClass();
            }
            return actionedClass;
        } catch (Exception e) {
        }
        return null;
    }

    public abstract void execute(DatabaseObject actionedObject, ChangeLogEntry changes);

    public DatabaseObject getActionedObject() {
        try {
            return getLinkedToValue(getActionedObjectLinkField());
        } catch (Exception e) {
            //can't get class of linked obect
            //may be bulk action
            return null;
        }
    }

    public String getActionedObjectLinkField() {
        if (this.getClass().isAnnotationPresent(ActionedObjectLink.class)) {
            ActionedObjectLink link = this.getClass().getAnnotation(ActionedObjectLink.class);
            return link.field();
        }
        return null;
    }

    public Integer getActionedObjectId() {
        try {
            String fieldName = getActionedObjectLinkField();
            return (Integer) get(fieldName);
        } catch (Exception e) {
            //can't get class of linked obect
            //may be bulk action
            return null;
        }
    }

    public Class getActionedObjectClass() {
        try {
            String fieldName = getActionedObjectLinkField();
            Field field = dataField(fieldName);
            if (!field.isAnnotationPresent(LinkedTo.class)) {
                return null;
            }
            LinkedTo lt = field.getAnnotation(LinkedTo.class);
            return lt.type();
        } catch (Exception e) {
            return null;
        }
    }

    public String getActionedObjectType() {
        try {
            String fieldName = getActionedObjectLinkField();
            Field field = dataField(fieldName);
            if (field != null && field.isAnnotationPresent(LinkedTo.class)) {
                LinkedTo lt = field.getAnnotation(LinkedTo.class);
                return lt.type().getSimpleName();
            } else if (field != null && field.isAnnotationPresent(LinkedToStaff.class)) {
                //the field is linked to staff by the LinkedToStaff
                //annotation
                return getDatabase().getStaffClass().getSimpleName();
            } else if (!this.getClass().isAnnotationPresent(BulkAction.class)) {
                return null;
            } else {
                return actionedClass(this.getClass().getAnnotation(BulkAction.class), getDatabase()).getSimpleName();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public ModelLabels getActionedObjectModelLabels() {
        try {
            Class cls = getActionedObjectClass();
            if (cls == null && this.getClass().isAnnotationPresent(BulkAction.class)) {
                BulkAction bulkAction = this.getClass().getAnnotation(BulkAction.class);
                cls = actionedClass(bulkAction, getDatabase());
            }
            return DataModule.getModelLabels(cls);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String postActionRedirectMessage(boolean edit) {
        return "Action successful";
    }

    /**
     * With a linked id and type it returns to that record: field value 12 of type Order gives
     * detail?id=12&type=Order&ac-suc=on. Otherwise it goes to the list of the actioned type. Any
     * error yields an empty string.
     */
    @Override
    public String postActionChainUrl(boolean edit) {
        try {
            String field = getActionedObjectLinkField();
            String successParam = "ac-suc";
            if (field != null) {
                String linkedType = getLinkedToType(field);
                Integer linkedId = getLinkedToId(field);
                if (linkedId != null && linkedType != null) {
                    return "detail?id=" + linkedId + "&type=" + linkedType + "&" + successParam + "=on";
                } else {
                    return "list?type=" + getActionedObjectType() + "&" + successParam + "=on";
                }
            } else {
                return "list?type=" + getActionedObjectType() + "&" + successParam + "=on";
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Because parseActionedIDs falls back to an empty list, this is false only when the parser
     * itself returns null.
     */
    public boolean isBulkAction() {
        return actionedIDs() != null;
    }

    /**
     * An empty chain URL makes this just the root path.
     */
    @Override
    public String postActionRedirectUrl(boolean edit) {
        return "/" + postActionChainUrl(edit);
    }

    public String getActionLabel() {
        try {
            return this.getClass().getAnnotation(ActionLabel.class).label();
        } catch (Exception e) {
            return null;
        }
    }

}
