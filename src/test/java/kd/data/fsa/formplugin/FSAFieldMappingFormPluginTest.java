/*
 * Runs the import wizard with a table to the field mapping step for a CSV file. It checks that the
 * file's columns fill the source field combo and are matched to table fields by name. It then
 * edits the mapping, moves forward and back, and checks that the edits come back on the step.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.data.fsa.file.TestFiles;

class FSAFieldMappingFormPluginTest {
    @TempDir
    Path dir;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void columnsAreMatchedByNameAndASavedMappingComesBack() throws Exception {
        ImportWizard w = new ImportWizard().withTable();
        HostView mapping = w.upTo(TestFiles.csv(dir), "fsa_fieldmapping");
        assertEquals(List.of("日期", "科目", "金额"), ((ComboEdit) mapping.getControl("file_srcfield")).getComboItems()
                .stream().map(i -> i.getValue()).collect(java.util.stream.Collectors.toList()));
        // Row 0's table field bizdate is matched to the 日期 column by name.
        assertEquals("bizdate", mapping.getModel().getValue("paramfield_number", 0));
        assertEquals("日期", mapping.getModel().getValue("file_srcfield", 0));

        mapping.setValue("timeformat", "3");
        // Row 1 gets no source column but the default value 收入, while row 2 keeps its matched 金额
        // column.
        mapping.setValue("file_srcfield", null, 1);
        mapping.setValue("default_value", "收入", 1);
        // Next then previous leaves and re-enters the step, and w.step fetches the mapping view
        // again to read back the time format and rows.
        w.view.click("btn_next");
        w.view.click("btn_previous");

        mapping = w.step("fsa_fieldmapping");
        assertEquals("3", mapping.getModel().getValue("timeformat"));
        assertNull(mapping.getModel().getValue("file_srcfield", 1));
        assertEquals("收入", mapping.getModel().getValue("default_value", 1));
        assertEquals("金额", mapping.getModel().getValue("file_srcfield", 2));
    }
}
