/*
 * Tests that deleting from the fsa_data_scheme list removes only the selected record. Two schemes
 * are saved through ListTestSupport, row 0 is selected and tbldel is clicked, after which the
 * store holds S02 alone.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSADataSchemaListPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void deleteFromTheListRemovesTheSelectedScheme() {
        ListTestSupport.saveRecord("fsa_data_scheme", Map.of("number", "S01"));
        ListTestSupport.saveRecord("fsa_data_scheme", Map.of("number", "S02"));
        HostView list = Host.openList("fsa_data_scheme");

        list.selectRows("billlistap", 0);
        list.itemClick("tbldel");

        assertEquals(1, DataStore.get().query("fsa_data_scheme", null).size());
        assertEquals("S02", DataStore.get().query("fsa_data_scheme", null).get(0).getString("number"));
    }
}
