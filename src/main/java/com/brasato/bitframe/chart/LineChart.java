package com.brasato.bitframe.chart;

import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.LinkedToStaff;
import com.brasato.bitframe.bitdoc.dao.DataModule;
import com.brasato.bitframe.dao.DatabaseObject;
import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.dbm.ResultsFilter;
import com.brasato.bitframe.dbm.SQLQueryCondition;
import com.brasato.bitframe.utils.SqlCommand;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Counts (or, as a time series, averages) records by date bucket of the axis field.
 */
public class LineChart extends Chart {

    private String granularity = "MONTH";

    public LineChart(BitframeDatabase db, ResultsFilter filter, String axisField, Class cls) throws Exception {
        super(db, filter, axisField, cls);
    }

    @Override
    public String getType() {
        return "line";
    }

    public void setGranularity(String granularity) {
        this.granularity = granularity == null ? "MONTH" : granularity.toUpperCase();
    }

    private String getDatePattern() {
        switch (granularity) {
            case "DAY":
                return "yyyy-MM-dd";
            case "WEEK":
                return "YYYY-ww";
            case "YEAR":
                return "yyyy";
            default:
                return "yyyy-MM";
        }
    }

    /**
     * formats a date as its bucket key, as the report query does (weeks are ISO weeks)
     */
    public DateFormat getDateFormat() {
        SimpleDateFormat df = new SimpleDateFormat(getDatePattern());
        df.getCalendar().setFirstDayOfWeek(Calendar.MONDAY);
        df.getCalendar().setMinimalDaysInFirstWeek(4);
        return df;
    }

    /**
     * the Calendar field that steps from one bucket to the next
     */
    public int getIncrement() {
        switch (granularity) {
            case "DAY":
                return Calendar.DAY_OF_MONTH;
            case "WEEK":
                return Calendar.WEEK_OF_YEAR;
            case "YEAR":
                return Calendar.YEAR;
            default:
                return Calendar.MONTH;
        }
    }

    @Override
    public LinkedHashMap<String, Number> getChartValues(String secAxis, Object secValue, Set<String> keys) throws SQLException {
        SqlCommand cmd = command(null, secAxis, secValue, null);
        cmd.setCountReport(true);
        cmd.setChartAxis(axisField);
        cmd.setReportDateFormat(getDatePattern());
        return align(dated(query(cmd)), keys);
    }

    @Override
    public LinkedHashMap<String, Number> friendlyKeyedChartValues(LinkedHashMap<String, Number> vals) {
        return vals;
    }

    public LinkedHashMap<String, Number> getCummulativeValues(LinkedHashMap<String, Number> vals) {
        if (vals == null) {
            return null;
        }
        LinkedHashMap<String, Number> cumulative = new LinkedHashMap<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<String, Number> entry : vals.entrySet()) {
            sum = sum.add(new BigDecimal(entry.getValue().toString()));
            cumulative.put(entry.getKey(), sum);
        }
        return cumulative;
    }

    /**
     * a class that is not counted by an effective date but carries numeric measurements is charted
     * as a time series: the average of each measurement per date bucket
     */
    public boolean isTimeSeries() {
        return !cls.isAnnotationPresent(EffectiveCounter.class) && !getTimeSeriesFields(Arrays.asList(sample.dataFields())).isEmpty();
    }

    /**
     * the numeric fields of the class among the given ones (not links, nor the fields every module has)
     */
    public List<Field> getTimeSeriesFields(List<Field> listViewFields) {
        List<Field> fields = new ArrayList<>();
        for (Field f : listViewFields) {
            Class type = f.getType();
            boolean numeric = Number.class.isAssignableFrom(type) || int.class.equals(type) || long.class.equals(type)
                    || double.class.equals(type) || float.class.equals(type);
            if (numeric && !f.getDeclaringClass().isAssignableFrom(DataModule.class)
                    && !f.isAnnotationPresent(LinkedTo.class) && !f.isAnnotationPresent(LinkedToStaff.class)) {
                fields.add(f);
            }
        }
        return fields;
    }

    /**
     * the average of a field per date bucket, over the rows linked to opt (all rows when opt is null)
     */
    public LinkedHashMap<String, Number> getTimeSeriesValues(DatabaseObject opt, String fieldName) throws SQLException {
        SQLQueryCondition linked = null;
        for (Field f : sample.dataFields()) {
            LinkedTo lt = f.getAnnotation(LinkedTo.class);
            if (opt != null && lt != null && lt.type().isInstance(opt)) {
                SQLQueryCondition c = SQLQueryCondition.strictSimple(table + "." + f.getName() + " = ", opt.id);
                linked = linked == null ? c : SQLQueryCondition.complexOR(linked, c);
            }
        }
        SqlCommand cmd = command(null, null, null, linked);
        cmd.setTimeSeriesReport(true);
        cmd.setChartAxis(axisField);
        cmd.setReportDateFormat(getDatePattern());
        cmd.setTimeSeriesValueField(fieldName);
        return dated(query(cmd));
    }

    private static LinkedHashMap<String, Number> dated(LinkedHashMap<String, Number> vals) {
        vals.remove(NO_VALUE);
        return vals;
    }

    /**
     * converts a SimpleDateFormat pattern to a MySQL DATE_FORMAT pattern with the same output
     * (yyyy, yy, YYYY with ww as ISO week-year and week, MM, dd, HH, mm, ss and quoted text)
     */
    public static String toSqlDateFormat(String javaPattern) {
        StringBuilder sql = new StringBuilder();
        int i = 0;
        while (i < javaPattern.length()) {
            char c = javaPattern.charAt(i);
            int n = 1;
            while (i + n < javaPattern.length() && javaPattern.charAt(i + n) == c) {
                n++;
            }
            if (c == '\'') {
                int end = javaPattern.indexOf('\'', i + 1);
                sql.append(javaPattern.substring(i + 1, end).replace("%", "%%"));
                i = end + 1;
                continue;
            }
            if (Character.isLetter(c)) {
                String token = String.valueOf(c) + n;
                String[][] map = {{"y4", "%Y"}, {"y2", "%y"}, {"Y4", "%x"}, {"M2", "%m"}, {"d2", "%d"}, {"H2", "%H"}, {"m2", "%i"}, {"s2", "%s"}, {"w2", "%v"}};
                String converted = null;
                for (String[] m : map) {
                    if (m[0].equals(token)) {
                        converted = m[1];
                    }
                }
                if (converted == null) {
                    throw new IllegalArgumentException("no MySQL equivalent for " + token + " in " + javaPattern);
                }
                sql.append(converted);
            } else {
                sql.append(String.valueOf(c).replace("%", "%%").repeat(n));
            }
            i += n;
        }
        return sql.toString();
    }
}
