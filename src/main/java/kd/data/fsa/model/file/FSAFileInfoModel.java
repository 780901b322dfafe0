/*
 * Carries an uploaded file's state between reads. getFileInfoNoSheetSelect fills in the name, URL,
 * sheet list and a row count across all sheets. getFileInfoOnSheet returns a new instance that
 * copies those values and adds the chosen sheet, title row, preview size, columns, column types,
 * preview rows and that sheet's count. getDataRows then uses only fileUrl, sheetName and titleRow.
 */
package kd.data.fsa.model.file;

import java.util.List;

/**
 * 上传文件信息
 */
public class FSAFileInfoModel {
    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 文件地址
     */
    private String fileUrl;

    /**
     * 上传附件信息（JSON 数组：name、url、createdate、creator、mark）
     */
    private String urlMapJson;

    /**
     * 工作表名称
     */
    private String sheetName;

    /**
     * 工作表名称列表
     */
    private List<String> sheetNameList;

    /**
     * 列名（标题行）
     */
    private List<String> columnList;

    /**
     * 各列的数据类型
     */
    private List<Class> classList;

    /**
     * 预览数据
     */
    private List<String[]> dataList;

    /**
     * 数据行数
     */
    private int dataCount;

    /**
     * 标题行号，从 1 开始
     */
    private Integer titleRow;

    /**
     * 预览行数
     */
    private Integer previewRow;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getUrlMapJson() {
        return urlMapJson;
    }

    public void setUrlMapJson(String urlMapJson) {
        this.urlMapJson = urlMapJson;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public List<String> getSheetNameList() {
        return sheetNameList;
    }

    public void setSheetNameList(List<String> sheetNameList) {
        this.sheetNameList = sheetNameList;
    }

    public List<String> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<String> columnList) {
        this.columnList = columnList;
    }

    /**
     * Parallel to the column list by index; the reader fills it with String, Integer, BigDecimal
     * or Date classes.
     */
    public List<Class> getClassList() {
        return classList;
    }

    public void setClassList(List<Class> classList) {
        this.classList = classList;
    }

    /**
     * Each array is as long as the column list, with null for an empty cell.
     */
    public List<String[]> getDataList() {
        return dataList;
    }

    public void setDataList(List<String[]> dataList) {
        this.dataList = dataList;
    }

    /**
     * The meaning depends on the stage: either the total of every sheet's rows below its first
     * row, or the chosen sheet's rows below titleRow.
     */
    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    /**
     * The reader treats null or a value below 1 as 1.
     */
    public Integer getTitleRow() {
        return titleRow;
    }

    public void setTitleRow(Integer titleRow) {
        this.titleRow = titleRow;
    }

    public Integer getPreviewRow() {
        return previewRow;
    }

    public void setPreviewRow(Integer previewRow) {
        this.previewRow = previewRow;
    }
}
