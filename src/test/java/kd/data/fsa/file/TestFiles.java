package kd.data.fsa.file;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The test's own input files (an xlsx with two sheets and a csv) and the records an import goes to. */
public class TestFiles {
    /**
     * A data collection "fin" (财务) with the fields bizdate (日期, a date), subject (科目, a text dimension) and amount
     * (金额, a decimal measure), and its sync parameter "m1" (月度); returns the sync parameter.
     */
    public static DynamicObject syncParam() {
        DynamicObject collection = BusinessDataServiceHelper.newDynamicObject("fsa_data_collection");
        collection.set("number", "fin");
        collection.set("name", "财务");
        DynamicObjectCollection fields = collection.getDynamicObjectCollection("dataentryentity");
        for (String[] f : new String[][]{{"bizdate", "日期", "0", "0"}, {"subject", "科目", "1", "5"}, {"amount", "金额", "2", "2"}}) {
            DynamicObject row = new DynamicObject(fields.getDynamicObjectType());
            row.set("dimnumber", f[0]);
            row.set("dimname", f[1]);
            row.set("dimtype", f[2]);
            row.set("dimdatatype", f[3]);
            fields.add(row);
        }
        SaveServiceHelper.save(new DynamicObject[]{collection});
        DynamicObject syncParam = BusinessDataServiceHelper.newDynamicObject("fsa_syncparam");
        syncParam.set("number", "m1");
        syncParam.set("name", "月度");
        syncParam.set("datacollection", collection.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{syncParam});
        return syncParam;
    }

    /** Sheet "利润表": a title row over 3 rows (日期, 科目, 金额, 数量); sheet "说明": a title row only. */
    public static Path xlsx(Path dir) throws IOException {
        Object[][] rows = {{"日期", "科目", "金额", "数量"},
                {new GregorianCalendar(2024, 0, 31).getTime(), "收入", 1200.5, 3},
                {new GregorianCalendar(2024, 1, 29).getTime(), "成本", 800, 2},
                {new GregorianCalendar(2024, 2, 31).getTime(), "费用", 50.25, 1}};
        Path file = dir.resolve("data.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            CellStyle date = wb.createCellStyle();
            date.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
            Sheet sheet = wb.createSheet("利润表");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    Cell cell = row.createCell(c);
                    Object v = rows[r][c];
                    if (v instanceof Date) {
                        cell.setCellValue((Date) v);
                        cell.setCellStyle(date);
                    } else if (v instanceof Number) {
                        cell.setCellValue(((Number) v).doubleValue());
                    } else {
                        cell.setCellValue((String) v);
                    }
                }
            }
            wb.createSheet("说明").createRow(0).createCell(0).setCellValue("备注");
            wb.write(out);
        }
        return file;
    }

    /** A title row over 2 rows (日期 as yyyyMMdd text, 科目, 金额), with a quoted comma and an empty line. */
    public static Path csv(Path dir) throws IOException {
        Path file = dir.resolve("data.csv");
        Files.write(file, "\uFEFF日期,科目,金额\r\n20240131,\"收入,其他\",12\r\n\r\n20240229,成本,8.5\r\n"
                .getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
