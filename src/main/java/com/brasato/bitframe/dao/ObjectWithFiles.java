/*
 * A base class for stored objects that carry files. A subclass provides an attachment template by
 * overriding getNewAttachmentTemplate. getAttachmentType reports that template's type, or null
 * when there is no template.
 */
package com.brasato.bitframe.dao;

import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.dao.Attachment;
import com.brasato.bitframe.bitdoc.dao.Document;
import com.brasato.bitframe.utils.Util;

import java.io.File;

import org.svenson.JSONProperty;

public abstract class ObjectWithFiles extends DatabaseObject {

    /**
     * Builds the path data dir / this type / document type / document id. For example, with data
     * dir /data, type Product, and a document of type Manual with id 7, the result is
     * /data/Product/Manual/7 on a system that uses "/" as separator.
     */
    @Deprecated
    public File getStorageDestination(Document fileObject) {
        if (fileObject == null) {
            return null;
        }
        StringBuilder filePath = new StringBuilder(Application.getEnvironment().getProperty("server.data.dir"));
        filePath.append(Util.fileSep());
        filePath.append(getType());
        filePath.append(Util.fileSep());
        filePath.append(fileObject.getType());
        filePath.append(Util.fileSep());
        filePath.append(fileObject.getId());
        return new File(filePath.toString());
    }

    @JSONProperty(ignore = true)
    public Attachment getNewAttachmentTemplate() {
        return null;
    }

    public String getAttachmentType() {
        Attachment templ = getNewAttachmentTemplate();
        if (templ == null) {
            return null;
        }
        return templ.getType();
    }

}
