/*
 * Wraps a java.util.Properties loaded from an application resource, a file or a stream, and can
 * write it back. The static newP factories return null instead of throwing when loading fails, so
 * callers must check the result. Only instances built from a file or resource path remember it;
 * store() without arguments does nothing for stream-loaded instances.
 */
package com.brasato.bitframe.utils;

import com.brasato.bitframe.application.Application;

import java.io.InputStream;
import java.util.Properties;

public class PropsFile {

    private Properties props = new java.util.Properties();
    private java.io.File file;

    /**
     * Builds the resource path as separator, dir, separator, file and ".properties"; a null or
     * empty dir drops the middle separator. With "/" as the separator, dir imageSizes and file doc
     * give /imageSizes/doc.properties.
     */
    private PropsFile(String dir, String file) throws Exception {
        String separator = Util.fileSep();
        if (dir == null) {
            dir = "";
        }
        if (dir.isEmpty()) {
            separator = "";
        }
        this.file = Application.getResourceFile(Util.fileSep() + dir + separator + file + ".properties");
        java.util.Properties loaded = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(this.file)) {
            loaded.load(in);
        }
        props = loaded;
    }

    public PropsFile(InputStream in) throws Exception {
        java.util.Properties loaded = new java.util.Properties();

        // try (in) closes the caller's stream after loading, so it can't be reused.
        try (in) {
            loaded.load(in);
        }
        props = loaded;
    }

    public PropsFile(java.io.File file) throws Exception {
        this.file = file;
        java.util.Properties loaded = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            loaded.load(in);
        }
        props = loaded;
    }

    public Properties getProps() {
        return props;
    }

    public String getProp(String name) {
        return props.getProperty(name);
    }

    public boolean containsKey(String name) {
        return props.containsKey(name);
    }

    public static PropsFile newP(InputStream in) {
        try {
            return new PropsFile(in);
        } catch (Exception e) {
        }
        return null;
    }

    public static PropsFile newP(String dir, String file) {
        try {
            return new PropsFile(dir, file);
        } catch (Exception e) {
        }
        return null;
    }

    public static PropsFile newP(java.io.File file) {
        try {
            return new PropsFile(file);
        } catch (Exception e) {
        }
        return null;
    }

    public void setProperty(String key, String value) {
        try {
            props.setProperty(key, value);
        } catch (Exception e) {
        }
    }

    public void store() {
        if (file != null) {
            store(this.file, this.props);
        }
    }

    /**
     * Overwrites the whole file with the current entries under an empty comment; unlike loading, a
     * failure here is rethrown as a RuntimeException.
     */
    public static void store(java.io.File file, Properties props) {
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            props.store(out, "");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
