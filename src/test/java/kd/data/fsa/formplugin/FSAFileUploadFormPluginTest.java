/*
 * Opens the file upload form with customHiddenOperatePanel false and drives its attachment panel.
 * A workbook is parsed into a summary and returned as JSON on OK. A later single upload replaces
 * the earlier one. Two files at once fail, and removing a file clears the cached info and disables
 * OK. A text file is refused.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.data.fsa.file.TestFiles;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.utils.FSAJSONUtils;

class FSAFileUploadFormPluginTest {
    @TempDir
    Path dir;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void uploadedWorkbookIsParsedAndReturned() throws Exception {
        HostView view = Host.open("fsa_fileupload", Map.of("customHiddenOperatePanel", false));
        AttachmentPanel panel = view.getControl("attachmentpanelap");
        panel.upload(TestFiles.xlsx(dir));
        // The summary counts the workbook's two sheets and three data rows, and OK is enabled once
        // the file is parsed.
        assertEquals("上传2张sheet，共3行数据", view.getModel().getValue("fileinfo"));
        assertEquals(Boolean.TRUE, view.getEnableChanges().get("btnok"));

        // OK returns the FSAFileInfoModel as a JSON string and closes the page.
        view.click("btnok");
        FSAFileInfoModel info = FSAJSONUtils.cast((String) view.getReturnData(), FSAFileInfoModel.class);
        assertEquals("data.xlsx", info.getFileName());
        assertEquals(List.of("利润表", "说明"), info.getSheetNameList());
        assertNull(Host.page(view.getPageId()));
    }

    @Test
    void aSecondSingleUploadIsTheOneReturned() throws Exception {
        HostView view = Host.open("fsa_fileupload", Map.of("customHiddenOperatePanel", false));
        AttachmentPanel panel = view.getControl("attachmentpanelap");
        panel.upload(TestFiles.xlsx(dir));
        // The CSV uploaded second is the one returned: it has one sheet named after the file, and
        // its URL ends with the file name.
        panel.upload(TestFiles.csv(dir));

        view.click("btnok");
        FSAFileInfoModel info = FSAJSONUtils.cast((String) view.getReturnData(), FSAFileInfoModel.class);
        assertEquals("data.csv", info.getFileName());
        assertEquals(List.of("data.csv"), info.getSheetNameList());
        assertTrue(info.getFileUrl().endsWith("data.csv"));
    }

    @Test
    void twoFilesFailAndARemovedFileIsForgotten() throws Exception {
        HostView view = Host.open("fsa_fileupload", Map.of("customHiddenOperatePanel", false));
        AttachmentPanel panel = view.getControl("attachmentpanelap");
        // Two files in one upload give only the upload failure error.
        panel.upload(TestFiles.xlsx(dir), TestFiles.csv(dir));
        assertEquals(List.of("error: 上传文件失败。"), view.getMessages());

        panel.upload(TestFiles.csv(dir));
        // Removing the last attachment disables OK and clears pageCacheFileInfoModel.
        panel.remove(panel.getAttachmentData().size() - 1);
        assertEquals(Boolean.FALSE, view.getEnableChanges().get("btnok"));
        assertNull(view.getPageCache().get("pageCacheFileInfoModel"));
    }

    @Test
    void aTextFileIsRefused() throws Exception {
        HostView view = Host.open("fsa_fileupload", Map.of("customHiddenOperatePanel", false));
        AttachmentPanel panel = view.getControl("attachmentpanelap");
        // The tip names the refused file and the allowed types, and the panel keeps no attachment.
        panel.upload(Files.writeString(dir.resolve("notes.txt"), "x"));
        assertEquals(List.of("tip: 不支持的文件类型：notes.txt，可上传 csv、xls、xlsx"), view.getMessages());
        assertTrue(panel.getAttachmentData().isEmpty());
    }
}
