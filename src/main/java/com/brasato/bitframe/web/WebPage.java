package com.brasato.bitframe.web;

import com.brasato.bitframe.dao.Loginable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

/**
 * A page: request parameters, the logged-in user and a model rendered with
 * a template inside a layout
 */
public abstract class WebPage extends DynamicRequestHandler {

    public static final String LOGGED_IN_USER = "bitframe.loggedInUser";

    private final Map<String, Object> model = new HashMap<>();

    public String getParam(String name) {
        return getRequest().getParameter(name);
    }

    public Integer getIntParam(String name) {
        try {
            return Integer.valueOf(getParam(name).trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True for "on" or "true", false otherwise (also when absent)
     */
    public Boolean getBoolParam(String name) {
        String val = getParam(name);
        return "on".equalsIgnoreCase(val) || "true".equalsIgnoreCase(val);
    }

    /**
     * True for "on" or "true", false for "off" or "false", null otherwise
     */
    public Boolean getStrictBoolParam(String name) {
        String val = getParam(name);
        if ("off".equalsIgnoreCase(val) || "false".equalsIgnoreCase(val)) {
            return false;
        }
        return getBoolParam(name) ? true : null;
    }

    public Cookie getCookie(String name) {
        return cookie(getRequest(), name);
    }

    public void addToModel(String key, Object value) {
        model.put(key, value);
    }

    public Map<String, Object> getModel() {
        return model;
    }

    public Loginable getLoggedInUser() {
        HttpSession session = getRequest().getSession(false);
        return session == null ? null : (Loginable) session.getAttribute(LOGGED_IN_USER);
    }

    public void setLoggedInUser(Loginable user) {
        getRequest().getSession(true).setAttribute(LOGGED_IN_USER, user);
    }

    public void clearSessionAttribute(String name) {
        HttpSession session = getRequest().getSession(false);
        if (session != null) {
            session.removeAttribute(name);
        }
    }

    public void writeOut(String content) throws IOException {
        getResponse().setContentType("text/html;charset=UTF-8");
        getResponse().getWriter().write(content);
    }

    public void render(String template) throws IOException {
        render(template, "main.html");
    }

    public abstract void render(String template, String layout) throws IOException;

    /**
     * The template rendered inside the layout
     */
    public abstract String renderToString(String template, String layout) throws IOException;

    /**
     * Whether only the page's own content is wanted, without the layout
     * around it (a request made by a script)
     */
    public boolean showInnerContentOnly() {
        return "XMLHttpRequest".equals(getRequest().getHeader("X-Requested-With"));
    }
}
