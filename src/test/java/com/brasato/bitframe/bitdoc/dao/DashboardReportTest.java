/*
 * Runs dashboard reports of each type over the ChartSale rows from ChartTest.openDb and checks
 * their values, buckets and chart layout. Setup registers the report and reference types, deletes
 * leftover ChartSale reports and their references, and builds a console that every report call is
 * given along with a system admin. Reports are saved as soon as they are created, so their ids can
 * serve as percentage denominators and as reference targets. The values helper turns result maps
 * into ordered "key=number" strings, so the assertions do not depend on the decimal scale.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.dao.DashboardReport.ControlsInput;
import com.brasato.bitframe.bitdoc.dao.DashboardReport.Types;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.chart.ChartTest;
import com.brasato.bitframe.chart.ChartTest.ChartSale;
import com.brasato.bitframe.dbm.BitframeDatabase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Dashboard reports over the five ChartTest sales (amounts 10..50; regions N, N, S, N, none)
 */
public class DashboardReportTest {

    static BitframeDatabase db;
    static DataConsole console;
    static DataConsoleSystemAdmin admin = new DataConsoleSystemAdmin();

    @BeforeAll
    static void setUp() throws Exception {
        db = ChartTest.openDb();
        db.registerType(DashboardReport.class);
        db.registerType(DataModuleReference.class);
        // Removes reports and references left by earlier runs, so the repartition only sees the
        // parts this run attaches.
        try (Connection con = db.getConnection(); Statement st = con.createStatement()) {
            st.execute("DELETE FROM DashboardReport WHERE dataClass = 'ChartSale'");
            st.execute("DELETE FROM DataModuleReference WHERE objectType = 'DashboardReport'");
        }
        // A console with a fresh AccessPolicy; every report call below goes through it together
        // with admin.
        console = new DataConsole("reports.test", "Reports", db, new AccessPolicy(), null);
        admin.userDepartment = "10013";
    }

    static DashboardReport report(String name, String type, String field, String valueType) {
        // The data class is stored by simple name, "ChartSale", and the report is saved at once,
        // so it has an id.
        DashboardReport report = DashboardReport.create(name, type, ChartSale.class.getSimpleName(), field, valueType);
        db.createDoc(report);
        return report;
    }

    static List<String> values(Map<String, Number> vals) {
        List<String> out = new ArrayList<>();
        // Keeps map order and strips the scale, e.g. 30.00 becomes "30" and 0.00 becomes "0".
        vals.forEach((k, v) -> out.add(k + "=" + new BigDecimal(v.toString()).stripTrailingZeros().toPlainString()));
        return out;
    }

    @Test
    void singleValuesOfEachValueTypeAndPercentage() {
        DashboardReport r = report("Sales", Types.SINGLE_VALUE, "amount", "COUNT");
        // Amounts 10, 20, 30, 40 and 50 give a count of 5, a sum of 150, an average of 30, a
        // minimum of 10 and a maximum of 50. compareTo ignores the BigDecimal scale.
        assertEquals(5, r.getSingleValue(admin, null, console).intValue());
        assertEquals(0, new BigDecimal(150).compareTo((BigDecimal) r.setValueType("SUM").getSingleValue(admin, null, console)));
        assertEquals(0, new BigDecimal(30).compareTo((BigDecimal) r.setValueType("AVERAGE").getSingleValue(admin, null, console)));
        assertEquals(0, new BigDecimal(10).compareTo((BigDecimal) r.setValueType("MINIMUM").getSingleValue(admin, null, console)));
        assertEquals(0, new BigDecimal(50).compareTo((BigDecimal) r.setValueType("MAXIMUM").getSingleValue(admin, null, console)));
        assertEquals("TZS 150.00", r.setValueType("SUM").setCurrency("TZS").renderSingleValue(admin, null, console));
        // The pattern has no decimals, so 1234.6 rounds to "1,235".
        assertEquals("1,235", r.setNumberFormat("#,##0").formatNumber(1234.6));
        assertEquals(1, r.getGridHeight());
        assertEquals(2, r.getGridWidth());

        // Three sales have region N, so the count is 3.
        DashboardReport north = report("North", Types.PERCENTAGE, "amount", "COUNT").setSqlCondition("region = 'N'");
        assertEquals(3, north.getSingleValue(admin, null, console).intValue());
        // r is switched back to COUNT and saved before its id becomes the denominator: 3 of 5 =
        // 60.0.
        r.setValueType("COUNT").update();
        assertEquals(60.0, north.setPercentageDenominator(r.id).getPercentageValue(admin, null, console));
    }

    @Test
    void timeBasedSeriesFillsEveryBucketBetweenTheFirstAndLastDate() throws Exception {
        DashboardReport r = report("Monthly", Types.TIME_BASED, "amount", "SUM").setTimeField("sold");
        // Every month from the first to the last sale gets a bucket, empty ones as 0. That gives
        // 12 months whose values (30, 70, 50) add up to 150.
        List<String> months = values(r.getData(admin, null, console));
        assertEquals(12, months.size());
        assertEquals(List.of("2024-01=30", "2024-02=0", "2024-03=70"), months.subList(0, 3));
        assertEquals("2024-12=50", months.get(11));

        ControlsInput march = new ControlsInput();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        march.dateFrom = df.parse("2024-03-01 00:00");
        march.dateTo = df.parse("2024-03-31 23:59");
        march.granularity = "WEEK";
        // Weekly buckets within March run from week 09 to week 13. One sale falls in each end
        // week, and the weeks between are filled with 0.
        assertEquals(List.of("2024-09=1", "2024-10=0", "2024-11=0", "2024-12=0", "2024-13=1"),
                values(r.setValueType("COUNT").getData(admin, march, console)));

        assertEquals("line", r.getChartType(r.getChart(admin, null, console)));
        assertTrue(r.showXAxis());
        assertFalse(r.showLegend());
        assertEquals("right", r.getLegendPosition());
        assertEquals("4px 120px 20px 20px", r.getPadding());
        assertEquals(4, r.getGridWidth());
        assertTrue(r.hasGranularityControl());
    }

    @Test
    void repartitionOfAttachedReportsAndLeaderboard() {
        DashboardReport north = report("North", Types.SINGLE_VALUE, "amount", "COUNT").setSqlCondition("region = 'N'");
        DashboardReport south = report("South", Types.SINGLE_VALUE, "amount", "SUM").setSqlCondition("region = 'S'");
        // The conditions are saved before the parts are attached to split by reference.
        north.update();
        south.update();
        DashboardReport split = report("Split", Types.REPARTITION, "region", "COUNT");
        for (DashboardReport part : new DashboardReport[]{north, south}) {
            DataModuleReference ref = new DataModuleReference();
            ref.objectId = split.id;
            ref.objectType = "DashboardReport";
            ref.referredObjectId = part.id;
            ref.referredObjectType = "DashboardReport";
            db.createDoc(ref);
        }
        // Each part contributes its own value under its name: the count of region N (3) and the
        // sum of region S (30).
        assertEquals(Map.of("North", 3L, "South", 30L), split.getData(admin, null, console).entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().longValue())));
        assertEquals("pie", split.getChartType(split.getChart(admin, null, console)));
        assertFalse(split.showLegend());
        assertEquals("right", split.getLegendPosition());
        assertEquals(2, split.getGridWidth());

        DashboardReport top = report("Top", Types.LEADERBOARD, "amount", "SUM").setOrderByField("amount").setOrderDirection("desc");
        // Ordered by amount, descending, with one entry per sale label.
        assertEquals(List.of("Sale 5=50", "Sale 4=40", "Sale 3=30", "Sale 2=20", "Sale 1=10"), values(top.getData(admin, null, console)));
        // Passing a set of labels keeps only those entries, in the same descending order.
        assertEquals(List.of("Sale 4=40", "Sale 2=20"), values(top.getData(admin, null, console, null, new LinkedHashSet<>(List.of("Sale 4", "Sale 2")))));
        assertEquals("pie", top.getChart(admin, null, console).getType());
        assertEquals("12px", top.getPadding());
    }

    @Test
    void locationDataKeepsRowsWithACoordinatePair() {
        DashboardReport map = report("Where", Types.LOCATION, "spot", null);
        List<Map> spots = map.getLocationData(admin, null, console);
        // Only two of the five sales have a coordinate pair on spot, so two points are returned.
        assertEquals(2, spots.size());
        Map first = spots.stream().filter(s -> "Sale 1".equals(s.get("label"))).findFirst().get();
        assertEquals("ChartSale", first.get("type"));
        assertEquals(new BigDecimal("36.68"), ((Map) first.get("location")).get("longitude"));
        assertEquals(4, map.getGridWidth());
        assertEquals("0px", map.getPadding());
    }
}
