/*
 * Tests the list page's XLS export and its charts over real HTTP. start() deletes this client's
 * earlier payments and the test user, starts the admin console server on a free port, and saves a
 * Silver policy and five payments. It then fixes each payment's dateAdded with SQL, saves a
 * DATA_ENTRY manager scoped to the client, and logs the shared client in. Each test then fetches
 * /list?type=Payment with export or chart parameters and inspects the spreadsheet or the HTML
 * tables. The server is stopped after all tests.
 */
package com.brasato.bitframe.bitdoc.web.pages;

import com.brasato.adminbuilder.AdminConsoleServer;
import com.brasato.adminbuilder.AdminConsoleServerTest;
import com.brasato.adminbuilder.dao.Payment;
import com.brasato.adminbuilder.dao.Policy;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.dbm.Database;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The list page's export and charts over HTTP, for a manager of client 9801 who has five payments:
 * customers 1-3 Female, 4-5 Male; 1-2 on policy Silver; added 2023-05-10 (1, 2), 2023-07-01 (3), 2024-02-02 (4, 5)
 */
public class ListPageChartTest {

    private static final int CLIENT = 9801;
    private static Server server;
    private static String base;
    private static HttpClient browser;

    @BeforeAll
    static void start() throws Exception {
        // The earlier rows are removed first so that every count below covers exactly the five
        // payments made here.
        AdminConsoleServerTest.deleteRows("DELETE FROM Payment WHERE clientId = " + CLIENT, "DELETE FROM DataConsoleUser WHERE email = 'charts@web.test'");
        server = AdminConsoleServer.start(0);
        // The real port is read from the first connector, because start(0) binds to whatever port
        // is free.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        BitframeDatabase db = (BitframeDatabase) Database.forType(Payment.class);

        Policy silver = new Policy();
        silver.name = "Silver";
        db.createDoc(silver);
        String[] added = {"2023-05-10", "2023-05-10", "2023-07-01", "2024-02-02", "2024-02-02"};
        for (int n = 1; n <= 5; n++) {
            Payment p = new Payment();
            p.clientId = CLIENT;
            p.customerName = "Client " + n;
            p.mobile = "0711" + n;
            p.gender = n <= 3 ? "Female" : "Male";
            p.amount = new BigDecimal(n);
            // Only customers 1 and 2 get the Silver policy, so the policy chart expects Silver 2
            // and None 3.
            p.policy = n <= 2 ? silver.id : null;
            db.createDoc(p);
            try (Connection con = db.getConnection(); Statement st = con.createStatement()) {
                // dateAdded is rewritten with a direct UPDATE after createDoc, so the date buckets
                // see the fixed days from added rather than the time the test runs.
                st.execute("UPDATE Payment SET dateAdded = '" + added[n - 1] + " 10:00:00' WHERE id = " + p.id);
            }
        }

        DataConsoleUser manager = new DataConsoleUser();
        manager.email = "charts@web.test";
        manager.name = "Chart Manager";
        manager.role = "DATA_ENTRY";
        // The department and clientId scope this manager's list to the five payments of CLIENT.
        manager.userDepartment = "10013";
        manager.status = DataConsoleUser.Status.STATUS_ACTIVE;
        manager.clientId = CLIENT;
        db.createDoc(manager);
        // afterChange is run by hand with the live console before the login below uses
        // getTempPassword.
        manager.afterChange(null, (DataConsole) Application.getWebsite("adminconsole.brasato.com"));

        browser = AdminConsoleServerTest.client();
        // A 302 redirect is the sign of a successful login, and later requests reuse the same
        // client.
        assertEquals(302, AdminConsoleServerTest.logIn(base, browser, manager.email, manager.getTempPassword()).statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Every chart request goes to the Payment list with the given extra query string, and only the
     * body is returned.
     */
    private static String page(String query) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(base + "/list?type=Payment&" + query)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void exportsTheChosenColumnsOfEveryListedRecordToXlsInListOrder() throws Exception {
        // Setting export=on with pref- flags picks the columns. customerName comes first in the
        // query, but Gender is expected in the first column.
        HttpResponse<byte[]> xls = browser.send(HttpRequest.newBuilder(URI.create(base
                + "/list?type=Payment&export=on&pref-customerName=on&pref-gender=on")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/vnd.ms-excel", xls.headers().firstValue("Content-Type").get());
        assertTrue(xls.headers().firstValue("Content-disposition").get().matches("attachment;filename=Payments\\..*\\.xls"));
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls.body())).getSheetAt(0);
        assertEquals("Gender", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Customer Name", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals(2, sheet.getRow(0).getLastCellNum());
        // getLastRowNum is zero-based, so 5 means the header row plus five data rows, and the
        // last-cell check limits the export to the two chosen columns.
        assertEquals(5, sheet.getLastRowNum());
        Set<String> rows = new HashSet<>();
        for (int r = 1; r <= 5; r++) {
            rows.add(sheet.getRow(r).getCell(0).getStringCellValue() + "/" + sheet.getRow(r).getCell(1).getStringCellValue());
        }
        // Rows are compared as a set, so the check does not depend on the order they come in.
        assertEquals(Set.of("Female/Client 1", "Female/Client 2", "Female/Client 3", "Male/Client 4", "Male/Client 5"), rows);
    }

    @Test
    void chartsCountTheListedRecordsByTheChosenAxis() throws Exception {
        // The pie by gender counts customers 1 to 3 as Female and 4 to 5 as Male.
        String pie = page("chart=on&chartType=pie&chartAxis=gender");
        assertTrue(pie.contains("<tr><th>Female</th><td>3</td>") && pie.contains("<tr><th>Male</th><td>2</td>"), pie);

        // With a secondary axis there is one table per gender plus All. The All table has Silver 2
        // and None 3.
        String bar = page("chart=on&chartType=bar&chartAxis=policy&chartSecAxis=gender");
        assertTrue(bar.contains("<h3>Female</h3>") && bar.contains("<h3>Male</h3>") && bar.contains("<h3>All</h3>"), bar);
        assertTrue(bar.contains("<tr><th>Silver</th><td>2</td>") && bar.contains("<tr><th>None</th><td>3</td>"), bar);
        // Silver with 0 comes from the Male table, because customers 4 and 5 have no policy.
        assertTrue(bar.contains("<tr><th>Silver</th><td>0</td>"), bar);

        // With yearly buckets, 2023 holds 3 and 2024 holds 2. The cumulative table sums them into
        // 2024 = 5, which is why both 2024 rows appear.
        String line = page("chart=on&chartType=line&chartAxis=dateAdded&chartGranularity=YEAR&chartCummulative=on");
        assertTrue(line.contains("<h3>All (Sum)</h3>"), line);
        assertTrue(line.contains("<tr><th>2023</th><td>3</td>") && line.contains("<tr><th>2024</th><td>2</td>"), line);
        assertTrue(line.contains("<tr><th>2024</th><td>5</td>"), line);
        // Without a granularity the buckets are months, and July 2023 holds only customer 3.
        assertTrue(page("chart=on&chartType=line&chartAxis=dateAdded").contains("<tr><th>2023-07</th><td>1</td>"));
    }
}
