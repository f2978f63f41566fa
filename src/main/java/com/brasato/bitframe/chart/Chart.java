/*
 * Builds and runs SQL report queries that count the filtered records of a class along one axis
 * field, and turns the results into maps keyed by axis value. The constructor creates a sample
 * instance of the class, and the field lookups, link types and table name all come from it.
 * command() combines the filter, any extra condition and an optional secondary-axis match, joining
 * linked tables when needed. query() runs the command, and align() pads the result to a given key
 * set. Subclasses choose the report type by overriding getChartValues and can override the colour
 * getters.
 */
package com.brasato.bitframe.chart;

import com.brasato.bitframe.annotations.BooleanLabels;
import com.brasato.bitframe.annotations.StaticSelectFieldOption;
import com.brasato.bitframe.bitdoc.dao.DataModule;
import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.dbm.ResultsFilter;
import com.brasato.bitframe.dbm.SQLQueryCondition;
import com.brasato.bitframe.utils.SqlCommand;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A chart of the records of a class that pass a list filter, counted along one axis field.
 * The values come from SqlCommand report queries; keys are the raw axis values as strings.
 */
public abstract class Chart {

    /**
     * This key replaces a null axis value from SQL, and it is shown as "None".
     */
    static final String NO_VALUE = "__NO_VALUE__";

    protected final BitframeDatabase db;
    protected final ResultsFilter filter;
    protected final String axisField;
    protected final Class cls;
    protected final DataModule sample;
    protected final String table;

    public Chart(BitframeDatabase db, ResultsFilter filter, String axisField, Class cls) throws Exception {
        this.db = db;
        this.filter = filter;
        this.axisField = axisField;
        this.cls = cls;
        // cls must have an accessible no-argument constructor; otherwise the constructor throws.
        this.sample = (DataModule) cls.newInstance();
        this.table = sample.getType();
    }

    public abstract String getType();

    /**
     * counts by the axis; with a secondary axis only the rows whose secAxis equals secValue,
     * aligned to keys (missing keys count 0)
     */
    public LinkedHashMap<String, Number> getChartValues(String secAxis, Object secValue, Set<String> keys) throws SQLException {
        // There is no extra condition; only the filter and the secondary axis restrict the rows.
        SqlCommand cmd = command(axisField, secAxis, secValue, null);
        cmd.setDiscreteAxisReport(true);
        cmd.setChartAxis(axisField);
        return align(query(cmd), keys);
    }

    public LinkedHashMap<String, Number> friendlyKeyedChartValues(LinkedHashMap<String, Number> vals) throws SQLException {
        if (vals == null) {
            return null;
        }
        Map<String, String> labels = new LinkedHashMap<>();
        Map<Object, String> options = getFieldOptions(axisField);
        if (options != null) {
            for (Map.Entry<Object, String> option : options.entrySet()) {
                labels.put(String.valueOf(option.getKey()), option.getValue());
            }
        }
        LinkedHashMap<String, Number> friendly = new LinkedHashMap<>();
        for (Map.Entry<String, Number> entry : vals.entrySet()) {
            // Raw keys are mapped to option labels. For example, the options {1:"Open"} turn key
            // "1" into "Open"; unlisted keys stay as they are.
            String label = NO_VALUE.equals(entry.getKey()) ? "None" : labels.getOrDefault(entry.getKey(), entry.getKey());
            Number previous = friendly.get(label);
            // When two keys give the same label, their counts are added; 3 and 2 become 5, kept as
            // a BigDecimal.
            friendly.put(label, previous == null ? entry.getValue()
                    : new BigDecimal(previous.toString()).add(new BigDecimal(entry.getValue().toString())));
        }
        return friendly;
    }

    /**
     * the values a field can take, mapped to their labels: the field's options (static select options,
     * linked objects), boolean labels, otherwise the distinct values found; null for an unknown field
     */
    public Map<Object, String> getFieldOptions(String field) throws SQLException {
        Field f = sample.dataField(field);
        if (f == null) {
            // A name with no field of its own is still accepted when it is a "field_linkedField"
            // link name; its options are the distinct values found.
            return linkField(field) == null ? null : distinctValues(field);
        }
        Map<Object, String> options = new LinkedHashMap<>();
        StaticSelectFieldOption[] staticOptions = sample.getOptionsForField(field);
        // Static select options take precedence over boolean labels.
        if (staticOptions != null && staticOptions.length > 0) {
            for (StaticSelectFieldOption option : staticOptions) {
                options.put(option.value(), option.name());
            }
        } else if (boolean.class.equals(f.getType()) || Boolean.class.equals(f.getType())) {
            BooleanLabels bl = f.getAnnotation(BooleanLabels.class);
            options.put(true, bl == null ? "true" : bl.tRue());
            options.put(false, bl == null ? "false" : bl.fAlse());
        } else {
            // This is used for any other field type, so the keys here are strings, not typed
            // values.
            return distinctValues(field);
        }
        return options;
    }

    public Object getBackgroundColor(List<String> colors, int index) {
        return pick(colors, index);
    }

    public Object getBorderColor(List<String> darkColors, int index) {
        return pick(darkColors, index);
    }

    public Object getPointBorderColor(List<String> colors, int index) {
        return pick(colors, index);
    }

    public Object getBorderWidth() {
        return 1;
    }

    protected static String pick(List<String> colors, int index) {
        if (colors == null || colors.isEmpty()) {
            return null;
        }
        // The index wraps around the list; with 5 colours, index 7 picks colour 2.
        return colors.get(index % colors.size());
    }

    private Map<Object, String> distinctValues(String field) throws SQLException {
        SqlCommand cmd = command(field, null, null, null);
        cmd.setDiscreteAxisReport(true);
        cmd.setChartAxis(field);
        Map<Object, String> options = new LinkedHashMap<>();
        for (String key : query(cmd).keySet()) {
            options.put(key, NO_VALUE.equals(key) ? "None" : key);
        }
        return options;
    }

    /**
     * the link field a "field_linkedField" name starts with, when the class has no field of that name
     */
    private Field linkField(String name) {
        // A name that is a real field, or has no underscore, is not a link name.
        if (name == null || sample.dataField(name) != null || !name.contains("_")) {
            return null;
        }
        // Only the text before the first underscore names the link field; "owner_name" looks up
        // "owner", which must have a linked type.
        Field f = sample.dataField(name.substring(0, name.indexOf('_')));
        return f != null && sample.getLinkedToType(f.getName()) != null ? f : null;
    }

    /**
     * select over the filtered, non-deleted rows of the table that meet extra and, when secAxis is
     * given, whose secAxis equals secValue; a linked axis ("field_linkedField") is brought in through
     * a join, and the linked tables are joined when the filter asks for them
     */
    protected SqlCommand command(String axis, String secAxis, Object secValue, SQLQueryCondition extra) {
        SqlCommand cmd = SqlCommand.select(table);
        SQLQueryCondition condition = filter == null ? null : filter.condition;
        if (extra != null) {
            condition = condition == null ? extra : SQLQueryCondition.complexAND(condition, extra);
        }
        if (secAxis != null) {
            String col = linkField(secAxis) == null ? table + "." + secAxis : linkedColumn(secAxis);
            SQLQueryCondition secCondition;
            // Null and NO_VALUE both match SQL NULL, the same as query() maps NULL keys to
            // NO_VALUE.
            if (secValue == null || NO_VALUE.equals(secValue)) {
                secCondition = SQLQueryCondition.simple(col + " IS NULL");
            } else if (secValue instanceof Boolean) {
                // Booleans are compared as 1 or 0.
                secCondition = SQLQueryCondition.strictSimple(col + " = ", (Boolean) secValue ? 1 : 0);
            } else if (secValue instanceof Number) {
                secCondition = SQLQueryCondition.strictSimple(col + " = ", secValue);
            } else {
                // Any other value is compared as a quoted string.
                secCondition = SQLQueryCondition.strictSimple(col + " = '", secValue.toString(), "'");
            }
            condition = condition == null ? secCondition : SQLQueryCondition.complexAND(condition, secCondition);
        }
        cmd.setCondition(condition);
        cmd.addDeletedCondition();
        Field axisLink = linkField(axis);
        // Joins are added only when the filter wants extended fields or when either axis goes
        // through a link.
        if ((filter != null && filter.addExtendedFields) || axisLink != null || linkField(secAxis) != null) {
            cmd.addSelectField(table + ".*");
            Set<String> joined = new HashSet<>();
            for (Field f : sample.dataFields()) {
                String target = sample.getLinkedToType(f.getName());
                // Each linked table is joined once, and only if it is a registered data type and
                // not the table itself.
                if (target != null && !target.equals(table) && db.getDataTypes().containsKey(target) && joined.add(target)) {
                    cmd.join(target, SQLQueryCondition.simple(target + ".id=" + table + "." + f.getName()));
                }
            }
            if (axisLink != null) {
                // The linked column is aliased to the composite axis name, the name setChartAxis
                // receives.
                cmd.addSelectField(linkedColumn(axis) + " AS " + axis);
            }
        }
        return cmd;
    }

    private String linkedColumn(String name) {
        // This is called only for names that linkField accepts. For example, "owner_name" becomes
        // "<linked type of owner>.name".
        return sample.getLinkedToType(linkField(name).getName()) + "." + name.substring(name.indexOf('_') + 1);
    }

    /**
     * runs a report query: first column the key, second the value
     */
    protected LinkedHashMap<String, Number> query(SqlCommand cmd) throws SQLException {
        LinkedHashMap<String, Number> vals = new LinkedHashMap<>();
        try (Connection con = db.getConnection(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(cmd.toString())) {
            while (rs.next()) {
                Object key = rs.getObject(1);
                // The second column must be numeric; a NULL count becomes 0, and a repeated key
                // keeps the last row's value.
                Number val = (Number) rs.getObject(2);
                vals.put(key == null ? NO_VALUE : key.toString(), val == null ? 0 : val);
            }
        }
        return vals;
    }

    protected static LinkedHashMap<String, Number> align(LinkedHashMap<String, Number> vals, Set<String> keys) {
        if (keys == null) {
            // Without keys, the result keeps the query's row order and key set.
            return vals;
        }
        LinkedHashMap<String, Number> aligned = new LinkedHashMap<>();
        for (String key : keys) {
            // Keys missing from the result count 0; the keys {"a","b"} with the result {"a":3}
            // give {"a":3,"b":0}, in key order.
            aligned.put(key, vals.getOrDefault(key, 0));
        }
        return aligned;
    }
}
