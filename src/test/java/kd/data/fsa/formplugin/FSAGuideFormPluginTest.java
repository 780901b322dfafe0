/*
 * Runs the file import guide wizard end to end: upload, preview, field mapping, version choice,
 * table creation and import, followed by the preview, export and cancel. ImportWizard holds the
 * wizard view and reaches each embedded step. With withTable, the version step moves on without
 * the table creation prompt seen in the first test. Imports run as tasks, so each test waits for
 * the task manager to go idle before ticking the progress bar or reading rows.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.fsa.file.TestFiles;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.utils.FSAJSONUtils;

class FSAGuideFormPluginTest {
    @TempDir
    Path dir;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void aWorkbookIsImportedStepByStepIntoANewTable() throws Exception {
        ImportWizard w = new ImportWizard();
        HostView wizard = w.view;
        // Next without an upload only gives the upload tip; after uploading, two next clicks pass
        // the upload and preview steps.
        wizard.click("btn_next");
        assertEquals(List.of("tip: 请上传文件"), wizard.getMessages());
        ((AttachmentPanel) w.step("fsa_fileupload").getControl("attachmentpanelap")).upload(TestFiles.xlsx(dir));
        wizard.click("btn_next");
        wizard.click("btn_next");

        HostView mapping = w.step("fsa_fieldmapping");
        assertEquals("科目", mapping.getModel().getValue("file_srcfield", 1));
        // Clearing row 1's source column blocks next with a tip that calls it the second row,
        // because the tip counts rows from 1.
        mapping.setValue("file_srcfield", null, 1);
        wizard.click("btn_next");
        assertEquals("tip: 请先选择第2行需要的字段或填写对应的默认值", wizard.getMessages().get(1));
        mapping.setValue("file_srcfield", "科目", 1);
        wizard.click("btn_next");

        HostView version = w.step("fsa_choose_import_version");
        // create_version defaults to true; without a table, next gives the tip to create one and
        // opens fsa_number_name_config, where number sales is set.
        assertEquals(Boolean.TRUE, version.getModel().getValue("create_version"));
        wizard.click("btn_next");
        assertEquals("tip: 请先创建数据表", wizard.getMessages().get(2));
        HostView table = Host.current();
        assertEquals("fsa_number_name_config", table.getFormShowParameter().getFormId());
        table.setValue("number", "sales");
        table.click("btnok");
        wizard.click("btn_next");

        // Table number sales becomes fsa_gdt_sales; after the import, the bar shows 3/3 with the
        // completed label and stops, and both the table and its preview hold three rows.
        assertEquals("sales", wizard.getModel().getValue("tablenumber"));
        wizard.click("btnstartimport");
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(10_000L));
        ProgressBar bar = wizard.getControl("progressbarap");
        bar.tick();
        assertEquals("3/3", wizard.getModel().getValue("importtagvalue"));
        assertEquals("数据上传完成", wizard.getModel().getValue("importtag"));
        assertFalse(bar.isRunning());
        assertEquals(3, QueryServiceHelper.query("fsa_gdt_sales", "id", null).size());
        wizard.click("check_data");
        assertEquals("fsa_gdt_sales", Host.current().getFormShowParameter().getCustomParam("number"));
        Host.current().invokeOperation("refresh");
        assertEquals(3, Host.current().getModel().getValue("totalrows"));

        String fileUrl = FSAJSONUtils.cast((String) wizard.getModel().getValue("stepconfig", 0), FSAFileInfoModel.class).getFileUrl();
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FSA);
        // Writes 1/3 as the progress cached under fsa_ plus the task id; on cancel, No keeps the
        // wizard, and Yes stores stop under fsa_stop_ plus the file URL, deletes the uploaded file
        // and closes the page.
        cache.put("fsa_" + wizard.getPageCache().get("pageCacheTaskId"), "1/3");
        wizard.click("btncancel");
        wizard.answer(MessageBoxResult.No);
        wizard.click("btncancel");
        wizard.answer(MessageBoxResult.Yes);
        assertEquals("stop", cache.get("fsa_stop_" + fileUrl));
        assertFalse(Files.exists(Path.of(java.net.URI.create(fileUrl))));
        assertNull(Host.page(wizard.getPageId()));
    }

    @Test
    void theCancelButtonClosesTheWizardBeforeAnImport() {
        HostView wizard = new ImportWizard().view;
        // btn_cancel before any import closes the wizard page without a confirm being answered.
        wizard.click("btn_cancel");
        assertNull(Host.page(wizard.getPageId()));
    }

    @Test
    void theImportedRowsShowInADataSchemesPreviewAndExport() throws Exception {
        ImportWizard w = new ImportWizard().withTable();
        w.upTo(TestFiles.xlsx(dir), "fsa_choose_import_version");
        w.view.click("btn_next");
        w.view.click("btnstartimport");
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(10_000L));
        // The import's sync parameter is enabled with datasrctype fileParamSource before scheme S1
        // is saved on its collection, and the preview of the scheme's first row shows the three
        // imported rows.
        w.syncParam.set("enable", "1");
        w.syncParam.set("datasrctype", "fileParamSource");
        SaveServiceHelper.update(w.syncParam);
        HostView scheme = Host.open("fsa_data_scheme", null);
        scheme.setValue("number", "S1");
        scheme.setValue("data_collection", w.syncParam.getDynamicObject("datacollection").getPkValue());
        scheme.invokeOperation("save");
        scheme.selectRows("data_entry", 0);
        scheme.itemClick("check_data");
        HostView preview = Host.current();
        preview.invokeOperation("refresh");
        assertEquals(3, preview.getModel().getValue("totalrows"));
        preview.itemClick("exportexcel");
        // The export message carries a URL after "url: ", and the first zip entry, read as GBK
        // text, has four lines.
        String url = preview.getMessages().get(0).substring("url: ".length());
        try (ZipInputStream zip = new ZipInputStream(URI.create(url).toURL().openStream())) {
            zip.getNextEntry();
            assertEquals(4, new String(zip.readAllBytes(), Charset.forName("GBK")).lines().count());
        }
    }

    @Test
    void anEmptySheetIsNotImported() throws Exception {
        ImportWizard w = new ImportWizard().withTable();
        HostView preview = w.upTo(TestFiles.xlsx(dir), "fsa_offlinedata_preview");
        // The empty 说明 sheet is chosen, and rows 0 and 1 are given default values.
        preview.setValue("choosesheet", "说明");
        preview.click("refresh");
        w.view.click("btn_next");
        HostView mapping = w.step("fsa_fieldmapping");
        mapping.setValue("default_value", "2024-01-31", 0);
        mapping.setValue("default_value", "收入", 1);
        // upTo with no file moves on to the version step without a new upload, and starting the
        // import then gives only the tip that the file has no data.
        w.upTo(null, "fsa_choose_import_version");
        w.view.click("btn_next");
        w.view.click("btnstartimport");
        assertEquals(List.of("tip: 文件中没有数据。"), w.view.getMessages());
    }
}
