/*
 * Checks that the indicator list deletes only when no selected row has rptitemsrctype "0".
 * Deleting two rows of type "1" goes through without a message. A selection that includes the
 * type-"0" row deletes nothing and shows a single tip.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSARptIndicatorsListPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
        ListTestSupport.saveRecord("fsa_rptindicators", Map.of("number", "PRESET", "rptitemsrctype", "0"));
        ListTestSupport.saveRecord("fsa_rptindicators", Map.of("number", "OWN1", "rptitemsrctype", "1"));
        ListTestSupport.saveRecord("fsa_rptindicators", Map.of("number", "OWN2", "rptitemsrctype", "1"));
    }

    @Test
    void ownIndicatorsAreDeleted() {
        HostView list = Host.openList("fsa_rptindicators");
        // Rows 1 and 2 are OWN1 and OWN2, so PRESET at row 0 is the one record left.
        list.selectRows("billlistap", 1, 2);
        list.itemClick("tbldel");

        assertEquals(1, DataStore.get().query("fsa_rptindicators", null).size());
        assertTrue(list.getMessages().isEmpty());
    }

    @Test
    void oneSelectedPresetIndicatorBlocksTheWholeDelete() {
        HostView list = Host.openList("fsa_rptindicators");
        // Row 1 alone could be deleted, but the preset in row 0 makes the whole selection fail,
        // keeping all three records.
        list.selectRows("billlistap", 0, 1);
        list.itemClick("tbldel");

        assertEquals(3, DataStore.get().query("fsa_rptindicators", null).size());
        assertEquals(List.of("tip: 系统预置的指标不允许修改和删除。"), list.getMessages());
    }
}
