/*
 * Keeps one tombstone per deleted record, keyed by the indexed deletedType and deletedId pair.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.HiddenTable;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.SqlIndexedField;

/**
 * Tombstone of a deleted record, for clients that sync by timestamp
 */
@ModelLabels(singular = "Deleted Item", plural = "Deleted Items")
@HiddenTable
public class ItemDelete extends DataModuleWithTimestamp {

    @FieldLabel(label = "Deleted Type")
    @SqlIndexedField(indexType = "BTREE")
    public String deletedType;

    @FieldLabel(label = "Deleted ID")
    @SqlIndexedField(indexType = "BTREE")
    public Integer deletedId;

    public static ItemDelete newInstance(DataModule deleted) {
        // Reusing a tombstone for the same type and id means deleting a record twice updates one
        // entry instead of adding a second; newInstance does not store it, so the caller must.
        ItemDelete delete = deleted.getDatabase().docByFields(ItemDelete.class,
                "deletedType", deleted.getType(), "deletedId", deleted.id);
        if (delete == null) {
            delete = new ItemDelete();
            delete.deletedType = deleted.getType();
            delete.deletedId = deleted.id;
        }
        delete.clientId = deleted.clientId;
        // touch marks the tombstone as changed both when it is new and when it is reused.
        delete.touch();
        return delete;
    }
}
