/*
 * Imports one uploaded sheet into a data table. execute reads the rows, takes the first row as
 * column titles, converts each later row with toData, and saves the results in batches, recording
 * each saved primary key in written. Progress goes to the cache after every batch. A stop flag is
 * checked before each batch and rolls back through deleteWritten. After the loop, an import into
 * an existing version drops that version's older records, then the version and its dimension
 * members are saved and the sync log and task are marked successful. Failures reach onError, which
 * also deletes what was written.
 */
package kd.data.fsa.engine.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.disf.task.IDataAbstractWorkTask;
import kd.data.disf.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.data.fsa.common.constant.FSACommonConstant;
import kd.data.fsa.common.enums.FSADimensionTypeEnum;
import kd.data.fsa.file.FSAFileReaderFactory;
import kd.data.fsa.file.FSASupFileReader;
import kd.data.fsa.model.file.FSAFieldMappingModel;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSASyncTaskLogHelper;

/**
 * 文件导入任务：读取上传文件的工作表，按字段映射和时间格式转换每一行，带版本号写入数据表，记录版本及其维度成员和同步日志。
 * 进度以 "已处理/总行数" 写入缓存 "fsa_" + 任务 id（出错时已处理为 0）；缓存 "fsa_stop_" + 文件地址 为 "stop" 时中止，
 * 已写入的数据删除。导入已有版本时，成功后替换该版本原有的数据。
 */
public class FSAFileImportWorkTask extends IDataAbstractWorkTask {

    /**
     * Sets the largest batch held before a save, the step between progress updates and the step
     * between stop checks, counted in file rows. Skipped rows can leave a batch short when a check
     * comes round.
     */
    private static final int BATCH = 200;

    /**
     * 时间格式：映射页面的 timeformat 选项
     */
    private static final Map<String, String> TIME_PATTERNS = Map.of("1", "yyyy-MM-dd", "2", "yyyy/MM/dd",
            "3", "yyyyMMdd", "4", "yyyy-MM", "5", "yyyyMM", "6", "yyyy-MM-dd HH:mm:ss");

    private final FSAWorkTaskMeta meta;

    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FSA);

    /**
     * Holds the primary key of every saved record, in save order. It serves the rollback on stop
     * or error, keeps the new records when an existing version is replaced, and gives the imported
     * count in the log.
     */
    private final List<Object> written = new ArrayList<>();

    /**
     * Created first in execute; onError still checks it for null.
     */
    private IDataSimpleWorkTaskStatisticStatus status;

    private Long logId;

    /**
     * Counts the data rows after the title row. It is kept in a field so onError can report
     * "0/total"; it stays 0 if the failure comes before the file is read.
     */
    private int total;

    public FSAFileImportWorkTask(FSAWorkTaskMeta meta) {
        super(meta.getTaskId());
        this.meta = meta;
    }

    @Override
    protected void execute() throws Exception {
        long start = System.currentTimeMillis();
        status = new IDataSimpleWorkTaskStatisticStatus(getTaskId());
        // The log is opened before the file is read, so a failure from here on can be written to
        // it by onError.
        logId = FSASyncTaskLogHelper.createSyncLog(getTaskId(), meta.getSyncParamId(), meta.getTaskType());
        FSAFileInfoModel fileInfo = meta.getFileInfo();
        List<Object[]> rows = FSAFileReaderFactory.getFileReader(fileInfo.getFileName()).getDataRows(fileInfo);
        // A null row list from the reader is reported to the user as an expired upload.
        if (rows == null) {
            throw new IllegalStateException(ResManager.loadKDString("文件已过期，请重新上传文件。",
                    "FSAFileImportWorkTask_0", "data-fsa-formplugin"));
        }
        String entityName = FSACommonConstant.buildEntityName(meta.getTableNumber());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        if (entityType == null) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("数据表[%s]不存在",
                    "FSAFileImportWorkTask_1", "data-fsa-formplugin"), meta.getTableNumber()));
        }
        List<String> columns = new ArrayList<>();
        // The first row gives the column titles and is removed from the data rows. An empty file
        // yields no titles and no rows, so the loop below never runs.
        for (Object title : rows.isEmpty() ? new Object[0] : rows.remove(0)) {
            columns.add(title == null ? "" : FSASupFileReader.text(title));
        }
        // This is used only for row numbers in messages: row index r is file row r + titleRow + 1.
        // For example, with the default title row 1, index 0 is reported as row 2.
        int titleRow = fileInfo.getTitleRow() == null ? 1 : fileInfo.getTitleRow();
        total = rows.size();
        // Registers the total with 0 done. The done count is then raised by the difference below.
        status.addTaskStatisticsPoints(0, total);
        Map<String, Set<String>> members = new LinkedHashMap<>();
        List<DynamicObject> batch = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            // A stop found here returns before the version is saved; stopped has already deleted
            // the written data and ended the task.
            if (r % BATCH == 0 && stopped()) {
                return;
            }
            DynamicObject data = toData(entityType, columns, rows.get(r), r + titleRow + 1, members);
            if (data != null) {
                batch.add(data);
            }
            // Saving at the last row writes the final, partial batch as well.
            if (batch.size() == BATCH || r == rows.size() - 1) {
                save(batch);
            }
            if ((r + 1) % BATCH == 0 || r == rows.size() - 1) {
                // Adds only the rows not yet counted, so the first point always equals r + 1. For
                // example, at r = 199 it adds 200, and at r = 399 it adds another 200.
                status.addTaskStatisticsPoints(r + 1 - status.getTaskStatisticsPoints()[0], 0);
                // Written as processed/total, such as "400/1000", for the import page to poll.
                cache.put("fsa_" + getTaskId(), (r + 1) + "/" + total);
                publish();
            }
        }
        // In an existing version, records this run did not write are deleted, so the file replaces
        // the old data. If no row was written, the old data stays.
        if (!Boolean.TRUE.equals(meta.getCreateVersion()) && !written.isEmpty()) {
            DeleteServiceHelper.delete(entityName, new QFilter("version", "=", meta.getVersion())
                    .and(new QFilter("id", "not in", written)).toArray());
        }
        Map<String, Set<String>> dimMembers = new LinkedHashMap<>();
        // Members are collected per field code and re-keyed here by the field's display name
        // before the version is saved.
        members.forEach((field, values) -> dimMembers.put(entityType.getProperty(field).getDisplayName().getLocaleValue(), values));
        FSADataversionUtils.saveVersion(meta.getSyncParamId(), meta.getVersion(), dimMembers);
        status.addTaskExecutionTime(System.currentTimeMillis() - start);
        status.end(false, null);
        FSASyncTaskLogHelper.updateSyncLog(logId, FSAStatusEnum.SUCCESS, String.format(ResManager.loadKDString(
                "导入%1$s行，忽略%2$s行", "FSAFileImportWorkTask_2", "data-fsa-formplugin"),
                written.size(), total - written.size()));
        FSASyncTaskLogHelper.updateSyncTask(getTaskId(), FSAStatusEnum.SUCCESS, publish());
    }

    /**
     * 一行文件数据转换为数据表记录；忽略的行返回 null，不能忽略的错误抛出异常
     */
    private DynamicObject toData(MainEntityType entityType, List<String> columns, Object[] row, int rowNumber,
                                 Map<String, Set<String>> members) {
        // Counts every row as processed in status counter 0, whether it is later saved, skipped or
        // fails.
        status.addTaskProcRec(0, 1);
        DynamicObject data = new DynamicObject(entityType);
        Map<String, String> rowMembers = new LinkedHashMap<>();
        // Each mapping's v holds the target field (v[0]), the source column title (v[1]) and a
        // default value (v[2]).
        for (FSAFieldMappingModel mapping : meta.getFieldMapping().getFieldMappingModelList()) {
            Object[] v = mapping.getV();
            String field = (String) v[0];
            // Columns are found by title, and indexOf takes the first matching title. A null
            // title, an unknown title, or a row shorter than the column index gives no cell, so
            // the default is used.
            int column = v[1] == null ? -1 : columns.indexOf((String) v[1]);
            Object value = column < 0 || column >= row.length ? null : row[column];
            value = value == null || "".equals(value) ? v[2] : value;
            boolean measure = FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(mapping.getK());
            DynamicProperty property = (DynamicProperty) entityType.getProperty(field);
            String fieldName = property == null ? field : property.getDisplayName().getLocaleValue();
            // A measure with no value, or with an unknown field, is left unset. Any other mapping
            // skips the row when ignoreNull is TRUE and otherwise throws, which fails the whole
            // import.
            if (value == null || "".equals(value) || property == null) {
                if (measure) {
                    continue;
                }
                return skipOrFail(String.format(ResManager.loadKDString("第%1$s行[%2$s]为空",
                        "FSAFileImportWorkTask_3", "data-fsa-formplugin"), rowNumber, fieldName), meta.getIgnoreNull());
            }
            try {
                // Date fields go through toDate. Date cells, and any value bound for a text field,
                // become text. Other values are set as read. A RuntimeException from the
                // conversion or the set is treated as a bad value.
                data.set(field, "date".equals(property.getType()) ? toDate(value) : value instanceof Date
                        || "text".equals(property.getType()) ? FSASupFileReader.text(value) : value);
            } catch (RuntimeException ex) {
                return skipOrFail(String.format(ResManager.loadKDString("第%1$s行[%2$s]的值%3$s不正确",
                        "FSAFileImportWorkTask_4", "data-fsa-formplugin"), rowNumber, fieldName, FSASupFileReader.text(value)),
                        meta.getIgnoreError());
            }
            // Members are gathered per row and merged into the shared map only after the whole row
            // has converted, so a skipped row adds no members.
            if (!measure) {
                rowMembers.put(field, FSASupFileReader.text(value));
            }
        }
        rowMembers.forEach((field, value) -> members.computeIfAbsent(field, k -> new LinkedHashSet<>()).add(value));
        // Sets the system fields that FSATableWorkTask creates on every data table: the version,
        // the data state 0, and source type "1".
        data.set("version", meta.getVersion());
        data.set("del", 0L);
        data.set("datasourcetype", "1");
        return data;
    }

    /**
     * When ignore is TRUE, the row is skipped and counted in status counter 2. A null or FALSE
     * flag throws instead, which ends the import through onError.
     */
    private DynamicObject skipOrFail(String message, Boolean ignore) {
        if (Boolean.TRUE.equals(ignore)) {
            status.addTaskProcRec(2, 1);
            return null;
        }
        throw new IllegalArgumentException(message);
    }

    private Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String pattern = meta.getFieldMapping().getTimePattern();
        // Codes "1" to "6" map to fixed patterns, and a null code falls back to "1", that is
        // yyyy-MM-dd. Any other string is used as the pattern itself; for example, "dd.MM.yyyy" is
        // used as given.
        pattern = TIME_PATTERNS.getOrDefault(pattern == null ? "1" : pattern, pattern);
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects values such as month 13 instead of rolling them into the next
        // year.
        format.setLenient(false);
        try {
            return format.parse(FSASupFileReader.text(value));
        } catch (ParseException ex) {
            // The parse error is wrapped as unchecked so the catch in toData treats it like any
            // other bad value.
            throw new IllegalArgumentException(ex);
        }
    }

    private void save(List<DynamicObject> batch) {
        if (!batch.isEmpty()) {
            SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
            // Keys are read after the save, so they are the keys of the stored records; counter 1
            // counts saved records.
            batch.forEach(d -> written.add(d.getPkValue()));
            status.addTaskProcRec(1, batch.size());
            // Clearing lets execute keep filling the same list.
            batch.clear();
        }
    }

    /**
     * 用户关闭导入页面时中止：删除已写入的数据
     */
    private boolean stopped() {
        String stopKey = "fsa_stop_" + meta.getFileInfo().getFileUrl();
        // The flag is keyed by the file URL, not by the task id, and only the exact value "stop"
        // stops the import.
        if (!"stop".equals(cache.get(stopKey))) {
            return false;
        }
        // The flag is removed so a later import of the same file is not stopped by it.
        cache.remove(stopKey);
        deleteWritten();
        String message = ResManager.loadKDString("导入已中止", "FSAFileImportWorkTask_5", "data-fsa-formplugin");
        status.end(false, message);
        FSASyncTaskLogHelper.updateSyncLog(logId, FSAStatusEnum.TERMINATE, message);
        // Returning true makes execute return at once, so no version or success log is written.
        FSASyncTaskLogHelper.updateSyncTask(getTaskId(), FSAStatusEnum.TERMINATE, publish());
        return true;
    }

    /**
     * 新版本的数据全部由本次导入写入，按版本删除；已有版本只删除本次写入的记录
     */
    private void deleteWritten() {
        if (!written.isEmpty()) {
            // For a new version, every record of that version came from this run and is deleted by
            // version. For an existing version, only the keys in written are deleted, so its older
            // data is kept.
            DeleteServiceHelper.delete(FSACommonConstant.buildEntityName(meta.getTableNumber()),
                    Boolean.TRUE.equals(meta.getCreateVersion()) ? new QFilter("version", "=", meta.getVersion()).toArray()
                            : new QFilter("id", "in", written).toArray());
            // Clearing makes a second call, for example from onError after a stop, do nothing.
            written.clear();
        }
    }

    /**
     * 任务状态写入缓存 "FSA|" + 任务 id，并返回其文本
     */
    private String publish() {
        // The same text is returned so callers can also store it on the sync task.
        String statusInfo = status.toJSONArray().toJSONString();
        cache.put("FSA|" + getTaskId(), statusInfo);
        return statusInfo;
    }

    @Override
    protected void onError(Throwable e) {
        // Progress is reset to 0 of the total before the rollback runs.
        cache.put("fsa_" + getTaskId(), "0/" + total);
        deleteWritten();
        if (status != null) {
            status.end(true, e.getMessage());
        }
        if (logId != null) {
            FSASyncTaskLogHelper.updateSyncLog(logId, FSAStatusEnum.FAILURE, e.getMessage());
        }
        // With no status object, the task record is marked failed without a snapshot.
        FSASyncTaskLogHelper.updateSyncTask(getTaskId(), FSAStatusEnum.FAILURE, status == null ? null : publish());
    }
}
