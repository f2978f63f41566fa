package com.brasato.bitframe.dbm;

import com.brasato.bitframe.utils.Util;

/**
 * An immutable SQL condition; toString() renders it
 */
public final class SQLQueryCondition {

    private final String sql;

    private SQLQueryCondition(String sql) {
        this.sql = sql == null ? "" : sql;
    }

    /**
     * trusted SQL; never null
     */
    public static SQLQueryCondition simple(String sql) {
        return new SQLQueryCondition(sql);
    }

    /**
     * trusted SQL; null for null
     */
    public static SQLQueryCondition strictSimple(String sql) {
        return sql == null ? null : new SQLQueryCondition(sql);
    }

    /**
     * prefix followed by the SQL literal of the value; null when the value is null
     */
    public static SQLQueryCondition strictSimple(String sqlPrefix, Object value) {
        if (value == null) {
            return null;
        }
        return new SQLQueryCondition(sqlPrefix + Util.toSqlVal(value, value.getClass()));
    }

    /**
     * the value escaped inside the quoted context that prefix and suffix open
     * and close; null when the value is null
     */
    public static SQLQueryCondition strictSimple(String sqlPrefix, Object value, String sqlSuffix) {
        if (value == null) {
            return null;
        }
        return new SQLQueryCondition(sqlPrefix + Util.escapeSql(value.toString()) + sqlSuffix);
    }

    public static SQLQueryCondition complexAND(SQLQueryCondition... conds) {
        return combine(" AND ", conds);
    }

    public static SQLQueryCondition complexAND(String... sqls) {
        return combine(" AND ", (Object[]) sqls);
    }

    public static SQLQueryCondition complexOR(SQLQueryCondition... conds) {
        return combine(" OR ", conds);
    }

    public static SQLQueryCondition complexOR(String... sqls) {
        return combine(" OR ", (Object[]) sqls);
    }

    /**
     * parenthesised members joined by the operator; null and empty members
     * are skipped, no members render as an empty string
     */
    private static SQLQueryCondition combine(String operator, Object... members) {
        StringBuilder sb = new StringBuilder();
        if (members != null) {
            for (Object member : members) {
                if (member == null || member.toString().trim().isEmpty()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(operator);
                }
                sb.append("(").append(member).append(")");
            }
        }
        return new SQLQueryCondition(sb.toString());
    }

    @Override
    public String toString() {
        return sql;
    }
}
