/*
 * Static helpers for reading files, converting objects to and from JSON, making SQL timestamps and
 * building SQL literals. One shared Gson instance reads and writes only public fields, turns
 * untyped JSON numbers into Long when they are whole and Double otherwise, and formats dates with
 * the same pattern that toSqlVal uses for Date literals. toSqlVal picks a literal form from the
 * value's runtime type and sends any other value through escapeSql inside single quotes.
 */
package com.brasato.bitframe.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {

    /**
     * Used by both Gson and toSqlVal, so a date in JSON and a date in an SQL literal have the same
     * text, for example 2024-01-31 13:05:00.
     */
    private static final String SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * serialises the public fields of objects only, so getters (which may
     * recurse, e.g. getDatabase()) are never called
     */
    private static final Gson GSON = new GsonBuilder()
            .setDateFormat(SQL_DATE_FORMAT)
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Private, protected and package fields are skipped both when writing and when
                    // reading JSON, so objectFromJson never fills a non-public field.
                    return !f.hasModifier(Modifier.PUBLIC);
                }

                @Override
                public boolean shouldSkipClass(Class<?> cls) {
                    // No whole class is skipped; only the field rule above applies.
                    return false;
                }
            })
            .create();

    public static String fileSep() {
        return File.separator;
    }

    /**
     * the content of a file, or null when there is no such file
     */
    public static String fileToString(File f) throws IOException {
        // A null file, a directory or a path that does not exist gives null rather than an
        // exception; a read error on an existing file still throws IOException.
        if (f == null || !f.isFile()) {
            return null;
        }
        // Reads the whole file into memory and decodes it as UTF-8 whatever the platform default
        // is.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static boolean isImageMimeType(String contentType) {
        // Trimmed and lower-cased first, so " Image/PNG" counts as an image; null gives false.
        return contentType != null && contentType.trim().toLowerCase().startsWith("image/");
    }

    public static String jsonFromObject(Object o) {
        return GSON.toJson(o);
    }

    public static <T> T objectFromJson(Class<T> cls, String json) {
        return GSON.fromJson(json, cls);
    }

    public static Timestamp newSqlDate() {
        // Millisecond precision, taken from the system clock.
        return new Timestamp(System.currentTimeMillis());
    }

    public static Timestamp toSqlDate(Date d) {
        // Null comes back as null, and a Timestamp comes back as the same object with its
        // nanoseconds kept; any other Date is copied by its epoch milliseconds.
        if (d == null || d instanceof Timestamp) {
            return (Timestamp) d;
        }
        return new Timestamp(d.getTime());
    }

    /**
     * escapes a string for use inside a quoted SQL string literal
     */
    public static String escapeSql(String s) {
        // Backslashes are doubled first, so the backslash added for NUL afterwards is not doubled
        // again: O'Re\ly becomes O''Re\\ly. A null string throws NullPointerException.
        return s.replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0");
    }

    /**
     * the SQL literal of a value
     */
    public static String toSqlVal(Object value, Class fieldType) {
        if (value == null) {
            return "NULL";
        }
        // Booleans are written unquoted as true or false.
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form: a BigDecimal of 1E+3 gives 1000.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        // Time is tested before Date because it is a subclass of Date; the order matters, since a
        // Time would otherwise be written as a full date and time. A Timestamp reaches the Date
        // branch, which drops its fraction of a second.
        if (value instanceof Time) {
            return "'" + new SimpleDateFormat("HH:mm:ss").format((Date) value) + "'";
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat(SQL_DATE_FORMAT).format((Date) value) + "'";
        }
        // Any other value is turned into a string with toString, escaped and single-quoted.
        return "'" + escapeSql(value.toString()) + "'";
    }
}
