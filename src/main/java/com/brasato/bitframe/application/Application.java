package com.brasato.bitframe.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The running application: its settings file and its resource folder
 */
public class Application {

    public static final String SETTINGS_PROPERTY = "adminconsole.settings";

    private static Properties environment;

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
}
