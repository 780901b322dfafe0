package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.fsa.file.TestFiles;

class FSAGuideFormPluginTest {
    @TempDir
    Path dir;

    private Long collectionId;
    private Long syncParamId;

    @BeforeEach
    void setUp() {
        Host.reset();
        DynamicObject syncParam = TestFiles.syncParam();
        syncParamId = (Long) syncParam.getPkValue();
        collectionId = (Long) syncParam.getDynamicObject("datacollection").getPkValue();
    }

    private static HostView child(HostView parent, String formId) {
        return Host.pages().stream().filter(v -> v.getParentView() == parent
                && v.getFormShowParameter().getFormId().equals(formId)).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void aWorkbookIsImportedStepByStepIntoANewTable() throws Exception {
        HostView wizard = Host.open("fsa_data_import_wizard", Map.of("datacollection", collectionId, "syncparam_id", syncParamId));
        wizard.click("btn_next");
        assertEquals(List.of("tip: 请上传文件"), wizard.getMessages());
        AttachmentPanel panel = child(wizard, "fsa_fileupload").getControl("attachmentpanelap");
        panel.upload(TestFiles.xlsx(dir));
        wizard.click("btn_next");

        HostView preview = child(wizard, "fsa_offlinedata_preview");
        assertEquals(3, preview.getModel().getValue("totalrows"));
        assertEquals("利润表", preview.getModel().getValue("choosesheet"));
        wizard.click("btn_next");

        HostView mapping = child(wizard, "fsa_fieldmapping");
        assertEquals("科目", mapping.getModel().getValue("file_srcfield", 1));
        mapping.setValue("file_srcfield", null, 1);
        wizard.click("btn_next");
        assertEquals("tip: 请先选择第2行需要的字段或填写对应的默认值", wizard.getMessages().get(1));
        mapping.setValue("file_srcfield", "科目", 1);
        wizard.click("btn_next");

        HostView version = child(wizard, "fsa_choose_import_version");
        assertEquals(Boolean.TRUE, version.getModel().getValue("create_version"));
        HostView table = child(version, "fsa_number_name_config");
        assertEquals("fin_m1", table.getModel().getValue("number"));
        table.setValue("number", "sales");
        table.click("btnok");
        assertEquals("success: 数据表[财务_月度]创建成功", version.getMessages().get(1));
        wizard.click("btn_next");

        assertEquals("sales", wizard.getModel().getValue("tablenumber"));
        wizard.click("btnstartimport");
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(10_000L));
        ProgressBar bar = wizard.getControl("progressbarap");
        bar.tick();
        assertEquals("3/3", wizard.getModel().getValue("importtagvalue"));
        assertEquals("数据上传完成", wizard.getModel().getValue("importtag"));
        assertEquals(3, QueryServiceHelper.query("fsa_gdt_sales", "id", null).size());
    }
}
