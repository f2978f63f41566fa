/*
 * Attachment that reports creation and change timestamps from dateAdded and dateModified, can be
 * marked as changed with a fresh random UUID, and records an ItemDelete entry when deleted.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.HiddenField;

import java.util.UUID;

public abstract class AttachmentWithTimestamp extends Attachment implements Touchable, HasTimestamp {

    @FieldLabel(label = "Change UUID")
    @HiddenField
    public String changeUUID;

    public AttachmentWithTimestamp() {

    }

    @Override
    public void touch() {
        changeUUID = UUID.randomUUID().toString();
    }

    /**
     * Returns null when dateAdded is unset, through the caught exception.
     */
    @Override
    public Long getCreationTimestamp() {
        try {
            return this.dateAdded.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to dateAdded when the item was never modified, and returns null when both dates
     * are null.
     */
    @Override
    public Long getTimestamp() {
        try {
            if(dateModified == null && dateAdded != null){
                return dateAdded.getTime();
            }
            if(dateModified == null){
                return null;
            }
            return dateModified.getTime();
        }catch(Exception e){
            return null;
        }
        
    }

    /**
     * Runs Attachment's delete hook first, which removes the stored file, then creates and saves
     * an ItemDelete for this item.
     */
    @Override
    public void beforeDelete() {
        super.beforeDelete();
        ItemDelete delete = ItemDelete.newInstance(this);
        delete.createOrUpdate();
    }

}
