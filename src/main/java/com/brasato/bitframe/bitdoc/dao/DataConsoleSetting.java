/*
 * Stores a named console setting value with an input category; toString joins them as name:value,
 * so a null part prints as the word null.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.ModelLabels;

@ModelLabels(singular = "Setting", plural = "Settings")
public class DataConsoleSetting extends DataModule {

    @FieldLabel(label = "Name")
    public String name;

    @FieldLabel(label = "Value")
    public String value;

    @FieldLabel(label = "Input Category")
    public String inputCategory;

    @Override
    public String toString() {
        return name + ":" + value;
    }

}
