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

    private static Properties environment;

    private static final Map<String, Website> WEBSITES = new LinkedHashMap<>();

    public static synchronized Properties getEnvironment() {
        if (environment == null) {
            Properties props = new Properties();
            String path = System.getProperty("adminconsole.settings", "adminconsole.properties");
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
        return new File(getEnvironment().getProperty("resources.dir", "resources"), path);
    }

    public static void addWebsite(Website website) {
        WEBSITES.put(website.getDomain(), website);
    }

    public static Website getWebsite(String domain) {
        return WEBSITES.get(domain);
    }

    public static Website getAccessedWebsite(String serverName) {
        return WEBSITES.get(serverName);
    }

    /**
     * The base URL of the static files of a site: empty (same server) for a
     * site served here, else the site's own host
     */
    public static String hostFor(String domain) {
        return WEBSITES.containsKey(domain) ? "" : "//" + domain;
    }
}
