package com.brasato.bitframe.web;

import com.brasato.bitframe.application.Application;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A site served by this application: its domain, its data folder and the
 * handlers registered for its paths
 */
public class Website {

    private final String domain;
    private final Map<String, Class<? extends DynamicRequestHandler>> handlers = new LinkedHashMap<>();
    private final Map<String, Boolean> loginRequired = new LinkedHashMap<>();

    public Website(String domain) {
        this.domain = domain;
    }

    public String getDomain() {
        return domain;
    }

    public File getFile(String sitePath) {
        return new File(Application.getEnvironment().getProperty("server.data.dir") + "/" + domain + sitePath);
    }

    /**
     * Serves a path with a new handler of the class on each request. A path
     * ending with "/*" serves every path below it.
     */
    public void addHandler(String path, Class<? extends DynamicRequestHandler> handlerClass, boolean requiresLogin) {
        handlers.put(path, handlerClass);
        loginRequired.put(path, requiresLogin);
    }

    /**
     * The registered path that serves a request path: the path itself, or the
     * longest registered folder path above it; null when none does
     */
    public String handlerPathFor(String path) {
        if (handlers.containsKey(path)) {
            return path;
        }
        String found = null;
        for (String key : handlers.keySet()) {
            if (key.endsWith("/*") && path.startsWith(key.substring(0, key.length() - 1)) && (found == null || key.length() > found.length())) {
                found = key;
            }
        }
        return found;
    }

    public Class<? extends DynamicRequestHandler> getHandlerClass(String handlerPath) {
        return handlers.get(handlerPath);
    }

    public boolean requiresLogin(String handlerPath) {
        return Boolean.TRUE.equals(loginRequired.get(handlerPath));
    }
}
