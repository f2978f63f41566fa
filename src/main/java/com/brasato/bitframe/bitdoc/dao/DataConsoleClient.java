/*
 * Stored client record with a required name and optional code, address, phone and email.
 * fromCodeAndName builds an unsaved one, and toString shows the name, which may be null.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.NotNull;

@EffectiveCounter(field = "dateAdded")
@ModelLabels(plural = "Console Clients", singular = "Console Client")
public class DataConsoleClient extends DataModule {

    @FieldLabel(label = "Code")
    public String code;

    @FieldLabel(label = "Name")
    @NotNull
    public String name;

    @FieldLabel(label = "Address")
    public String address;

    @FieldLabel(label = "Phone")
    public String phone;

    @FieldLabel(label = "Email")
    public String email;

    /**
     * Other fields stay null and no id is set until the record is saved.
     */
    public static DataConsoleClient fromCodeAndName(String code, String name) {
        DataConsoleClient client = new DataConsoleClient();
        client.code = code;
        client.name = name;

        return client;
    }

    @Override
    public String toString() {
        return name;
    }

}
