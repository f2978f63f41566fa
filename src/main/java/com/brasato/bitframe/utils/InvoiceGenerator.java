/*
 * Renders an invoice into one in-memory PDF with PDFBox and returns its bytes. Each static
 * generate call uses a fresh generator. draw works from top to bottom while the shared y cursor
 * moves down one LINE per row, and text starts a new A4 page whenever y falls below the bottom
 * margin. Subtotal, taxes and total are computed with BigDecimal as the rows are drawn, and the
 * document is closed after saving or on failure.
 */
package com.brasato.bitframe.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Draws an invoice as a PDF: heading, from, to, number, currency, items
 * (maps with name, quantity and unit_cost), taxes (a percentage, or a map of
 * tax name to percentage) and the total.
 */
public class InvoiceGenerator {

    /**
     * Page margin in points; it is also the lowest y at which text is drawn before a new page
     * starts.
     */
    private static final float MARGIN = 50;
    private static final float LINE = 16;
    /**
     * Left x of the four table columns (item, quantity, unit cost, amount); row can take at most
     * four cells.
     */
    private static final float[] COLUMNS = {MARGIN, 330, 410, 490};

    private final PDDocument doc = new PDDocument();
    private PDPageContentStream cs;
    /**
     * Baseline of the next text line, counting down from the top of the page.
     */
    private float y;

    public static byte[] generate(Map params) throws Exception {
        return generate(str(params.get("from")), str(params.get("to")), str(params.get("logoUrl")), str(params.get("invoiceNumber")),
                str(params.get("currency")), (List) params.get("items"), params.get("taxes"), str(params.get("heading")));
    }

    public static byte[] generate(String from, String to, String logoUrl, String invoiceNumber, String currency, List items, Object taxes, String heading) throws Exception {
        InvoiceGenerator gen = new InvoiceGenerator();
        try {
            return gen.draw(from, to, logoUrl, invoiceNumber, currency, items, taxes, heading);
        } finally {
            // The finally block releases the document even when drawing or saving throws.
            gen.doc.close();
        }
    }

    private byte[] draw(String from, String to, String logoUrl, String invoiceNumber, String currency, List items, Object taxes, String heading) throws Exception {
        newPage();
        drawLogo(logoUrl);
        text(MARGIN, heading == null || heading.trim().isEmpty() ? "INVOICE" : heading, PDType1Font.HELVETICA_BOLD, 20);
        y -= LINE * 2;
        if (invoiceNumber != null) {
            line("Invoice #: " + invoiceNumber);
        }
        if (currency != null) {
            line("Currency: " + currency);
            // The trailing space makes money print like "EUR 1,234.50"; with no currency, amounts
            // are printed bare.
            currency += " ";
        } else {
            currency = "";
        }
        y -= LINE;
        block("From:", from);
        block("To:", to);
        row(PDType1Font.HELVETICA_BOLD, "Item", "Quantity", "Unit Cost", "Amount");
        BigDecimal subtotal = BigDecimal.ZERO;
        if (items != null) {
            for (Object o : items) {
                Map item = (Map) o;
                // A missing or blank quantity counts as 1 and a missing unit_cost as 0; text that
                // is not a number makes the BigDecimal constructor throw NumberFormatException.
                BigDecimal quantity = number(item.get("quantity"), BigDecimal.ONE);
                BigDecimal unitCost = number(item.get("unit_cost"), BigDecimal.ZERO);
                BigDecimal amount = quantity.multiply(unitCost);
                subtotal = subtotal.add(amount);
                // Quantity is shown without trailing zeros: 2.50 prints as 2.5 and 3.00 as 3.
                row(PDType1Font.HELVETICA, str(item.get("name")), quantity.stripTrailingZeros().toPlainString(), money(currency, unitCost), money(currency, amount));
            }
        }
        y -= LINE;
        row(PDType1Font.HELVETICA, "", "", "Subtotal", money(currency, subtotal));
        Map rates = new LinkedHashMap();
        if (taxes instanceof Map) {
            // A map gives one row per tax name in its iteration order; any other non-null value
            // becomes a single rate labelled Tax.
            rates.putAll((Map) taxes);
        } else if (taxes != null) {
            rates.put("Tax", taxes);
        }
        BigDecimal total = subtotal;
        for (Object name : rates.keySet()) {
            BigDecimal rate = number(rates.get(name), BigDecimal.ZERO);
            // Each rate is a percentage of the subtotal, not compounded: a subtotal of 200 with
            // rates 10 and 5 gives taxes 20 and 10 and a total of 230. Dividing by 100 without a
            // scale is exact because the quotient always terminates.
            BigDecimal tax = subtotal.multiply(rate).divide(BigDecimal.valueOf(100));
            total = total.add(tax);
            row(PDType1Font.HELVETICA, "", "", name + " (" + rate.stripTrailingZeros().toPlainString() + "%)", money(currency, tax));
        }
        row(PDType1Font.HELVETICA_BOLD, "", "", "Total", money(currency, total));
        // The last content stream must be closed before save writes the document.
        cs.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        return out.toByteArray();
    }

    private void newPage() throws Exception {
        if (cs != null) {
            cs.close();
        }
        PDPage page = new PDPage(PDRectangle.A4);
        doc.addPage(page);
        cs = new PDPageContentStream(doc, page);
        // Drawing starts at the top of the A4 page minus the margin.
        y = page.getMediaBox().getHeight() - MARGIN;
    }

    private void drawLogo(String logoUrl) {
        if (logoUrl == null || logoUrl.trim().isEmpty()) {
            return;
        }
        try (InputStream in = new URL(logoUrl).openStream()) {
            PDImageXObject logo = PDImageXObject.createFromByteArray(doc, IOUtils.toByteArray(in), "logo");
            float height = 50;
            float width = logo.getWidth() * height / logo.getHeight();
            // The logo is scaled to 50 points high, keeping its aspect ratio, and placed against
            // the right margin; a 200x100 image becomes 100 wide.
            cs.drawImage(logo, PDRectangle.A4.getWidth() - MARGIN - width, y - height + LINE, width, height);
        } catch (Exception e) {
            // Any failure to fetch or decode the logo is printed, and the invoice is drawn without
            // it.
            e.printStackTrace(System.out);
        }
    }

    private void block(String label, String value) throws Exception {
        if (value == null) {
            return;
        }
        text(MARGIN, label, PDType1Font.HELVETICA_BOLD, 11);
        y -= LINE;
        // Multi-line values are split on LF or CRLF, and each part is drawn as its own line.
        for (String l : value.split("\r?\n")) {
            line(l);
        }
        y -= LINE;
    }

    private void line(String value) throws Exception {
        text(MARGIN, value, PDType1Font.HELVETICA, 11);
        y -= LINE;
    }

    private void row(PDFont font, String... cells) throws Exception {
        for (int i = 0; i < cells.length; i++) {
            text(COLUMNS[i], cells[i], font, 11);
        }
        y -= LINE;
    }

    private void text(float x, String value, PDFont font, float size) throws Exception {
        // Page breaks happen only here, before each piece of text, so every cell of a row checks
        // the cursor.
        if (y < MARGIN) {
            newPage();
        }
        cs.beginText();
        cs.setFont(font, size);
        cs.newLineAtOffset(x, y);
        // A null cell prints as empty.
        cs.showText(value == null ? "" : value);
        cs.endText();
    }

    private static String money(String currency, BigDecimal amount) {
        // Two decimals with grouping: 1234.5 prints as 1,234.50.
        return currency + new DecimalFormat("#,##0.00").format(amount);
    }

    private static BigDecimal number(Object value, BigDecimal otherwise) {
        String s = str(value);
        // The value is trimmed before parsing, so both the number 2 and the string " 2.5 " are
        // accepted.
        return s == null || s.trim().isEmpty() ? otherwise : new BigDecimal(s.trim());
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
