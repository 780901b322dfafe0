/*
 * Turns a spreadsheet-like file into a header, a preview, column types and data rows, leaving only
 * sheet listing and raw row reading to subclasses. Every public read opens the file again through
 * readSheetNames or readRows, and nothing is cached between calls. Files are located by toPath,
 * which accepts a file: URI or a plain path, and upload returns a file: URI so its result can be
 * read back the same way. Failures while listing sheets are thrown, whereas the sheet reads used
 * for detail and data return null instead.
 */
package kd.data.fsa.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.entity.MainEntityType;
import kd.data.disf.utils.IDataFileServiceUtil;
import kd.data.fsa.model.file.FSAFileInfoModel;

/**
 * 文件读取基类：子类只负责读出工作表名称和每个工作表的行（单元格为 String、数值、Date 或 null），
 * 标题行、数据行、列类型与预览在此计算
 */
public abstract class FSASupFileReader implements FSAFileReader {

    /**
     * Allows at most nine digits, so any match fits in an int; a ten-digit value such as
     * 1234567890 fails here and is typed BigDecimal by DECIMAL.
     */
    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d{1,9}");

    /**
     * Accepts forms such as "3.", ".5", "-2.5" and "1e5"; it is only tried after INTEGER fails.
     */
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    /**
     * Matches a four-digit year with '-' or '/' separators and an optional time after a space or
     * 'T'; it is only applied to cells that are not already Date objects.
     */
    private static final Pattern DATE = Pattern.compile("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}([ T]\\d{1,2}:\\d{2}(:\\d{2})?)?");

    /**
     * 文件中的工作表名称，fileName 用于只有一个工作表的文件
     */
    protected abstract List<String> readSheetNames(Path file, String fileName) throws IOException;

    /**
     * 工作表的全部行（空行已去掉），没有该工作表时返回 null
     */
    protected abstract List<Object[]> readRows(Path file, String sheetName) throws IOException;

    @Override
    public FSAFileInfoModel getFileInfoNoSheetSelect(String fileName, String fileUrl, String sheetName) {
        Path file = toPath(fileUrl);
        try {
            List<String> sheetNames = readSheetNames(file, sheetName);
            int dataCount = 0;
            for (String name : sheetNames) {
                // Each sheet's first row counts as its title, so a sheet of 5 rows adds 4, and
                // Math.max keeps an empty sheet at 0 instead of -1; every sheet is read in full
                // just to count it.
                dataCount += Math.max(0, readRows(file, name).size() - 1);
            }
            FSAFileInfoModel info = new FSAFileInfoModel();
            info.setFileName(fileName);
            info.setFileUrl(fileUrl);
            info.setSheetNameList(sheetNames);
            info.setDataCount(dataCount);
            return info;
        } catch (IOException | RuntimeException ex) {
            throw new IllegalArgumentException("cannot read file " + fileName + ": " + ex.getMessage(), ex);
        }
    }

    @Override
    public FSAFileInfoModel getFileInfoOnSheet(FSAFileInfoModel fileInfo, String sheetName, Integer titleRow, Integer previewRows) {
        // A null or below-1 title row falls back to 1, and a null preview count falls back to 10;
        // zero or a negative count gives an empty preview.
        int title = titleRow == null || titleRow < 1 ? 1 : titleRow;
        int preview = previewRows == null ? 10 : previewRows;
        // Null means the file is gone, unreadable or lacks the sheet, and it is passed straight to
        // the caller.
        List<Object[]> rows = readSheet(fileInfo.getFileUrl(), sheetName);
        if (rows == null) {
            return null;
        }
        // The title row is 1-based: with titleRow 2 and 5 rows, rows[1] is the header and
        // rows[2..4] are the 3 data rows; a title past the last row gives no header and therefore
        // zero columns.
        Object[] header = title <= rows.size() ? rows.get(title - 1) : new Object[0];
        List<Object[]> data = title < rows.size() ? rows.subList(title, rows.size()) : Collections.emptyList();
        List<String> columns = new ArrayList<>(header.length);
        List<Class> classes = new ArrayList<>(header.length);
        // The column count comes from the header alone, so data cells past it are dropped, while
        // each column's type is judged over every data row, not only the previewed ones.
        for (int c = 0; c < header.length; c++) {
            columns.add(header[c] == null ? "" : text(header[c]));
            classes.add(columnClass(data, c));
        }
        List<String[]> dataList = new ArrayList<>();
        for (int r = 0; r < data.size() && r < preview; r++) {
            String[] cells = new String[header.length];
            for (int c = 0; c < header.length; c++) {
                // Rows shorter than the header are padded with null, so every preview array has
                // exactly header.length entries.
                Object v = c < data.get(r).length ? data.get(r)[c] : null;
                cells[c] = v == null ? null : text(v);
            }
            dataList.add(cells);
        }
        // A fresh model is returned and the incoming fileInfo is left unchanged.
        FSAFileInfoModel detail = new FSAFileInfoModel();
        detail.setFileName(fileInfo.getFileName());
        detail.setFileUrl(fileInfo.getFileUrl());
        detail.setUrlMapJson(fileInfo.getUrlMapJson());
        detail.setSheetNameList(fileInfo.getSheetNameList());
        detail.setSheetName(sheetName);
        detail.setTitleRow(title);
        detail.setPreviewRow(preview);
        detail.setColumnList(columns);
        detail.setClassList(classes);
        // Counts the rows below the title for this sheet only, unlike the all-sheets total from
        // getFileInfoNoSheetSelect.
        detail.setDataCount(data.size());
        detail.setDataList(dataList);
        return detail;
    }

    @Override
    public List<Object[]> getDataRows(FSAFileInfoModel fileInfo) {
        int title = fileInfo.getTitleRow() == null || fileInfo.getTitleRow() < 1 ? 1 : fileInfo.getTitleRow();
        List<Object[]> rows = readSheet(fileInfo.getFileUrl(), fileInfo.getSheetName());
        if (rows == null) {
            return null;
        }
        // Unlike the detail view, the title row itself is the first element returned, so with
        // titleRow 2 and 5 rows the result has 4 rows; the result is a separate list, and a title
        // past the end gives an empty list.
        return title <= rows.size() ? new ArrayList<>(rows.subList(title - 1, rows.size())) : new ArrayList<>();
    }

    private List<Object[]> readSheet(String fileUrl, String sheetName) {
        Path file = toPath(fileUrl);
        // Returns null rather than throwing for an empty URL or a file that is no longer readable.
        if (file == null || !Files.isReadable(file)) {
            return null;
        }
        try {
            return readRows(file, sheetName);
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    @Override
    public List<String> getSheetNames(String fileName) {
        // Returns the given name as the only entry, without opening anything.
        return Collections.singletonList(fileName);
    }

    @Override
    public String upload(MainEntityType entityType, String fileName, String fileUrl) {
        try {
            // Each upload gets its own directory under the temp folder, keyed by entity name and
            // System.nanoTime(), so two uploads with the same file name land in separate
            // directories.
            Path dir = Paths.get(IDataFileServiceUtil.getLocalTempFolder(), "fsa", entityType.getName(),
                    String.valueOf(System.nanoTime()));
            Files.createDirectories(dir);
            // Only the last name component of fileName is kept, so any directory parts in it are
            // dropped.
            Path target = dir.resolve(Paths.get(fileName).getFileName());
            // The source is copied, not moved.
            Files.copy(toPath(fileUrl), target, StandardCopyOption.REPLACE_EXISTING);
            return target.toUri().toString();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void removeFile(String fileUrl) {
        Path file = toPath(fileUrl);
        try {
            if (file != null) {
                Files.deleteIfExists(file);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * 文件地址（file: URI 或本地路径）对应的本地文件
     */
    protected static Path toPath(String fileUrl) {
        if (fileUrl == null || fileUrl.isEmpty()) {
            return null;
        }
        // Strings that start with "file:" are parsed as URIs; anything else, including relative
        // paths, is passed to Paths.get as it is.
        return fileUrl.startsWith("file:") ? Paths.get(URI.create(fileUrl)) : Paths.get(fileUrl);
    }

    /**
     * 单元格的显示文本
     */
    public static String text(Object value) {
        if (value instanceof Date) {
            Date date = (Date) value;
            // A Date at exactly midnight (HHmmss gives 000000) prints as a date only, and any
            // other time prints with seconds; both formats use the JVM default time zone.
            String pattern = "000000".equals(new SimpleDateFormat("HHmmss").format(date)) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            return new SimpleDateFormat(pattern).format(date);
        }
        if (value instanceof BigDecimal) {
            // Trailing zeros are stripped and scientific notation is avoided, so 1.500 becomes
            // "1.5" and 1E+3 becomes "1000".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        // A null value would print as "null", which is why callers test for null before calling
        // this.
        return String.valueOf(value).trim();
    }

    /**
     * 一列数据的类型：全为日期为 Date，全为整数为 Integer，全为数值为 BigDecimal，否则为 String
     */
    private static Class columnClass(List<Object[]> data, int column) {
        Class result = null;
        for (Object[] row : data) {
            Object v = column < row.length ? row[column] : null;
            // Empty cells do not affect the type, so a column with no non-empty cell ends up as
            // String.
            if (v == null || "".equals(v)) {
                continue;
            }
            Class c = valueClass(v);
            // For example, cells "1", "2.5", "3" give Integer, then BigDecimal, and the column
            // stays BigDecimal; "1" followed by "abc" returns String at once, without reading
            // further rows.
            if (result == null || result == c) {
                result = c;
            } else if (isNumber(result) && isNumber(c)) {
                result = BigDecimal.class;
            } else {
                return String.class;
            }
        }
        return result == null ? String.class : result;
    }

    private static boolean isNumber(Class c) {
        return c == Integer.class || c == BigDecimal.class;
    }

    private static Class valueClass(Object v) {
        if (v instanceof Date) {
            return Date.class;
        }
        // Values are judged by their display text, so a BigDecimal 2.0 prints as "2" and is typed
        // Integer, and a whitespace-only string trims to "" and is typed String.
        String s = text(v);
        if (INTEGER.matcher(s).matches()) {
            return Integer.class;
        }
        if (DECIMAL.matcher(s).matches()) {
            return BigDecimal.class;
        }
        return DATE.matcher(s).matches() ? Date.class : String.class;
    }
}
