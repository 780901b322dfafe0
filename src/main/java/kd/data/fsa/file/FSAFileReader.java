/*
 * Reading an uploaded offline file goes in stages: getFileInfoNoSheetSelect lists the sheets and
 * counts rows, getFileInfoOnSheet previews one sheet into a new model, and getDataRows reads that
 * sheet using the model's URL, sheet name and title row. upload and removeFile manage the stored
 * copy of the file.
 */
package kd.data.fsa.file;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.data.fsa.model.file.FSAFileInfoModel;

/**
 * 离线文件读取
 */
public interface FSAFileReader {
    /**
     * 解析刚上传的文件：工作表名称与数据行数（各工作表标题行以下的行数之和）
     */
    FSAFileInfoModel getFileInfoNoSheetSelect(String fileName, String fileUrl, String sheetName);

    /**
     * 读取一个工作表：标题行、列类型、数据行数和预览数据；文件已无法读取时返回 null
     */
    FSAFileInfoModel getFileInfoOnSheet(FSAFileInfoModel fileInfo, String sheetName, Integer titleRow, Integer previewRows);

    /**
     * 读取工作表（fileInfo 的 sheetName）的标题行（titleRow）及其下的全部数据行；文件已无法读取时返回 null
     */
    List<Object[]> getDataRows(FSAFileInfoModel fileInfo);

    List<String> getSheetNames(String fileName);

    /**
     * 把临时文件存入文件服务，返回新的文件地址
     */
    String upload(MainEntityType entityType, String fileName, String fileUrl);

    void removeFile(String fileUrl);
}
