/*
 * Holds the parameters of one work task, and the fields that get filled depend on the constructor
 * used. The file-import constructor sets the file info, the ignore flags, the field mapping and
 * createVersion. The model-fetch constructors set paramDetail and leave those file fields null.
 * Every constructor sets the key, task id, sync parameter, type, version and table number, which
 * are final. needDelete is the only field with a setter, and it starts false.
 */
package kd.data.fsa.engine.task;

import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.model.file.FSAFieldMappingWithTimePatternModel;
import kd.data.fsa.model.file.FSAFileInfoModel;

/**
 * 工作任务参数
 */
public class FSAWorkTaskMeta {
    private final String key;
    private final Long taskId;
    private final Long syncParamId;
    private final FSAWorkTaskTypeEnum taskType;
    private final Long version;
    private final String tableNumber;
    // 模型取数
    private String paramDetail;
    /**
     * Read by FSATableWorkTask: when true, an existing data table is deleted and created again
     * instead of failing.
     */
    private boolean needDelete;
    // 文件导入
    private FSAFileInfoModel fileInfo;
    private Boolean ignoreError;
    private Boolean ignoreNull;
    private FSAFieldMappingWithTimePatternModel fieldMapping;
    /**
     * Null is handled like FALSE by the import task, which then treats the version as existing and
     * replaces its records.
     */
    private Boolean createVersion;

    /**
     * 文件导入任务参数
     */
    public FSAWorkTaskMeta(String key, Long taskId, Long syncParamId, FSAWorkTaskTypeEnum taskType, Long version,
                           FSAFileInfoModel fileInfo, Boolean ignoreError, Boolean ignoreNull,
                           FSAFieldMappingWithTimePatternModel fieldMapping, String tableNumber, Boolean createVersion) {
        // paramDetail stays null and needDelete stays false in a file-import meta.
        this.key = key;
        this.taskId = taskId;
        this.syncParamId = syncParamId;
        this.taskType = taskType;
        this.version = version;
        this.fileInfo = fileInfo;
        this.ignoreError = ignoreError;
        this.ignoreNull = ignoreNull;
        this.fieldMapping = fieldMapping;
        this.tableNumber = tableNumber;
        this.createVersion = createVersion;
    }

    /**
     * 模型取数任务参数；parentTaskId、syncLogId、flag、allowDimNull、ignoreDimNull 及 templateId 无任务读取，不保存
     */
    public FSAWorkTaskMeta(Long parentTaskId, Long syncLogId, String key, Long taskId, Long syncParamId,
                           FSAWorkTaskTypeEnum taskType, String paramDetail, boolean flag, String tableNumber,
                           Boolean allowDimNull, Boolean ignoreDimNull, Long version) {
        // In a model-fetch meta, fileInfo, fieldMapping and the three Boolean flags stay null, so
        // code that reads them must allow for null.
        this.key = key;
        this.taskId = taskId;
        this.syncParamId = syncParamId;
        this.taskType = taskType;
        this.paramDetail = paramDetail;
        this.tableNumber = tableNumber;
        this.version = version;
    }

    public FSAWorkTaskMeta(Long parentTaskId, Long syncLogId, String key, Long taskId, Long syncParamId,
                           FSAWorkTaskTypeEnum taskType, String paramDetail, boolean flag, String tableNumber,
                           Boolean allowDimNull, Boolean ignoreDimNull, Long version, Long templateId) {
        // Both model-fetch signatures build the same meta.
        this(parentTaskId, syncLogId, key, taskId, syncParamId, taskType, paramDetail, flag, tableNumber,
                allowDimNull, ignoreDimNull, version);
    }

    public String getKey() {
        return key;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Long getSyncParamId() {
        return syncParamId;
    }

    public FSAWorkTaskTypeEnum getTaskType() {
        return taskType;
    }

    public Long getVersion() {
        return version;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public String getParamDetail() {
        return paramDetail;
    }

    public boolean isNeedDelete() {
        return needDelete;
    }

    public void setNeedDelete(boolean needDelete) {
        this.needDelete = needDelete;
    }

    public FSAFileInfoModel getFileInfo() {
        return fileInfo;
    }

    /**
     * Null means a bad value fails the import, the same as FALSE.
     */
    public Boolean getIgnoreError() {
        return ignoreError;
    }

    /**
     * Null means an empty required value fails the import, the same as FALSE.
     */
    public Boolean getIgnoreNull() {
        return ignoreNull;
    }

    public FSAFieldMappingWithTimePatternModel getFieldMapping() {
        return fieldMapping;
    }

    public Boolean getCreateVersion() {
        return createVersion;
    }
}
