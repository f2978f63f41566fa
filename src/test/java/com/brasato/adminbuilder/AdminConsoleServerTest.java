/*
 * Integration test that starts the admin console server on a free port and drives it over HTTP.
 * start seeds a policy, 25 payments for client 9901, one payment for client 9902 and a data-entry
 * user of client 9901, keeping the server, base URL, database and that user's temporary password
 * in static fields for every test. Each test makes its own cookie-keeping client that never
 * follows redirects, so it can check 302 answers and their Location header. The tests cover
 * logging in, listing scoped to the user's client, sidebar modules, department visibility, static
 * files, attachment downloads and caching of compiled scripts.
 */
package com.brasato.adminbuilder;

import com.brasato.adminbuilder.dao.Payment;
import com.brasato.adminbuilder.dao.PaymentAttachment;
import com.brasato.adminbuilder.dao.Policy;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.dao.DataConsoleSystemAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.utils.Security;

import java.io.File;
import java.math.BigDecimal;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.CompiledScript;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class AdminConsoleServerTest {

    /**
     * The client whose rows the data-entry user may see; client 9902 holds one row that must stay
     * hidden from that user.
     */
    private static final int CLIENT = 9901;
    private static Server server;
    private static String base;
    private static Database db;
    /**
     * Set once in start and read by every test that logs in as the data-entry user.
     */
    private static String paymasterPassword;

    /**
     * deletes the rows of earlier runs (a table may not exist yet)
     */
    public static void deleteRows(String... sqls) throws Exception {
        // Set before the environment is read on the next line, so db.url comes from the test
        // properties.
        System.setProperty("adminconsole.settings", "src/test/resources/test.properties");
        // Connects directly as root with an empty password, outside the application's own database
        // layer.
        try (Connection con = DriverManager.getConnection(Application.getEnvironment().getProperty("db.url"), "root", "");
                Statement st = con.createStatement()) {
            for (String sql : sqls) {
                // Each statement runs on its own, so a table that does not exist yet on a first
                // run only skips that statement.
                try {
                    st.execute(sql);
                } catch (Exception tableNotYetThere) {
                }
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Clears the rows of both test clients and both test e-mails, and all system admins; the
        // first-admin test later finds an admin that exists once the server has started.
        deleteRows("DELETE FROM DataConsoleSystemAdmin", "DELETE FROM Payment WHERE clientId IN (9901, 9902)",
                "DELETE FROM PaymentAttachment WHERE clientId IN (9901, 9902)",
                "DELETE FROM DataConsoleUser WHERE email IN ('pay@web.test', 'off@web.test')");
        // Port 0 lets the system pick a free port; the real port is then read back from the first
        // connector.
        server = AdminConsoleServer.start(0);
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        db = Database.forType(Payment.class);

        Policy gold = new Policy();
        gold.name = "Gold";
        // createDoc fills gold.id, which each of the following payments uses as its policy.
        db.createDoc(gold);
        // Twenty-five rows at twenty per page make two pages, with five rows on the second.
        for (int i = 1; i <= 25; i++) {
            db.createDoc(payment(CLIENT, i, gold.id));
        }
        // Another client's row with no policy, used to check client scoping and the no-value
        // filter.
        db.createDoc(payment(9902, 99, null));

        DataConsoleUser paymaster = new DataConsoleUser();
        paymaster.email = "pay@web.test";
        paymaster.name = "Pay Master";
        paymaster.role = "DATA_ENTRY";
        paymaster.userDepartment = "10014";
        paymaster.status = DataConsoleUser.Status.STATUS_ACTIVE;
        paymaster.clientId = CLIENT;
        db.createDoc(paymaster);
        // The temporary password is read only after this call.
        paymaster.afterChange(null, (DataConsole) Application.getWebsite("adminconsole.brasato.com"));
        paymasterPassword = paymaster.getTempPassword();
    }

    /**
     * Row n gets age 20+n, Male for odd n and amount n*100; for n=12 that is age 32, Female, 1200.
     */
    private static Payment payment(int client, int n, Integer policy) {
        Payment p = new Payment();
        p.clientId = client;
        p.customerName = "Customer " + n;
        p.mobile = "0700" + n;
        p.age = 20 + n;
        p.gender = n % 2 == 1 ? "Male" : "Female";
        p.amount = new BigDecimal(n * 100);
        p.policy = policy;
        return p;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    public static HttpClient client() {
        // A new CookieManager per client keeps each session apart; with redirects off, the 302
        // answers themselves reach the assertions.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    private static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Both fields are URL-encoded and sent as a form POST to /login.
     */
    public static HttpResponse<String> logIn(String base, HttpClient client, String email, String password) throws Exception {
        String form = "email=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        return client.send(HttpRequest.newBuilder(URI.create(base + "/login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * the customer numbers of the listed rows, in order
     */
    private static List<Integer> customers(String html) {
        List<Integer> found = new ArrayList<>();
        // Captures the digits between ">Customer " and "<", so it matches cell text only and keeps
        // the order of the page.
        Matcher m = Pattern.compile(">Customer (\\d+)<").matcher(html);
        while (m.find()) {
            found.add(Integer.valueOf(m.group(1)));
        }
        return found;
    }

    @Test
    void firstAdminLogsInWithTheTemporaryPasswordAndAWrongOneIsRefused() throws Exception {
        // The admin exists and is authorised, and its stored password differs from the plain
        // temporary one.
        DataConsoleSystemAdmin admin = db.docByFields(DataConsoleSystemAdmin.class, "email", "admin@brasato.com");
        assertTrue(admin.isAuthorised());
        assertNotEquals(admin.getTempPassword(), admin.getPassword());

        HttpClient refused = client();
        // A wrong password, an unknown e-mail and empty fields all give 401, and an unknown e-mail
        // shows the same message.
        assertEquals(401, logIn(base, refused, "admin@brasato.com", "wrong").statusCode());
        HttpResponse<String> unknown = logIn(base, refused, "nobody@brasato.com", "x");
        assertEquals(401, unknown.statusCode());
        assertTrue(unknown.body().contains("Wrong e-mail or password"));
        assertEquals(401, logIn(base, refused, "", "").statusCode());
        // Without a login, a list page redirects to the login page and carries the requested URL
        // in next.
        HttpResponse<String> page = get(refused, "/list?type=Payment");
        assertEquals(302, page.statusCode());
        assertTrue(page.headers().firstValue("Location").get().contains("/login?next="));

        DataConsoleUser disabled = new DataConsoleUser();
        disabled.email = "off@web.test";
        disabled.password = "secret";
        Security.encryptPassword(disabled);
        disabled.status = DataConsoleUser.Status.STATUS_DISABLED;
        db.createDoc(disabled);
        // A disabled user is refused even with the right password.
        assertEquals(401, logIn(base, client(), "off@web.test", "secret").statusCode());

        HttpClient browser = client();
        // A successful login answers with a 302.
        assertEquals(302, logIn(base, browser, "admin@brasato.com", admin.getTempPassword()).statusCode());
        assertTrue(get(browser, "/").body().contains("Logged in as Administrator"));
        // Logs in with a next value of slash, backslash and a host name; the Location header sent
        // after login must not contain that host.
        HttpResponse<String> next = client().send(HttpRequest.newBuilder(URI.create(base + "/login?next=" + URLEncoder.encode("/\\evil.test", StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(
                "email=admin%40brasato.com&password=" + admin.getTempPassword())).build(), HttpResponse.BodyHandlers.ofString());
        assertFalse(next.headers().firstValue("Location").get().contains("evil"), next.headers().toString());
        // The admin is not limited to one client, so it sees customer 99 of client 9902.
        assertTrue(customers(get(browser, "/list?type=Payment&str=Customer+99").body()).contains(99));
    }

    @Test
    void listPagesSortsSearchesAndFiltersTheUsersClientOnly() throws Exception {
        HttpClient browser = client();
        assertEquals(302, logIn(base, browser, "pay@web.test", paymasterPassword).statusCode());

        // Sorted by age ascending: 25 rows, first page of 20 starting with customer 1 (age 21),
        // and the policy column shows the name Gold rather than its id.
        String first = get(browser, "/list?type=Payment&orderBy=age&orderDirection=asc").body();
        assertTrue(first.contains("25 results"));
        assertTrue(first.contains("Page 1 of 2"));
        assertTrue(first.contains("<h3>Policy Admin</h3>"));
        assertTrue(first.contains("Policy Name</a>") && first.contains("<td>Gold</td>"));
        assertEquals(20, customers(first).size());
        assertEquals(1, customers(first).get(0));

        // Page 2 skips (2-1)*20 = 20 rows, leaving customers 21 to 25.
        assertEquals(List.of(21, 22, 23, 24, 25), customers(get(browser, "/list?type=Payment&orderBy=age&orderDirection=asc&page=2").body()));
        // Descending order puts customer 25 (age 45) first.
        assertEquals(25, customers(get(browser, "/list?type=Payment&orderBy=age&orderDirection=desc").body()).get(0));
        // Customer 99 matches no search here because it belongs to the other client.
        assertEquals(List.of(12), customers(get(browser, "/list?type=Payment&str=Customer+12").body()));
        // Male means odd n, and ages 30 to 40 mean n from 10 to 20, which leaves 11, 13, 15, 17
        // and 19.
        assertEquals(List.of(11, 13, 15, 17, 19), customers(get(browser, "/list?type=Payment&orderBy=age&orderDirection=asc&gender=Male&age=30-40").body()));
        // All of this client's rows have the Gold policy, and the only row without a policy
        // belongs to client 9902, so the no-value filter finds nothing.
        assertTrue(get(browser, "/list?type=Payment&policy=__NO_VALUE__").body().contains("0 results"));
    }

    @Test
    void aSidebarModuleListsOnlyItsRecords() throws Exception {
        // The script evaluates to a map of modules; the "young" module's condition age < 25 keeps
        // n 1 to 4 (ages 21 to 24).
        File script = Application.getResourceFile("sidebar-modules-js/Payment.js");
        script.getParentFile().mkdirs();
        Files.writeString(script.toPath(), "var m = new java.util.LinkedHashMap(); var young = new java.util.LinkedHashMap();"
                + " young.put('label', 'Young'); young.put('conditions', java.util.Arrays.asList('Payment.age < 25'));"
                + " m.put('main', new java.util.LinkedHashMap()); m.put('young', young); m");
        try {
            HttpClient browser = client();
            logIn(base, browser, "pay@web.test", paymasterPassword);
            String young = get(browser, "/list?type=Payment&mod_id=young&orderBy=age&orderDirection=asc").body();
            assertEquals(List.of(1, 2, 3, 4), customers(young));
            assertTrue(young.contains("mod_id=young\">Young</a>"));
        } finally {
            // Removed in finally so that later tests see no sidebar modules for Payment.
            script.delete();
        }
    }

    @Test
    void aDepartmentSeesNoRecordsOfATypeItMayNotView() throws Exception {
        HttpClient browser = client();
        logIn(base, browser, "pay@web.test", paymasterPassword);
        // Department 10014 gets no User rows and no Users link, but does get a Payments link.
        String users = get(browser, "/list?type=User").body();
        assertTrue(users.contains("0 results"));
        assertFalse(users.contains(">Users</a>"));
        assertTrue(users.contains(">Payments</a>"));
    }

    @Test
    void servesStaticFilesButNotPathsWithDots() throws Exception {
        HttpResponse<String> css = get(client(), "/static/style.css");
        assertEquals(200, css.statusCode());
        assertEquals("text/css", css.headers().firstValue("Content-Type").get());
        // The decoded path is not normalised, so ".." is refused with 404 even though it would
        // point to an existing file.
        assertEquals(404, get(client(), "/static/x/../style.css").statusCode());
        assertEquals(404, get(client(), "/static/missing.css").statusCode());
    }

    /**
     * The file is written at the attachment's storage destination before its row is saved.
     */
    private static PaymentAttachment attachment(int client, String text) throws Exception {
        PaymentAttachment attachment = new PaymentAttachment();
        attachment.clientId = client;
        attachment.filename = "receipt " + client + ".txt";
        attachment.contentType = "text/plain";
        attachment.storageDestination().getParentFile().mkdirs();
        Files.writeString(attachment.storageDestination().toPath(), text);
        db.createDoc(attachment);
        return attachment;
    }

    @Test
    void sendsAnAttachmentOnlyToItsOwnClientsUser() throws Exception {
        String own = attachment(CLIENT, "paid").getUrl();
        String other = attachment(9902, "not yours").getUrl();
        // Without a login the attachment URL redirects to the login page.
        assertEquals(302, get(client(), own).statusCode());

        HttpClient browser = client();
        logIn(base, browser, "pay@web.test", paymasterPassword);
        HttpResponse<String> file = get(browser, own);
        assertEquals(200, file.statusCode());
        assertEquals("paid", file.body());
        assertTrue(file.headers().firstValue("Content-Type").get().startsWith("text/plain"));
        // Another client's attachment gives 403, and an unknown attachment path gives 404.
        assertEquals(403, get(browser, other).statusCode());
        assertEquals(404, get(browser, "/user-documents/nothing/here.txt").statusCode());
    }

    @Test
    void compilesAScriptOnceAndNothingForAMissingFile() throws Exception {
        File script = File.createTempFile("hook", ".js");
        Files.writeString(script.toPath(), "6 * 7");
        // 6 * 7 evaluates to 42; the result is read through Number because the engine may return
        // Integer or Double.
        CompiledScript compiled = AdminConsoleServer.getCompiledScript(script.getAbsolutePath());
        assertEquals(42, ((Number) compiled.eval()).intValue());
        // A second call for the same path returns the same compiled object, and a missing file
        // gives null.
        assertSame(compiled, AdminConsoleServer.getCompiledScript(script.getAbsolutePath()));
        assertNull(AdminConsoleServer.getCompiledScript(script.getAbsolutePath() + ".missing"));
        script.delete();
    }
}
