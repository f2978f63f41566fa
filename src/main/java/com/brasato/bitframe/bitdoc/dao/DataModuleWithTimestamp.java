/*
 * Base for records that report creation and change times and can be touched. touch stores a fresh
 * random UUID in changeUUID. getTimestamp prefers dateModified, falls back to dateAdded, and
 * returns null when neither is set. Before deletion it runs the superclass step and then saves an
 * ItemDelete for the record with createOrUpdate.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.HiddenField;

import java.util.UUID;

public abstract class DataModuleWithTimestamp extends DataModule implements HasTimestamp, Touchable {

    @FieldLabel(label = "Change UUID")
    @HiddenField
    public String changeUUID;

    public String getStringValue() {
        return this.toString();
    }

    @Override
    public void touch() {
        changeUUID = UUID.randomUUID().toString();
    }

    @Override
    public Long getCreationTimestamp() {
        // Milliseconds since the epoch, or null when dateAdded is unset, through the caught
        // NullPointerException.
        try {
            return this.dateAdded.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Long getTimestamp() {
        try {
            if (this.dateModified == null && dateAdded != null) {
                return this.dateAdded.getTime();
            }
            if (this.dateModified == null) {
                return null;
            }
            return this.dateModified.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void beforeDelete() {
        super.beforeDelete();
        ItemDelete delete = ItemDelete.newInstance(this);
        delete.createOrUpdate();
    }

}
