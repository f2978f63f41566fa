package com.brasato.bitframe.web;

import com.brasato.bitframe.dao.Loginable;
import com.brasato.bitframe.utils.PageUrl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles one request. A new handler is made for every request; it takes the
 * request, the response and the website from the request being served on
 * this thread.
 */
public abstract class DynamicRequestHandler {

    private static final ThreadLocal<Context> CURRENT = new ThreadLocal<>();

    private static final class Context {

        Website website;
        HttpServletRequest request;
        HttpServletResponse response;
        String path;
    }

    protected Website website;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private String path;

    public DynamicRequestHandler() {
        Context current = CURRENT.get();
        if (current != null) {
            website = current.website;
            request = current.request;
            response = current.response;
            path = current.path;
        }
    }

    public abstract void processRequest(Loginable user) throws ServletException, IOException;

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * A new copy of the page's URL; for a handler of a folder, its path is the
     * part below that folder
     */
    public PageUrl getPageUrl() {
        PageUrl url = PageUrl.fromRequest(request);
        if (path != null) {
            url.setPath(path);
        }
        return url;
    }

    /**
     * The time zone id of the request served on this thread (cookie
     * "timeZone"), or null
     */
    public static String getTimeZone() {
        Context current = CURRENT.get();
        Cookie cookie = current == null ? null : cookie(current.request, "timeZone");
        return cookie == null ? null : cookie.getValue();
    }

    static Cookie cookie(HttpServletRequest request, String name) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (name.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }

    static void enter(Website website, HttpServletRequest request, HttpServletResponse response, String path) {
        Context context = new Context();
        context.website = website;
        context.request = request;
        context.response = response;
        context.path = path;
        CURRENT.set(context);
    }

    static void leave() {
        CURRENT.remove();
    }
}
