/*
 * Renders FreeMarker templates through one shared Configuration built when the class loads.
 * Class-path templates are found and cached by FreeMarker; file templates are parsed again on each
 * call. Both paths end in process, which turns template errors into IOException.
 */
package com.brasato.bitframe.template;

import freemarker.core.HTMLOutputFormat;
import freemarker.ext.beans.LegacyDefaultMemberAccessPolicy;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Renders FreeMarker templates with a model of live Java objects (their
 * public methods and fields are reachable from the template); values are
 * HTML-escaped
 */
public class Builder {

    private static final Configuration CONFIG = newConfiguration();

    private static Configuration newConfiguration() {
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_33);
        // An empty base path means resource paths are taken from the class-path root.
        cfg.setClassLoaderForTemplateLoading(Builder.class.getClassLoader(), "");
        DefaultObjectWrapperBuilder wrapper = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_33);
        // Templates can read public fields such as name directly, not only getters.
        wrapper.setExposeFields(true);
        // the default policy hides the methods of annotations (ModelLabels) from templates
        wrapper.setMemberAccessPolicy(LegacyDefaultMemberAccessPolicy.INSTANCE);
        cfg.setObjectWrapper(wrapper.build());
        cfg.setDefaultEncoding("UTF-8");
        // The HTML output format escapes every interpolated value.
        cfg.setOutputFormat(HTMLOutputFormat.INSTANCE);
        // The computer number format prints 1234 rather than 1,234, so ids and numbers are written
        // as they are stored.
        cfg.setNumberFormat("computer");
        // Errors are rethrown instead of written into the page, and not logged, since process
        // passes them on as IOException.
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        cfg.setLogTemplateExceptions(false);
        return cfg;
    }

    public static String renderTemplateFromClassPath(String resourcePath, Map model) throws IOException {
        return process(CONFIG.getTemplate(resourcePath), model);
    }

    public static String renderTemplate(File templateFile, Map model) throws IOException {
        // The file is read as UTF-8, and the template is named by the file name alone.
        try (Reader reader = Files.newBufferedReader(templateFile.toPath(), StandardCharsets.UTF_8)) {
            return process(new Template(templateFile.getName(), reader, CONFIG), model);
        }
    }

    private static String process(Template template, Map model) throws IOException {
        StringWriter out = new StringWriter();
        try {
            template.process(model, out);
        } catch (TemplateException e) {
            throw new IOException(e);
        }
        return out.toString();
    }
}
