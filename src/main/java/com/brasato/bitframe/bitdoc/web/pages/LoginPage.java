/*
 * Checks a posted e-mail and password against the console users and, on success, logs the user in
 * and redirects. It does this only when the user is found, the password matches and the user is
 * authorised. A failed POST gets an error message and a 401 status. Any request ends by showing
 * the login form, refilled with the "next" and "email" parameters.
 */
package com.brasato.bitframe.bitdoc.web.pages;

import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.web.DataConsolePage;
import com.brasato.bitframe.dao.Loginable;
import com.brasato.bitframe.utils.Security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs a console user in with e-mail and password; shows who is logged in
 * otherwise
 */
public class LoginPage extends DataConsolePage {

    @Override
    public void processRequest(Loginable user) throws ServletException, IOException {
        if ("POST".equals(getRequest().getMethod())) {
            DataConsoleUser found = findUser(getParam("email"));
            // All three checks must pass; an unknown e-mail and a wrong password lead to the same
            // error, so the message does not reveal which one failed.
            if (found != null && Security.passwordMatches(found, getParam("password")) && found.isAuthorised()) {
                setLoggedInUser(found);
                String next = getParam("next");
                // "next" is used only when it begins with a single "/" and not "//" or "/\", which
                // keeps the redirect on this site; otherwise it goes to "/".
                getResponse().sendRedirect(next != null && next.startsWith("/") && !next.startsWith("//") && !next.startsWith("/\\") ? next : "/");
                return;
            }
            addToModel("error", "Wrong e-mail or password");
            // A GET request skips this block and renders the empty form with status 200.
            getResponse().setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
        addToModel("next", getParam("next"));
        addToModel("email", getParam("email"));
        render("login.html");
    }

    /**
     * The console user with that e-mail, in any registered table of console
     * users
     */
    private DataConsoleUser findUser(String email) {
        if (email == null || email.trim().isEmpty()) {
            return null;
        }
        // The first table of console users holding the trimmed e-mail wins, in the order
        // getDataTypes() returns the tables.
        for (Class cls : getDatabase().getDataTypes().values()) {
            if (DataConsoleUser.class.isAssignableFrom(cls)) {
                DataConsoleUser found = (DataConsoleUser) getDatabase().docByFields(cls, "email", email.trim());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
