/*
 * Each call builds a new reader, and the suffix test ignores case, so "REPORT.CSV" is read as CSV
 * while a null name falls through to the Excel reader.
 */
package kd.data.fsa.file;

/**
 * 按文件名（或后缀）选择文件读取器：.csv 为 CSV，其余按 Excel 读取
 */
public class FSAFileReaderFactory {

    public static FSASupFileReader getFileReader(String fileNameOrSuffix) {
        if (fileNameOrSuffix != null && fileNameOrSuffix.toLowerCase().endsWith(".csv")) {
            return new FSACSVFileReader();
        }
        return new FSAExcelFileReader();
    }
}
