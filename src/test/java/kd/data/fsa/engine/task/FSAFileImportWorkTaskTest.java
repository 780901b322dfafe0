/*
 * Runs the file import work task end to end. Each test starts from a reset host with a sales table
 * created for a test sync parameter. runImport reads the first sheet of a test file, maps its
 * three columns to bizdate, subject and amount, records a sync task, submits the import and waits
 * for it. The assertions read back the written rows, the done/total progress stored in the FSA
 * cache under "fsa_" plus the task id, the task and log status, and the version's dimension
 * entries.
 */
package kd.data.fsa.engine.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.file.FSAFileReaderFactory;
import kd.data.fsa.file.TestFiles;
import kd.data.fsa.model.file.FSAFieldMappingModel;
import kd.data.fsa.model.file.FSAFieldMappingWithTimePatternModel;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSASyncTaskLogHelper;
import kd.data.fsa.utils.FSATableUtil;

class FSAFileImportWorkTaskTest {
    @TempDir
    Path dir;

    private Long syncParamId;
    /**
     * Progress is read from this cache, and stop requests are placed in it.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FSA);

    @BeforeEach
    void setUp() {
        // Resetting the host before each test keeps rows from other tests out of the row
        // assertions.
        Host.reset();
        syncParamId = (Long) TestFiles.syncParam().getPkValue();
        // Created without overwrite; every import below writes into this table.
        assertTrue(FSATableUtil.createOrDropTable(syncParamId, FSAWorkTaskTypeEnum.Create_Table_Task, "sales", "销售", false));
    }

    /** Runs an import of the file's first sheet as the wizard does; returns the task id. */
    private Long runImport(Path file, String pattern, boolean ignoreError, boolean ignoreNull, long version,
                           boolean createVersion) throws InterruptedException {
        String name = file.getFileName().toString();
        FSAFileInfoModel info = FSAFileReaderFactory.getFileReader(name).getFileInfoNoSheetSelect(name, file.toString(), name);
        info.setSheetName(info.getSheetNameList().get(0));
        List<FSAFieldMappingModel> mapping = new ArrayList<>();
        // Column indexes "0" to "2" follow the file's order of date, subject and amount.
        mapping.add(new FSAFieldMappingModel("0", "bizdate", "日期", null));
        mapping.add(new FSAFieldMappingModel("1", "subject", "科目", null));
        mapping.add(new FSAFieldMappingModel("2", "amount", "金额", null));
        Long taskId = FSASyncTaskLogHelper.createSyncTask(syncParamId, String.valueOf(version), FSAWorkTaskTypeEnum.File_Upload_Data_Task);
        FSAWorkTaskMeta meta = new FSAWorkTaskMeta(syncParamId.toString(), taskId, syncParamId,
                FSAWorkTaskTypeEnum.File_Upload_Data_Task, version, info, ignoreError, ignoreNull,
                new FSAFieldMappingWithTimePatternModel(pattern, mapping), "sales", createVersion);
        IDataWorkTaskManager.getInstance().submit(FSAWorkTaskFactory.createFSAWorkTask(
                FSAWorkTaskTypeEnum.File_Upload_Data_Task.getValue(), meta, true));
        // Waits up to 10 seconds; asserting the result stops the test from reading rows while the
        // task still runs.
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(10_000L));
        return taskId;
    }

    private List<String> rows() {
        // Rows are ordered by bizdate and flattened to "date subject amount version sourcetype"
        // lines so whole rows can be compared; toPlainString avoids exponent notation.
        return QueryServiceHelper.query("fsa_gdt_sales", "bizdate,subject,amount,version,datasourcetype", null, "bizdate")
                .stream().map(r -> new java.text.SimpleDateFormat("yyyyMMdd").format(r.getDate("bizdate")) + " "
                        + r.getString("subject") + " " + ((BigDecimal) r.get("amount")).toPlainString() + " "
                        + r.getLong("version") + " " + r.getString("datasourcetype"))
                .collect(Collectors.toList());
    }

    private String status(String entity, String field, Long id) {
        return QueryServiceHelper.queryOne(entity, "status", new QFilter(field, "=", id).toArray()).getString("status");
    }

    @Test
    void csvRowsAreWrittenWithTheirVersionByTheTimePattern() throws Exception {
        Long taskId = runImport(TestFiles.csv(dir), "3", false, false, 20240101000000L, true);

        // The first subject contains a comma and still lands in one column.
        assertEquals(List.of("20240131 收入,其他 12 20240101000000 1", "20240229 成本 8.5 20240101000000 1"), rows());
        assertEquals("2/2", cache.get("fsa_" + taskId));
        assertEquals("2", status("fsa_rptdata_synctask", "id", taskId));
        DynamicObjectCollection dims = FSADataversionUtils.getVersionEntryInfo(20240101000000L).getDynamicObjectCollection("entryentity");
        // Only the date and subject columns become version dimensions; amount does not.
        assertEquals(List.of("日期", "科目"), dims.stream().map(d -> d.getString("dimname")).collect(Collectors.toList()));
        assertEquals("收入,其他", dims.get(1).getDynamicObjectCollection("subentryentity").get(0).getString("membername"));
    }

    @Test
    void aWrongOrEmptyValueAbortsWithDoneZeroUnlessIgnored() throws Exception {
        Long taskId = runImport(TestFiles.csv(dir), "1", false, false, 1L, true);
        assertEquals("0/2", cache.get("fsa_" + taskId));
        assertEquals(List.of(), rows());
        assertEquals("9", status("fsa_rptdata_synctask", "id", taskId));
        assertEquals("第2行[日期]的值20240131不正确", QueryServiceHelper.queryOne("fsa_rptdata_synclog", "message",
                new QFilter("datasynctask", "=", taskId).toArray()).getString("message"));

        // With ignoreError the same file reports 2/2 but writes no rows, so rows with bad values
        // are skipped, not stored.
        taskId = runImport(TestFiles.csv(dir), "1", true, false, 2L, true);
        assertEquals("2/2", cache.get("fsa_" + taskId));
        assertEquals("2", status("fsa_rptdata_synctask", "id", taskId));
        assertEquals(List.of(), rows());

        Path empty = java.nio.file.Files.writeString(dir.resolve("empty.csv"), "日期,科目,金额\n20240131,,1\n20240229,成本,2\n");
        taskId = runImport(empty, "3", false, false, 3L, true);
        assertEquals("第2行[科目]为空", QueryServiceHelper.queryOne("fsa_rptdata_synclog", "message",
                new QFilter("datasynctask", "=", taskId).toArray()).getString("message"));
        // With ignoreNull the empty-subject row is dropped and only the second row is written
        // under version 3.
        runImport(empty, "3", false, true, 3L, true);
        assertEquals(List.of("20240229 成本 2 3 1"), rows());
    }

    @Test
    void anExistingVersionIsReplacedAndAStopRequestLeavesNoRows() throws Exception {
        Path xlsx = TestFiles.xlsx(dir);
        runImport(xlsx, "1", false, false, 7L, true);
        // Importing version 7 again, this time without creating it, still leaves 3 rows, not 6:
        // the version's rows are replaced.
        runImport(xlsx, "1", false, false, 7L, false);
        assertEquals(3, rows().size());
        assertEquals("20240131 收入 1200.5 7 1", rows().get(0));

        // The stop flag is keyed by the file path; the stopped import adds no rows and the flag is
        // removed afterwards.
        cache.put("fsa_stop_" + xlsx, "stop", 1800);
        Long taskId = runImport(xlsx, "1", false, false, 8L, true);
        assertEquals("10", status("fsa_rptdata_synctask", "id", taskId));
        assertEquals(3, rows().size());
        assertNull(cache.get("fsa_stop_" + xlsx));
    }
}
