/*
 * Checks that FSAMemberF7Util.memberF7 opens the multi-member picker for an entry row's dimension.
 * openMemberF7 saves a collection with the given paramsrc_tag and a sync parameter that refers to
 * it. It then fills one row of test_member_rows with source number Entity, name 组织 and the given
 * member JSON, calls memberF7 for that row and parameter, and returns the form that became
 * current.
 */
package kd.data.fsa.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FSAMemberF7UtilTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static HostView openMemberF7(String paramSrc, String memberJson) {
        DynamicObject collection = BusinessDataServiceHelper.newDynamicObject("fsa_data_collection");
        collection.set("paramsrc_tag", paramSrc);
        DataStore.get().save(new DynamicObject[]{collection});
        DynamicObject syncParam = BusinessDataServiceHelper.newDynamicObject("fsa_syncparam");
        // The reference is set to the collection object itself, not to its primary key.
        syncParam.set("datacollection", collection);
        DataStore.get().save(new DynamicObject[]{syncParam});

        HostView rows = Host.open("test_member_rows", null);
        int row = rows.newEntryRow("entryentity");
        rows.setValue("srcnumber", "Entity", row);
        rows.setValue("dimname", "组织", row);
        rows.setValue("memberjson_tag", memberJson, row);
        FSAMemberF7Util.memberF7((AbstractFormPlugin) rows.getPlugins().get(0), row, rows.getModel(),
                (Long) syncParam.getPkValue());
        return Host.current();
    }

    @Test
    void opensTheMemberPickerOfTheRowsDimensionWithItsMembersChecked() {
        HostView f7 = openMemberF7("{\"moduleId\":5000000001,\"OrgView\":5000000201}",
                "[[\"上海公司\",\"G11\",5000010003,\"Entity!G!G1!G11\"]]");
        assertEquals("fsa_mulmemberf7base", f7.getEntityId());
        // The OrgView value from paramsrc_tag reaches the picker as a Long custom parameter under
        // the key spelled ORANIZATION_VIEW_ID.
        assertEquals(5_000_000_201L, f7.getFormShowParameter().getCustomParam("ORANIZATION_VIEW_ID"));
        TreeView tree = f7.getControl("membertreeap");
        assertEquals(List.of("5000010003"), tree.getTreeState().getCheckedNodeIds());
        // The first line of the tree's description names the row's source number and dimension
        // name.
        assertTrue(tree.describe().get(0).contains("Entity 组织"));
    }

    @Test
    void idsSmallEnoughForAnIntStillOpenThePicker() {
        // Here OrgView 7 and member id 8 are small numbers, yet the picker still gets 7 as a Long
        // and the member id as the string "8".
        HostView f7 = openMemberF7("{\"moduleId\":5000000001,\"OrgView\":7}", "[[\"x\",\"X\",8,\"Entity!X\"]]");
        assertEquals("fsa_mulmemberf7base", f7.getEntityId());
        assertEquals(7L, f7.getFormShowParameter().getCustomParam("ORANIZATION_VIEW_ID"));
        assertEquals(List.of("8"), f7.getFormShowParameter().getCustomParam("INIT_MEMBER_IDS"));
    }
}
