/*
 * Stores a file attached to an Invoice record, with entry holding the invoice's id and uuid naming
 * the attachment's own folder under /user-documents on the admin console website.
 * storageDestination assigns the uuid on first use, builds the folder and file paths, and rejects
 * any filename that resolves outside that folder. getUrl depends on that call to set the uuid
 * before it builds the URL, and setObject links the attachment to its parent.
 */
package com.brasato.adminbuilder.dao;

import com.brasato.bitframe.annotations.AllowedDepartment;
import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.GeneratedField;
import com.brasato.bitframe.annotations.HiddenTable;
import com.brasato.bitframe.annotations.LinkedTo;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.Viewers;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.dao.AttachmentWithTimestamp;
import com.brasato.bitframe.bitdoc.dao.ChangeLogEntry;
import com.brasato.bitframe.bitdoc.dao.DataModule;
import com.brasato.bitframe.bitdoc.web.DataConsole;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.UUID;

import org.svenson.JSONProperty;

@EffectiveCounter(field = "dateAdded")
@ModelLabels(singular = "Attachment", plural = "Attachments")
@HiddenTable
@Viewers(allowed = {
    @AllowedDepartment(department = "10014"),
    @AllowedDepartment(department = "10015"),
    @AllowedDepartment(department = "10016"),
    @AllowedDepartment(department = "10013"),})
public class InvoiceAttachment extends AttachmentWithTimestamp {

    // Id of the parent Invoice, filled by setObject.
    @FieldLabel(label = "Entry")
    @LinkedTo(type = Invoice.class)
    public Integer entry;
    // Folder name for this attachment's file, a random UUID string assigned by storageDestination
    // when still null.
    @FieldLabel(label = "UUID")
    @GeneratedField
    public String uuid;

    @Override
    public String toString() {
        return filename;
    }

    @JSONProperty(ignore = true)
    public File getScriptFile() {
        return Application.getResourceFile("string-value-js/" + getType() + ".js");
    }

    @Override
    public void afterChange(ChangeLogEntry changes, DataConsole website) {
        super.afterChange(changes, website);
    }

    @Override
    public void beforeUpdate() {
        super.beforeUpdate(); 
    }

    @Override
    public void beforeCreate() {
        super.beforeCreate(); 
    }

    @Override
    public File storageDestination() {
        // Assigned lazily, so the first call to storageDestination or getUrl fixes the folder for
        // this object.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        File root = Application.getWebsite("adminconsole.brasato.com").getFile("/user-documents");
        File folder = Application.getWebsite("adminconsole.brasato.com").getFile("/user-documents/" + uuid);
        File file = Application.getWebsite("adminconsole.brasato.com").getFile("/user-documents/" + uuid + "/" + filename);
        // Both checks must pass: the uuid must stay a direct subfolder of the root, and the
        // filename must stay inside that subfolder, so a filename such as "../x.pdf" normalizes to
        // /user-documents/x.pdf and is refused.
        if (!isInside(root, folder) || !isInside(folder, file)) {
            throw new IllegalArgumentException("Invalid attachment filename: " + filename);
        }
        return file;
    }

    private static boolean isInside(File folder, File file) {
        Path base = folder.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        // Normalizing resolves "." and ".." before the prefix test, and the equals test refuses a
        // file that resolves to the folder itself, as a filename of "." does.
        return target.startsWith(base) && !target.equals(base);
    }

    @Override
    public void setObject(DataModule object) {
        // Copies the parent's id; the parent must already have one for the link to point anywhere.
        entry = object.id;
    }

    @Override
    public String getUrl() {
        try {
            // URLEncoder encodes spaces as "+", which is not a space inside a URL path, so "My
            // Invoice.pdf" becomes "My+Invoice.pdf" and then "My%20Invoice.pdf".
            String name = URLEncoder.encode(storageDestination().getName(), "UTF-8").replace("+", "%20");
            // uuid is read after storageDestination has run, so it is no longer null here.
            return "/user-documents/" + uuid + "/" + name;
        } catch (Exception e) {
            // Any failure, including a filename refused by storageDestination, gives a null URL
            // instead of an exception.
            return null;
        }
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getEntry() {
        return entry;
    }

    private void du() {

    }
}
