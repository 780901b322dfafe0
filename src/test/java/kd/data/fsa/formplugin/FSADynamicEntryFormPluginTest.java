/*
 * Walks the import wizard to the offline data preview of an uploaded workbook. It checks that the
 * preview grid, its row counts and the wizard's saved step config follow the title row and row
 * count set on the preview. Once the uploaded file is deleted, a refresh only shows the tip that
 * the file has expired.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.data.fsa.file.TestFiles;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.utils.FSAJSONUtils;

class FSADynamicEntryFormPluginTest {
    @TempDir
    Path dir;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void previewFollowsTheChosenSheetAndTitleRowUntilTheFileIsGone() throws Exception {
        ImportWizard w = new ImportWizard();
        HostView preview = w.upTo(TestFiles.xlsx(dir), "fsa_offlinedata_preview");
        // The uploaded workbook gives 3 total rows in the default preview.
        assertEquals(3, preview.getModel().getValue("totalrows"));
        Map<?, ?> grid = (Map<?, ?>) preview.getClientProxy().getEntryProperties().get("entryentity.data");
        assertEquals(List.of(1, 1, "2024-01-31", "收入", "1200.5", "3"), ((List<?>) grid.get("rows")).get(0));

        // With title row 2 and one preview row, refresh leaves 2 total rows and 1 page row, and
        // the wizard's stepconfig holds title row 2 with that row's cells as its column list.
        preview.setValue("previewstart", 2);
        preview.setValue("previewrows", "1");
        preview.click("refresh");
        assertEquals(2, preview.getModel().getValue("totalrows"));
        assertEquals(1, preview.getModel().getValue("pagerows"));
        FSAFileInfoModel step = FSAJSONUtils.cast((String) w.view.getModel().getValue("stepconfig", 0), FSAFileInfoModel.class);
        assertEquals(List.of("2024-01-31", "收入", "1200.5", "3"), step.getColumnList());
        assertEquals(2, step.getTitleRow());

        // The uploaded file is deleted through its file URL, so the next refresh reports the file
        // as expired instead of showing rows.
        Files.delete(Path.of(java.net.URI.create(step.getFileUrl())));
        preview.click("refresh");
        assertEquals(List.of("tip: 文件已过期，不再展示预览内容。"), preview.getMessages());
    }
}
