/*
 * Tests invoice PDFs attached to users, batches and payments, and the attachment records
 * themselves, against the database named in the test properties. setUp registers the stored types
 * once, adds the console website if it is missing and points site at that domain's folder under
 * the data directory, where every file check looks. PDF content is checked by extracting its text
 * with PDFBox. The tests also cover filenames that contain paths and the ItemDelete records left
 * by hard deletes.
 */
package com.brasato.adminbuilder.dao;

import com.brasato.bitframe.application.Application;
import com.brasato.bitframe.bitdoc.dao.ItemDelete;
import com.brasato.bitframe.dbm.BitframeDatabase;
import com.brasato.bitframe.web.Website;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Invoices attached to records, and the attachments themselves
 */
public class InvoiceAttachmentTest {

    /**
     * Shared by all tests and set once in setUp.
     */
    static BitframeDatabase db;
    static File site;

    @BeforeAll
    static void setUp() {
        // Set before the environment is read, so db.url and server.data.dir come from the test
        // properties.
        System.setProperty("adminconsole.settings", "src/test/resources/test.properties");
        db = new BitframeDatabase(Application.getEnvironment().getProperty("db.url"), "root", "");
        for (Class cls : new Class[]{User.class, Batch.class, Payment.class, UserAttachment.class, BatchAttachment.class,
            PaymentAttachment.class, ItemDelete.class}) {
            db.registerType(cls);
        }
        // Added only when absent, so a website already registered in the same JVM is kept.
        if (Application.getWebsite("adminconsole.brasato.com") == null) {
            Application.addWebsite(new Website("adminconsole.brasato.com"));
        }
        // data dir plus domain, the same layout Website.getFile uses.
        site = new File(Application.getEnvironment().getProperty("server.data.dir"), "adminconsole.brasato.com");
    }

    /**
     * One line of 2 × 500 = 1000; unit_cost is a string while quantity is an integer.
     */
    static List items() {
        Map item = new HashMap();
        item.put("name", "Premium");
        item.put("quantity", 2);
        item.put("unit_cost", "500");
        return List.of(item);
    }

    static Payment payment() {
        Payment payment = new Payment();
        payment.mobile = "0700000000";
        payment.amount = new BigDecimal("1000");
        // Saved first so that payment.id exists for the attachment's entry field.
        db.createDoc(payment);
        return payment;
    }

    static String text(File pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void invoiceIsAttachedUnderUserDocumentsAndUpdatedInPlace() throws Exception {
        Payment payment = payment();
        // A 16 percent tax on 1000 adds 160, so the PDF shows a total of KES 1,160.00.
        payment.generateAndAttachInvoice("Brasato Ltd", "Jane Doe", null, "INV-1", "KES", items(), 16);
        PaymentAttachment attachment = db.docByFields(PaymentAttachment.class, "entry", payment.id);
        assertEquals("Invoice.pdf", attachment.filename);
        assertEquals("application/pdf", attachment.contentType);
        File pdf = new File(site, "user-documents/" + attachment.uuid + "/Invoice.pdf");
        assertTrue(text(pdf).contains("INV-1"));
        assertTrue(text(pdf).contains("Total KES 1,160.00"));

        Map params = new HashMap();
        params.put("invoiceNumber", "INV-2");
        params.put("items", items());
        // A second invoice with another filename still leaves one attachment and rewrites the same
        // Invoice.pdf, now with INV-2.
        payment.generateAndAttachInvoice(params, "Other.pdf");
        assertEquals(1, db.docsByFields(PaymentAttachment.class, "entry", payment.id).size());
        assertTrue(text(pdf).contains("INV-2"));
    }

    @Test
    void userAndBatchInvoicesAreStoredOnTheConsoleWebsite() throws Exception {
        User user = new User();
        user.email = "invoice-" + System.nanoTime() + "@brasato.com";
        user.name = "Invoiced";
        user.staffDepartment = "10014";
        db.createDoc(user);
        user.generateAndAttachInvoice("Brasato Ltd", "Invoiced", null, "U-1", "KES", items(), null, "user.pdf", "Receipt");
        UserAttachment userAttachment = db.docByFields(UserAttachment.class, "entry", user.id);
        assertTrue(text(new File(site, "user-documents/" + userAttachment.uuid + "/user.pdf")).contains("Receipt"));

        Batch batch = new Batch();
        batch.batchId = "INV-B";
        db.createDoc(batch);
        Map params = new HashMap();
        params.put("invoiceNumber", "B-1");
        // A null filename gives Invoice.pdf, as the path checked below shows.
        batch.generateAndAttachInvoice(params, null);
        BatchAttachment batchAttachment = db.docByFields(BatchAttachment.class, "entry", batch.id);
        assertTrue(text(new File(site, "user-documents/" + batchAttachment.uuid + "/Invoice.pdf")).contains("B-1"));
    }

    @Test
    void aFilenameWithAPathWritesNoFileOutsideTheFolder() {
        User user = new User();
        user.email = "escape-" + System.nanoTime() + "@brasato.com";
        user.name = "Escape";
        user.staffDepartment = "10014";
        db.createDoc(user);
        // A filename that climbs out of the folder throws, and no file appears at the climbed-to
        // place.
        assertThrows(RuntimeException.class, () -> user.generateAndAttachInvoice("A", "B", null, "X-1", null, items(), null, "../../escaped-user.pdf"));
        assertFalse(new File(site, "escaped-user.pdf").exists());

        Payment payment = payment();
        assertThrows(RuntimeException.class, () -> payment.generateAndAttachInvoice("A", "B", null, "X-2", null, items(), null, "../escaped-payment.pdf"));
        assertFalse(new File(site, "user-documents/escaped-payment.pdf").exists());
        // The attachment row stored for the payment refuses to give a destination for its
        // filename.
        PaymentAttachment refused = db.docByFields(PaymentAttachment.class, "entry", payment.id);
        assertThrows(IllegalArgumentException.class, refused::storageDestination);

        BatchAttachment batchAttachment = new BatchAttachment();
        batchAttachment.filename = "../../escaped-batch.pdf";
        // A batch attachment keeps only the last part of the filename, so the file lands in its
        // own uuid folder.
        File dest = batchAttachment.storageDestination();
        assertEquals(new File(site, "user-documents/" + batchAttachment.uuid + "/escaped-batch.pdf").getPath(), dest.getPath());
    }

    @Test
    void attachmentUrlSizeTypeIconAndDeletion() throws Exception {
        Payment payment = payment();
        PaymentAttachment attachment = new PaymentAttachment();
        attachment.filename = "my photo.png";
        attachment.contentType = "image/png";
        attachment.setObject(payment);
        File file = attachment.storageDestination();
        // 1234 zero bytes are written before createOrUpdate, which records that same size.
        FileUtils.writeByteArrayToFile(file, new byte[1234]);
        attachment.createOrUpdate();

        assertEquals(1234, attachment.size);
        assertEquals("/user-documents/" + attachment.uuid + "/my%20photo.png", attachment.url);
        assertEquals("http://localhost" + attachment.url, attachment.getAbsUrl());
        assertEquals("PNG Image", attachment.getFriendlyContentType());
        assertEquals("png.png", attachment.getIconFilename());
        assertTrue(attachment.isImage());

        // A hard delete removes the file and the row and leaves an ItemDelete record of the type
        // and id; the same holds for the payment.
        db.hardDelete(attachment);
        assertFalse(file.exists());
        assertNull(db.docByFields(PaymentAttachment.class, "id", attachment.id));
        assertNotNull(db.docByFields(ItemDelete.class, "deletedType", "PaymentAttachment", "deletedId", attachment.id));
        db.hardDelete(payment);
        assertNotNull(db.docByFields(ItemDelete.class, "deletedType", "Payment", "deletedId", payment.id));
    }
}
