/*
 * Policy record holding only a name; toString returns it, or an empty string when unset.
 */
package com.brasato.adminbuilder.dao;

import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.bitdoc.dao.DataModuleWithTimestamp;

@ModelLabels(singular = "Policy", plural = "Policies")
public class Policy extends DataModuleWithTimestamp {

    @FieldLabel(label = "Name")
    public String name;

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
