/*
 * Holds a request path with an ordered map of single-valued query parameters and turns them back
 * into a relative URL. fromRequest captures the current request, keeping the order the container
 * reports. The derived variants stay independent of the original because each one is built through
 * the constructor, which copies the map. relUrl then joins the path and the encoded pairs.
 */
package com.brasato.bitframe.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A page path with its query parameters. prm, plusParam and minusParam return
 * copies; setPath and putParam change this object.
 */
public class PageUrl {

    private String path;

    private final LinkedHashMap<String, String> params;

    public PageUrl(String path, Map<String, String> params) {
        this.path = path;
        // Copying means putParam on this object never changes the caller's map or another PageUrl
        // built from it.
        this.params = new LinkedHashMap<>(params);
    }

    /**
     * the path within the context and the first value of each parameter
     */
    public static PageUrl fromRequest(HttpServletRequest request) {
        // getPathInfo is null when nothing follows the servlet path, so then only the servlet path
        // is kept.
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            if (e.getValue() != null && e.getValue().length > 0) {
                params.put(e.getKey(), e.getValue()[0]);
            }
        }
        return new PageUrl(path, params);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public PageUrl prm(String name, String value) {
        return plusParam(name, value);
    }

    public PageUrl plusParam(String name, String value) {
        PageUrl copy = new PageUrl(path, params);
        copy.putParam(name, value);
        return copy;
    }

    public PageUrl minusParam(String name) {
        PageUrl copy = new PageUrl(path, params);
        copy.params.remove(name);
        return copy;
    }

    public void putParam(String name, String value) {
        params.put(name, value);
    }

    /**
     * path and URL-encoded query string
     */
    public String relUrl() {
        // A null path renders as just the query string.
        StringBuilder sb = new StringBuilder(path == null ? "" : path);
        String sep = "?";
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Path /list with page=2 and q=a b gives /list?page=2&q=a+b; a null value leaves just
            // name= with nothing after it.
            sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append("=");
            if (e.getValue() != null) {
                sb.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
            sep = "&";
        }
        return sb.toString();
    }
}
