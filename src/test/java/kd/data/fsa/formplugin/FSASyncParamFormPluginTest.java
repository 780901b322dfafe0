/*
 * Checks the sync-parameter form on a BCM-type source. Choosing a data collection fills the
 * dimension entry. The filter-entry add button is refused with its tips. Saving asks whether to
 * enable the parameter until the user agrees. setUp edits the shared test collection so the first
 * mapping of each of its first two combination fields points at the entity members G10 and G1,
 * which the members column then lists.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FSASyncParamFormPluginTest {
    /**
     * Primary key of the collection built by SyncTestData; setUp reads it back and edits it.
     */
    private Long collectionId;

    @BeforeEach
    void setUp() {
        Host.reset();
        collectionId = SyncTestData.collection();
        // the two measures are combinations on the entities G10 and G1
        DynamicObject collection = DataStore.get().load("fsa_data_collection", collectionId);
        String[] members = {"G10", "G1"};
        for (int i = 0; i < 2; i++) {
            DynamicObject mapping = collection.getDynamicObjectCollection("datacolcombfields").get(i)
                    .getDynamicObjectCollection("datacolcombmappings").get(0);
            mapping.set("srcfieldname", "组织");
            mapping.set("srcfieldnumber", "Entity");
            mapping.set("srcfieldmemnumber", members[i]);
        }
        // Saved so that the form, which loads the collection from the store, sees G10 and G1.
        SaveServiceHelper.save(new DynamicObject[]{collection});
    }

    @Test
    void collectionFillsTheDimensionsAndTheSavedParameterIsEnabled() {
        HostView form = Host.open("fsa_syncparam", Map.of("datasrctype", "bcmParamSource"));
        form.itemClick("createtable");
        // Setting the collection fills dimentry; row 0's members join the combination members in
        // field order, G10 then G1.
        form.setValue("datacollection", collectionId);

        assertEquals(7, form.getModel().getEntryRowCount("dimentry"));
        assertEquals("财年", form.getModel().getValue("dimname", 2));
        assertEquals("3", form.getModel().getValue("filtermode", 2));
        assertEquals("G10,G1", form.getModel().getValue("members", 0));
        // The two add clicks, first with no row selected and then on row 2, whose filter mode is
        // 3, leave these three tips in this order.
        form.itemClick("add");
        form.selectRows("dimentry", 2);
        form.itemClick("add");
        assertEquals(List.of("tip: 请先保存同步参数设置", "tip: 请先选择维度", "tip: “过滤模式”为“预置模式”才可以新增"),
                form.getMessages());

        form.setValue("number", "P9");
        form.setValue("name", "参数九");
        form.invokeOperation("save");
        assertEquals("保存成功，是否马上启用？", form.getConfirmMessage());
        // Answering No does not enable the parameter, so a later save asks again.
        form.answer(MessageBoxResult.No);
        // other operations do not claim a save
        form.selectRows("dimentry", 1);
        form.invokeOperation("deletefilterentry");
        assertEquals(null, form.getConfirmMessage());
        form.invokeOperation("save");
        form.answer(MessageBoxResult.Yes);
        // saving again from the same form keeps it enabled and does not ask again
        form.invokeOperation("save");
        assertEquals(null, form.getConfirmMessage());
        // After the Yes answer, the stored parameter's enable flag is 1.
        assertEquals("1", DataStore.get().query("fsa_syncparam", null).get(0).getString("enable"));
    }
}
