/*
 * Creates or drops the data-table entity of a fetch parameter. A drop deletes the entity if it
 * exists. A create fails if the entity exists and overwriting is off, loads the parameter's data
 * collection, deletes any existing entity, and then builds a new one with three system fields plus
 * one field per collection entry. On success, the sync log and the sync task are marked successful
 * and isSuccess becomes true; any exception goes to onError, which marks them failed.
 */
package kd.data.fsa.engine.task;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.disf.task.IDataAbstractWorkTask;
import kd.data.disf.utils.CustomizedDynamicFormBuilderUtil;
import kd.data.disf.utils.CustomizedFormBuilderInfo;
import kd.data.fsa.common.constant.FSACommonConstant;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.utils.FSASyncTaskLogHelper;

/**
 * 建表/删表任务：按取数参数的数据集合字段生成数据表实体，或删除数据表实体；结果写入同步任务和同步日志。
 * 参数中 paramDetail 为数据表名称，needDelete 表示覆盖已有数据表。
 */
public class FSATableWorkTask extends IDataAbstractWorkTask {
    private final FSAWorkTaskMeta meta;
    private Long logId;
    /**
     * Set only as execute's last step, so isSuccess is false after any exception.
     */
    private boolean success;

    public FSATableWorkTask(FSAWorkTaskMeta meta) {
        super(meta.getTaskId());
        this.meta = meta;
    }

    @Override
    protected void execute() {
        logId = FSASyncTaskLogHelper.createSyncLog(getTaskId(), meta.getSyncParamId(), meta.getTaskType());
        String entityName = FSACommonConstant.buildEntityName(meta.getTableNumber());
        boolean exists = MetadataDao.checkNumber(entityName);
        // Dropping a table that does not exist still counts as success.
        if (meta.getTaskType() == FSAWorkTaskTypeEnum.Drop_Table_Task) {
            if (exists) {
                CustomizedDynamicFormBuilderUtil.deleteForm(entityName, false);
            }
        } else {
            if (exists && !meta.isNeedDelete()) {
                throw new IllegalStateException(String.format(ResManager.loadKDString("数据表[%s]已存在",
                        "FSATableWorkTask_0", "data-fsa-formplugin"), meta.getTableNumber()));
            }
            // The parameter is checked before any existing entity is deleted, so a missing
            // parameter or collection leaves the old table in place.
            DynamicObject syncParam = BusinessDataServiceHelper.loadSingle(meta.getSyncParamId(), "fsa_syncparam");
            DynamicObject collection = syncParam == null ? null : syncParam.getDynamicObject("datacollection");
            if (collection == null) {
                throw new IllegalStateException(ResManager.loadKDString("取数参数没有数据集合",
                        "FSATableWorkTask_1", "data-fsa-formplugin"));
            }
            if (exists) {
                CustomizedDynamicFormBuilderUtil.deleteForm(entityName, false);
            }
            CustomizedFormBuilderInfo info = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(
                    entityName, meta.getParamDetail(), "1GYTR6VI+493", "BillFormModel");
            // These system fields match the values FSAFileImportWorkTask writes: version, del set
            // to 0, and datasourcetype.
            info.addLongField("version", ResManager.loadKDString("版本", "FSATableWorkTask_2", "data-fsa-formplugin"), null);
            info.addLongField("del", ResManager.loadKDString("数据状态", "FSATableWorkTask_3", "data-fsa-formplugin"), "0");
            info.addTextField("datasourcetype", ResManager.loadKDString("数据来源", "FSATableWorkTask_4", "data-fsa-formplugin"), 1, "0");
            for (DynamicObject field : collection.getDynamicObjectCollection("dataentryentity")) {
                addField(info, field);
            }
            // The save result is passed to the check utility, which reports a failed save.
            CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(
                    CustomizedDynamicFormBuilderUtil.saveEntityMetaDataAndCreateTable(info), true);
        }
        FSASyncTaskLogHelper.updateSyncLog(logId, FSAStatusEnum.SUCCESS, null);
        FSASyncTaskLogHelper.updateSyncTask(getTaskId(), FSAStatusEnum.SUCCESS, null);
        success = true;
    }

    /**
     * 数据集合字段：编码、名称、数据类型（0 日期，2 数值，3 整数，其他为文本），长度和默认值取自参数子分录
     */
    private static void addField(CustomizedFormBuilderInfo info, DynamicObject field) {
        String number = field.getString("dimnumber");
        String name = field.getString("dimname");
        // Text fields are 255 long unless a "length" sub-entry gives a plain digit string. For
        // example, "100" sets 100, while "100.0" or "-5" is ignored.
        int length = 255;
        String defaultValue = null;
        for (DynamicObject param : field.getDynamicObjectCollection("subentryentity")) {
            String value = param.getString("paramvalue");
            // Parameter codes are compared ignoring case, and if a code repeats, the later entry
            // wins.
            if ("length".equalsIgnoreCase(param.getString("paramnumber")) && value != null && value.matches("\\d+")) {
                length = Integer.parseInt(value);
            } else if ("DefaultValue".equalsIgnoreCase(param.getString("paramnumber"))) {
                defaultValue = value;
            }
        }
        String dataType = field.getString("dimdatatype");
        // 数值字段只取数字默认值
        if (("2".equals(dataType) || "3".equals(dataType)) && !NumberUtils.isCreatable(defaultValue)) {
            defaultValue = null;
        }
        if ("0".equals(dataType)) {
            info.addDateField(number, name);
        } else if ("2".equals(dataType)) {
            info.addDecimalField(number, name, defaultValue);
        } else if ("3".equals(dataType)) {
            info.addLongField(number, name, defaultValue);
        } else {
            info.addTextField(number, name, length, defaultValue);
        }
    }

    @Override
    protected void onError(Throwable e) {
        // A failure before the log is created still marks the sync task failed.
        if (logId != null) {
            FSASyncTaskLogHelper.updateSyncLog(logId, FSAStatusEnum.FAILURE, e.getMessage());
        }
        FSASyncTaskLogHelper.updateSyncTask(getTaskId(), FSAStatusEnum.FAILURE, null);
    }

    public boolean isSuccess() {
        return success;
    }
}
