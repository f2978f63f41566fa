/*
 * A HashMap with typed getters that convert a field's value through its toString text. Each getter
 * returns null instead of throwing when the key is absent, the value is null or the conversion
 * fails, so null covers both missing and unreadable values.
 */
package com.brasato.bitframe.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings("serial")
public class SmartHashMap<K, V> extends HashMap<K, V> {

    /**
     * Treats blank text as absent: the value is trimmed, and null is returned for missing, null or
     * whitespace-only values, so "  ab " gives "ab" and "   " gives null.
     */
    public String getProperString(String field) {
        String str = getString(field);
        if (str == null) {
            str = "";
        }
        str = str.trim();
        if (str.isEmpty()) {
            return null;
        }
        return str;
    }

    public String getString(String field) {
        try {
            return get(field).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes a new SimpleDateFormat on each call; its parse can succeed on text that starts with a
     * valid date and ignore what follows.
     */
    public Date getDate(String field, String format) {
        try {
            return new SimpleDateFormat(format).parse(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A date that fails to parse reaches Util.toSqlDate as null; any exception there also gives
     * null.
     */
    public Timestamp getSQLDate(String field, String format) {
        try {
            return Util.toSqlDate(getDate(field, format));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the exact lowercase text "true" gives true; "TRUE" or "1" give false, and a missing
     * field gives null.
     */
    public Boolean getBoolean(String field) {
        try {
            return get(field).toString().equals("true");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first character; an empty string has none, and the index error gives null.
     */
    public Character getChar(String field) {
        try {
            return get(field).toString().toCharArray()[0];
        } catch (Exception e) {
            return null;
        }
    }

    public BigDecimal getDecimal(String field) {
        try {
            return new BigDecimal(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public BigInteger getBigInteger(String field) {
        try {
            return new BigInteger(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public Double getDouble(String field) {
        try {
            return Double.parseDouble(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text such as "3.0" does not parse as an int and gives null; getDecimal or getDouble read it.
     */
    public Integer getInt(String field) {
        try {
            return Integer.parseInt(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

}
