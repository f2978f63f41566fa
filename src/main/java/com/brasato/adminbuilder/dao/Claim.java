/*
 * Claim record with a display name and a link to a Batch held as its integer id; toString gives
 * the name, or an empty string when it is null.
 */
package com.brasato.adminbuilder.dao;

import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.bitdoc.dao.DataModuleWithTimestamp;

@ModelLabels(singular = "Claim", plural = "Claims")
public class Claim extends DataModuleWithTimestamp {

    @FieldLabel(label = "Name")
    public String name;

    @FieldLabel(label = "Batch")
    @LinkedTo(type = Batch.class)
    public Integer batch;

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
