package com.brasato.bitframe.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SmartListContainer {

    private final List list;

    public SmartListContainer(List list) {
        this.list = list;
    }

    public Object get(int field) {
        return list.get(field);
    }

    public SmartListContainer getList(int field) {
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

    public SmartMapContainer getMap(int field) {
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

    public String getProperString(int field) {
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

    public String getString(int field) {
        try {
            return get(field).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public Date getDate(int field, String format) {
        try {
            return new SimpleDateFormat(format).parse(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public Timestamp getSQLDate(int field, String format) {
        try {
            return Util.toSqlDate(getDate(field, format));
        } catch (Exception e) {
            return null;
        }
    }

    public Boolean getBoolean(int field) {
        try {
            return get(field).toString().equals("true");
        } catch (Exception e) {
            return null;
        }
    }

    public Character getChar(int field) {
        try {
            return get(field).toString().toCharArray()[0];
        } catch (Exception e) {
            return null;
        }
    }

    public BigDecimal getDecimal(int field) {
        try {
            return new BigDecimal(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public BigInteger getBigInteger(int field) {
        try {
            return new BigInteger(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public Double getDouble(int field) {
        try {
            return Double.parseDouble(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public Integer getInt(int field) {
        try {
            return Integer.parseInt(get(field).toString());
        } catch (Exception e) {
            return null;
        }
    }

    public int size() {
        return list.size();
    }

    @Override
    public String toString() {
        return Util.jsonFromObject(list);
    }
}
