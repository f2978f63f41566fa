package com.brasato.bitframe.application;

import com.brasato.bitframe.web.Website;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The running application: its settings file and its resource folder
 */
public class Application {

    public static final String SETTINGS_PROPERTY = "adminconsole.settings";

    private static Properties environment;

    private static final Map<String, Website> WEBSITES = new LinkedHashMap<>();

    public static synchronized Properties getEnvironment() {
        if (environment == null) {
            Properties props = new Properties();
            String path = System.getProperty(SETTINGS_PROPERTY, "adminconsole.properties");
            try (InputStream in = new FileInputStream(path)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read settings file " + path, e);
            }
            environment = props;
        }
        return environment;
    }

    public static File getResourceFile(String path) {
        String dir = getEnvironment().getProperty("resources.dir", "resources");
        return new File(dir, path.startsWith(File.separator) ? path.substring(1) : path);
    }

    public static void addWebsite(Website website) {
        WEBSITES.put(website.getDomain(), website);
    }

    public static Website getWebsite(String domain) {
        return WEBSITES.get(domain);
    }

    /**
     * The website of that server name, or else the first one served
     */
    public static Website getAccessedWebsite(String serverName) {
        Website website = WEBSITES.get(serverName);
        if (website == null && !WEBSITES.isEmpty()) {
            website = WEBSITES.values().iterator().next();
        }
        return website;
    }

    /**
     * The base URL of the static files of a site: empty (same server) for a
     * site served here, else the site's own host
     */
    public static String hostFor(String domain) {
        return WEBSITES.containsKey(domain) ? "" : "//" + domain;
    }
}
