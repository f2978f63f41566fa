/*
 * Serves static files from the console's static directory for the requested path, reading them
 * from the class path or the filesystem depending on USE_CLASS_PATH_TEMPLATE. Missing resources,
 * directories on disk and paths containing .. get a 404. Otherwise the content type is looked up
 * from the path and the bytes are copied to the response.
 */
package com.brasato.bitframe.bitdoc.web;

import com.brasato.bitframe.dao.Loginable;
import com.brasato.bitframe.utils.PageUrl;
import com.brasato.bitframe.web.DynamicRequestHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class DataConsoleResourceFolder extends DynamicRequestHandler {

    @Override
    public void processRequest(Loginable user) throws ServletException, IOException {
        PageUrl pageUrl = getPageUrl();
        String path = pageUrl.getPath();
        // An empty or missing path is treated as the root, /.
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        // refuse paths that could escape the static directory
        if (path.contains("..")) {
            getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        InputStream inputStream;
        if (DataConsole.USE_CLASS_PATH_TEMPLATE) {
            ClassLoader classloader = Thread.currentThread().getContextClassLoader();
            inputStream = classloader.getResourceAsStream(DataConsole.STATIC_DIR + path);
        } else {
            // On disk the path is absolute from the root, and isFile sends directories and missing
            // files to the 404 below.
            File initialFile = new File("/" + DataConsole.STATIC_DIR + path);
            inputStream = initialFile.isFile() ? new FileInputStream(initialFile) : null;
        }
        if (inputStream == null) {
            getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        HttpServletResponse resp = getResponse();
        // The MIME type comes from the servlet context, which looks it up from the path's file
        // name.
        resp.setContentType(getRequest().getServletContext().getMimeType(path));
        byte[] buffer = new byte[10240];
        OutputStream output = resp.getOutputStream();
        try {
            int length = 0;
            // Copies 10 KB at a time until read reports the end of the stream. A failure mid-copy
            // is printed and leaves a partial response, and the input is closed either way.
            while ((length = inputStream.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
