/*
 * Opens the source-parameter setting page through open(), which passes pageType, paramNumber and
 * the stored paramsrc_tag inside F7PARAM. For bcmParamSource the org view can be picked only after
 * a model, and only from that model's views. Save then returns both ids with their names. A stored
 * tag whose model is gone fails the load with an error and leaves the entry empty. For
 * fileParamSource the upload's sheet list presets the sheet parameter to the first sheet. OK with
 * no row picked leaves the parameter unchanged.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.BillList;

class FSASrcParamSettingFormPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static HostView open(String paramNumber, String paramSrc) {
        return Host.open("fsa_srcparam_setting", Map.of("F7PARAM",
                Map.of("pageType", "DATASOURCE_FIELD", "paramNumber", paramNumber, "paramsrc_tag", paramSrc)));
    }

    @Test
    void orgViewIsPickedAmongTheChosenModelsViews() {
        HostView view = open("bcmParamSource", "");
        // Row 1 is the org view, which needs a model first, so the click yields one tip and the
        // save a second for the empty required values.
        view.hyperLink("paramvalue", 1);
        view.click("save");
        assertEquals(List.of("tip: 请先选择体系", "tip: 存在必填项未填，请填写完毕后再保存"), view.getMessages());

        view.hyperLink("paramvalue", 0);
        Host.current().selectRows(BillList.KEY, 0);
        Host.current().click("btnok");
        view.hyperLink("paramvalue", 1);
        HostView views = Host.current();
        // The view picker offers the single view that belongs to the chosen model.
        assertEquals(1, ((BillList) views.getControl(BillList.KEY)).getRows().size());
        views.selectRows(BillList.KEY, 0);
        views.click("btnok");
        view.click("save");

        // Save returns the model and view ids, each with a key formed by appending name that holds
        // its text.
        assertEquals(Map.of("moduleId", 5000000001L, "moduleIdname", "集团合并体系", "OrgView", 5000000201L,
                "OrgViewname", "法人组织视图"), view.getReturnData());
    }

    @Test
    void uploadedFilePresetsItsFirstSheet() {
        HostView view = open("fileParamSource", "");
        view.hyperLink("paramvalue", 0);
        HostView upload = Host.current();
        assertEquals("fsa_fileupload", upload.getFormShowParameter().getFormId());
        upload.returnDataToParent("{\"fileName\":\"sales.xlsx\",\"sheetNameList\":[\"收入\",\"成本\"]}");
        upload.close();

        // The file name fills row 0 and the first sheet, 收入, fills row 1.
        assertEquals("sales.xlsx", view.getModel().getValue("paramvalue", 0));
        assertEquals("收入", view.getModel().getValue("param", 1));
    }

    @Test
    void sourceWhoseModelIsGoneCannotBeShown() {
        // moduleId 1 matches no model, so the page reports an error on load.
        HostView view = open("bcmParamSource", "{\"moduleId\":1,\"OrgView\":5000000201}");
        assertEquals(List.of("error: 初始化失败。原因：合并体系或组织视图对应数据不存在，请重新选择数据"), view.getMessages());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        view.click("btncancel");
        // Cancel closes the page, after which Host.page finds nothing for its id.
        assertNull(Host.page(view.getPageId()));
    }

    @Test
    void okWithNoRowPickedLeavesTheParameterAsItWas() {
        HostView view = open("bcmParamSource", "");
        String row = view.getModel().getEntryRowEntity("entryentity", 0).toString();
        view.hyperLink("paramvalue", 0);
        // OK with nothing selected still closes the picker and returns to the setting page,
        // leaving row 0 as it was.
        Host.current().click("btnok");
        assertEquals(view, Host.current());
        assertEquals(row, view.getModel().getEntryRowEntity("entryentity", 0).toString());
    }
}
