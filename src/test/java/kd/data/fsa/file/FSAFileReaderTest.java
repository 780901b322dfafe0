/*
 * Checks the file readers that FSAFileReaderFactory picks by file name or extension.
 * getFileInfoNoSheetSelect gives the basic file information, and getFileInfoOnSheet reads one
 * sheet of it with a start and a count, returning columns, inferred column classes, data rows and
 * counts, or null when the file or sheet cannot be read.
 */
package kd.data.fsa.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.data.fsa.model.file.FSAFileInfoModel;

class FSAFileReaderTest {
    @TempDir
    Path dir;

    private static FSAFileInfoModel info(Path file) {
        String name = file.getFileName().toString();
        // The file is passed as a URI string, while the import test passes a plain path.
        return FSAFileReaderFactory.getFileReader(name).getFileInfoNoSheetSelect(name, file.toUri().toString(), name);
    }

    @Test
    void gbkCsvIsReadAndColumnTypesFollowAllTheirValues() throws Exception {
        Path file = dir.resolve("gbk.csv");
        // The file is written in GBK, so the reader has to cope with a non-UTF-8 encoding to read
        // the Chinese header.
        Files.write(file, "科目,数量,金额,日期\n收入,1,2,2024/01/31\n成本,x,2.5,2024-02-29 10:00\n".getBytes(Charset.forName("GBK")));
        FSAFileInfoModel detail = FSAFileReaderFactory.getFileReader(".csv").getFileInfoOnSheet(info(file), "gbk.csv", 1, 1);

        assertEquals(List.of("科目", "数量", "金额", "日期"), detail.getColumnList());
        // A column gets a typed class only when all its values fit it: "x" makes the quantity
        // column String, while two different date forms still give Date.
        assertEquals(List.of(String.class, String.class, BigDecimal.class, Date.class), detail.getClassList());
        assertEquals(2, detail.getDataCount());
        assertArrayEquals(new String[]{"收入", "1", "2", "2024/01/31"}, detail.getDataList().get(0));
    }

    @Test
    void workbookSheetsAreReadByNameAndAMissingFileOrSheetIsExpired() throws Exception {
        FSAFileInfoModel info = info(TestFiles.xlsx(dir));
        FSASupFileReader reader = FSAFileReaderFactory.getFileReader("data.xlsx");

        FSAFileInfoModel detail = reader.getFileInfoOnSheet(info, "利润表", null, null);
        assertEquals(List.of(Date.class, String.class, BigDecimal.class, Integer.class), detail.getClassList());
        // With no start or count given, the preview row count is 10.
        assertEquals(10, detail.getPreviewRow());
        // Asking for rows beyond the sheet's data gives an empty result, not null.
        assertEquals(0, reader.getFileInfoOnSheet(info, "利润表", 9, 10).getDataCount());
        assertNull(reader.getFileInfoOnSheet(info, "无此表", 1, 10));

        Files.delete(dir.resolve("data.xlsx"));
        // Once the file is deleted, even a known sheet name gives null, as an unknown sheet does.
        assertNull(reader.getFileInfoOnSheet(info, "利润表", 1, 10));
    }
}
