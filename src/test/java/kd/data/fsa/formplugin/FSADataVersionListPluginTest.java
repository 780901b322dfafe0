/*
 * Checks the data version list's delete button against two versions fetched for one sync parameter
 * in setUp. With no row selected, both versions stay. Deleting the first row removes that version
 * from fsa_dataversion and from the data table fsa_gdt_dc1_p1.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSADataVersionListPluginTest {
    private Long first;
    private Long second;

    @BeforeEach
    void setUp() throws InterruptedException {
        Host.reset();
        Long paramId = SyncTestData.syncParam(SyncTestData.collection(), "1");
        first = SyncTestData.fetch(paramId, "G10");
        second = SyncTestData.fetch(paramId, "G2");
    }

    /**
     * Returns the distinct version values of an entity's records in query order, so each version
     * appears once however many rows carry it.
     */
    private static List<Long> versions(String entity) {
        return DataStore.get().query(entity, null).stream().map(r -> r.getLong("version")).distinct()
                .collect(Collectors.toList());
    }

    @Test
    void deletingAVersionRemovesItsRecordAndItsRows() {
        HostView list = Host.openList("fsa_dataversion");
        // Delete with nothing selected in billlistap leaves both versions in place.
        list.itemClick("del_btn");
        assertEquals(List.of(first, second), versions("fsa_dataversion"));

        // Selecting row 0 and deleting removes first, and second is left in both the version
        // entity and the data table.
        list.selectRows("billlistap", 0);
        list.itemClick("del_btn");
        assertEquals(List.of(second), versions("fsa_dataversion"));
        assertEquals(List.of(second), versions("fsa_gdt_dc1_p1"));
    }
}
