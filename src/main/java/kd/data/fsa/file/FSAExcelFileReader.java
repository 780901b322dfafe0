/*
 * Reads xls and xlsx uploads with Apache POI. readSheetNames lists the sheet names, and readRows
 * opens the workbook again and converts one sheet. Each row is sized by its last cell, and rows
 * whose cells are all null are dropped. value maps each cell to null, text, BigDecimal or Date,
 * using the cached result for formula cells.
 */
package kd.data.fsa.file;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel 文件读取（xls、xlsx）：数值单元格为 BigDecimal，日期单元格为 Date，公式取其计算结果
 */
public class FSAExcelFileReader extends FSASupFileReader {

    @Override
    protected List<String> readSheetNames(Path file, String fileName) throws IOException {
        // Opens the workbook read-only with no password, and the try block closes it.
        try (Workbook workbook = WorkbookFactory.create(file.toFile(), null, true)) {
            List<String> names = new ArrayList<>();
            for (Sheet sheet : workbook) {
                names.add(sheet.getSheetName());
            }
            return names;
        }
    }

    @Override
    protected List<Object[]> readRows(Path file, String sheetName) throws IOException {
        try (Workbook workbook = WorkbookFactory.create(file.toFile(), null, true)) {
            Sheet sheet = workbook.getSheet(sheetName);
            if (sheet == null) {
                // An unknown sheet name gives null, not an empty list.
                return null;
            }
            List<Object[]> rows = new ArrayList<>();
            for (Row row : sheet) {
                // getLastCellNum is -1 for a row with no cells, so the array is empty and the row
                // is dropped as empty.
                Object[] values = new Object[Math.max(0, row.getLastCellNum())];
                boolean empty = true;
                for (int c = 0; c < values.length; c++) {
                    values[c] = value(row.getCell(c));
                    empty &= values[c] == null;
                }
                if (!empty) {
                    rows.add(values);
                }
            }
            return rows;
        }
    }

    private static Object value(Cell cell) {
        if (cell == null) {
            return null;
        }
        // A formula cell is read by its cached result type, so a formula that returns a string
        // comes back as text.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                // Going through the double's shortest text keeps 0.1 as 0.1 rather than its full
                // binary expansion. Trailing zeros are then removed, so 2.50 becomes 2.5.
                BigDecimal number = new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros();
                // stripTrailingZeros can leave a negative scale: 100 becomes 1E+2, and setScale(0)
                // turns it back into 100.
                return number.scale() < 0 ? number.setScale(0) : number;
            case STRING:
                String s = cell.getStringCellValue().trim();
                return s.isEmpty() ? null : s;
            case BOOLEAN:
                // Booleans become "true" or "false".
                return String.valueOf(cell.getBooleanCellValue());
            default:
                // Blank and error cells, and any other cell type, give null.
                return null;
        }
    }
}
