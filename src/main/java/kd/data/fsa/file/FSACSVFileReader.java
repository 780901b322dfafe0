/*
 * Reads a CSV upload as one sheet named after the file. The bytes are decoded as UTF-8, skipping a
 * leading BOM, or as GBK when they are not valid UTF-8. A character loop then splits the text into
 * cells and rows, handling quotes. Cells are trimmed and empty cells become null, and rows with
 * only null cells are dropped.
 */
package kd.data.fsa.file;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CSV 文件读取：一个工作表，名称为文件名；UTF-8（可带 BOM），不是 UTF-8 时按 GBK 读取
 */
public class FSACSVFileReader extends FSASupFileReader {

    @Override
    protected List<String> readSheetNames(Path file, String fileName) {
        // A CSV file has no sheets, so the sheet name passed to readRows is ignored.
        return Collections.singletonList(fileName);
    }

    @Override
    protected List<Object[]> readRows(Path file, String sheetName) throws IOException {
        // The whole file is decoded into memory before parsing.
        String text = decode(Files.readAllBytes(file));
        List<Object[]> rows = new ArrayList<>();
        List<Object> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                // Inside quotes, a doubled quote gives one literal quote, and commas and line
                // breaks stay in the cell.
                if (ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (ch == '"') {
                    quoted = false;
                } else {
                    cell.append(ch);
                }
            } else if (ch == '"') {
                // A quote opens quoted mode anywhere in a cell. For example, ab"c,d"e reads as the
                // single cell abc,de.
                quoted = true;
            } else if (ch == ',') {
                row.add(cell(cell));
            } else if (ch == '\n' || ch == '\r') {
                // CR LF counts as a single line break, and a lone CR or LF also ends a row.
                if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(cell(cell));
                addRow(rows, row);
                row = new ArrayList<>();
            } else {
                cell.append(ch);
            }
        }
        // Handles a last line with no line break at the end. A file ending in a break adds nothing
        // more here.
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell(cell));
            addRow(rows, row);
        }
        return rows;
    }

    private static Object cell(StringBuilder cell) {
        // Trimming makes a cell of spaces empty, and empty cells become null, the same as missing
        // cells from the Excel reader.
        String value = cell.toString().trim();
        cell.setLength(0);
        return value.isEmpty() ? null : value;
    }

    private static void addRow(List<Object[]> rows, List<Object> row) {
        // Lines such as ",," or a blank line are dropped, so row positions count only non-empty
        // lines.
        if (row.stream().anyMatch(v -> v != null)) {
            rows.add(row.toArray());
        }
    }

    private static String decode(byte[] bytes) {
        int start = bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf ? 3 : 0;
        ByteBuffer buffer = ByteBuffer.wrap(bytes, start, bytes.length - start);
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(buffer).toString();
        } catch (CharacterCodingException ex) {
            // The fallback decodes the original bytes from offset 0.
            return new String(bytes, Charset.forName("GBK"));
        }
    }
}
