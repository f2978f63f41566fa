/*
 * Branch record holding a name; toString returns it, or an empty string when null.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.ModelLabels;

@ModelLabels(singular = "Branch", plural = "Branches")
public class OfficeBranch extends DataModule {

    @FieldLabel(label = "Name")
    public String name;

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
