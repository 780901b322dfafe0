/*
 * Tests the fsa_data_collection list and the datacollection lookup on fsa_syncparam. The
 * collection helper saves a record straight into the store with bcmParamSource, a given enable
 * flag and a paramsrc_tag JSON. The list shows type display names. The lookup refuses a disabled
 * collection and one whose source data is missing, and accepts a usable one.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FSADataCollectionListPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static Object collection(String number, String enable, String paramSrc) {
        DynamicObject col = BusinessDataServiceHelper.newDynamicObject("fsa_data_collection");
        col.set("number", number);
        col.set("name", number);
        col.set("enable", enable);
        col.set("datasrctype", "bcmParamSource");
        col.set("paramsrc_tag", paramSrc);
        DataStore.get().save(new DynamicObject[]{col});
        return col.getPkValue();
    }

    @Test
    void listShowsSourceTypeNames() {
        collection("dc01", "1", null);
        HostView list = Host.openList("fsa_data_collection");
        List<DynamicObject> rows = ((BillList) list.getControl(BillList.KEY)).getRows();
        // The stored value bcmParamSource is shown as its display name, 合并模型.
        assertEquals(List.of("合并模型"), rows.stream().map(r -> r.getString("datasrctype")).collect(Collectors.toList()));
    }

    @Test
    void syncParameterPicksOnlyUsableCollections() {
        collection("off", "0", "{\"moduleId\":5000000001,\"OrgView\":5000000201}");
        // This differs from ok only in moduleId, and the lookup reports it as a source whose data
        // does not exist.
        collection("gone", "1", "{\"moduleId\":1,\"OrgView\":5000000201}");
        Object ok = collection("ok", "1", "{\"moduleId\":5000000001,\"OrgView\":5000000201}");
        HostView param = Host.open("fsa_syncparam", null);
        param.openF7("datacollection");
        HostView list = Host.current();
        // OK without a row closes the lookup without a pick
        list.click("btnok");
        assertNull(Host.page(list.getPageId()));
        // The empty OK set nothing on the sync parameter, so a second lookup is opened.
        assertNull(param.getModel().getValue("datacollection"));
        param.openF7("datacollection");
        list = Host.current();

        // Rows follow the save order off, gone, ok. OK on row 0 and a link click on row 1 are each
        // refused with their own tip, and the lookup stays open.
        list.selectRows(BillList.KEY, 0);
        list.click("btnok");
        list.hyperLink("number", 1);
        assertEquals(List.of("tip: 数据集合off未启用，请先启用。", "tip: 数据集合gone的参数体系对应数据不存在，请重新设置参数来源。"),
                list.getMessages());
        assertNotNull(Host.page(list.getPageId()));

        list.hyperLink("number", 2);
        // Clicking the number link of the usable row picks it and sets it on the sync parameter.
        assertEquals(ok, ((DynamicObject) param.getModel().getValue("datacollection")).getPkValue());
    }
}
