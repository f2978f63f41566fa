/*
 * Builds a SQL statement as a mutable object and renders it as text in toString, which picks the
 * format from the command string. Static factories set the command and table, and the fluent
 * setters and add methods fill in the condition, columns, joins, ordering, limit and update
 * values; nothing is checked until rendering. For chart reports, formatAsSelect renders a copy of
 * this command with the report flags off as an inner query, then wraps it in an aggregating,
 * grouped outer select. Values and identifiers are concatenated into the text as given.
 */
package com.brasato.bitframe.utils;

import com.brasato.bitframe.chart.LineChart;
import com.brasato.bitframe.dbm.SQLQueryCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlCommand {

    private String command;
    private String table;
    /**
     * When true the select renders COUNT(*) and gets no grouping, ordering or limit; it outranks
     * all three report flags.
     */
    private boolean count;
    private SQLQueryCondition condition;
    private String orderBy;
    private String limit;
    private List<String> selectFields;
    private Map<String, String> updateValues;
    /**
     * Keyed by joined table name, so joining the same table twice keeps only the last condition;
     * HashMap iteration decides the order of the LEFT JOIN clauses.
     */
    private Map<String, SQLQueryCondition> joins;
    /**
     * Extra select expressions appended after the select fields or after *; addJoinFields fills it
     * with entries of the form x.y AS x_y.
     */
    private List<String> joinFields;
    /**
     * The three report flags pick the aggregate outer select; if several are set, countReport wins
     * over timeSeriesReport, which wins over discreteAxisReport.
     */
    private boolean discreteAxisReport;
    private boolean countReport;
    private boolean timeSeriesReport;
    /**
     * Column of this table that report rows are grouped on; count and time-series reports format
     * it with reportDateFormat first.
     */
    private String chartAxis;
    private String reportDateFormat;
    private String timeSeriesValueField;

    /**
     * Fresh commands come only from the static factories, so each one starts with a command string
     * set.
     */
    private SqlCommand() {

    }

    /**
     * Copies field references, not contents: the lists and maps are shared, so adding a select
     * field, join or update value on either copy changes both.
     */
    public SqlCommand(SqlCommand that) {
        this.command = that.command;
        this.table = that.table;
        this.count = that.count;
        this.condition = that.condition;
        this.orderBy = that.orderBy;
        this.limit = that.limit;
        this.selectFields = that.selectFields;
        this.updateValues = that.updateValues;
        this.joins = that.joins;
        this.joinFields = that.joinFields;
        this.discreteAxisReport = that.discreteAxisReport;
        this.countReport = that.countReport;
        this.timeSeriesReport = that.timeSeriesReport;
        this.chartAxis = that.chartAxis;
        this.reportDateFormat = that.reportDateFormat;
        this.timeSeriesValueField = that.timeSeriesValueField;

    }

    public void setTimeSeriesValueField(String timeSeriesValueField) {
        this.timeSeriesValueField = timeSeriesValueField;
    }

    public void setReportDateFormat(String reportDateFormat) {
        this.reportDateFormat = reportDateFormat;
    }

    public void setChartAxis(String chartAxis) {
        this.chartAxis = chartAxis;
    }

    public void setCountReport(boolean countReport) {
        this.countReport = countReport;
    }

    public void setTimeSeriesReport(boolean timeSeriesReport) {
        this.timeSeriesReport = timeSeriesReport;
    }

    public void setDiscreteAxisReport(boolean discreteAxisReport) {
        this.discreteAxisReport = discreteAxisReport;
    }

    /**
     * Each factory sets the command string that toString dispatches on; there is no update
     * factory, so an update needs setCommand("update").
     */
    public static SqlCommand select(String table) {
        SqlCommand cmd = new SqlCommand();
        cmd.command = "select";
        cmd.table = table;
        return cmd;
    }

    public static SqlCommand showTables() {
        SqlCommand cmd = new SqlCommand();
        cmd.command = "show tables";
        return cmd;
    }

    /**
     * The name becomes the quoted LIKE pattern, so % and _ in it act as wildcards.
     */
    public static SqlCommand showTablesLike(String name) {
        SqlCommand cmd = new SqlCommand();
        cmd.command = "show tables like";
        cmd.table = name;
        return cmd;
    }

    public static SqlCommand showColumns(String table) {
        SqlCommand cmd = new SqlCommand();
        cmd.command = "show columns";
        cmd.table = table;
        return cmd;
    }

    public static SqlCommand showIndex(String table) {
        SqlCommand cmd = new SqlCommand();
        cmd.command = "show index";
        cmd.table = table;
        return cmd;
    }

    /**
     * where, whereAND and whereOR replace any existing condition rather than adding to it;
     * addDeletedCondition is the method that ANDs onto it.
     */
    public SqlCommand where(String condition) {
        return setCondition(SQLQueryCondition.simple(condition));
    }

    public SqlCommand whereAND(String... conditions) {
        return setCondition(SQLQueryCondition.complexAND(conditions));
    }

    public SqlCommand whereOR(String... conditions) {
        return setCondition(SQLQueryCondition.complexOR(conditions));
    }

    public SqlCommand setCommand(String command) {
        this.command = command;
        return this;
    }

    public SqlCommand setTable(String table) {
        this.table = table;
        return this;
    }

    public SqlCommand setCount(boolean count) {
        this.count = count;
        return this;
    }

    public SqlCommand setCondition(SQLQueryCondition condition) {
        this.condition = condition;
        return this;
    }

    public SqlCommand setOrderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public SqlCommand setLimit(String limit) {
        this.limit = limit;
        return this;
    }

    public SqlCommand setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
        return this;
    }

    public SqlCommand setUpdateValues(Map<String, String> updateValues) {
        this.updateValues = updateValues;
        return this;
    }

    /**
     * Case-insensitive, matching how toString dispatches.
     */
    public boolean isSelect() {
        return "select".equalsIgnoreCase(command);
    }

    public boolean isCount() {
        return count;
    }

    public String getTable() {
        return table;
    }

    /**
     * Creates the list on first use; duplicates are kept and rendered twice.
     */
    public SqlCommand addSelectField(String field) {
        if (selectFields == null) {
            selectFields = new ArrayList<>();
        }
        selectFields.add(field);
        return this;
    }

    public SqlCommand addJoinField(String field) {
        if (joinFields == null) {
            joinFields = new ArrayList<>();
        }
        joinFields.add(field);
        return this;
    }

    public boolean hasSelectField(String field) {
        if (selectFields == null) {
            return false;
        }
        return selectFields.contains(field);
    }

    /**
     * The value is placed verbatim after '=', so string values must carry their own quotes; a
     * repeated field overwrites the earlier value.
     */
    public SqlCommand addUpdateValue(String field, String value) {
        if (updateValues == null) {
            updateValues = new HashMap<>();
        }
        updateValues.put(field, value);
        return this;
    }

    /**
     * ANDs a soft-delete filter onto the current condition, qualified with the table when one is
     * set; e.g. table "invoice" gives invoice.deleted=false. Calling it twice adds the filter
     * twice.
     */
    public SqlCommand addDeletedCondition() {
        String cond = "";
        if (table != null) {
            cond = table + ".deleted=false";
        } else {
            cond = "deleted=false";
        }
        SQLQueryCondition del = SQLQueryCondition.simple(cond);
        if (condition == null) {
            condition = del;
        } else {
            condition = SQLQueryCondition.complexAND(condition, del);
        }
        return this;
    }

    /**
     * Only plain selects take join fields; count queries and null or empty input leave the command
     * unchanged. The parameter shadows the joinFields field, which addJoinField writes. For
     * "notes.text" on table "invoice", it joins table notes on notes.docType='invoice',
     * notes.docId=invoice.id and notes.deleted=false, combined through complexAND, and selects
     * notes.text AS notes_text.
     */
    public void addJoinFields(List<String> joinFields) {
        if (!isSelect()) {
            return;
        }
        if (isCount()) {
            return;
        }
        if (joinFields == null || joinFields.isEmpty()) {
            return;
        }
        for (String joinField : joinFields) {
            // The table is the text before the first dot; a field with no dot uses the whole
            // string as the table name.
            String joinTable = joinField.split("\\.")[0];
            SQLQueryCondition joinCondition = SQLQueryCondition.complexAND(
                    joinTable + ".docType" + "='" + table + "'",
                    joinTable + ".docId" + "=" + table + ".id",
                    joinTable + ".deleted" + "=false"
            );
            // Dots become underscores so each joined column gets a distinct result name, e.g.
            // notes_text.
            addJoinField(joinField + " AS " + joinField.replace(".", "_"));
            join(joinTable, joinCondition);
        }
    }

    public void join(String joinTable, SQLQueryCondition condition) {
        if (joins == null) {
            joins = new HashMap<>();
        }
        joins.put(joinTable, condition);
    }

    // grouping is an inner query
    @Override
    public String toString() {
        // Unknown or null commands render as null; "show tables like" is the only command matched
        // case-sensitively.
        if ("select".equalsIgnoreCase(command)) {
            return formatAsSelect();
        }
        if ("update".equalsIgnoreCase(command)) {
            return formatAsUpdate();
        }
        if ("show tables".equalsIgnoreCase(command)) {
            return formatAsShowTables();
        }
        if ("show columns".equalsIgnoreCase(command)) {
            return formatAsShowColumns();
        }
        if ("show index".equalsIgnoreCase(command)) {
            return formatAsShowIndex();
        }
        if ("show tables like".equals(command)) {
            return formatAsShowTablesLike();
        }
        return null;
    }

    private String formatAsSelect() {
        StringBuilder sql = new StringBuilder("");
        sql.append("SELECT ");
        // The branches below exclude each other and are tried in order, so count hides every
        // report mode.
        if (count) {
            sql.append("COUNT(*) ");
        } else if (countReport) {
            // reportDateFormat is converted through LineChart.toSqlDateFormat before going into
            // DATE_FORMAT; rows are labelled _group_date and counted as _count.
            String sqlDateFormat = LineChart.toSqlDateFormat(reportDateFormat);
            sql.append("DATE_FORMAT(" + table + "." + chartAxis + ", '" + sqlDateFormat + "') AS _group_date, count(" + table + ".id) as _count ");
        } else if (timeSeriesReport) {
            String sqlDateFormat = LineChart.toSqlDateFormat(reportDateFormat);
            sql.append("DATE_FORMAT(" + table + "." + chartAxis + ", '" + sqlDateFormat + "') AS _group_date, AVG(" + table + "." + timeSeriesValueField + ") AS _amount ");
        } else if (discreteAxisReport) {
            sql.append(table + "." + chartAxis + ", count(" + table + ".id) as _count ");
        } else if (selectFields == null || selectFields.isEmpty()) {
            sql.append("*");
            if (joinFields != null) {
                for (String joinField : joinFields) {
                    sql.append(",").append(joinField);
                }
            }
        } else {
            for (int i = 0; i < selectFields.size(); i++) {
                String selectField = selectFields.get(i);
                if (i > 0) {
                    sql.append(",");
                }
                sql.append(selectField);
            }
            // add join fields
            if (joinFields != null && !joinFields.isEmpty()) {
                for (int i = 0; i < joinFields.size(); i++) {
                    String joinField = joinFields.get(i);
                    sql.append(",");
                    sql.append(joinField);
                }
            }
        }
        sql.append(" FROM ");

        // For a report, the clone renders the same table, joins, condition, order and limit as a
        // plain select. That select becomes a subquery aliased with the table name, so
        // table.chartAxis in the outer select still resolves. E.g. a countReport on orders with
        // axis created gives SELECT DATE_FORMAT(orders.created, pattern) AS _group_date,
        // count(orders.id) as _count FROM (SELECT * FROM orders ...) AS orders GROUP BY
        // _group_date ORDER BY _group_date.
        boolean isReport = (countReport || timeSeriesReport || discreteAxisReport);
        if (isReport) {
            SqlCommand clone = new SqlCommand(this);
            clone.countReport = false;
            clone.timeSeriesReport = false;
            clone.discreteAxisReport = false;
            sql.append("(");
            sql.append(clone.toString());
            sql.append(") AS ");
            sql.append(table);
        } else {
            sql.append(table);
        }

        sql.append(" ");
        // The outer report query skips joins and WHERE because the inner query already applies
        // them.
        if (!isReport && joins != null && !joins.isEmpty()) {
            for (String joinTable : joins.keySet()) {
                SQLQueryCondition joinCondition = joins.get(joinTable);
                // Each joined table is wrapped in parentheses and LEFT JOINed, so main rows
                // without a match still appear, with null join columns.
                sql.append(" LEFT JOIN (");
                sql.append(joinTable);
                sql.append(") ON (");
                sql.append(joinCondition);
                sql.append(") ");
            }
        }

        if (!isReport && condition != null) {
            String cond = condition.toString();
            // A condition whose text is empty or the word null counts as absent and adds no WHERE.
            if (cond != null && !cond.trim().equalsIgnoreCase("null") && !cond.trim().isEmpty()) {
                sql.append("WHERE ");
                sql.append(condition.toString());
                sql.append(" ");
            }
        }

        // on chart aggregator report ordering... do not apply ordering, group instead;
        if (!count) {
            // Date reports group and sort by the formatted date and discrete reports group by the
            // axis column; orderBy and limit apply only to plain selects, including a report's
            // inner query through the clone.
            if (countReport || timeSeriesReport) {
                sql.append("GROUP BY ");
                sql.append("_group_date ");

                sql.append("ORDER BY ");
                sql.append("_group_date");

            } else if (discreteAxisReport) {
                sql.append("GROUP BY ");
                sql.append(table + "." + chartAxis + " ");
            } else {
                if (orderBy != null && !orderBy.isEmpty()) {
                    sql.append("ORDER BY ");
                    sql.append(orderBy);
                    sql.append(" ");
                }
                if (limit != null && !limit.isEmpty()) {
                    sql.append("LIMIT ");
                    sql.append(limit);
                    sql.append(" ");
                }
            }
        }
        return sql.toString();
    }

    private String formatAsUpdate() {
        // Returns null unless there is at least one value and a condition, so an UPDATE without
        // WHERE is never produced.
        if (updateValues == null || updateValues.isEmpty()) {
            return null;
        }
        if (condition == null) {
            return null;
        }
        StringBuilder sql = new StringBuilder("UPDATE ");
        sql.append(table);
        sql.append(" SET ");
        int i = 0;
        // Column order follows HashMap iteration, not insertion order; i only decides where the
        // commas go.
        for (String column : updateValues.keySet()) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append(column);
            sql.append("=");
            sql.append(updateValues.get(column));
            i++;
        }
        sql.append(" ");
        if (condition != null) {
            sql.append("WHERE ");
            sql.append(condition.toString());
            sql.append(" ");
        }
        return sql.toString();
    }

    private String formatAsShowTables() {
        return "SHOW TABLES";
    }

    /**
     * Here table holds the LIKE pattern set by showTablesLike.
     */
    private String formatAsShowTablesLike() {
        return "SHOW TABLES LIKE '" + table + "'";
    }

    private String formatAsShowColumns() {
        return "SHOW COLUMNS FROM " + table;
    }

    private String formatAsShowIndex() {
        return "SHOW INDEX FROM " + table;
    }

}
