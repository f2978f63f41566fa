/*
 * Generates invoice PDFs from item maps, reads their text back with PDFTextStripper and checks the
 * heading, the parties, line amounts, taxes and the total. Both the positional and the map form of
 * generate are covered, as are the defaults for null arguments and the second page a long item
 * list needs.
 */
package com.brasato.bitframe.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The invoice PDF drawn with PDFBox
 */
public class InvoiceGeneratorTest {

    /**
     * Quantity and unit cost stay Object because the tests pass numbers, numeric strings and null.
     */
    static Map item(String name, Object quantity, Object unitCost) {
        Map item = new HashMap();
        item.put("name", name);
        item.put("quantity", quantity);
        item.put("unit_cost", unitCost);
        return item;
    }

    static PDDocument load(byte[] pdf) throws Exception {
        return PDDocument.load(pdf);
    }

    static String text(byte[] pdf) throws Exception {
        try (PDDocument doc = load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void invoiceShowsPartiesItemsTaxesAndTotal() throws Exception {
        Map taxes = new LinkedHashMap();
        taxes.put("VAT", 16);
        taxes.put("Levy", "0.5");
        // Line totals are 2 × 250.50 = 501.00 and 1.5 × 10 = 15.00, so the subtotal is 516.00.
        // Each tax is taken on the subtotal: 16% gives 82.56 and 0.5% gives 2.58, for a total of
        // 601.14.
        String text = text(InvoiceGenerator.generate("Brasato Ltd\nNairobi", "Jane Doe", null, "INV-9", "KES",
                List.of(item("Premium", 2, "250.50"), item("Card fee", 1.5, 10)), taxes, "Tax Invoice"));
        assertTrue(text.startsWith("Tax Invoice"), text);
        assertTrue(text.contains("Invoice #: INV-9"), text);
        assertTrue(text.contains("Brasato Ltd\nNairobi"), text);
        assertTrue(text.contains("Jane Doe"), text);
        assertTrue(text.contains("Premium 2 KES 250.50 KES 501.00"), text);
        assertTrue(text.contains("Card fee 1.5 KES 10.00 KES 15.00"), text);
        assertTrue(text.contains("Subtotal KES 516.00"), text);
        assertTrue(text.contains("VAT (16%) KES 82.56"), text);
        assertTrue(text.contains("Levy (0.5%) KES 2.58"), text);
        assertTrue(text.contains("Total KES 601.14"), text);
    }

    @Test
    void mapFormTakesTheSameKeys() throws Exception {
        Map params = new HashMap();
        params.put("from", "Brasato Ltd");
        params.put("to", "John");
        params.put("invoiceNumber", "INV-10");
        params.put("currency", "USD");
        params.put("items", List.of(item("Cover", null, 40)));
        // A single number given in place of a map gives one line labelled Tax: 10% of 40.00 is
        // 4.00, and the total is 44.00. The item's null quantity counts as 1.
        params.put("taxes", 10);
        params.put("heading", "Receipt");
        String text = text(InvoiceGenerator.generate(params));
        assertTrue(text.startsWith("Receipt"), text);
        assertTrue(text.contains("Invoice #: INV-10"), text);
        assertTrue(text.contains("Cover 1 USD 40.00 USD 40.00"), text);
        assertTrue(text.contains("Tax (10%) USD 4.00"), text);
        assertTrue(text.contains("Total USD 44.00"), text);
    }

    @Test
    void withoutTaxesTheTotalIsTheSubtotalAndLongListsGoOnMorePages() throws Exception {
        List items = new ArrayList();
        for (int i = 0; i < 60; i++) {
            items.add(item("Line " + i, 1, 2));
        }
        // With every other argument null, the heading defaults to INVOICE and amounts carry no
        // currency. 60 items at 2.00 give 120.00 with no tax line and need two pages.
        byte[] pdf = InvoiceGenerator.generate(null, null, null, null, null, items, null, null);
        String text = text(pdf);
        assertTrue(text.startsWith("INVOICE"), text);
        assertTrue(text.contains("Line 59 1 2.00 2.00"), text);
        assertTrue(text.contains("Total 120.00"), text);
        assertFalse(text.contains("Tax"), text);
        try (PDDocument doc = load(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
        }
    }

    @Test
    void aNonNumericQuantityIsRefused() {
        // The quantity "two" cannot be parsed as a number, so generation fails with
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> InvoiceGenerator.generate(null, null, null, null, null,
                List.of(item("Bad", "two", 1)), null, null));
    }
}
