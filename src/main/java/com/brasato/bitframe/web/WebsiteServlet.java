package com.brasato.bitframe.web;

import com.brasato.bitframe.dao.Loginable;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.util.URIUtil;

/**
 * Serves a website: finds the handler registered for the request path, sends
 * a visitor who is not logged in to the login page when the handler needs a
 * user, and runs a new handler for the request
 */
public class WebsiteServlet extends HttpServlet {

    private final Website website;
    private final String loginPath;

    public WebsiteServlet(Website website, String loginPath) {
        this.website = website;
        this.loginPath = loginPath;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        req.setCharacterEncoding("UTF-8");
        // the decoded path as sent (not normalised), so that handlers see any ".."
        String path = URIUtil.decodePath(req.getRequestURI().substring(req.getContextPath().length()));
        String handlerPath = website.handlerPathFor(path);
        if (handlerPath == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        HttpSession session = req.getSession(false);
        Loginable user = session == null ? null : (Loginable) session.getAttribute(WebPage.LOGGED_IN_USER);
        if (user == null && website.requiresLogin(handlerPath)) {
            String next = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
            resp.sendRedirect(loginPath + "?next=" + URLEncoder.encode(next, StandardCharsets.UTF_8));
            return;
        }
        String subPath = handlerPath.endsWith("/*") ? path.substring(handlerPath.length() - 2) : null;
        DynamicRequestHandler.enter(website, req, resp, subPath);
        try {
            DynamicRequestHandler handler = website.getHandlerClass(handlerPath).getDeclaredConstructor().newInstance();
            handler.processRequest(user);
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        } finally {
            DynamicRequestHandler.leave();
        }
    }
}
