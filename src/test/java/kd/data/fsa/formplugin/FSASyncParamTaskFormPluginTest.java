/*
 * Checks the fetch-task dialog of a sync parameter. Opening the dialog gives a fresh version, and
 * clicking OK submits a fetch that runs as a work task. The tests wait for the pool to go idle
 * before reading the generated table by version. Entity parents missing from a fetch are completed
 * as sums of their direct children. Two tests switch the parameter to an offline-file source,
 * where OK imports the stored upload again, or marks the task with status 9 when the upload or the
 * field mappings are missing.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.fsa.file.FSAFileReaderFactory;
import kd.data.fsa.file.TestFiles;
import kd.data.fsa.model.file.FSAFileInfoModel;

class FSASyncParamTaskFormPluginTest {
    /**
     * Enabled parameter on the shared test collection; its dialog shows the table number dc1_p1.
     */
    private Long paramId;

    @BeforeEach
    void setUp() {
        Host.reset();
        paramId = SyncTestData.syncParam(SyncTestData.collection(), "1");
    }

    private static void addMember(HostView form, String number) {
        // Adds one entity filter member; its name is only derived from the number.
        int row = form.newEntryRow("subentryentity");
        form.setValue("membernumber", number, row);
        form.setValue("membername", number + "公司", row);
    }

    @Test
    void fetchNowFillsTheNewTableUnderTheVersionAndCompletesTheEntityHierarchy() throws InterruptedException {
        HostView form = Host.open("fsa_syncparamtask", Map.of("syncparam_id", paramId));
        assertEquals("dc1_p1", form.getModel().getValue("tablenumber"));
        form.click("btnok");
        // OK without any entity member is refused with an error message.
        assertEquals(List.of("error: 组织维度必录过滤条件"), form.getMessages());

        addMember(form, "G11");
        addMember(form, "G12");
        form.click("btnok");
        // Waits up to 20 seconds for the fetch task; a timeout fails the assertion.
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(20_000L));

        // The version set when the dialog opened is the one the fetched rows are stored under.
        Long version = (Long) form.getModel().getValue("version");
        // G1 and G are completed from the leaves G11 and G12; the cube's budget cells and other accounts stay out
        assertEquals(List.of("G11M01=101/201", "G11M02=102/202", "G12M01=201/401", "G12M02=202/402",
                "G1M01=302/602", "G1M02=304/604", "GM01=302/602", "GM02=304/604"), rows(version));
        // The sync task recorded under this version has status 2 after the run, and exactly one
        // data version is stored.
        DynamicObject task = DataStore.get().query("fsa_rptdata_synctask", null).stream()
                .filter(t -> String.valueOf(version).equals(t.getString("version"))).findFirst().orElseThrow();
        assertEquals("2", task.getString("status"));
        assertEquals(1, DataStore.get().query("fsa_dataversion", null).size());
    }

    private static List<String> rows(Long version) {
        // Reads one version's rows as entity, period, cash and revenue, sorted as strings so
        // insertion order does not matter; for example G11, M01, 101 and 201 give G11M01=101/201.
        return DataStore.get().query("fsa_gdt_dc1_p1", new QFilter("version", "=", version).toArray()).stream()
                .map(r -> r.getString("entity") + r.getString("period") + "=" + r.get("cash") + "/" + r.get("revenue"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void aFilledParentIsTheSumOfItsDirectChildrenFetchedOrFilled() throws InterruptedException {
        // G1 fetched beside G10: G = G1 + G10, G1 stays as fetched
        assertEquals(List.of("G10M01=401/801", "G10M02=402/802", "G1M01=302/602", "G1M02=304/604",
                "GM01=703/1403", "GM02=706/1406"), rows(SyncTestData.fetch(paramId, "G1", "G10")));
        // G1 filled from G11 and G12 first, then G = G1 + G10
        assertEquals(List.of("G10M01=401/801", "G10M02=402/802", "G11M01=101/201", "G11M02=102/202",
                "G12M01=201/401", "G12M02=202/402", "G1M01=302/602", "G1M02=304/604", "GM01=703/1403",
                "GM02=706/1406"), rows(SyncTestData.fetch(paramId, "G11", "G12", "G10")));
    }

    @Test
    void eachFetchDialogGetsANewVersionThatIsARealTime() throws ParseException {
        // Non-lenient, so out-of-range fields such as a 60th second fail to parse instead of
        // rolling over.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setLenient(false);
        Set<Long> versions = new HashSet<>();
        // more versions than a minute has seconds, taken at once: each is the next free second
        for (int i = 0; i < 61; i++) {
            // Each dialog opening takes a version without running a fetch.
            Long version = (Long) Host.open("fsa_syncparamtask", Map.of("syncparam_id", paramId)).getModel().getValue("version");
            format.parse(String.valueOf(version));
            // add returns false on a repeated version, which fails with that version as the
            // message.
            assertTrue(versions.add(version), String.valueOf(version));
        }
    }

    @Test
    void fetchNowOfAFileSourceImportsTheUploadedSheetAgain(@TempDir java.nio.file.Path dir) throws Exception {
        // A sample workbook written into the temporary directory.
        String file = TestFiles.xlsx(dir).toString();
        FSAFileInfoModel info = FSAFileReaderFactory.getFileReader(file).getFileInfoNoSheetSelect("data.xlsx", file, null);
        // getFileInfoOnSheet narrows the info to the sheet 利润表; its numeric arguments are passed
        // as they stand.
        info = FSAFileReaderFactory.getFileReader(file).getFileInfoOnSheet(info, "利润表", 1, 5);
        DynamicObject param = TestFiles.syncParam();
        DynamicObject collection = DataStore.get().load("fsa_data_collection", param.getDynamicObject("datacollection").getPkValue());
        // The upload is stored as JSON text nested under fileUpload inside the paramsrc_tag JSON.
        collection.set("paramsrc_tag", JSON.toJSONString(Map.of("fileUpload", JSON.toJSONString(info))));
        DynamicObjectCollection fields = collection.getDynamicObjectCollection("dataentryentity");
        // The collection's first three fields are mapped to the sheet columns 日期, 科目 and 金额.
        for (int i = 0; i < 3; i++) {
            fields.get(i).set("srcname", new String[]{"日期", "科目", "金额"}[i]);
        }
        param.set("datasrctype", "fileParamSource");
        // Both records are saved together, so the dialog reads the file source and the mappings.
        SaveServiceHelper.save(new DynamicObject[]{collection, param});

        HostView form = Host.open("fsa_syncparamtask", Map.of("syncparam_id", param.getPkValue()));
        form.itemClick("bar_add");
        // File sources refuse extra filter conditions.
        assertEquals(List.of("tip: 数据源类型是“离线文件导入”，不允许添加过滤条件"), form.getMessages());
        form.click("btnok");
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(20_000L));
        // The imported rows hold the sheet's three subjects in this order.
        assertEquals(List.of("收入", "成本", "费用"), DataStore.get().query("fsa_gdt_fin_m1", null).stream()
                .map(r -> r.getString("subject")).collect(Collectors.toList()));
    }

    @Test
    void fetchNowOfAFileSourceWithoutFileOrFieldsFailsItsTaskAndStaysOpen(@TempDir java.nio.file.Path dir) throws Exception {
        String file = TestFiles.xlsx(dir).toString();
        FSAFileInfoModel info = FSAFileReaderFactory.getFileReader(file).getFileInfoNoSheetSelect("data.xlsx", file, null);
        DynamicObject param = TestFiles.syncParam();
        DynamicObject collection = DataStore.get().load("fsa_data_collection", param.getDynamicObject("datacollection").getPkValue());
        // Only a selected sheet and no fileUpload entry, so the first run fails because no file
        // was uploaded.
        collection.set("paramsrc_tag", JSON.toJSONString(Map.of("selectSheet", "利润表")));
        param.set("datasrctype", "fileParamSource");
        SaveServiceHelper.save(new DynamicObject[]{collection, param});
        assertFailsItsTask(param, "数据集合未上传文件。");

        // The upload is present now but the field mappings are cleared, which gives the second
        // failure.
        collection.set("paramsrc_tag", JSON.toJSONString(Map.of("fileUpload", JSON.toJSONString(info))));
        collection.getDynamicObjectCollection("dataentryentity").clear();
        SaveServiceHelper.save(new DynamicObject[]{collection});
        assertFailsItsTask(param, "数据集合没有字段映射。");
    }

    /**
     * Clicks OK on a new dialog and expects the KDBizException with this message. It then checks
     * that the task under the dialog's version has status 9, that the home page got no message,
     * and that the dialog is still open.
     */
    private static void assertFailsItsTask(DynamicObject param, String message) {
        HostView form = Host.open("fsa_syncparamtask", Map.of("syncparam_id", param.getPkValue()));
        assertEquals(message, assertThrows(KDBizException.class, () -> form.click("btnok")).getMessage());
        Long version = (Long) form.getModel().getValue("version");
        DynamicObject task = DataStore.get().query("fsa_rptdata_synctask", null).stream()
                .filter(t -> String.valueOf(version).equals(t.getString("version"))).findFirst().orElseThrow();
        assertEquals("9", task.getString("status"));
        assertEquals(List.of(), Host.home().getMessages());
        assertNotNull(Host.page(form.getPageId()));
    }
}
