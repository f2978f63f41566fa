/*
 * Defines a persisted dashboard widget that says which document type to query, which field to
 * aggregate, how to aggregate and bucket it, and how to lay it out. The query always starts in
 * getFilter, which combines the stored SQL condition, the date range from ControlsInput, client
 * scoping, the staff asset restriction and the user's list restrictions into one AND condition.
 * getRawData runs that filter, and getSingleValue and getData turn the matching records into a
 * single number or a label-to-number series, depending on reportType. REPARTITION reports defer to
 * their attached DashboardReports, and the first attached one also decides chart, legend, padding,
 * width and control choices. Failures are caught and become null, empty values or empty strings
 * rather than exceptions.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.BooleanLabels;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.GeneratedField;
import com.brasato.bitframe.annotations.HiddenTable;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.NotEmpty;
import com.brasato.bitframe.annotations.NotNull;
import com.brasato.bitframe.annotations.SharedByAllClients;
import com.brasato.bitframe.annotations.StaticSelectField;
import com.brasato.bitframe.annotations.StaticSelectFieldOption;
import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.chart.Chart;
import com.brasato.bitframe.chart.LineChart;
import com.brasato.bitframe.chart.PieChart;
import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.dbm.ResultsFilter;
import com.brasato.bitframe.dbm.SQLQueryCondition;
import com.brasato.bitframe.utils.SmartHashMap;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ModelLabels(singular = "Dasboard Report", plural = "Dasboard Report")
@SharedByAllClients
@HiddenTable
public class DashboardReport extends DataModule {

    /**
     * When set, getChartType returns this instead of the chart object's own type.
     */
    @FieldLabel(label = "Chart Type")
    public String chartType;
    @FieldLabel(label = "Stacked")
    public boolean stacked;

    @FieldLabel(label = "Name")
    @NotNull
    @NotEmpty
    public String name;

    @FieldLabel(label = "Description")
    public String description;

    /**
     * Compared with equals against the Types constants in getData, getChart and every layout
     * method, so a value that matches no constant falls through to each method's default branch.
     */
    @FieldLabel(label = "Type")
    @StaticSelectField(options = {
        @StaticSelectFieldOption(name = "Single Value", value = "SINGLE_VALUE"),
        @StaticSelectFieldOption(name = "Repartition", value = "REPARTITION"),
        @StaticSelectFieldOption(name = "Time Based", value = "TIME_BASED"),
        @StaticSelectFieldOption(name = "Percentage", value = "PERCENTAGE"),
        @StaticSelectFieldOption(name = "Objective", value = "OBJECTIVE"),
        @StaticSelectFieldOption(name = "Leaderboard", value = "LEADERBOARD")
    })
    public String reportType;

    /**
     * Document type name, resolved to a class through classByDocType; getFilter also uses it as
     * the table prefix of the clientId condition.
     */
    @FieldLabel(label = "Data Class")
    public String dataClass;

    /**
     * Field read from each record: it is aggregated by getSingleValue, summed or ranked by
     * getData, and used as the location field by getLocationData.
     */
    @FieldLabel(label = "Data Field")
    public String dataField;

    /**
     * Copied onto the filter only when non-null, so a null leaves the default filter's ordering
     * unchanged; orderDirection behaves the same way.
     */
    @FieldLabel(label = "Order By Field")
    public String orderByField;

    @FieldLabel(label = "Order Direction")
    public String orderDirection;

    /**
     * Date field that both the date-range conditions and time buckets use; null falls back to
     * dateAdded, and getData also treats an empty string as unset.
     */
    @FieldLabel(label = "Time Field")
    public String timeField;

    /**
     * Used only when no ControlsInput is passed or the input has no granularity of its own; when
     * both are unset, MONTH is used.
     */
    @FieldLabel(label = "Granularity")
    public String granularity;

    /**
     * Raw SQL text that becomes the first AND operand; a null or blank value is replaced by a
     * condition that matches every record with an id.
     */
    @FieldLabel(label = "SQL Condition")
    public String sqlCondition;

    @FieldLabel(label = "Grid Width")
    public Integer gridWidth;

    @FieldLabel(label = "Grid Height")
    public Integer gridHeight;

    /**
     * Comma-separated list that getFilterFields splits.
     */
    @FieldLabel(label = "Filter Fields")
    @GeneratedField
    public String filterFields;

    /**
     * Any non-null value makes showLegend return true and puts the legend at the top.
     */
    @FieldLabel(label = "Split By Field")
    public String splitByField;

    /**
     * getSingleValue supports all five values, but time-based getData adds only SUM and COUNT; for
     * any other value type every bucket stays at zero.
     */
    @FieldLabel(label = "Value Type")
    @StaticSelectField(options = {
        @StaticSelectFieldOption(name = "Average", value = "AVERAGE"),
        @StaticSelectFieldOption(name = "Count", value = "COUNT"),
        @StaticSelectFieldOption(name = "Maximum", value = "MAXIMUM"),
        @StaticSelectFieldOption(name = "Minimim", value = "MINIMUM"),
        @StaticSelectFieldOption(name = "Sum", value = "SUM")
    })
    public String valueType;

    @FieldLabel(label = "Objective")
    public BigDecimal objective;

    @FieldLabel(label = "Hidden")
    @BooleanLabels(fAlse = "False", tRue = "True")
    public Boolean hidden;

    /**
     * DecimalFormat pattern; renderSingleValue substitutes a default pattern when this is blank,
     * whereas formatNumber falls back to toString when it is null.
     */
    @FieldLabel(label = "Number Format")
    public String numberFormat;

    /**
     * Id of another DashboardReport whose single value is the divisor in getPercentageValue.
     */
    @FieldLabel(label = "Percentage Denominator")
    public Integer percentageDenominator;

    /**
     * Prepended to the rendered single value with one space, e.g. USD gives "USD 1,234.50".
     */
    @FieldLabel(label = "Currency")
    public String currency;

    /**
     * Sets only the five core fields; everything else stays null or false, so the layout getters
     * fall back to their type-based defaults.
     */
    public static DashboardReport create(String name, String reportType, String dataClass, String dataField, String valueType) {
        DashboardReport report = new DashboardReport();
        report.name = name;
        report.reportType = reportType;
        report.dataClass = dataClass;
        report.dataField = dataField;
        report.valueType = valueType;
        return report;
    }

    /**
     * Values stored in reportType. Matching is exact and case-sensitive because every check uses
     * equals.
     */
    public static class Types {

        public static final String SINGLE_VALUE = "SINGLE_VALUE";
        public static final String REPARTITION = "REPARTITION";
        public static final String TIME_BASED = "TIME_BASED";
        public static final String PERCENTAGE = "PERCENTAGE";
        public static final String OBJECTIVE = "OBJECTIVE";
        public static final String LEADERBOARD = "LEADERBOARD";
        public static final String LOCATION = "LOCATION";

    }

    /**
     * Values stored in valueType; the aggregation code compares against identical string literals,
     * so renaming a constant here does not change that code.
     */
    public static class ValueTypes {

        public static final String SUM = "SUM";
        public static final String COUNT = "COUNT";
        public static final String AVERAGE = "AVERAGE";
        public static final String MINIMUM = "MINIMUM";
        public static final String MAXIMUM = "MAXIMUM";
    }

    /**
     * Computes 100 × this report's single value ÷ the denominator report's single value, e.g. 25
     * over 200 gives 12.5. A missing denominator report or a null value throws and is turned into
     * null, but a zero denominator gives Infinity (or NaN when both are zero) because the division
     * is done on doubles.
     */
    public Double getPercentageValue(DataConsoleUser user, ControlsInput input, DataConsole console) {
        try {
            BitframeDatabase db = (BitframeDatabase) getDatabase();
            getFilter(user, input, console);
            // The denominator report is evaluated with the same user, input and console, so both
            // sides get the same date range and access restrictions.
            DashboardReport denom = db.docByFields(DashboardReport.class, "id", percentageDenominator);
            Number denominatorValue = denom.getSingleValue(user, input, console);
            Number val = getSingleValue(user, input, console);
            return 100 * val.doubleValue() / denominatorValue.doubleValue();
        } catch (Exception e) {
            return null;
        }

    }

    public boolean isStacked() {
        return stacked;
    }

    /**
     * An explicit chartType wins; otherwise the chart decides, and without a chart there is no
     * type.
     */
    public String getChartType(Chart chart) {
        if (chartType == null) {
            if (chart == null) {
                return null;
            } else {
                return chart.getType();
            }
        }
        return chartType;
    }

    /**
     * Each setter returns this so a report can be configured in one chained expression after
     * create.
     */
    public DashboardReport setChartType(String chartType) {
        this.chartType = chartType;
        return this;
    }

    public DashboardReport setStacked(boolean stacked) {
        this.stacked = stacked;
        return this;
    }

    public DashboardReport setOrderByField(String orderByField) {
        this.orderByField = orderByField;
        return this;
    }

    public DashboardReport setOrderDirection(String orderDirection) {
        this.orderDirection = orderDirection;
        return this;
    }

    public DashboardReport setGridWidth(Integer gridWidth) {
        this.gridWidth = gridWidth;
        return this;
    }

    public DashboardReport setGridHeight(Integer gridHeight) {
        this.gridHeight = gridHeight;
        return this;
    }

    public DashboardReport setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public DashboardReport setGranularity(String granularity) {
        this.granularity = granularity;
        return this;
    }

    public DashboardReport setName(String name) {
        this.name = name;
        return this;
    }

    public DashboardReport setDescription(String description) {
        this.description = description;
        return this;
    }

    public DashboardReport setReportType(String reportType) {
        this.reportType = reportType;
        return this;
    }

    public DashboardReport setDataClass(String dataClass) {
        this.dataClass = dataClass;
        return this;
    }

    public DashboardReport setDataField(String dataField) {
        this.dataField = dataField;
        return this;
    }

    public DashboardReport setSqlCondition(String sqlCondition) {
        this.sqlCondition = sqlCondition;
        return this;
    }

    public DashboardReport setValueType(String valueType) {
        this.valueType = valueType;
        return this;
    }

    public DashboardReport setObjective(BigDecimal objective) {
        this.objective = objective;
        return this;
    }

    public DashboardReport setHidden(Boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public DashboardReport setTimeField(String timeField) {
        this.timeField = timeField;
        return this;
    }

    public DashboardReport setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
        return this;
    }

    public DashboardReport setPercentageDenominator(Integer percentageDenominator) {
        this.percentageDenominator = percentageDenominator;
        return this;
    }

    public DashboardReport setFilterFields(String filterFields) {
        this.filterFields = filterFields;
        return this;
    }

    public DashboardReport setSplitByField(String splitByField) {
        this.splitByField = splitByField;
        return this;
    }

    public String getDataField() {
        return dataField;
    }

    /**
     * Gets the aggregate and formats it with numberFormat, or with "#,###.00" when that is blank,
     * so 1234.5 becomes "1,234.50". A null aggregate or an invalid pattern throws inside the try,
     * so the result is an empty string rather than an error.
     */
    public String renderSingleValue(DataConsoleUser user, ControlsInput input, DataConsole console) {
        try {
            Number number = getSingleValue(user, input, console);
            String f = numberFormat;
            String c = currency;
            if (f == null || f.trim().isEmpty()) {
                f = "#,###.00";
            }

            // An empty prefix keeps the output free of a leading space when no currency is set.
            if (c == null || c.trim().isEmpty()) {
                c = "";
            } else {
                c = c + " ";
            }

            DecimalFormat formatter = new DecimalFormat(f);
            return c + formatter.format(number.doubleValue());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike renderSingleValue, this applies no default pattern and no currency. An invalid
     * pattern makes the DecimalFormat constructor throw, and the outer catch then returns an empty
     * string. A formatting failure is caught by the inner try, which falls back to the number's
     * toString.
     */
    public String formatNumber(Number number) {
        try {
            if (number == null) {
                return "";
            }
            if (numberFormat == null) {
                return number.toString();
            }
            DecimalFormat df = new DecimalFormat(numberFormat);
            try {
                return df.format(number);
            } catch (Exception e) {
                return number.toString();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Loads every matching record and aggregates in memory. COUNT is the record count, including
     * records whose field cannot be parsed. For the other types each field value's toString is
     * parsed as a BigDecimal, and unparseable or null values are skipped: values 2, "x", 5 give
     * sum 7, average 3.5, min 2, max 5. With no parsable values, SUM returns 0 while MINIMUM,
     * MAXIMUM and AVERAGE return null. An unknown valueType also returns null.
     */
    public Number getSingleValue(DataConsoleUser user, ControlsInput input, DataConsole console) {
        try {
            BitframeDatabase db = (BitframeDatabase) getDatabase();
            ResultsFilter filter = getFilter(user, input, console);
            Class cls = db.classByDocType(dataClass);
            LinkedHashMap<Integer, DataModule> data = db.docsByFields(cls, filter);
            // Returns an Integer by autoboxing, not a BigDecimal like the other aggregates.
            if ("COUNT".equals(valueType)) {
                return data.size();
            }
            BigDecimal sum = BigDecimal.ZERO;
            BigDecimal min = null;
            BigDecimal max = null;
            int valueCount = 0;
            for (DataModule object : data.values()) {
                try {
                    Object fieldValue = object.get(dataField);
                    BigDecimal value = new BigDecimal(fieldValue.toString());
                    sum = sum.add(value);
                    valueCount++;
                    // The first parsed value initialises both min and max through the null checks.
                    if (min == null || value.compareTo(min) < 0) {
                        min = value;
                    }
                    if (max == null || value.compareTo(max) > 0) {
                        max = value;
                    }
                } catch (Exception e) {
                }
            }
            if ("SUM".equals(valueType)) {
                return sum;
            } else if ("AVERAGE".equals(valueType)) {
                // Prevents a division by zero when every record was skipped.
                if (valueCount == 0) {
                    return null;
                }
                // rounded so that non-terminating quotients still yield a value
                return sum.divide(new BigDecimal(valueCount), MathContext.DECIMAL64);
            } else if ("MAXIMUM".equals(valueType)) {
                return max;
            } else if ("MINIMUM".equals(valueType)) {
                return min;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same filter without an extra condition.
     */
    public ResultsFilter getFilter(DataConsoleUser user, ControlsInput input, DataConsole console) {
        return getFilter(user, input, console, null);
    }

    /**
     * Builds one ResultsFilter whose condition ANDs, in order: the stored SQL condition, the
     * optional extra condition, the inclusive date bounds, the client scope, the staff asset
     * restriction and the user's list restrictions. Any failure returns null, for example an
     * unresolvable dataClass, a class without an accessible no-argument constructor, or a null
     * user.
     */
    public ResultsFilter getFilter(DataConsoleUser user, ControlsInput input, DataConsole console, SQLQueryCondition additionalCondition) {
        try {
            ResultsFilter filter = ResultsFilter.defaultFilter();
            Database db = getDatabase();
            Class cls = db.classByDocType(dataClass);
            // The instance is used only to ask whether the document type is shared by all clients.
            DataModule sample = (DataModule) cls.newInstance();
            String condition = sqlCondition;
            // The fallback guarantees that complexAND always receives at least one operand.
            if (condition == null || condition.trim().isEmpty()) {
                condition = "id is not null";
            }
            List<SQLQueryCondition> conds = new ArrayList<>();
            conds.add(SQLQueryCondition.strictSimple(condition));
            if (additionalCondition != null) {
                conds.add(additionalCondition);
            }
            String tf = timeField;
            // Only null is defaulted here; an empty string is kept as it is.
            if (tf == null) {
                tf = "dateAdded";
            }
            if (input != null) {
                // Both bounds are inclusive and are formatted as text in the JVM's default time
                // zone.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if (input.dateFrom != null) {
                    conds.add(SQLQueryCondition.strictSimple(tf + " >= '" + df.format(input.dateFrom) + "'"));
                }
                if (input.dateTo != null) {
                    conds.add(SQLQueryCondition.strictSimple(tf + " <= '" + df.format(input.dateTo) + "'"));
                }
            }
            // System admins and multi-client users see every client's records; any other user is
            // limited to their own clientId unless the document type is shared by all clients.
            if (!(user instanceof DataConsoleSystemAdmin)) {
                if (!(user instanceof DataConsoleMultiClientUser)) {
                    if (!sample.isSharedByAllClients()) {
                        conds.add(SQLQueryCondition.strictSimple(dataClass + ".clientId=" + user.clientId));
                    }
                }
            }
            // The staff record is looked up only when the console defines a staff class, using
            // user.staff as its id; a null restriction adds nothing.
            Class staffClass = console.getStaffClass();
            if (staffClass != null) {
                Staff staff = (Staff) db.docByFields(staffClass, "id", user.staff);
                SQLQueryCondition assetRestriction = AccessPolicy.staffAssetRestriction(staff, user, cls, console);
                if (assetRestriction != null) {
                    conds.add(assetRestriction);
                }
            }
            // The user's own list restrictions for this class come last, so they narrow everything
            // added before them.
            conds.addAll(user.listRestrictions(cls));
            filter.condition = SQLQueryCondition.complexAND(conds.toArray(new SQLQueryCondition[conds.size()]));
            if (this.orderByField != null) {
                filter.orderBy = this.orderByField;
            }
            if (this.orderDirection != null) {
                filter.orderDirection = this.orderDirection;
            }
            return filter;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same records without an extra condition.
     */
    public LinkedHashMap<Integer, DataModule> getRawData(DataConsoleUser user, ControlsInput input, DataConsole console) {
        return getRawData(user, input, console, null);
    }

    /**
     * Runs getFilter and fetches the matching records of dataClass in the order the database
     * returns them. Any failure returns null.
     */
    public LinkedHashMap<Integer, DataModule> getRawData(DataConsoleUser user, ControlsInput input, DataConsole console, SQLQueryCondition additionalCondition) {
        try {
            BitframeDatabase db = (BitframeDatabase) getDatabase();
            ResultsFilter filter = getFilter(user, input, console, additionalCondition);
            Class cls = db.classByDocType(dataClass);
            return db.docsByFields(cls, filter);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects the records whose dataField holds a location with both latitude and longitude, each
     * as a map with label, id, type and the location itself. Records that throw are skipped. If
     * the whole lookup fails, including a null result from getRawData, the method returns an empty
     * list instead of null.
     */
    public List<Map> getLocationData(DataConsoleUser user, ControlsInput input, DataConsole console) {
        try {
            BitframeDatabase db = (BitframeDatabase) getDatabase();
            getFilter(user, input, console);
            db.classByDocType(dataClass);
            LinkedHashMap<Integer, DataModule> data = getRawData(user, input, console);
            List<Map> vals = new ArrayList<>();
            for (DataModule object : data.values()) {
                try {
                    SmartHashMap location = object.getLocation(object.dataField(dataField));
                    if (location != null) {
                        BigDecimal lat = location.getDecimal("latitude");
                        BigDecimal lng = location.getDecimal("longitude");
                        if (lat != null && lng != null) {
                            Map item = new HashMap<>();
                            item.put("label", object.toString());
                            item.put("id", object.id);
                            item.put("type", object.getType());
                            item.put("location", location);
                            vals.add(item);
                        }
                    }
                } catch (Exception e) {
                }
            }
            return vals;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Full series with no extra condition and no key selection.
     */
    public LinkedHashMap<String, Number> getData(DataConsoleUser user, ControlsInput input, DataConsole console) {
        return getData(user, input, console, null, null);
    }

    /**
     * Builds an insertion-ordered label-to-number map according to reportType. Types other than
     * TIME_BASED, REPARTITION and LEADERBOARD produce an empty map. When keys is given, the result
     * holds exactly those keys in the set's iteration order, and missing labels get 0. REPARTITION
     * returns before that step, so it ignores keys. Any failure returns null.
     */
    public LinkedHashMap<String, Number> getData(DataConsoleUser user, ControlsInput input, DataConsole console, SQLQueryCondition additionalCondition, Set<String> keys) {
        try {
            BitframeDatabase db = (BitframeDatabase) getDatabase();
            ResultsFilter filter = getFilter(user, input, console, additionalCondition);
            Class cls = db.classByDocType(dataClass);
            LinkedHashMap<Integer, DataModule> data = getRawData(user, input, console, additionalCondition);
            LinkedHashMap<String, Number> vals = new LinkedHashMap<>();
            if (Types.TIME_BASED.equals(this.reportType)) {
                LinkedHashMap<String, Number> rawVals = new LinkedHashMap<>();
                LineChart chart = new LineChart(db, filter, dataField, cls);
                // With an input, its own fallback order applies (input, then report, then MONTH),
                // so the result matches the no-input branches.
                if (input != null) {
                    chart.setGranularity(input.getGranularity(this));
                } else if (granularity == null) {
                    chart.setGranularity("MONTH");
                } else {
                    chart.setGranularity(granularity);
                }
                // The chart's date format decides bucket width: records whose dates format to the
                // same text share one bucket.
                DateFormat df = chart.getDateFormat();
                String tf = timeField;
                if (tf == null || tf.isEmpty()) {
                    tf = "dateAdded";
                }

                // The sentinels start inverted so that the first record's date replaces both of
                // them.
                Date earliestDate = new Date(Long.MAX_VALUE);
                Date latestDate = new Date(Long.MIN_VALUE);

                for (DataModule object : data.values()) {
                    try {
                        // A record with a null or non-Date time value throws here and is skipped
                        // without creating a bucket.
                        Date date = (Date) object.get(tf);
                        String key = df.format(date);
                        if (!rawVals.containsKey(key)) {
                            rawVals.put(key, BigDecimal.ZERO);
                        }
                        BigDecimal add = BigDecimal.ZERO;
                        // For SUM, a non-numeric field throws before the total is updated, but the
                        // empty bucket created just above remains with zero.
                        if ("SUM".equals(valueType)) {
                            Object fieldValue = object.get(dataField);
                            add = new BigDecimal(fieldValue.toString());
                        } else if ("COUNT".equals(valueType)) {
                            add = BigDecimal.ONE;
                        }
                        BigDecimal newTotal = ((BigDecimal) rawVals.get(key)).add(add);

                        rawVals.put(key, newTotal);
                        if (date.before(earliestDate)) {
                            earliestDate = date;
                        }
                        if (date.after(latestDate)) {
                            latestDate = date;
                        }
                    } catch (Exception e) {
                    }
                }
                Calendar cal = new GregorianCalendar();
                int increment = chart.getIncrement();

                // Requested bounds replace the observed range, so the series covers the whole
                // selected window even where no records fall.
                if (input != null) {
                    if (input.dateFrom != null) {
                        earliestDate = input.dateFrom;
                    }
                    if (input.dateTo != null) {
                        latestDate = input.dateTo;
                    }
                }
                cal.setTime(earliestDate);
                String key = df.format(cal.getTime());
                Number val;
                // Steps from the start by one calendar unit from getIncrement, emitting every
                // bucket key and a zero for gaps. It keeps going past latestDate while the next
                // key still has data, so a last bucket that began before the end is not dropped.
                // For example, records in the first and third month yield three entries, with the
                // middle one zero.
                while (cal.getTime().after(latestDate) == false || rawVals.containsKey(key)) {
                    if (rawVals.containsKey(key) == false) {
                        val = BigDecimal.ZERO;
                    } else {
                        val = rawVals.get(key);
                    }
                    vals.put(key, val);
                    cal.add(increment, 1);
                    key = df.format(cal.getTime());
                }

            } else if (Types.REPARTITION.equals(this.reportType)) {
                // Each attached report contributes its single value under its name. Reports
                // sharing a name overwrite earlier entries, and a null value is stored as null.
                LinkedHashMap<Integer, DashboardReport> reports = this.getAttachedReferences(DashboardReport.class.getSimpleName());
                for (DashboardReport report : reports.values()) {
                    try {
                        Number val = report.getSingleValue(user, input, console);
                        vals.put(report.name, val);
                    } catch (Exception e) {
                    }
                }
                return vals;
            } else if (Types.LEADERBOARD.equals(this.reportType)) {
                // One entry per record, labelled by toString and valued by its dataField; records
                // with a null or non-numeric value are skipped.
                for (DataModule doc : data.values()) {
                    try {
                        String key = doc.toString();
                        int i = 0;
                        // Repeated labels get a counter suffix: a second X becomes "X 1" and a
                        // third "X 2", so no record overwrites another.
                        while (vals.containsKey(key)) {
                            i++;
                            key = doc.toString() + " " + i;
                        }
                        vals.put(
                                key, new BigDecimal(doc.get(dataField).toString()));
                    } catch (Exception e) {
                    }
                }
            }
            if (keys == null || keys.isEmpty()) {
                return vals;
            } else {
                LinkedHashMap<String, Number> finalVals = new LinkedHashMap<>();
                for (String key : keys) {
                    try {
                        if (vals.containsKey(key)) {
                            finalVals.put(key, vals.get(key));
                        } else {
                            // Missing keys get an Integer 0, not a BigDecimal, so callers should
                            // not cast values to BigDecimal.
                            finalVals.put(key, 0);

                        }
                    } catch (Exception e) {
                    }
                }
                return finalVals;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An x-axis is shown only for a time series, directly or through the first attached report of
     * a repartition.
     */
    public boolean showXAxis() {
        if (Types.TIME_BASED.equals(this.reportType)) {
            return true;
        } else if (Types.REPARTITION.equals(this.reportType)) {
            LinkedHashMap<Integer, DashboardReport> refreports = this.getAttachedReferences(DashboardReport.class.getSimpleName());
            if (refreports.size() > 0) {
                String refReportType = refreports.values().iterator().next().reportType;
                if (Types.TIME_BASED.equals(refReportType)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A split field always forces a legend. Otherwise it is off for plain time series, on for a
     * repartition whose first attached report is time-based or which has no attached reports, and
     * on for every other type.
     */
    public boolean showLegend() {
        if (this.splitByField != null) {
            return true;
        }
        if (Types.TIME_BASED.equals(this.reportType)) {
            return false;
        } else if (Types.REPARTITION.equals(this.reportType)) {
            LinkedHashMap<Integer, DashboardReport> refreports = this.getAttachedReferences(DashboardReport.class.getSimpleName());
            if (refreports.size() > 0) {
                String refReportType = refreports.values().iterator().next().reportType;
                if (Types.TIME_BASED.equals(refReportType)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Uses the same decision order as showLegend: a split field puts the legend at the top, then
     * the report type and, for a repartition, the first attached report choose the position.
     */
    public String getLegendPosition() {
        if (this.splitByField != null) {
            return "top";
        }
        if (Types.TIME_BASED.equals(this.reportType)) {
            return "right";
        } else if (Types.REPARTITION.equals(this.reportType)) {
            LinkedHashMap<Integer, DashboardReport> refreports = this.getAttachedReferences(DashboardReport.class.getSimpleName());
            if (refreports.size() > 0) {
                String refReportType = refreports.values().iterator().next().reportType;
                if (Types.TIME_BASED.equals(refReportType)) {
                    return "top";
                } else {
                    return "right";
                }
            } else {
                return "bottom";
            }
        } else {
            return "bottom";
        }
    }

    /**
     * Returns a CSS-style padding string per type. A repartition whose first attached report is
     * time-based gets the same value as a time series, and types not listed get the final default.
     */
    public String getPadding() {
        if (Types.TIME_BASED.equals(this.reportType)) {
            return "4px 120px 20px 20px";
        } else if (Types.LEADERBOARD.equals(this.reportType)) {
            return "12px";
        } else if (Types.OBJECTIVE.equals(this.reportType)) {
            return "12px";
        } else if (Types.PERCENTAGE.equals(this.reportType)) {
            return "12px";
        } else if (Types.SINGLE_VALUE.equals(this.reportType)) {
            return "12px";
        } else if (Types.LOCATION.equals(this.reportType)) {
            return "0px";
        } else if (Types.REPARTITION.equals(this.reportType)) {
            LinkedHashMap<Integer, DashboardReport> refreports = this.getAttachedReferences(DashboardReport.class.getSimpleName());
            if (refreports.size() > 0) {
                String refReportType = refreports.values().iterator().next().reportType;
                if (Types.TIME_BASED.equals(refReportType)) {
                    return "4px 120px 20px 20px";
                } else {
                    return "4px 30px 30px 30px";
                }
            } else {
                return "4px 30px 30px 30px";
            }
        } else {
            return "4px 30px 30px 30px";
        }
    }

    /**
     * Chooses the chart object. TIME_BASED gives a line chart with the same granularity fallback
     * as getData. REPARTITION uses the first attached report's chart when that report is
     * time-based, and a pie chart otherwise. LEADERBOARD gives a pie chart. All other types return
     * null, and so does any failure.
     */
    public Chart getChart(DataConsoleUser user, ControlsInput input, DataConsole console) {

        try {
            Chart chart = null;
            BitframeDatabase db = (BitframeDatabase) getDatabase();
            ResultsFilter filter = getFilter(user, input, console);
            Class cls = db.classByDocType(dataClass);
            if (Types.TIME_BASED.equals(this.reportType)) {
                chart = new LineChart(db, filter, dataField, cls);
                LineChart lineChart = (LineChart) chart;
                if (input != null) {
                    lineChart.setGranularity(input.getGranularity(this));
                } else if (granularity == null) {
                    lineChart.setGranularity("MONTH");
                } else {
                    lineChart.setGranularity(granularity);
                }
            } else if (Types.REPARTITION.equals(this.reportType)) {
                LinkedHashMap<Integer, DashboardReport> refreports = this.getAttachedReferences(DashboardReport.class.getSimpleName());
                if (refreports.size() > 0) {
                    DashboardReport refReport = refreports.values().iterator().next();
                    String refReportType = refreports.values().iterator().next().reportType;
                    if (Types.TIME_BASED.equals(refReportType)) {
                        // Recursion: the attached report builds its own chart with its own filter,
                        // class and granularity.
                        chart = refReport.getChart(user, input, console);
                    } else {
                        chart = new PieChart(db, filter, dataField, cls);
                    }
                } else {
                    chart = new PieChart(db, filter, dataField, cls);
                }
            } else if (Types.LEADERBOARD.equals(this.reportType)) {
                chart = new PieChart(db, filter, dataField, cls);
            }
            return chart;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * An explicit gridWidth wins. Otherwise time series, location reports and repartitions of a
     * time series take 4 columns, and everything else takes 2.
     */
    public int getGridWidth() {
        if (this.gridWidth == null) {
            if (Types.TIME_BASED.equals(this.reportType)) {
                return 4;
            } else if (Types.LOCATION.equals(this.reportType)) {
                return 4;
            } else if (Types.REPARTITION.equals(this.reportType)) {
                LinkedHashMap<Integer, DashboardReport> refreports = this.getAttachedReferences(DashboardReport.class.getSimpleName());
                if (refreports.size() > 0) {
                    String refReportType = refreports.values().iterator().next().reportType;
                    if (Types.TIME_BASED.equals(refReportType)) {
                        return 4;
                    } else {
                        return 2;
                    }
                } else {
                    return 2;
                }
            } else {
                return 2;
            }
        } else {
            return this.gridWidth.intValue();
        }
    }

    /**
     * An explicit gridHeight wins. Otherwise single-value and percentage reports take 1 row, and
     * every other type takes 2.
     */
    public int getGridHeight() {
        if (this.gridHeight == null) {
            if (Types.SINGLE_VALUE.equals(this.reportType)) {
                return 1;
            } else if (Types.PERCENTAGE.equals(this.reportType)) {
                return 1;
            } else if (Types.LEADERBOARD.equals(this.reportType)) {
                return 2;
            } else {
                return 2;
            }
        } else {
            return this.gridHeight.intValue();
        }
    }

    /**
     * Date controls apply when the effective report (the first attached one for a repartition that
     * has any, else this one) has a timeField or is time-based.
     */
    public boolean hasDateControls() {
        if (Types.REPARTITION.equals(this.reportType)) {
            LinkedHashMap<Integer, DashboardReport> refreports = this.getAttachedReferences(DashboardReport.class.getSimpleName());
            if (refreports.size() > 0) {
                DashboardReport refReport = refreports.values().iterator().next();
                String refReportType = refreports.values().iterator().next().reportType;
                return refReport.timeField != null || Types.TIME_BASED.equals(refReportType);
            } else {
                return this.timeField != null || Types.TIME_BASED.equals(this.reportType);
            }
        } else {
            return this.timeField != null || Types.TIME_BASED.equals(this.reportType);
        }
    }

    /**
     * A granularity control applies only when the effective report, chosen as in hasDateControls,
     * is time-based.
     */
    public boolean hasGranularityControl() {
        if (Types.REPARTITION.equals(this.reportType)) {
            LinkedHashMap<Integer, DashboardReport> refreports = this.getAttachedReferences(DashboardReport.class.getSimpleName());
            if (refreports.size() > 0) {
                String refReportType = refreports.values().iterator().next().reportType;
                return Types.TIME_BASED.equals(refReportType);
            } else {
                return Types.TIME_BASED.equals(this.reportType);
            }
        } else {
            return Types.TIME_BASED.equals(this.reportType);
        }
    }

    /**
     * Carries the dashboard controls into every query: a null date leaves that side of the range
     * open, and a null granularity defers to the report.
     */
    public static class ControlsInput {

        public Date dateFrom;
        public Date dateTo;
        public String granularity;

        /**
         * Precedence is the input's granularity, then the report's, then MONTH.
         */
        public String getGranularity(DashboardReport report) {
            if (granularity == null) {
                if (report.granularity == null) {
                    return "MONTH";
                } else {
                    return report.granularity;
                }
            } else {
                return granularity;
            }
        }
    }

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b". A null filterFields throws
     * inside the try and returns null.
     */
    public String[] getFilterFields() {
        try {
            return this.filterFields.split(",");
        } catch (Exception e) {
            return null;
        }
    }

}
