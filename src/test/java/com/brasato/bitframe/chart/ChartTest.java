/*
 * Tests LineChart, BarChart and PieChart on ChartSale rows with known values. openDb empties the
 * table, resets the counter n and saves two branches and six sales. The sixth sale is marked
 * deleted and saved, so the default filter counts five. A sale's number n sets its name, its
 * amount 10*n and its units n, which makes every expected count and average traceable. Other
 * checks cover date-bucket keys, cumulative sums, friendly keys, translation of Java date patterns
 * to SQL ones, and time-series averages.
 */
package com.brasato.bitframe.chart;

import com.brasato.bitframe.annotations.BooleanLabels;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.StaticSelectField;
import com.brasato.bitframe.annotations.StaticSelectFieldOption;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.dao.DataModule;
import com.brasato.bitframe.bitdoc.dao.OfficeBranch;
import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.dbm.ResultsFilter;
import com.brasato.bitframe.dbm.SQLQueryCondition;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Line, bar and pie charts on MariaDB rows whose counts are known
 */
public class ChartTest {

    public static class ChartSale extends DataModule {

        public String name;
        @StaticSelectField(options = {
            @StaticSelectFieldOption(name = "North", value = "N"),
            @StaticSelectFieldOption(name = "South", value = "S")})
        public String region;
        @BooleanLabels(tRue = "Paid", fAlse = "Unpaid")
        public Boolean paid;
        public BigDecimal amount;
        public Integer units;
        @LinkedTo(type = OfficeBranch.class)
        public Integer branch;
        public String spot;
        public Timestamp sold;

        @Override
        public String toString() {
            return name;
        }
    }

    static BitframeDatabase db;
    static OfficeBranch arusha, dodoma;

    /**
     * five sales (and a deleted one): N/A 2024-01-05, N/A 2024-01-20 unpaid, S/D 2024-03-02,
     * N/- 2024-03-31, -/- 2024-12-30; amounts 10..50, units 1..5
     */
    public static BitframeDatabase openDb() throws Exception {
        System.setProperty("adminconsole.settings", "src/test/resources/test.properties");
        Properties env = Application.getEnvironment();
        db = new BitframeDatabase(env.getProperty("db.url"), env.getProperty("db.user"), env.getProperty("db.password"));
        db.registerType(OfficeBranch.class);
        db.registerType(ChartSale.class);
        try (Connection con = db.getConnection(); Statement st = con.createStatement()) {
            st.execute("DELETE FROM ChartSale");
        }
        // n is reset so that the sales start again at "Sale 1" with amount 10, even if openDb is
        // called more than once.
        n = 0;
        arusha = branch("Arusha");
        dodoma = branch("Dodoma");
        sale("N", true, arusha, "2024-01-05", "-3.37,36.68");
        sale("N", false, arusha, "2024-01-20", null);
        sale("S", true, dodoma, "2024-03-02", "-6.16,35.75");
        sale("N", true, null, "2024-03-31", "bad");
        sale(null, true, null, "2024-12-30", null);
        // This sale 6 is deleted with delete() and then saved with updateDoc. The expected counts
        // (S = 1) show that the default filter leaves it out.
        ChartSale gone = sale("S", true, dodoma, "2024-02-10", null);
        gone.delete();
        db.updateDoc(gone);
        return db;
    }

    static OfficeBranch branch(String name) {
        OfficeBranch branch = new OfficeBranch();
        branch.name = name;
        db.createDoc(branch);
        return branch;
    }

    /**
     * n is the running sale number that sale() increments and uses for the name, amount and units.
     */
    static int n;

    static ChartSale sale(String region, boolean paid, OfficeBranch branch, String sold, String spot) throws Exception {
        n++;
        ChartSale s = new ChartSale();
        s.name = "Sale " + n;
        s.region = region;
        s.paid = paid;
        s.amount = new BigDecimal(10 * n);
        s.units = n;
        s.branch = branch == null ? null : branch.id;
        s.spot = spot;
        // Each sale is stamped at 12:00 local time on its day.
        s.sold = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(sold + " 12:00").getTime());
        db.createDoc(s);
        return s;
    }

    @BeforeAll
    static void setUp() throws Exception {
        openDb();
    }

    /**
     * Builds an ordered map from key and value pairs, turning each value into a Long so it
     * compares equal to chart values passed through longs.
     */
    static Map<String, Number> map(Object... keysAndValues) {
        Map<String, Number> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], ((Number) keysAndValues[i + 1]).longValue());
        }
        return map;
    }

    /**
     * Chart values can be any Number type. longValue makes them comparable to Long, and it drops
     * any fraction.
     */
    static Map<String, Number> longs(Map<String, Number> vals) {
        Map<String, Number> map = new LinkedHashMap<>();
        vals.forEach((k, v) -> map.put(k, v.longValue()));
        return map;
    }

    /**
     * The buckets are months: January holds sales 1 and 2, March holds 3 and 4, December holds 5.
     * The cumulative sums are 2, 4 and 5.
     */
    @Test
    void lineChartCountsByDateBucketAndCumulates() throws Exception {
        LineChart chart = new LineChart(db, ResultsFilter.defaultFilter(), "sold", ChartSale.class);
        LinkedHashMap<String, Number> months = chart.getChartValues(null, null, null);
        assertEquals(map("2024-01", 2, "2024-03", 2, "2024-12", 1), longs(months));
        assertEquals(map("2024-01", 2, "2024-03", 4, "2024-12", 5), longs(chart.getCummulativeValues(months)));
        // With region N and the month keys given, March holds only sale 4 and December gets 0, so
        // keys with no match are still returned.
        assertEquals(map("2024-01", 2, "2024-03", 1, "2024-12", 0), longs(chart.getChartValues("region", "N", months.keySet())));

        chart.setGranularity("WEEK");
        // Weekly keys are week-based year and week: Jan 20 is week 03, Mar 2 is 09, Mar 31 is 13,
        // and 2024-12-30 falls in week 01 of 2025.
        assertEquals(map("2024-01", 1, "2024-03", 1, "2024-09", 1, "2024-13", 1, "2025-01", 1), longs(chart.getChartValues(null, null, null)));
    }

    @Test
    void mysqlBucketKeysEqualTheJavaDateFormatOnes() throws Exception {
        // Pattern letters map to MySQL DATE_FORMAT codes, and an unsupported letter such as EEE
        // raises IllegalArgumentException.
        assertEquals("%Y-%m-%d %H:%i:%s", LineChart.toSqlDateFormat("yyyy-MM-dd HH:mm:ss"));
        assertEquals("%x-%v", LineChart.toSqlDateFormat("YYYY-ww"));
        assertThrows(IllegalArgumentException.class, () -> LineChart.toSqlDateFormat("EEE"));
        // The filter is null because this chart is only used for its date format at each
        // granularity.
        LineChart chart = new LineChart(db, null, "sold", ChartSale.class);
        try (Connection con = db.getConnection(); Statement st = con.createStatement()) {
            for (String granularity : new String[]{"DAY", "WEEK", "MONTH", "YEAR"}) {
                chart.setGranularity(granularity);
                DateFormat df = chart.getDateFormat();
                String pattern = ((SimpleDateFormat) df).toPattern();
                Calendar cal = new GregorianCalendar(2019, Calendar.DECEMBER, 20);
                // Stepping 29 hours from 2019-12-20 until 2028 moves the hour of day and crosses
                // many year and week boundaries, and at each step the database's DATE_FORMAT must
                // equal the Java format.
                while (cal.get(Calendar.YEAR) < 2028) {
                    String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
                    try (ResultSet rs = st.executeQuery("SELECT DATE_FORMAT('" + ts + "', '" + LineChart.toSqlDateFormat(pattern) + "')")) {
                        rs.next();
                        assertEquals(df.format(cal.getTime()), rs.getString(1), granularity + " " + ts);
                    }
                    cal.add(Calendar.HOUR_OF_DAY, 29);
                }
            }
        }
    }

    @Test
    void barAndPieChartsCountByADiscreteFieldWithFriendlyKeys() throws Exception {
        BarChart bar = new BarChart(db, ResultsFilter.defaultFilter(), "region", ChartSale.class);
        LinkedHashMap<String, Number> regions = bar.getChartValues(null, null, null);
        // N holds sales 1, 2 and 4. S holds only sale 3, since the deleted sale 6 is skipped. The
        // missing region of sale 5 becomes Chart.NO_VALUE.
        assertEquals(Map.of("N", 3L, "S", 1L, Chart.NO_VALUE, 1L), longs(regions));
        // friendlyKeyedChartValues swaps in the option names and shows NO_VALUE as "None".
        assertEquals(Map.of("North", 3L, "South", 1L, "None", 1L), longs(bar.friendlyKeyedChartValues(regions)));
        // Adding paid = true drops the unpaid sale 2, so N falls to 2.
        assertEquals(Map.of("N", 2L, "S", 1L, Chart.NO_VALUE, 1L), longs(bar.getChartValues("paid", true, regions.keySet())));
        assertEquals(Map.of(true, "Paid", false, "Unpaid"), bar.getFieldOptions("paid"));
        assertEquals("South", bar.getFieldOptions("region").get("S"));

        ResultsFilter filter = ResultsFilter.defaultFilter();
        // Counting units of 2 or more keeps sales 2 to 5: three paid and one unpaid. Sales 2 and 3
        // are linked to Arusha and Dodoma, and sales 4 and 5 have no branch.
        filter.condition = SQLQueryCondition.strictSimple("ChartSale.units >= ", 2);
        PieChart pie = new PieChart(db, filter, "paid", ChartSale.class);
        assertEquals(Map.of("Paid", 3L, "Unpaid", 1L), longs(pie.friendlyKeyedChartValues(pie.getChartValues(null, null, null))));
        PieChart byBranch = new PieChart(db, filter, "branch", ChartSale.class);
        assertEquals(Map.of("Arusha", 1L, "Dodoma", 1L, "None", 2L), longs(byBranch.friendlyKeyedChartValues(byBranch.getChartValues(null, null, null))));
        // The extended field branch_name buckets by branch name directly. A missing link stays as
        // NO_VALUE in the raw values.
        PieChart byBranchName = new PieChart(db, filter, "branch_name", ChartSale.class);
        assertEquals(Map.of("Arusha", 1L, "Dodoma", 1L, Chart.NO_VALUE, 2L), longs(byBranchName.getChartValues(null, null, null)));
        // Filtering on branch_name = Arusha over the given keys still returns Dodoma, with 0.
        assertEquals(Map.of("Arusha", 1L, "Dodoma", 0L), longs(byBranchName.getChartValues("branch_name", "Arusha", Set.of("Arusha", "Dodoma"))));

        List<String> colors = Arrays.asList("red", "blue");
        // A bar chart picks one colour from the list for the given index (3 gives blue out of
        // two), while a pie chart returns the whole list.
        assertEquals("blue", bar.getBackgroundColor(colors, 3));
        assertEquals(colors, pie.getBackgroundColor(colors, 3));
    }

    @Test
    void timeSeriesAveragesNumericFieldsPerBucketForALinkedObject() throws Exception {
        LineChart chart = new LineChart(db, ResultsFilter.defaultFilter(), "sold", ChartSale.class);
        assertTrue(chart.isTimeSeries());
        // The time-series fields are the numeric ones: amount and units.
        List<Field> fields = chart.getTimeSeriesFields(DataModule.getListViewFields(ChartSale.class, null));
        assertEquals("[amount, units]", Arrays.toString(fields.stream().map(Field::getName).toArray()));
        // In January, Arusha holds sales 1 and 2 with amounts 10 and 20, so the average is 15.
        assertEquals(0, new BigDecimal("15").compareTo(new BigDecimal(chart.getTimeSeriesValues(arusha, "amount").get("2024-01").toString())));
        assertEquals(Map.of("2024-03", 3L), longs(chart.getTimeSeriesValues(dodoma, "units")));
        // A null object applies no link filter, so March averages the units of sales 3 and 4: 3.5.
        assertEquals(3.5, chart.getTimeSeriesValues(null, "units").get("2024-03").doubleValue());
    }
}
