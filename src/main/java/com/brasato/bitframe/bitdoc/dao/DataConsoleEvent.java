/*
 * Describes a dated console event with a required title and date, optional start and end times, an
 * icon and a unique id. Its annotations mark the table hidden and shared by all clients, and
 * toString renders the title field for display.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.DateFormat;
import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.HiddenTable;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.NotEmpty;
import com.brasato.bitframe.annotations.NotNull;
import com.brasato.bitframe.annotations.SharedByAllClients;

import java.sql.Time;
import java.sql.Timestamp;

@EffectiveCounter(field = "dateAdded")
@ModelLabels(singular = "Console Event", plural = "Console Events")
@HiddenTable
@SharedByAllClients
public class DataConsoleEvent extends DataModule {

    @NotNull
    @NotEmpty
    @FieldLabel(label = "Title")
    public String title;

    /**
     * Required; the MMM dd, yyyy format renders only the calendar day, and times of day sit in the
     * separate startTime and endTime fields.
     */
    @NotNull
    @DateFormat(style = "MMM dd, yyyy")
    @FieldLabel(label = "Date")
    public Timestamp date;

    @FieldLabel(label = "Start Time")
    public Time startTime;

    @FieldLabel(label = "End Time")
    public Time endTime;

    @FieldLabel(label = "Icon")
    public String icon;

    @FieldLabel(label = "Unique ID")
    public String uniqueId;

    @Override
    public String toString() {
        return renderField("title");
    }

}
