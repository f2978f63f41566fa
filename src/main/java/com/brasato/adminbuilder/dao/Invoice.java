/*
 * Invoice record type for the data console, a timestamped module with one labelled name field. The
 * class-level annotations give its singular and plural display names and declare
 * InvoiceAttachment, through its entry field, as a document type linked to it. New attachments
 * start from a fresh InvoiceAttachment.
 */
package com.brasato.adminbuilder.dao;

import com.brasato.bitframe.annotations.FieldLabel;
import com.brasato.bitframe.annotations.LinkedFromDocumentType;
import com.brasato.bitframe.annotations.LinkedFromDocuments;
import com.brasato.bitframe.annotations.ModelLabels;
import com.brasato.bitframe.bitdoc.dao.Attachment;
import com.brasato.bitframe.bitdoc.dao.DataModuleWithTimestamp;

import org.svenson.JSONProperty;

@ModelLabels(singular = "Invoice", plural = "Invoices")
@LinkedFromDocuments(types = {
    @LinkedFromDocumentType(field = "entry", type = InvoiceAttachment.class)
})
public class Invoice extends DataModuleWithTimestamp {

    @FieldLabel(label = "Name")
    public String name;

    @Override
    public String toString() {
        // Returning an empty string rather than null keeps DataModule's link options, which use
        // String.valueOf and lower-case it, from failing on an unnamed invoice.
        return name == null ? "" : name;
    }

    @Override
    @JSONProperty(ignore = true)
    public Attachment getNewAttachmentTemplate() {
        return new InvoiceAttachment();
    }
}
