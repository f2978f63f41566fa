/*
 * Fills a Word (.docx) template with values from a parameter map and turns the result into a PDF
 * by running the external soffice command. generateFromWordTemplate loads the template with getDoc
 * and gathers paragraphs and tables from the body, footers and headers. It replaces {{key}}
 * placeholders in every paragraph, then uses getRowTemplate and insertRowsWithTemplate to expand
 * each table row holding {{list}{field}} placeholders into one row per list element. The filled
 * document is saved as a .docx beside the output file, and exec runs the converter, which must
 * leave a PDF at the output path. getWorkbook is a separate helper that loads a spreadsheet in
 * either the binary or the XML format.
 */
package com.brasato.bitframe.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

public class PdfUtil {

    /**
     * Describes a table row found to hold list placeholders: row is the original row and serves as
     * the source for copies, and listParams maps a cell position in that row to the parameter name
     * whose list fills that cell.
     */
    static class RowTemplate {

        /**
         * Keys are zero-based cell indices; if a cell matches several parameter names, it keeps
         * the last one put, in the key order of the params map.
         */
        public Map<Integer, String> listParams = new HashMap<>();
        XWPFTableRow row;
    }

    /**
     * Builds copies of the template row, one per list element, and returns them without placing
     * them; the caller inserts them into the table. The row count is the longest of the referenced
     * lists, so with lists of 3 and 5 items five rows are built, and cells tied to the shorter
     * list keep their placeholder text in rows 4 and 5. It returns an empty list when no
     * referenced parameter is a Collection or an Object array.
     */
    private static List<XWPFTableRow> insertRowsWithTemplate(XWPFTable table, RowTemplate rt, Map<String, Object> params) {
        List<XWPFTableRow> newRows = new ArrayList<>();
        try {
            int numNewRows = 0;
            // Define List Sizes
            for (Integer idx : rt.listParams.keySet()) {
                try {
                    String param = rt.listParams.get(idx);
                    Object list = params.get(param);
                    if (list instanceof Collection) {
                        int size = ((Collection) list).size();
                        if (size > numNewRows) {
                            numNewRows = size;
                        }
                    } else if (list.getClass().isArray()) {
                        Object[] arr = (Object[]) list;
                        if (arr.length > numNewRows) {
                            numNewRows = arr.length;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
            // Insert Rows
            for (int rowIdx = 0; rowIdx < numNewRows; rowIdx++) {
                try {
                    // Parsing the template row's XML again gives an independent copy, so editing
                    // the new row's text leaves the template row unchanged; the copy starts out
                    // with the template's placeholder text.
                    CTRow ctrow = CTRow.Factory.parse(rt.row.getCtRow().newInputStream());
                    XWPFTableRow newRow = new XWPFTableRow(ctrow, table);
                    int cellIdx = 0;
                    for (XWPFTableCell cell : newRow.getTableCells()) {
                        try {
                            // Cells, paragraphs and runs are matched to the template by position;
                            // this works because the copy is parsed from the template's own XML
                            // and has the same structure.
                            XWPFTableCell templateCell = rt.row.getCell(cellIdx);
                            // A cell without a list parameter gets a null param, so the lookup or
                            // the getClass call below throws and the catch leaves that cell
                            // exactly as copied.
                            String param = rt.listParams.get(cellIdx);
                            Object list = params.get(param);
                            // Each list element must be a Map whose keys name the fields; an
                            // element that is not a Map fails the cast, and the cell stays as
                            // copied.
                            Map item = null;
                            if (list instanceof Collection) {
                                // Copying into an ArrayList gives indexed access for any
                                // Collection, such as a Set, in its iteration order.
                                List col = new ArrayList((Collection) list);
                                if (rowIdx < col.size()) {
                                    item = (Map) col.get(rowIdx);
                                }
                            } else if (list.getClass().isArray()) {
                                Object[] arr = (Object[]) list;
                                if (rowIdx < arr.length) {
                                    item = (Map) arr[rowIdx];
                                }
                            }
                            if (item != null) {
                                Set<String> keys = item.keySet();
                                List<XWPFParagraph> templateParagraphs = templateCell.getParagraphs();
                                List<XWPFParagraph> newParagraphs = cell.getParagraphs();
                                for (int p = 0; p < templateParagraphs.size(); p++) {
                                    List<XWPFRun> templateRuns = templateParagraphs.get(p).getRuns();
                                    List<XWPFRun> newRuns = newParagraphs.get(p).getRuns();
                                    String totalText = "";
                                    for (int r = 0; r < templateRuns.size(); r++) {
                                        XWPFRun templateRun = templateRuns.get(r);
                                        XWPFRun newRun = newRuns.get(r);
                                        // First pass: replace placeholders that sit wholly inside
                                        // one run, reading from the template run and writing into
                                        // the matching run of the copy. For example,
                                        // {{items}{name}} with the item {name=Pen} becomes Pen.
                                        String text = templateRun.getText(0);
                                        for (String key : keys) {
                                            try {
                                                String replaceKey = "{{" + param + "}{" + key + "}}";
                                                if ((text != null) && (text.contains(replaceKey))) {
                                                    // A null field value makes toString throw; the empty
                                                    // catch skips that key and leaves its placeholder in
                                                    // place.
                                                    text = text.replace(replaceKey, item.get(key).toString());
                                                    newRun.setText(text, 0);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        // totalText builds the paragraph's text after the first
                                        // pass, so the second pass can find placeholders split
                                        // across runs.
                                        totalText += newRun.getText(0) != null ? newRun.getText(0) : "";
                                    }
                                    // Second pass: when a placeholder still spans runs, the joined
                                    // text with the value filled in goes into the first run and
                                    // every later run is emptied, so the paragraph keeps only the
                                    // first run's formatting. Assigning inside setText keeps
                                    // totalText current for the next key.
                                    for (String key : keys) {
                                        try {
                                            String replaceKey = "{{" + param + "}{" + key + "}}";
                                            String replaceValue = item.get(key).toString();
                                            if (totalText.contains(replaceKey)) {
                                                for (int r = 0; r < templateRuns.size(); r++) {
                                                    XWPFRun newRun = newRuns.get(r);
                                                    if (r == 0) {
                                                        newRun.setText(totalText = totalText.replace(replaceKey, replaceValue), 0);
                                                    } else {
                                                        newRun.setText("", 0);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace(System.out);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                        cellIdx++;
                    }
                    newRows.add(newRow);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return newRows;
    }

    static class RunCombo {

        public Integer openingRunIdx, closingRunIdx, openingBrace1Idx, openingBrace2Idx, closingBrace1Idx, closingBrace2Idx;
    }

    /**
     * Decides whether a row is a list template by looking for "{{name}{" in each cell's whole text
     * for every parameter name; it returns null if no cell matches or anything fails. Because
     * cell.getText joins the runs, a marker split across runs is still found. A match on a
     * parameter that is not a Collection or Object array, or on an empty list, yields no new rows,
     * so the caller removes the row entirely.
     */
    private static RowTemplate getRowTemplate(XWPFTableRow row, Map<String, Object> params) {
        RowTemplate rt = null;
        try {
            rt = new RowTemplate();
            rt.row = row;
            boolean isRowTemplate = false;
            List<XWPFTableCell> cells = row.getTableCells();
            int cellIdx = 0;
            for (XWPFTableCell cell : cells) {
                try {
                    String text = cell.getText();
                    for (String key : params.keySet()) {
                        try {
                            String replaceKey = "{{" + key + "}{";
                            if ((text != null) && (text.contains(replaceKey))) {
                                isRowTemplate = true;
                                rt.listParams.put(cellIdx, key);
                            }
                        } catch (Exception e2) {
                        }
                    }
                } catch (Exception e1) {
                }
                cellIdx++;
            }
            if (!isRowTemplate) {
                rt = null;
            }
        } catch (Exception e) {
            rt = null;
        }
        return rt;
    }

    /**
     * Returns null when the file can't be opened or isn't a valid Word package, so the result must
     * be checked before use.
     */
    public static XWPFDocument getDoc(File docFile) {
        try (FileInputStream docStream = new FileInputStream(docFile)) {
            XWPFDocument doc = null;
            try {
                doc = new XWPFDocument(OPCPackage.open(docStream));
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            return doc;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries the binary .xls format first and, if that fails, opens the file again for .xlsx; a
     * fresh stream is needed because the first attempt has already read the first one. Returns
     * null if neither format loads.
     */
    public static Workbook getWorkbook(File excelFile) {
        try (FileInputStream excelStream = new FileInputStream(excelFile)) {
            Workbook workbook = null;
            try {

                workbook = new HSSFWorkbook(excelStream);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            if (workbook == null) {
                try (FileInputStream xlsxStream = new FileInputStream(excelFile)) {
                    workbook = new XSSFWorkbook(xlsxStream);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
            return workbook;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs an external command and prints the joined command line, then the process output, to
     * standard output. redirectErrorStream(true) merges standard error into the stream read by the
     * first loop. The method returns once that output ends and does not check the exit code, so
     * callers must verify the result themselves, as generateFromWordTemplate does by testing for
     * the output file.
     */
    public static void exec(String... commands) {
        try {
            StringBuilder com = new StringBuilder();
            for (String co : commands) {
                com.append(co).append(" ");
            }
            System.out.println("Exec:" + com.toString().trim());
            // ProcessBuilder receives the arguments separately, so paths with spaces need no
            // quoting; the joined string is only used for the log line.
            Process proc = new ProcessBuilder(commands).redirectErrorStream(true).start();
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            String s = null;
            while ((s = stdInput.readLine()) != null) {
                System.out.println(s);
            }
            System.out.println("Here is the standard error of the command (if any):\n");
            while ((s = stdError.readLine()) != null) {
                System.out.println(s);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Expects output to end in .pdf: the intermediate .docx takes the same name with .pdf replaced
     * and is written into output's parent directory, and the converter writes the PDF next to it
     * under the same base name. For example, /tmp/inv.pdf gives /tmp/inv.docx and then
     * /tmp/inv.pdf. Any failure, including a PDF that never appears, is rethrown as a
     * RuntimeException.
     */
    public static void generateFromWordTemplate(File template, Map<String, Object> params, File output) {
        try {
            XWPFDocument docx = getDoc(template);
            // Get All Paragraphs
            List<XWPFParagraph> paragraphs = new ArrayList<>();
            List<XWPFTable> tables = new ArrayList<>();
            paragraphs.addAll(docx.getParagraphs());
            tables.addAll(docx.getTables());
            // Footer and header paragraphs and tables are gathered along with the body ones, so
            // their placeholders are filled too.
            for (XWPFFooter footer : docx.getFooterList()) {
                try {
                    paragraphs.addAll(footer.getParagraphs());
                    tables.addAll(footer.getTables());
                } catch (Exception e) {
                }
            }
            for (XWPFHeader header : docx.getHeaderList()) {
                try {
                    paragraphs.addAll(header.getParagraphs());
                    tables.addAll(header.getTables());
                } catch (Exception e) {
                }
            }
            // Get All Tables Paragraphs
            for (XWPFTable tbl : tables) {
                int rowIdx = 0;
                for (XWPFTableRow row : tbl.getRows()) {
                    try {
                        List<XWPFTableCell> cells = row.getTableCells();
                        // {{parameter1}{key1}}
                        for (XWPFTableCell cell : cells) {
                            try {
                                paragraphs.addAll(cell.getParagraphs());
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Set All Parameters
            for (XWPFParagraph p : paragraphs) {
                try {
                    String totalText = "";
                    List<XWPFRun> runs = p.getRuns();
                    if (runs != null) {
                        for (XWPFRun r : runs) {
                            try {
                                String text = r.getText(0);
                                for (String key : params.keySet()) {
                                    try {
                                        Object val = params.get(key);
                                        String replaceKey = "{{" + key + "}}";
                                        if ((text != null) && (text.contains(replaceKey))) {
                                            text = text.replace(replaceKey, val.toString());
                                            r.setText(text, 0);
                                        }
                                    } catch (Exception e2) {
                                    }
                                }
                                totalText += r.getText(0) != null ? r.getText(0) : "";
                            } catch (Exception e1) {
                            }
                        }
                        // In case some of the replaced keys are broken accross different runs
                        for (String key : params.keySet()) {
                            try {
                                String replaceKey = "{{" + key + "}}";
                                Object val = params.get(key);
                                if (totalText.contains(replaceKey)) {
                                    for (int r = 0; r < runs.size(); r++) {
                                        try {
                                            XWPFRun run = runs.get(r);
                                            if (r == 0) {
                                                // Merging puts the whole paragraph text into the
                                                // first run, so the paragraph takes on that run's
                                                // formatting.
                                                run.setText(totalText = totalText.replace(replaceKey, val.toString()), 0);
                                            } else {
                                                run.setText("", 0);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } catch (Exception e1) {
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Scan tables for lists
            for (XWPFTable tbl : tables) {
                try {
                    List<Integer> rtIdx = new ArrayList<>();
                    List<List<XWPFTableRow>> newRows = new ArrayList<>();
                    int rowIdx = 0;
                    for (XWPFTableRow row : tbl.getRows()) {
                        RowTemplate rt = getRowTemplate(row, params);
                        if (rt != null) {
                            newRows.add(insertRowsWithTemplate(tbl, rt, params));
                            rtIdx.add(rowIdx);
                        }
                        rowIdx++;
                    }
                    int numRemoved = 0;
                    int numAdded = 0;
                    for (int i = 0; i < rtIdx.size(); i++) {
                        try {
                            Integer rtIndex = rtIdx.get(i);
                            List<XWPFTableRow> insertedRows = newRows.get(i);
                            // Each earlier template removed one row and added its copies, so the
                            // current template now sits at its original index plus numAdded minus
                            // numRemoved. For example, with templates at rows 1 and 3, if the
                            // first expands to 4 rows, the second is removed at 3 - 1 + 4 = 6.
                            int removeIdx = rtIndex - numRemoved + numAdded;
                            tbl.removeRow(removeIdx);
                            numRemoved++;
                            // Adding in reverse at the same index leaves the copies in list order,
                            // with the first element on top.
                            for (int r = insertedRows.size() - 1; r > -1; r--) {
                                XWPFTableRow row = insertedRows.get(r);
                                tbl.addRow(row, removeIdx);
                                numAdded++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Deleting any old output first means the check after conversion only passes if the
            // converter wrote a new file.
            File dir = output.getParentFile();
            String docxFilename = output.getName().replace(".pdf", ".docx");
            File tempFile = new File(dir, docxFilename);
            output.delete();
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                docx.write(out);
            }
            docx.close();
            // The converter names the PDF after the .docx base name inside dir, which is how it
            // ends up at output's path.
            exec("soffice", "--headless", "--convert-to", "pdf:writer_pdf_Export", "--outdir", dir.getAbsolutePath(), tempFile.getAbsolutePath());
            if (!output.exists()) {
                throw new IOException("Could not convert " + tempFile + " to " + output);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new RuntimeException(e);
        }
    }
}
