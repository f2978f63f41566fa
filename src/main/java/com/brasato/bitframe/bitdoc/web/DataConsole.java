package com.brasato.bitframe.bitdoc.web;

import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.dao.Staff;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.web.Website;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A data console: a website over a database, with an access policy, the
 * departments of its users and its pages
 */
public class DataConsole extends Website {

    /**
     * The folder (on the class path, or at the root of the file system) of
     * the templates ("pages", "layouts") and of the static files
     */
    public static final String STATIC_DIR = "dataconsole";
    public static boolean USE_CLASS_PATH_TEMPLATE = true;

    /**
     * Static, so every console in the process shares one department list. Insertion order is kept,
     * and adding an id again replaces its name in place.
     */
    private static final LinkedHashMap<String, String> DEPARTMENTS = new LinkedHashMap<>();
    private static final Set<String> DASHBOARD_DEPARTMENTS = new HashSet<>();

    public String customLogoUrl;
    public String customFaviconUrl;
    public final List<CustomPage> customPages = new ArrayList<>();
    public DataConsoleChatChannel chatChannel;
    public boolean showBottomLogo = true;
    public boolean serviceLoginEnabled;
    public boolean isRequiresApproval;

    private final String consoleTitle;
    private final Database database;
    private final AccessPolicy accessPolicy;
    private final Class staffClass;

    public DataConsole(String domain, String consoleTitle, Database database, AccessPolicy accessPolicy, Class<? extends Staff> staffClass) {
        super(domain);
        this.consoleTitle = consoleTitle;
        this.database = database;
        this.accessPolicy = accessPolicy;
        this.staffClass = staffClass;
    }

    /**
     * A later call with canViewDashboard false does not take back dashboard access granted to the
     * same id by an earlier call.
     */
    public static void addDepartment(String id, String name, boolean canViewDashboard) {
        DEPARTMENTS.put(id, name);
        if (canViewDashboard) {
            DASHBOARD_DEPARTMENTS.add(id);
        }
    }

    /**
     * Returns the shared map itself, so changes made through it reach every console.
     */
    public static LinkedHashMap<String, String> getDepartments() {
        return DEPARTMENTS;
    }

    public static boolean canViewDashboard(String department) {
        return DASHBOARD_DEPARTMENTS.contains(department);
    }

    /**
     * The group goes through the static AccessPolicy.addModuleGroup, not through this console's
     * accessPolicy. Its values are returned exactly as passed.
     */
    public static void addModuleGroup(String id, String name, String icon, String defaultActiveState) {
        AccessPolicy.addModuleGroup(new AccessPolicy.ModuleGroup() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getIcon() {
                return icon;
            }

            @Override
            public String defaultActiveState() {
                return defaultActiveState;
            }
        });
    }

    /**
     * A page of its own, linked in the layout
     */
    public void addCustomPage(CustomPage page) {
        customPages.add(page);
        // Only the class is registered, so requests are served by new instances. This instance is
        // kept for the layout's links, and state set on it does not reach requests.
        addHandler(page.getPath(), page.getClass(), true);
    }

    public String getConsoleTitle() {
        return consoleTitle;
    }

    public DataConsoleChatChannel getChatChannel() {
        return chatChannel;
    }

    public boolean shouldShowBottomLogo() {
        return showBottomLogo;
    }

    public boolean isServiceLoginEnabled() {
        return serviceLoginEnabled;
    }

    public Database getDatabase() {
        return database;
    }

    public AccessPolicy getAccessPolicy() {
        return accessPolicy;
    }

    /**
     * The cast is unchecked: the caller's T is never compared with the class given to the
     * constructor.
     */
    public <T extends Staff> Class<T> getStaffClass() {
        return staffClass;
    }

    public boolean isIsRequiresApproval() {
        return isRequiresApproval;
    }

    /**
     * A page of the console beyond the built-in ones; a new instance serves
     * each request. One that returns a type from getListType() replaces the
     * list page of that type.
     */
    public static abstract class CustomPage extends DataConsolePage {

        public abstract String getPath();

        public abstract String getTitle();

        /**
         * null means the page replaces no list page.
         */
        public Class getListType() {
            return null;
        }
    }
}
