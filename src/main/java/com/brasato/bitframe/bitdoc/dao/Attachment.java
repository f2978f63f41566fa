/*
 * Base model for a stored file attached to another record. Subclasses supply where the file lives
 * (storageDestination), its URL (getUrl) and how it is linked to its owner (setObject). Before
 * each create and update, the size and url fields are refreshed from those two methods, and before
 * a delete the stored file is removed. The remaining helpers derive display values from
 * contentType and the storage file name.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.EffectiveCounter;
import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.GeneratedField;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.annotations.SqlIndexedField;
import com.brasato.bitframe.annotations.URLField;
import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.utils.PropsFile;
import com.brasato.bitframe.utils.Util;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

@EffectiveCounter(field = "dateAdded")
@ModelLabels(singular = "Attatchment", plural = "Attatchments")
public abstract class Attachment extends DataModule {

    @FieldLabel(label = "Description")
    @SqlIndexedField(indexType = "FULLTEXT")
    public String description;

    @FieldLabel(label = "Filename")
    @GeneratedField
    public String filename;

    @FieldLabel(label = "URL")
    @GeneratedField
    @URLField
    public String url;

    @FieldLabel(label = "Content Type")
    @GeneratedField
    public String contentType;

    @FieldLabel(label = "Size")
    @GeneratedField
    public Integer size;

    @FieldLabel(label = "Type")
    public String documentType;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Looks contentType up in the MimeTypes.properties resource, which is reloaded on each call;
     * if loading or lookup throws, the raw content type is returned.
     */
    public String getFriendlyContentType() {
        try {
            return new PropsFile(Attachment.class.getResourceAsStream("/MimeTypes.properties")).getProp(contentType);
        } catch (Exception e) {
            return contentType;
        }
    }
    
    public abstract void setObject(DataModule object);

    @Override
    public void beforeUpdate() {
        updateSize();
        updateURL();
    }

    @Override
    public void beforeCreate() {
        updateSize();
        updateURL();
    }

    /**
     * Removes the stored file after the parent's delete hook runs. A failure to delete is ignored,
     * so the record delete proceeds.
     */
    @Override
    public void beforeDelete() {
        super.beforeDelete();
        try {
            storageDestination().delete();
        } catch (Exception e) {
            // Ignore.
        }
    }

    public abstract File storageDestination();

    /**
     * Errors from getUrl are swallowed, leaving the previous url value in place.
     */
    public final void updateURL() {
        try {
            url = getUrl();
        } catch (Exception e) {
            // Ignore.
        }
    }

    public abstract String getUrl();

    /**
     * Takes the byte length of the stored file; any exception, such as a null destination, sets
     * size to 0.
     */
    public final void updateSize() {
        try {
            size = (int) storageDestination().length();
        } catch (Exception e) {
            size = 0;
        }
    }

    public boolean isImage() {
        return Util.isImageMimeType(contentType);
    }

    public String toString() {
        return filename;
    }

    /**
     * Prefixes the URL from getUrl with the docs.host environment property.
     */
    public String getAbsUrl() {
        return Application.getEnvironment().getProperty("docs.host") + getUrl();
    }

    /**
     * Picks an icon file from the stored file's extension; for example, "scan.pdf" gives
     * "pdf.png". No extension, or any exception, gives "_blank.png".
     */
    public String getIconFilename() {
        try {
            String ext = FilenameUtils.getExtension(storageDestination().getName());
            return ext.isEmpty() ? "_blank.png" : ext + ".png";
        } catch (Exception e) {
            return "_blank.png";
        }
    }

}
