/*
 * Serves a stored attachment's file: finds the attachment whose url equals the request URI, checks
 * that its file exists, then that the user may view it, and streams the bytes with the
 * attachment's content type.
 */
package com.brasato.bitframe.bitdoc.web;

import com.brasato.bitframe.bitdoc.dao.Attachment;
import com.brasato.bitframe.dao.Loginable;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.web.DynamicRequestHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the file of the stored attachment whose URL is the request path, to a
 * user who may view it
 */
public class DataConsoleDocumentFolder extends DynamicRequestHandler {

    @Override
    public void processRequest(Loginable user) throws ServletException, IOException {
        Database db = ((DataConsole) website).getDatabase();
        Attachment attachment = null;
        // Every registered type implementing Attachment is searched in the map's order; once one
        // matches, later types are skipped, so the first type holding that url wins.
        for (Class cls : db.getDataTypes().values()) {
            if (attachment == null && Attachment.class.isAssignableFrom(cls)) {
                attachment = (Attachment) db.docByFields(cls, "url", getRequest().getRequestURI());
            }
        }
        File file = attachment == null ? null : attachment.storageDestination();
        // A missing record and a missing file both answer 404; the permission check runs only once
        // a real file is found.
        if (file == null || !file.isFile()) {
            getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!user.canView(attachment)) {
            getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        getResponse().setContentType(attachment.contentType);
        Files.copy(file.toPath(), getResponse().getOutputStream());
    }
}
