package kd.data.fsa.model.file;

import java.util.List;

/**
 * 上传文件信息
 */
public class FSAFileInfoModel {
    /**
     * 工作表名称列表
     */
    private List<String> sheetNameList;

    public List<String> getSheetNameList() {
        return sheetNameList;
    }

    public void setSheetNameList(List<String> sheetNameList) {
        this.sheetNameList = sheetNameList;
    }
}
