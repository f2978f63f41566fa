/*
 * Wraps a raw List for reading by index, with the same toString-based typed getters as
 * SmartHashMap, plus getList and getMap, which wrap nested lists and maps for chained access. The
 * getters return null when the index is out of range, the element is null or the conversion fails;
 * get alone lets an out-of-range index throw. toString renders the list with Util.jsonFromObject.
 */
package com.brasato.bitframe.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SmartListContainer {

    /**
     * Holds the caller's list by reference, so later changes to that list show up here.
     */
    private final List list;

    public SmartListContainer(List list) {
        this.list = list;
    }

    public Object get(int index) {
        return list.get(index);
    }

    /**
     * A null element or one that is not a List gives null; each call makes a new wrapper around
     * the same nested list.
     */
    public SmartListContainer getList(int index) {
        try {
            List ret = (List) get(index);
            if (ret == null) {
                return null;
            }
            return new SmartListContainer(ret);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null element or one that is not a Map gives null; a match is wrapped in a new
     * SmartMapContainer.
     */
    public SmartMapContainer getMap(int index) {
        try {
            Map ret = (Map) get(index);
            if (ret == null) {
                return null;
            }
            return new SmartMapContainer(ret);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The value is trimmed, and null is returned for missing, null or blank values, so " x " gives
     * "x".
     */
    public String getProperString(int index) {
        String str = getString(index);
        if (str == null) {
            str = "";
        }
        str = str.trim();
        if (str.isEmpty()) {
            return null;
        }
        return str;
    }

    public String getString(int index) {
        try {
            return get(index).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public Date getDate(int index, String format) {
        try {
            return new SimpleDateFormat(format).parse(get(index).toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A failed parse passes null to Util.toSqlDate; any exception there also gives null.
     */
    public Timestamp getSQLDate(int index, String format) {
        try {
            return Util.toSqlDate(getDate(index, format));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the exact lowercase text "true" gives true; any other text gives false.
     */
    public Boolean getBoolean(int index) {
        try {
            return get(index).toString().equals("true");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty string has no first character, and the index error gives null.
     */
    public Character getChar(int index) {
        try {
            return get(index).toString().toCharArray()[0];
        } catch (Exception e) {
            return null;
        }
    }

    public BigDecimal getDecimal(int index) {
        try {
            return new BigDecimal(get(index).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public BigInteger getBigInteger(int index) {
        try {
            return new BigInteger(get(index).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public Double getDouble(int index) {
        try {
            return Double.parseDouble(get(index).toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text such as "3.0" or a value past the int range gives null.
     */
    public Integer getInt(int index) {
        try {
            return Integer.parseInt(get(index).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public int size() {
        return list.size();
    }

    /**
     * Renders the wrapped list as JSON, not the wrapper itself.
     */
    @Override
    public String toString() {
        return Util.jsonFromObject(list);
    }
}
