/*
 * One changed field, kept as a list item: its name plus old and new values, both stored in TEXT
 * columns.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.SqlFieldType;
import com.brasato.bitframe.dao.inList;

/**
 * One changed field of a ChangeLogEntry
 */
public class ChangeLogEntryDiff extends inList {

    public String fieldName;

    @SqlFieldType(type = "TEXT", size = "")
    public String oldValue;

    @SqlFieldType(type = "TEXT", size = "")
    public String newValue;
}
