/*
 * Bundles a time-format string with a list of FSAFieldMappingModel entries; both are stored as
 * given, so the list stays shared with the caller and may be null.
 */
package kd.data.fsa.model.file;

import java.util.List;

/**
 * 字段映射及时间格式
 */
public class FSAFieldMappingWithTimePatternModel {
    /**
     * Held as plain text; nothing here parses or validates the pattern.
     */
    private String timePattern;

    private List<FSAFieldMappingModel> fieldMappingModelList;

    public FSAFieldMappingWithTimePatternModel() {
    }

    public FSAFieldMappingWithTimePatternModel(String timePattern, List<FSAFieldMappingModel> fieldMappingModelList) {
        this.timePattern = timePattern;
        this.fieldMappingModelList = fieldMappingModelList;
    }

    public String getTimePattern() {
        return timePattern;
    }

    public void setTimePattern(String timePattern) {
        this.timePattern = timePattern;
    }

    public List<FSAFieldMappingModel> getFieldMappingModelList() {
        return fieldMappingModelList;
    }

    public void setFieldMappingModelList(List<FSAFieldMappingModel> fieldMappingModelList) {
        this.fieldMappingModelList = fieldMappingModelList;
    }
}
