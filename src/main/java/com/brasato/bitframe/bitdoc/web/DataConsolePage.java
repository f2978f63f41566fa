/*
 * Base for console pages. It fills the page model with branding, the modules the logged-in user
 * may open, console settings and per-type field metadata, then renders a page template and wraps
 * it in a layout. Rendering is two passes over one model: the page template's output is stored as
 * bitframeLayoutContent before the layout is rendered. render writes the result to the response,
 * while the renderToString variants return it. All three clear the redirect message and stored
 * exception from the session afterwards, and the accessors reduce any failure to null or false.
 */
package com.brasato.bitframe.bitdoc.web;

import com.brasato.bitframe.annotations.GeneratedField;
import com.brasato.bitframe.annotations.HiddenField;
import com.brasato.bitframe.annotations.StaticSelectFieldOption;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.access.AccessPolicy;
import com.brasato.bitframe.bitdoc.dao.DataConsoleAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleSystemAdmin;
import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.dao.DataModule;
import com.brasato.bitframe.bitdoc.dao.Staff;
import com.brasato.bitframe.dao.ListMember;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.template.Builder;
import com.brasato.bitframe.web.WebPage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DataConsolePage extends WebPage {

    /**
     * Renders the named page template and layout and writes the finished page out. Unlike the
     * renderToString variants, it adds bitframeWebPage to the model and does not add chatChannel.
     */
    @Override
    public void render(String template, String layout) throws IOException {
        // Template and layout names are relative to the console's static directory, and the
        // leading slash starts the path at the root for both kinds of lookup.
        String templateFile = "/" + DataConsole.STATIC_DIR + "/pages/" + template;
        String layoutFile = "/" + DataConsole.STATIC_DIR + "/layouts/" + layout;
        DataConsoleUser user = (DataConsoleUser) getLoggedInUser();
        addToModel("customLogo", ((DataConsole) website).customLogoUrl);
        addToModel("customFavicon", ((DataConsole) website).customFaviconUrl);
        // Module menus are only added for a logged-in user. The checks use exact class equality,
        // so a subclass of DataConsoleAdmin or DataConsoleSystemAdmin falls through to the
        // department-grouped menu built from userDepartment. The exact admin class gets the
        // super-user labels, and the exact system admin class gets the policy's system admin
        // labels.
        if (user != null) {
            if (DataConsoleAdmin.class.equals(user.getClass())) {
                addToModel("allowedModules", AccessPolicy.getSuperUserModuleLabels());
            } else if (DataConsoleSystemAdmin.class.equals(user.getClass())) {
                addToModel("allowedModules", getAccessPolicy().getSystemAdminModuleLabels());
            } else {
                addToModel("groupedModules", getAccessPolicy().getGroupedModuleLabels(user.userDepartment));
            }
            addToModel("customPages", ((DataConsole) website).customPages);
        }
        DataConsole console = (DataConsole) website;
        addToModel("showInnerContentOnly", showInnerContentOnly());
        addToModel("pageTitle", console.getConsoleTitle());
        addToModel("DataModule", DataModule.class);
        addToModel("user", getLoggedInUser());
        addToModel("pageUrl", getPageUrl());
        addToModel("staticServer", Application.hostFor(website.getDomain()));
        addToModel("console", console);
        addToModel("showBottomLogo", ((DataConsole) website).shouldShowBottomLogo());
        addToModel("bitframeWebPage", this);
        addToModel("typeData", getTypeData(user));
        addToModel("serviceLoginEnabled", ((DataConsole) website).isServiceLoginEnabled());
        Map model = getModel();
        String pageContent;
        // USE_CLASS_PATH_TEMPLATE decides where templates come from: the class path, or the
        // filesystem path built above, which is absolute from the root.
        if (DataConsole.USE_CLASS_PATH_TEMPLATE) {
            pageContent = Builder.renderTemplateFromClassPath(templateFile, model);
        } else {
            pageContent = Builder.renderTemplate(new File(templateFile), model);
        }
        // The page body must be rendered and stored before the layout render, because the layout
        // is the pass that receives the finished body.
        addToModel("bitframeLayoutContent", pageContent);
        String page;
        if (DataConsole.USE_CLASS_PATH_TEMPLATE) {
            page = Builder.renderTemplateFromClassPath(layoutFile, model);
        } else {
            page = Builder.renderTemplate(new File(layoutFile), model);
        }
        // These are cleared only after both passes have rendered, so a redirect message or site
        // exception left in the session is dropped once this page has been built.
        clearSessionAttribute("post.action.redirect.message");
        clearSessionAttribute("siteException");
        writeOut(page);
    }

    /**
     * Builds the same model as render plus chatChannel and returns the page instead of writing it.
     * The page body comes from the given File and is always read from the filesystem, whatever
     * USE_CLASS_PATH_TEMPLATE says; only the layout follows that flag.
     */
    public String renderToString(File templateFile, String layout) throws IOException {
        String layoutFile = "/" + DataConsole.STATIC_DIR + "/layouts/" + layout;
        DataConsoleUser user = (DataConsoleUser) getLoggedInUser();
        addToModel("customLogo", ((DataConsole) website).customLogoUrl);
        addToModel("customFavicon", ((DataConsole) website).customFaviconUrl);
        if (user != null) {
            if (DataConsoleAdmin.class.equals(user.getClass())) {
                addToModel("allowedModules", AccessPolicy.getSuperUserModuleLabels());
            } else if (DataConsoleSystemAdmin.class.equals(user.getClass())) {
                addToModel("allowedModules", getAccessPolicy().getSystemAdminModuleLabels());
            } else {
                addToModel("groupedModules", getAccessPolicy().getGroupedModuleLabels(user.userDepartment));
            }
            addToModel("customPages", ((DataConsole) website).customPages);
        }
        DataConsole console = (DataConsole) website;
        addToModel("showInnerContentOnly", showInnerContentOnly());
        addToModel("pageTitle", console.getConsoleTitle());
        addToModel("DataModule", DataModule.class);
        addToModel("user", getLoggedInUser());
        addToModel("pageUrl", getPageUrl());
        addToModel("staticServer", Application.hostFor(website.getDomain()));
        addToModel("console", console);
        addToModel("chatChannel", console.getChatChannel());
        addToModel("showBottomLogo", ((DataConsole) website).shouldShowBottomLogo());
        addToModel("typeData", getTypeData(user));
        addToModel("serviceLoginEnabled", ((DataConsole) website).isServiceLoginEnabled());
        Map model = getModel();
        String pageContent = Builder.renderTemplate(templateFile, model);
        addToModel("bitframeLayoutContent", pageContent);
        String page;
        if (DataConsole.USE_CLASS_PATH_TEMPLATE) {
            page = Builder.renderTemplateFromClassPath(layoutFile, model);
        } else {
            page = Builder.renderTemplate(new File(layoutFile), model);
        }
        clearSessionAttribute("post.action.redirect.message");
        clearSessionAttribute("siteException");
        return page;
    }

    /**
     * Works like render but returns the page as a string, adds chatChannel and leaves
     * bitframeWebPage out of the model.
     */
    @Override
    public String renderToString(String template, String layout) throws IOException {
        String templateFile = "/" + DataConsole.STATIC_DIR + "/pages/" + template;
        String layoutFile = "/" + DataConsole.STATIC_DIR + "/layouts/" + layout;
        DataConsoleUser user = (DataConsoleUser) getLoggedInUser();
        addToModel("customLogo", ((DataConsole) website).customLogoUrl);
        addToModel("customFavicon", ((DataConsole) website).customFaviconUrl);
        if (user != null) {
            if (DataConsoleAdmin.class.equals(user.getClass())) {
                addToModel("allowedModules", AccessPolicy.getSuperUserModuleLabels());
            } else if (DataConsoleSystemAdmin.class.equals(user.getClass())) {
                addToModel("allowedModules", getAccessPolicy().getSystemAdminModuleLabels());
            } else {
                addToModel("groupedModules", getAccessPolicy().getGroupedModuleLabels(user.userDepartment));
            }
            addToModel("customPages", ((DataConsole) website).customPages);
        }
        DataConsole console = (DataConsole) website;
        addToModel("showInnerContentOnly", showInnerContentOnly());
        addToModel("pageTitle", console.getConsoleTitle());
        addToModel("DataModule", DataModule.class);
        addToModel("user", getLoggedInUser());
        addToModel("pageUrl", getPageUrl());
        addToModel("staticServer", Application.hostFor(website.getDomain()));
        addToModel("console", console);
        addToModel("chatChannel", console.getChatChannel());
        addToModel("showBottomLogo", ((DataConsole) website).shouldShowBottomLogo());
        addToModel("typeData", getTypeData(user));
        addToModel("serviceLoginEnabled", ((DataConsole) website).isServiceLoginEnabled());

        Map model = getModel();
        String pageContent;
        if (DataConsole.USE_CLASS_PATH_TEMPLATE) {
            pageContent = Builder.renderTemplateFromClassPath(templateFile, model);
        } else {
            pageContent = Builder.renderTemplate(new File(templateFile), model);
        }
        addToModel("bitframeLayoutContent", pageContent);
        String page;
        if (DataConsole.USE_CLASS_PATH_TEMPLATE) {
            page = Builder.renderTemplateFromClassPath(layoutFile, model);
        } else {
            page = Builder.renderTemplate(new File(layoutFile), model);
        }
        clearSessionAttribute("post.action.redirect.message");
        clearSessionAttribute("siteException");
        return page;
    }

    /**
     * These accessors mirror DataConsoleAction: they cast the page's website to DataConsole, and
     * any exception is printed to standard output and returned as null.
     */
    public Database getDatabase() {
        try {
            return ((DataConsole) website).getDatabase();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }

    public AccessPolicy getAccessPolicy() {
        try {
            return ((DataConsole) website).getAccessPolicy();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }

    public <T extends Staff> Class<T> getStaffClass() {
        try {
            return ((DataConsole) website).getStaffClass();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * Returns false when the lookup fails, so a failure reads as no approval required.
     */
    public boolean isRequiresApproval() {
        try {
            return ((DataConsole) website).isIsRequiresApproval();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
    }

    /**
     * Builds template metadata for each registered data type that is a DataModule, keyed by simple
     * class name in registry order. Each entry holds the type's labels and a fields map in the
     * order getUserFields returns for this user. Failures are contained at each level: a bad
     * option is skipped silently, a bad field or type is printed and left out, and the partial map
     * is still returned.
     */
    public Map getTypeData(DataConsoleUser user) {
        Map<String, Class> types = getDatabase().getDataTypes();
        LinkedHashMap<String, Map> typesOut = new LinkedHashMap<>();
        try {
            for (String type : types.keySet()) {
                try {
                    Class cls = types.get(type);
                    // Needs an accessible no-argument constructor; a type that cannot be
                    // instantiated throws here and is skipped. Types that are not DataModule
                    // instances are left out without any message.
                    Object instance = cls.newInstance();
                    if (instance instanceof DataModule) {
                        Map typeData = new HashMap<>();
                        DataModule inst = (DataModule) instance;
                        LinkedHashMap<String, Map> instFields = new LinkedHashMap<>();
                        // Fields are requested from the module for the given user, so the result
                        // can differ with who is logged in.
                        List<Field> fields = inst.getUserFields(user);
                        typeData.put("labels", inst.getModelLabels());
                        for (Field field : fields) {
                            try {
                                String fieldName = field.getName();
                                String inputCategory = inst.getInputCategory(fieldName);
                                Map fieldData = new HashMap<>();
                                fieldData.put("name", fieldName);
                                fieldData.put("inputCategory", inputCategory);
                                // usesTimePicker is only present when true; otherwise templates
                                // find no such key.
                                if (inst.fieldUsesTimePicker(fieldName)) {
                                    fieldData.put("usesTimePicker", true);
                                }
                                // Only static select fields get an options list of name/value
                                // maps. Null options yield an empty list rather than a missing
                                // key.
                                if ("StaticSelectField".equals(inputCategory)) {
                                    StaticSelectFieldOption[] options = inst.getOptionsForField(fieldName);
                                    List<Map> optionsOut = new ArrayList<>();
                                    if (options != null) {
                                        for (StaticSelectFieldOption option : options) {
                                            try {
                                                Map optionOut = new HashMap<>();
                                                optionOut.put("name", option.name());
                                                optionOut.put("value", option.value());
                                                optionsOut.add(optionOut);
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    fieldData.put("options", optionsOut);
                                }
                                // ListMember fields are never editable. Otherwise a system admin,
                                // including a subclass, may edit any field, while other users
                                // cannot edit fields marked HiddenField or GeneratedField. For
                                // example, a GeneratedField String is editable for a system admin
                                // but not for department staff.
                                boolean editable = false;
                                if (user instanceof DataConsoleSystemAdmin && !field.getType().equals(ListMember.class)) {
                                    editable = true;
                                } else if (!field.getType().equals(ListMember.class) && !field.isAnnotationPresent(HiddenField.class) && !field.isAnnotationPresent(GeneratedField.class)) {
                                    editable = true;
                                }
                                fieldData.put("editable", editable);
                                instFields.put(fieldName, fieldData);
                            } catch (Exception e) {
                                e.printStackTrace(System.out);
                            }
                        }
                        typeData.put("fields", instFields);
                        typesOut.put(cls.getSimpleName(), typeData);
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
            return typesOut;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return typesOut;
        }
    }
}
