/*
 * Records a link from one object, given by id and type name, to a referred object, also given by
 * id and type name. The table is hidden and shared by all clients, and the class adds only read
 * accessors over its four public fields.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.HiddenTable;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.SharedByAllClients;

@EffectiveCounter(field = "dateAdded")
@ModelLabels(singular = "Module Reference", plural = "Module References")
@HiddenTable
@SharedByAllClients
public class DataModuleReference extends DataModule {

    @FieldLabel(label = "Object ID")
    public Integer objectId;

    @FieldLabel(label = "Object Type")
    public String objectType;

    @FieldLabel(label = "Referred Object ID")
    public Integer referredObjectId;

    @FieldLabel(label = "Referred Object Type")
    public String referredObjectType;

    public Integer getObjectId() {
        return objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public Integer getReferredObjectId() {
        return referredObjectId;
    }

    public String getReferredObjectType() {
        return referredObjectType;
    }

}
