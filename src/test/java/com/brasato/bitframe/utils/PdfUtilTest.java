/*
 * Builds a Word template in a temporary directory, fills it through PdfUtil and checks the text of
 * the PDF that results; it also writes .xls and .xlsx workbooks and checks that PdfUtil reads
 * both. Each placeholder is split across two runs, so the test fails unless keys split this way
 * are still replaced. A table row with {{items}{...}} keys has to come out once for each list
 * entry. Missing files give null from the readers but an exception from the template fill.
 */
package com.brasato.bitframe.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Word templates filled and converted to PDF with LibreOffice, and spreadsheets read with POI
 */
public class PdfUtilTest {

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards, so no file here
     * outlives its test.
     */
    @TempDir
    File dir;

    /**
     * A template whose keys are each split over two runs, as Word often stores them
     */
    File template() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        XWPFParagraph p = doc.createParagraph();
        p.createRun().addTab();
        p.createRun().setText("Dear {{na");
        p.createRun().setText("me}}, your policy {{pol");
        p.createRun().setText("icy}} is active.");
        XWPFTable table = doc.createTable(2, 2);
        table.getRow(0).getCell(0).setText("Item");
        table.getRow(0).getCell(1).setText("Qty");
        XWPFParagraph cell = table.getRow(1).getCell(0).getParagraphs().get(0);
        cell.createRun().addTab();
        // Table keys take the form {{items}{field}}; the row is expected once per element of the
        // items list, so both Apple/A1 3 and Pear/P2 5 appear.
        cell.createRun().setText("{{items}{na");
        cell.createRun().setText("me}}/{{items}{co");
        cell.createRun().setText("de}}");
        table.getRow(1).getCell(1).setText("{{items}{qty}}");
        File file = new File(dir, "template.docx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            doc.write(out);
        }
        return file;
    }

    Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "Jane");
        params.put("policy", "P-42");
        // items is a list of maps whose name, code and qty keys match the {{items}{...}} fields of
        // the template row.
        params.put("items", List.of(Map.of("name", "Apple", "code", "A1", "qty", 3), Map.of("name", "Pear", "code", "P2", "qty", 5)));
        return params;
    }

    @Test
    void wordTemplateIsFilledAndConvertedToPdf() throws Exception {
        File output = new File(dir, "letter.pdf");
        PdfUtil.generateFromWordTemplate(template(), params(), output);
        try (PDDocument pdf = PDDocument.load(output)) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Dear Jane, your policy P-42 is active."), text);
            assertTrue(text.contains("Apple/A1 3"), text);
            assertTrue(text.contains("Pear/P2 5"), text);
            // No placeholder may be left, and no missing value may be printed as null.
            assertFalse(text.contains("{{") || text.contains("null"), text);
        }
        // A template file that does not exist makes the fill throw a RuntimeException, while
        // getDoc and getWorkbook return null for missing files.
        assertThrows(RuntimeException.class, () -> PdfUtil.generateFromWordTemplate(new File(dir, "none.docx"), params(), output));
    }

    @Test
    void workbooksAreReadInBothFormats() throws Exception {
        for (Workbook workbook : new Workbook[]{new HSSFWorkbook(), new XSSFWorkbook()}) {
            workbook.createSheet("Claims").createRow(0).createCell(0).setCellValue("hello");
            // The extension follows the workbook format, HSSF for .xls and XSSF for .xlsx, so both
            // formats go through getWorkbook.
            File file = new File(dir, workbook instanceof HSSFWorkbook ? "book.xls" : "book.xlsx");
            try (FileOutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            assertEquals("hello", PdfUtil.getWorkbook(file).getSheet("Claims").getRow(0).getCell(0).getStringCellValue());
        }
    }

    @Test
    void missingFilesGiveNull() {
        assertNull(PdfUtil.getDoc(new File(dir, "none.docx")));
        assertNull(PdfUtil.getWorkbook(new File(dir, "none.xls")));
    }
}
