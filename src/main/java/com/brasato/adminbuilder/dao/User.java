/*
 * Defines the staff-user record of the admin console, with its persisted fields and many hooks
 * that the surrounding framework calls for display, saving, lock checks, button display and
 * sidebar building. Most hooks share one pattern. Each builds a fresh JavaScript engine, binds the
 * database, this record and a Functions helper, and runs a per-type script from a fixed resource
 * folder. When the script is missing or fails, the hook falls back to the inherited behaviour.
 * Saving also copies the email onto the linked console login, and invoices are generated and
 * stored as one PDF attachment per user.
 */
package com.brasato.adminbuilder.dao;

import com.brasato.adminbuilder.AdminConsoleServer;
import com.brasato.bitframe.annotations.Adders;
import com.brasato.bitframe.annotations.AllowedDepartment;
import com.brasato.bitframe.annotations.BooleanLabels;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.HiddenField;
import com.brasato.bitframe.annotations.InModuleGroup;
import com.brasato.bitframe.annotations.IsUnique;
import com.brasato.bitframe.annotations.LinkedFrom;
import com.brasato.bitframe.annotations.LinkedFromDocumentType;
import com.brasato.bitframe.annotations.LinkedFromDocuments;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.Modifyers;
import com.brasato.bitframe.annotations.NotEmpty;
import com.brasato.bitframe.annotations.NotNull;
import com.brasato.bitframe.annotations.SqlIndexedField;
import com.brasato.bitframe.annotations.StaticSelectField;
import com.brasato.bitframe.annotations.StaticSelectFieldOption;
import com.brasato.bitframe.annotations.Viewers;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.dao.Attachment;
import com.brasato.bitframe.bitdoc.dao.ChangeLogEntry;
import com.brasato.bitframe.bitdoc.dao.CustomActionButton;
import com.brasato.bitframe.bitdoc.dao.DataConsoleUser;
import com.brasato.bitframe.bitdoc.dao.DataModuleWithTimestamp;
import com.brasato.bitframe.bitdoc.dao.OfficeBranch;
import com.brasato.bitframe.bitdoc.dao.Staff;
import com.brasato.bitframe.bitdoc.web.DataConsole;
import com.brasato.bitframe.dao.DatabaseObject;
import com.brasato.bitframe.dbm.Database;
import com.brasato.bitframe.utils.InvoiceGenerator;
import com.brasato.bitframe.utils.Util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.io.FileUtils;
import org.svenson.JSONProperty;

/**
 * Viewing, adding and modifying are each restricted to department "10013", the value the Role
 * field labels Managers. Attachments point back to a user through the entry field of
 * UserAttachment.
 */
@Viewers(allowed = @AllowedDepartment(department = "10013"))
@Adders(allowed = @AllowedDepartment(department = "10013"))
@Modifyers(allowed = @AllowedDepartment(department = "10013"))
@ModelLabels(singular = "User", plural = "Users", listPageTitle = "")
@LinkedFrom(types = {})
@LinkedFromDocuments (types = {@LinkedFromDocumentType(field = "entry" , type = UserAttachment.class)})
@InModuleGroup(id = "ACCESS")
public class User extends DataModuleWithTimestamp implements Staff  {
    
    // Login email. It must be present, non-empty and unique across users, and it is full-text
    // indexed. afterChange copies it onto the linked DataConsoleUser.
    @FieldLabel(label = "Email")
    @IsUnique
    @NotNull
    @NotEmpty
    @SqlIndexedField(indexType = "FULLTEXT")
    
    public String email;
    // Display name. It is required and full-text indexed, and getName returns it unchanged.
    @FieldLabel(label = "Name")
    @NotNull
    @NotEmpty
    @SqlIndexedField(indexType="FULLTEXT")
    public String name;
    // Id of an OfficeBranch record, hidden from the form. getBranchId returns it as-is.
    @FieldLabel(label = "Branch")
    @LinkedTo(type = OfficeBranch.class)
    @HiddenField
    public Integer branchId;
    // Hidden stored flag. The providesServiceLogins() method below does not read it and derives
    // its answer from staffDepartment instead.
    @FieldLabel(label = "Provides App Logins")
    @BooleanLabels(fAlse = "No", tRue = "Yes")
    @HiddenField
    public Boolean providesServiceLogins;
    // Department code picked from four fixed options. It is returned by getUserDepartment, and
    // only the value "10013" makes providesServiceLogins return true.
    @FieldLabel(label = "Role")
    @StaticSelectField(options = {@StaticSelectFieldOption(name = "Initiators" ,value = "10016"),
                                  @StaticSelectFieldOption(name = "Adjudicators" ,value = "10015"),
                                  @StaticSelectFieldOption(name = "Paymasters" ,value = "10014"),
                                  @StaticSelectFieldOption(name = "Managers" ,value = "10013")})
    @NotNull
    @NotEmpty
    
    public String staffDepartment;

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getName() {
        return name;
    }

    // Hidden from JSON output. It supplies an unsaved UserAttachment, which the invoice methods
    // either fill in and save or use only for its class when looking up an existing invoice.
    @JSONProperty(ignore = true)
    @Override
    public Attachment getNewAttachmentTemplate() {
        return new UserAttachment();
    }
    
    // Uses the string-value script's result when it is non-null. Otherwise it falls back to the
    // singular model label followed by the id, e.g. "User 42", or just "User" for an unsaved
    // record whose id is null.
    @Override
    public String toString() {
        Object strVal = toStringJS();
        if(strVal == null){
            ModelLabels labels = getModelLabels();
            String prefix = "";
            if(labels != null){
                prefix = labels.singular();
            }
            if (id == null) {
                return prefix;
            }
            return prefix + " " + id;
        }
        return strVal.toString();
    }

    // Runs string-value-js/<type>.js with db, entry, this and Functions bound, and returns its
    // value. It returns null when no compiled script is available and the file does not exist, or
    // when anything throws; toString treats that as having no script.
    public Object toStringJS() {

        try {

            Database db = getDatabase();

            // A new manager and engine are created on every call, so bindings from one record or
            // call never carry into the next.
            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("javascript");
            engine.put("db", db);
            engine.put("entry", this);
            engine.put("this", this);
            engine.put("Functions", new AdminConsoleServer.Functions());

            File scriptFile = getScriptFile();
            // When the server hands back a compiled form for this path, it is evaluated against
            // this engine's bindings so the values put above are visible. Otherwise the raw file
            // is read and evaluated on each call.
            CompiledScript compiledScript = AdminConsoleServer.getCompiledScript(scriptFile.getAbsolutePath());
            if (compiledScript != null) {
                return compiledScript.eval(engine.getBindings(ScriptContext.ENGINE_SCOPE));
            } else if (!scriptFile.exists()) {
                return null;
            } else {
                String script = Util.fileToString(scriptFile);
                return engine.eval(script);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }
    
    
    // Lets existing-object-replace-js pick the stored record this one should replace, with the
    // change log bound as changes. The result is cast to DatabaseObject, and a missing file gives
    // null. Unlike the other hooks, any failure, including a result of the wrong type, is rethrown
    // as a RuntimeException.
    @Override
    public DatabaseObject existingObjectToReplace(ChangeLogEntry changes){
        
        try {

            Database db = getDatabase();

            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("javascript");
            engine.put("db", db);
            engine.put("entry", this);
            engine.put("this", this);
            engine.put("changes", changes);
            engine.put("Functions", new AdminConsoleServer.Functions());

            File scriptFile = getExistingObjectReplaceScriptFile();
            CompiledScript compiledScript = AdminConsoleServer.getCompiledScript(scriptFile.getAbsolutePath());
            if (compiledScript != null) {
                return (DatabaseObject) compiledScript.eval(engine.getBindings(ScriptContext.ENGINE_SCOPE));
            } else if (!scriptFile.exists()) {
                return null;
            } else {
                String script = Util.fileToString(scriptFile);
                return (DatabaseObject) engine.eval(script);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new RuntimeException(e);
        }
        
    }

    // Runs the on-save script with the change log bound as changes and the console bound as
    // console. Its result is ignored and failures are only printed, so a broken script does not
    // stop afterChange.
    public void afterChangeJS(ChangeLogEntry changes, DataConsole website) {

        try {

            Database db = getDatabase();

            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("javascript");
            engine.put("db", db);
            engine.put("entry", this);
            engine.put("this", this);
            engine.put("changes", changes);
            engine.put("console", website);
            engine.put("Functions", new AdminConsoleServer.Functions());

            File scriptFile = getOnSaveScriptFile();
            CompiledScript compiledScript = AdminConsoleServer.getCompiledScript(scriptFile.getAbsolutePath());
            if (compiledScript != null) {
                compiledScript.eval(engine.getBindings(ScriptContext.ENGINE_SCOPE));
            } else if (!scriptFile.exists()) {
                return;
            } else {
                String script = Util.fileToString(scriptFile);
                engine.eval(script);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }
    
    // Asks is-modification-locked-js whether this record is locked against edits. A missing file,
    // an exception, or a null or non-Boolean result all fall back to the inherited answer, because
    // the cast or unboxing throws inside the try.
    @Override
    public boolean modificationLocked(){

        try {

            Database db = getDatabase();

            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("javascript");
            engine.put("db", db);
            engine.put("entry", this);
            engine.put("this", this);
            engine.put("Functions", new AdminConsoleServer.Functions());

            File scriptFile = getIsModificationLockedScriptFile();
            CompiledScript compiledScript = AdminConsoleServer.getCompiledScript(scriptFile.getAbsolutePath());
            if (compiledScript != null) {
                return (Boolean)compiledScript.eval(engine.getBindings(ScriptContext.ENGINE_SCOPE));
            } else if (!scriptFile.exists()) {
                return super.modificationLocked();
            } else {
                String script = Util.fileToString(scriptFile);
                return (Boolean)engine.eval(script);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
            return super.modificationLocked();
        }
        
    }
    
    // Follows the same contract as modificationLocked, using is-import-locked-js and the inherited
    // importLocked as the fallback.
    @Override
    public boolean importLocked(){
        try {

            Database db = getDatabase();

            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("javascript");
            engine.put("db", db);
            engine.put("entry", this);
            engine.put("this", this);
            engine.put("Functions", new AdminConsoleServer.Functions());

            File scriptFile = getIsImportLockedScriptFile();
            CompiledScript compiledScript = AdminConsoleServer.getCompiledScript(scriptFile.getAbsolutePath());
            if (compiledScript != null) {
                return (Boolean)compiledScript.eval(engine.getBindings(ScriptContext.ENGINE_SCOPE));
            } else if (!scriptFile.exists()) {
                return super.importLocked();
            } else {
                String script = Util.fileToString(scriptFile);
                return (Boolean)engine.eval(script);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
            return super.importLocked();
        }
    }
    
    // Decides whether the given custom action button shows for this record, with it bound as
    // button. It falls back to the inherited answer when the file is missing, when an uncompiled
    // file is blank or only whitespace, or on any error.
    @Override
    protected boolean shouldShowCustomButton(CustomActionButton button){
        try {

            Database db = getDatabase();

            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("javascript");
            engine.put("db", db);
            engine.put("entry", this);
            engine.put("this", this);
            engine.put("button", button);
            engine.put("Functions", new AdminConsoleServer.Functions());

            File scriptFile = getShouldShowCustomButtonScript();
            CompiledScript compiledScript = AdminConsoleServer.getCompiledScript(scriptFile.getAbsolutePath());
            if (compiledScript != null) {
                return (Boolean)compiledScript.eval(engine.getBindings(ScriptContext.ENGINE_SCOPE));
            } else if (!scriptFile.exists()) {
                return super.shouldShowCustomButton(button);
            } else {
                String script = Util.fileToString(scriptFile);
                if(script == null || script.trim().isEmpty()){
                    return super.shouldShowCustomButton(button);
                }
                return (Boolean)engine.eval(script);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
            return super.shouldShowCustomButton(button);
        }
    }
    
    // Builds the sidebar from sidebar-modules-js when that script returns a map. A null result, a
    // missing file or any error yields the inherited sidebar; the error case includes a non-map
    // result failing the cast.
    @Override
    public LinkedHashMap<String, Map> sideBarModules() {
        
        try {

            Database db = getDatabase();

            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("javascript");
            engine.put("db", db);
            engine.put("entry", this);
            engine.put("this", this);
            engine.put("Functions", new AdminConsoleServer.Functions());

            File scriptFile = getSidebarModulesScriptFile();
            CompiledScript compiledScript = AdminConsoleServer.getCompiledScript(scriptFile.getAbsolutePath());
            if (compiledScript != null) {
                LinkedHashMap ret = (LinkedHashMap) compiledScript.eval(engine.getBindings(ScriptContext.ENGINE_SCOPE));
                if(ret == null){
                    return super.sideBarModules();
                }
                return ret;
            } else if (!scriptFile.exists()) {
                return super.sideBarModules();
            } else {
                String script = Util.fileToString(scriptFile);
                LinkedHashMap ret = (LinkedHashMap) engine.eval(script);
                if(ret != null){
                    return ret;
                }
                return super.sideBarModules();
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
            return super.sideBarModules();
        }
    }
    
    @JSONProperty(ignore = true)
    public File getSidebarModulesScriptFile() {
        return Application.getResourceFile("sidebar-modules-js/" + this.getType() + ".js");
    }

    @JSONProperty(ignore = true)
    public File getTextColorScriptFile() {
        return Application.getResourceFile("text-color-js/" + this.getType() + ".js");
    }

    @JSONProperty(ignore = true)
    public File getScriptFile() {
        return Application.getResourceFile("string-value-js/" + this.getType() + ".js");
    }

    @JSONProperty(ignore = true)
    public File getExistingObjectReplaceScriptFile() {
        return Application.getResourceFile("existing-object-replace-js/" + this.getType() + ".js");
    }

    @JSONProperty(ignore = true)
    public File getOnSaveScriptFile() {
        return Application.getResourceFile("on-save-js/" + this.getType() + ".js");
    }

    @JSONProperty(ignore = true)
    public File getIsImportLockedScriptFile() {
        return Application.getResourceFile("is-import-locked-js/" + this.getType() + ".js");
    }

    @JSONProperty(ignore = true)
    public File getIsModificationLockedScriptFile() {
        return Application.getResourceFile("is-modification-locked-js/" + this.getType() + ".js");
    }

    @JSONProperty(ignore = true)
    public File getShouldShowCustomButtonScript() {
        return Application.getResourceFile("should-show-custom-button-js/" + this.getType() + ".js");
    }

    // Runs the inherited handling first, then keeps the console login in step. The DataConsoleUser
    // whose staff field holds this id takes this email, and it is updated only when the two
    // differ, so unchanged saves cause no extra write. The on-save script runs last and so sees
    // the synced login.
    @Override
    public void afterChange(ChangeLogEntry changes, DataConsole website) {
        super.afterChange(changes, website);
        Database db = getDatabase();
        DataConsoleUser user = db.docByFields(DataConsoleUser.class, "staff", id);
        if (user != null && !user.email.equals(email)) {
            user.email = email;
            user.update();
        }
        afterChangeJS(changes, website);
    }
    
    @Override
    public void beforeUpdate(){
        super.beforeUpdate();
    }

    @Override
    public void beforeCreate() {
        super.beforeCreate();
    }
    
    private void du() {
        
    }
    
    // The shorter invoice overloads fill each missing trailing argument with null and end in the
    // nine-argument form, so taxes, filename and heading are optional.
    public void generateAndAttachInvoice(String from, String to, String logoUrl, String invoiceNumber, String currency, List items) {
        generateAndAttachInvoice(from, to, logoUrl, invoiceNumber, currency, items, null);
    }
    
    public void generateAndAttachInvoice(String from, String to, String logoUrl, String invoiceNumber, String currency, List items, Object taxes) {
        generateAndAttachInvoice(from, to, logoUrl, invoiceNumber, currency, items, taxes, null);
    }
    
    public void generateAndAttachInvoice(String from, String to, String logoUrl, String invoiceNumber, String currency, List items, Object taxes, String filename) {
        generateAndAttachInvoice(from, to, logoUrl, invoiceNumber, currency, items, taxes, filename, null);
    }
    
    // Renders the PDF bytes first, then looks for this user's attachment whose documentType is
    // invoice. A user keeps a single invoice file, and each later call overwrites it in place. Any
    // failure is printed and rethrown as a RuntimeException.
    public void generateAndAttachInvoice(String from, String to, String logoUrl, String invoiceNumber, String currency, List items, Object taxes, String filename, String heading) {
        try {
            byte[] data = InvoiceGenerator.generate(from, to, logoUrl, invoiceNumber, currency, items, taxes, heading);
            Database db = getDatabase();
            Attachment newAttachment = getNewAttachmentTemplate();
            Attachment existing = db.docByFields(newAttachment.getClass(), "documentType", "invoice", "entry", id);
            File dest = null;
        
            // A new attachment gets the given filename, or Invoice.pdf when the argument is null
            // or blank (e.g. "  "). It is linked to this user and client and then saved. An
            // existing attachment keeps its stored filename, so the filename argument has no
            // effect in that case.
            if(existing == null) {
                newAttachment.filename = filename != null && !filename.trim().isEmpty() ? filename : "Invoice.pdf";
                newAttachment.contentType = "application/pdf";
                newAttachment.documentType = "invoice";
                newAttachment.clientId = this.clientId;
                newAttachment.setObject(this);
                newAttachment.createOrUpdate();
                dest = newAttachment.storageDestination();
            } else {
                dest = existing.storageDestination();
            }

            
            // Commons IO writes the bytes, creating missing parent folders and replacing any
            // earlier file at that path.
            FileUtils.writeByteArrayToFile(dest, data);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new RuntimeException(e);
        }
    }
    
    // Uses the same storage flow as the nine-argument form, but the invoice content comes from a
    // parameter map passed straight to InvoiceGenerator.
    public void generateAndAttachInvoice(Map params, String filename) {
        try {
            byte[] data = InvoiceGenerator.generate(params);
            Database db = getDatabase();
            Attachment newAttachment = getNewAttachmentTemplate();
            Attachment existing = db.docByFields(newAttachment.getClass(), "documentType", "invoice", "entry", id);
            File dest = null;
        
            if(existing == null) {
                newAttachment.filename = filename != null && !filename.trim().isEmpty() ? filename : "Invoice.pdf";
                newAttachment.contentType = "application/pdf";
                newAttachment.documentType = "invoice";
                newAttachment.clientId = this.clientId;
                newAttachment.setObject(this);
                newAttachment.createOrUpdate();
                dest = newAttachment.storageDestination();
            } else {
                dest = existing.storageDestination();
            }

            
            FileUtils.writeByteArrayToFile(dest, data);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new RuntimeException(e);
        }
    }

    // Hidden from JSON; returns the inherited clientId field.
    @JSONProperty(ignore = true)
    @Override
    public Integer getClientId() {
        return clientId;
    }

    @Override
    public Integer getBranchId() {
        return branchId;
    }

    // Ignores the providesServiceLogins field and answers true only when staffDepartment is
    // "10013". Any other value, including null, gives false.
    @Override
    public Boolean providesServiceLogins() {
        return "10013".equals(staffDepartment);
    }

    // Hidden from JSON; exposes staffDepartment as the user's department without change.
    @JSONProperty(ignore = true)
    @Override
    public String getUserDepartment() {
        return staffDepartment;
    }
    
    // Uses the text-color script's result as the colour for the given field. If that result is
    // null or the string "inherit", the inherited colour applies instead.
    @Override
    public String getTextColor(String fieldName){
        
        Object color = getTextColorJS(fieldName);
        if(color != null && !"inherit".equals(color)){
            return color.toString();
        }
        return super.getTextColor(fieldName);
        
    }
    
    // Runs text-color-js/<type>.js with the field name bound as fieldName and returns the raw
    // result. It returns null when no file exists or anything throws.
    public Object getTextColorJS(String fieldName) {

        try {

            Database db = getDatabase();

            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("javascript");
            engine.put("db", db);
            engine.put("fieldName", fieldName);
            engine.put("entry", this);
            engine.put("this", this);
            engine.put("Functions", new AdminConsoleServer.Functions());

            File scriptFile = getTextColorScriptFile();
            CompiledScript compiledScript = AdminConsoleServer.getCompiledScript(scriptFile.getAbsolutePath());
            if (compiledScript != null) {
                return compiledScript.eval(engine.getBindings(ScriptContext.ENGINE_SCOPE));
            } else if (!scriptFile.exists()) {
                return null;
            } else {
                String script = Util.fileToString(scriptFile);
                return engine.eval(script);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }
    
    
    
    
}
