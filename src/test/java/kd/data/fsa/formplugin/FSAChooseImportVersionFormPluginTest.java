/*
 * Walks the import wizard to the fsa_choose_import_version step, with two versions saved for the
 * wizard's sync parameter. It checks that row clicks, the create_version switch, and moving next
 * and back all keep one version choice in step.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.data.fsa.file.TestFiles;
import kd.data.fsa.utils.FSADataversionUtils;

class FSAChooseImportVersionFormPluginTest {
    @TempDir
    Path dir;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void aClickedVersionShowsItsMembersAndIsKeptWhenComingBack() throws Exception {
        ImportWizard w = new ImportWizard().withTable();
        Long paramId = (Long) w.syncParam.getPkValue();
        FSADataversionUtils.saveVersion(paramId, 20240101000000L, Map.of("科目", List.of("收入", "成本")));
        FSADataversionUtils.saveVersion(paramId, 20240201000000L, Map.of("科目", List.of("费用")));
        HostView version = w.upTo(TestFiles.csv(dir), "fsa_choose_import_version");
        // Row 0 holds the later version, 20240201000000, so the list runs newest first and row 1
        // is 20240101000000.
        assertEquals("20240201000000", version.getModel().getValue("version", 0));

        ((EntryGrid) version.getControl("data_version_entity")).rowClick(1);
        assertEquals("20240101000000", version.getModel().getValue("current_version"));
        // A clicked row's members show as one comma-joined value: 收入 and 成本 become 收入,成本.
        assertEquals("收入,成本", version.getModel().getValue("param_set_value", 0));

        version.setValue("create_version", true);
        // Turning create_version on clears the grid selection, so row 1 has to be clicked again
        // after the switch is turned off.
        assertEquals(0, ((EntryGrid) version.getControl("data_version_entity")).getSelectRows().length);
        version.setValue("create_version", false);
        ((EntryGrid) version.getControl("data_version_entity")).rowClick(1);
        w.view.click("btn_next");
        assertEquals("20240101000000", w.view.getModel().getValue("version"));

        w.view.click("btn_previous");
        // After btn_previous the step has to be looked up again. It still shows the switch off,
        // the chosen version and the clicked row as current.
        version = w.step("fsa_choose_import_version");
        assertEquals(Boolean.FALSE, version.getModel().getValue("create_version"));
        assertEquals("20240101000000", version.getModel().getValue("current_version"));
        assertEquals(1, version.getModel().getEntryCurrentRowIndex("data_version_entity"));
    }
}
