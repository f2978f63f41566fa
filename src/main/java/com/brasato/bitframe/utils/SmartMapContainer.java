/*
 * Reads values out of a raw map by key and converts them on demand, turning any failure into null
 * instead of an exception. Each scalar getter converts through the value's toString. A missing key
 * gives a null value, so the call throws a NullPointerException that the catch turns into null,
 * and a value that does not parse ends the same way. Nested maps are wrapped in a new container
 * over the same map object.
 */
package com.brasato.bitframe.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Wraps a map and encapsulates type fuzzyness; calmly returns null
// when any type conversion fails.
public class SmartMapContainer {

    /**
     * Held by reference, so later changes made to the map by its owner show through the getters.
     */
    private final Map map;

    public SmartMapContainer(Map map) {
        this.map = map;
    }

    public Object get(String field) {
        return map.get(field);
    }

    /**
     * A value that is not a List fails the cast and yields null, the same as a missing key.
     */
    public SmartListContainer getList(String field) {
        try {
            List ret = (List) get(field);
            if (ret == null) {
                return null;
            }
            return new SmartListContainer(ret);
        } catch (Exception e) {
            return null;
        }
    }

    public SmartMapContainer getMap(String field) {
        try {
            Map ret = (Map) get(field);
            if (ret == null) {
                return null;
            }
            return new SmartMapContainer(ret);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Trims the string form and returns null for a missing key or a blank value; e.g. "  abc "
     * gives "abc" and "   " gives null.
     */
    public String getProperString(String field) {
        String value = getString(field);
        if (value == null) {
            value = "";
        }
        value = value.trim();
        if (value.isEmpty()) {
            return null;
        }
        return value;
    }

    public String getString(String field) {
        try {
            return get(field).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A new SimpleDateFormat is built on each call from the given pattern; parse errors and
     * missing keys both give null.
     */
    public Date getDate(String field, String format) {
        try {
            return new SimpleDateFormat(format).parse(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public Timestamp getSQLDate(String field, String format) {
        try {
            return Util.toSqlDate(getDate(field, format));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the exact string "true" gives true; "TRUE", "1" or "yes" give false, and a missing key
     * gives null.
     */
    public Boolean getBoolean(String field) {
        try {
            return get(field).toString().equals("true");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the first character of the string form; an empty string throws on the index and yields
     * null.
     */
    public Character getChar(String field) {
        try {
            return get(field).toString().toCharArray()[0];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * e.g. "12.50" keeps its scale as 12.50, while "12,5" fails and gives null.
     */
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

    public Float getFloat(String field) {
        try {
            return Float.parseFloat(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Integer.parseInt rejects "3.0" and anything beyond int range, both yielding null; a stored
     * Long 42 works since its string is "42".
     */
    public Integer getInt(String field) {
        try {
            return Integer.parseInt(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public int size() {
        return map.size();
    }

    @Override
    public String toString() {
        return Util.jsonFromObject(map);
    }

    public Set keySet() {
        return map.keySet();
    }

    public Collection values() {
        return map.values();
    }

}
