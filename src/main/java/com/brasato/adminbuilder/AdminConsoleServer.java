/*
 * Boots the admin console: main reads the port from the settings and blocks on the server that
 * start returns. start opens the database and registers every model type. It gives DataModule
 * types other than DataModuleReference to the access policy. It then sets up the console's
 * departments, module groups and URL handlers and seeds a first system admin. Only after all that
 * does it start Jetty with one servlet for all paths. getCompiledScript stands apart: one shared
 * Nashorn engine compiles script files, and a static map shared by all callers caches them by
 * path.
 */
package com.brasato.adminbuilder;

import com.brasato.adminbuilder.dao.Batch;
import com.brasato.adminbuilder.dao.BatchAttachment;
import com.brasato.adminbuilder.dao.Claim;
import com.brasato.adminbuilder.dao.Invoice;
import com.brasato.adminbuilder.dao.InvoiceAttachment;
import com.brasato.adminbuilder.dao.Payment;
import com.brasato.adminbuilder.dao.PaymentAttachment;
import com.brasato.adminbuilder.dao.Policy;
import com.brasato.adminbuilder.dao.User;
import com.brasato.adminbuilder.dao.UserAttachment;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.dao.ChangeLogEntry;
import com.brasato.bitframe.bitdoc.dao.DashboardReport;
import com.brasato.bitframe.bitdoc.dao.DataConsoleAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleClient;
import com.brasato.bitframe.bitdoc.dao.DataConsoleDevice;
import com.brasato.bitframe.bitdoc.dao.DataConsoleEvent;
import com.brasato.bitframe.bitdoc.dao.DataConsoleMultiClientUser;
import com.brasato.bitframe.bitdoc.dao.DataConsoleServiceLoginToken;
import com.brasato.bitframe.bitdoc.dao.DataConsoleSetting;
import com.brasato.bitframe.bitdoc.dao.DataConsoleSystemAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.dao.DataModule;
import com.brasato.bitframe.bitdoc.dao.DataModuleReference;
import com.brasato.bitframe.bitdoc.dao.ItemDelete;
import com.brasato.bitframe.bitdoc.dao.OfficeBranch;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.bitdoc.web.DataConsoleDocumentFolder;
import com.brasato.bitframe.bitdoc.web.DataConsoleResourceFolder;
import com.brasato.bitframe.bitdoc.web.pages.ListPage;
import com.brasato.bitframe.bitdoc.web.pages.LoginPage;
import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.web.WebsiteServlet;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Compilable;
import javax.script.CompiledScript;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * The admin console: connects to the database, registers the models, pages,
 * departments and module groups, and serves the console over HTTP
 */
public class AdminConsoleServer {

    /**
     * Every type here is registered with the database in start, in array order; only DataModule
     * subclasses among them also reach the access policy.
     */
    private static final Class[] MODELS = {
        User.class, Batch.class, Payment.class, Claim.class, Policy.class, Invoice.class,
        UserAttachment.class, BatchAttachment.class, PaymentAttachment.class, InvoiceAttachment.class,
        DataConsoleUser.class, DataConsoleAdmin.class, DataConsoleSystemAdmin.class, DataConsoleMultiClientUser.class,
        DataConsoleClient.class, DataConsoleSetting.class, DataConsoleDevice.class, DataConsoleEvent.class,
        DataConsoleServiceLoginToken.class, DataModuleReference.class, ChangeLogEntry.class, DashboardReport.class,
        ItemDelete.class, OfficeBranch.class
    };

    /**
     * Keyed by the absolute path given to getCompiledScript; ConcurrentHashMap.computeIfAbsent
     * runs the compile at most once per key even when calls overlap.
     */
    private static final Map<String, CompiledScript> SCRIPTS = new ConcurrentHashMap<>();
    /**
     * One Nashorn engine compiles every script; the cast holds because Nashorn's script engine
     * implements Compilable.
     */
    private static final Compilable COMPILER = (Compilable) new NashornScriptEngineFactory().getScriptEngine();

    public static void main(String[] args) throws Exception {
        // server.port defaults to 8080; a non-numeric value makes parseInt throw before anything
        // starts. join blocks until the server stops.
        start(Integer.parseInt(Application.getEnvironment().getProperty("server.port", "8080"))).join();
    }

    /**
     * Starts the console on a port (0 for any free port) and returns the
     * running server
     */
    public static Server start(int port) throws Exception {
        Properties env = Application.getEnvironment();
        BitframeDatabase db = new BitframeDatabase(env.getProperty("db.url"), env.getProperty("db.user"), env.getProperty("db.password", ""));
        AccessPolicy accessPolicy = new AccessPolicy();
        for (Class cls : MODELS) {
            db.registerType(cls);
            // DataModuleReference is registered as a table but not handed to the access policy,
            // unlike the other DataModule subclasses such as Claim.
            if (DataModule.class.isAssignableFrom(cls) && cls != DataModuleReference.class) {
                accessPolicy.addDataType(cls);
            }
        }
        db.setStaffClass(User.class);

        // Application keys websites by this domain in addWebsite, and hostFor returns an empty
        // base for a registered domain, so static links for this console stay on the same server.
        DataConsole console = new DataConsole(env.getProperty("console.domain", "adminconsole.brasato.com"), "Admin Console", db, accessPolicy, User.class);
        // Departments and module groups are set through static methods, so they belong to
        // DataConsole as a class, not to this instance.
        DataConsole.addDepartment("10013", "Managers", true);
        DataConsole.addDepartment("10014", "Paymasters", false);
        DataConsole.addDepartment("10015", "Adjudicators", false);
        DataConsole.addDepartment("10016", "Initiators", false);
        DataConsole.addModuleGroup("ACCESS", "Access", "lock", "active");
        DataConsole.addModuleGroup("REFERENCE_DATA", "Reference Data", "book", "");
        DataConsole.addModuleGroup("POLICY_ADMIN", "Policy Admin", "file", "");
        console.addHandler("/", LoginPage.class, false);
        console.addHandler("/login", LoginPage.class, false);
        console.addHandler("/static/*", DataConsoleResourceFolder.class, false);
        // Attachment files are served by DataConsoleDocumentFolder, which matches the full request
        // URI against the url field of each attachment type.
        console.addHandler("/user-documents/*", DataConsoleDocumentFolder.class, true);
        console.addHandler("/list", ListPage.class, true);
        // Registered before Jetty starts, so Application already holds the console when the first
        // request arrives.
        Application.addWebsite(console);

        // Runs before the server starts, so the temporary password is printed before any login is
        // possible; when admin.email is unset the admin is created with a null email.
        createFirstAdmin(db, console, env.getProperty("admin.email"));

        // Port 0 lets Jetty pick a free port; the println below reads the real port back from
        // getURI.
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // A single WebsiteServlet takes every path under a session-enabled context; the handlers
        // added above live on the console, not on Jetty.
        context.addServlet(new ServletHolder(new WebsiteServlet(console, "/login")), "/*");
        server.setHandler(context);
        server.start();
        System.out.println("Admin console on http://localhost:" + server.getURI().getPort() + "/");
        return server;
    }

    /**
     * Creates the first system admin when there is none, and prints its
     * temporary password
     */
    private static void createFirstAdmin(BitframeDatabase db, DataConsole console, String email) {
        // Any existing system admin stops the seeding, so a restart does not create another one.
        if (!db.docsByFields(DataConsoleSystemAdmin.class).isEmpty()) {
            return;
        }
        DataConsoleSystemAdmin admin = new DataConsoleSystemAdmin();
        admin.email = email;
        admin.name = "Administrator";
        admin.role = "APPROVAL";
        // 10013 is the department registered above as Managers, the only one added with true.
        admin.userDepartment = "10013";
        admin.status = DataConsoleUser.Status.STATUS_ACTIVE;
        db.createDoc(admin);
        admin.afterChange(null, console);
        System.out.println("First system admin " + admin.email + ", temporary password: " + admin.getTempPassword());
    }

    /**
     * The compiled script of a file, compiled once and kept; null when the
     * file does not exist or does not compile
     */
    public static CompiledScript getCompiledScript(String absolutePath) {
        File file = new File(absolutePath);
        // A missing file returns null without touching the cache, so a file created later is
        // compiled on a later call.
        if (!file.isFile()) {
            return null;
        }
        // If the compile fails, the lambda returns null and ConcurrentHashMap stores no mapping,
        // so the next call tries again. A cached script is never recompiled, so edits to the file
        // after its first compile are not seen.
        return SCRIPTS.computeIfAbsent(absolutePath, path -> {
            try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                return COMPILER.compile(reader);
            } catch (Exception e) {
                // The error goes to standard output instead of being thrown, so callers see only
                // the null result.
                e.printStackTrace(System.out);
                return null;
            }
        });
    }

    /**
     * The helper object that scripts get as "Functions"
     */
    public static class Functions {
    }
}
