/*
 * Tests the fsa_data_collection edit form. Picking a model or file source fills datacolsrcfilter
 * with source dimensions. addfield, createcombfield, updatemeasure and deletefield then move rows
 * between that list, dataentryentity and datacolcombfields. Child forms are driven through
 * Host.current, and combination results come back through returnFromChild. Later tests cover the
 * save checks, the enable prompt, per-row field parameters, typed file columns, and the lock a
 * sync parameter puts on a collection.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FSADataCollectionFormPluginTest {
    /**
     * One combination measure built from two members, Scenario Actual and Currency CNY, in the
     * JSON shape a combination child returns. Tests replace its name text to make variants.
     */
    private static final String COMB = "[{\"combinationId\":101,\"combFiledName\":\"实际人民币\",\"combFiledNumber\":\"act_cny\","
            + "\"memberModels\":[{\"srcFiledNumber\":\"Scenario\",\"srcFiledName\":\"情景\",\"memberNumber\":\"Actual\",\"memberName\":\"实际\"},"
            + "{\"srcFiledNumber\":\"Currency\",\"srcFiledName\":\"币种\",\"memberNumber\":\"CNY\",\"memberName\":\"人民币\"}]}]";

    private HostView view;

    @BeforeEach
    void open() {
        Host.reset();
        view = Host.open("fsa_data_collection", null);
    }

    /** Chooses the model's source: the model and its org view picked in their lookup lists. */
    private void chooseModelSource() {
        view.setValue("datasrctype", "bcmParamSource");
        view.click("paramsrcname");
        HostView setting = Host.current();
        // Row 0 and then row 1 of paramvalue each open a lookup in which the first row is picked
        // and confirmed. The tests expect this to yield the source name 集团合并体系,法人组织视图.
        for (int row = 0; row < 2; row++) {
            setting.hyperLink("paramvalue", row);
            Host.current().selectRows("billlistap", 0);
            Host.current().click("btnok");
        }
        // Saving the setting form is what fills the collection's source name and its list of
        // source dimensions.
        setting.click("save");
    }

    private List<String> numbers(String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Acts as the current child form's reply. The JSON is converted as client data, returned to
     * the parent, and only then is the child closed.
     */
    private void returnFromChild(String json) {
        HostView child = Host.current();
        child.returnDataToParent(child.fromClient(JSON.parse(json)));
        child.close();
    }

    @Test
    void modelSourceListsItsDimensionsWithTheirFirstMember() {
        ComboEdit types = view.getControl("datasrctype");
        assertEquals(List.of("bcmParamSource", "fileParamSource"),
                types.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        view.click("paramsrcname");
        // Clicking paramsrcname before any datasrctype is set is refused with a message.
        assertEquals(List.of("message: 请先选择数据源类型。"), view.getMessages());

        chooseModelSource();

        assertEquals("集团合并体系,法人组织视图", view.getModel().getValue("paramsrcname"));
        assertEquals(List.of("Entity", "Account", "Year", "Period", "Scenario", "Currency", "Process", "AuditTrail"),
                numbers("datacolsrcfilter", "srcdimnumber"));
        assertEquals("G", view.getModel().getValue("srcdimdefault", 0));
    }

    @Test
    void addedFieldGoesBackToTheSourcesWithTheDefaultItHad() {
        chooseModelSource();
        view.click("addfield");
        assertEquals(List.of("message: 请选择需要添加的维度。"), view.getMessages());

        view.selectRows("datacolsrcfilter", 0);
        view.click("srcdimdefault");
        HostView members = Host.current();
        members.selectRows("treeentryentity", 1);
        members.click("btnok");
        // Tree row 1 of the member picker gives G1 as Entity's default before the field is added.
        assertEquals("G1", view.getModel().getValue("srcdimdefault", 0));
        view.click("addfield");
        assertEquals(List.of("Entity"), numbers("dataentryentity", "dimnumber"));
        // Adding moves Entity out of the sources, leaving 7 of the 8 rows.
        assertEquals(7, view.getModel().getEntryRowCount("datacolsrcfilter"));

        view.selectRows("dataentryentity", 0);
        view.itemClick("deletefield");
        assertEquals(0, view.getModel().getEntryRowCount("dataentryentity"));
        // Deleting the field puts Entity back as the last source row, index 7, with the G1 default
        // and its name 华东公司 kept.
        DynamicObject back = view.getModel().getEntryRowEntity("datacolsrcfilter", 7);
        assertEquals("Entity", back.getString("srcdimnumber"));
        assertEquals("G1", back.getString("srcdimdefault"));
        assertEquals("华东公司", back.getString("srcdimnamedefault"));
    }

    @Test
    void combinationMeasuresAreCreatedUpdatedAndDeleted() {
        chooseModelSource();
        view.selectRows("datacolsrcfilter", 2);
        view.click("createcombfield");
        // Row 2 is Year in the source order asserted earlier, and it is refused as a measure
        // dimension.
        assertEquals(List.of("tip: 财年 不可作为度量维，请重新选择。"), view.getMessages());
        view.itemClick("updatemeasure");
        // Messages pile up on the view, so this second tip is at index 1.
        assertEquals("tip: 数据集合字段中还没有组合度量属性。", view.getMessages().get(1));

        // Rows 4 and 5 are Scenario and Currency. The reply makes two combinations, act and cny,
        // and both sources leave the list, taking it from 8 rows to 6.
        view.selectRows("datacolsrcfilter", 4, 5);
        view.click("createcombfield");
        returnFromChild("[{\"combinationId\":101,\"combFiledName\":\"实际\",\"combFiledNumber\":\"act\",\"memberModels\":"
                + "[{\"srcFiledNumber\":\"Scenario\",\"srcFiledName\":\"情景\",\"memberNumber\":\"Actual\",\"memberName\":\"实际\"}]},"
                + "{\"combinationId\":102,\"combFiledName\":\"人民币\",\"combFiledNumber\":\"cny\",\"memberModels\":"
                + "[{\"srcFiledNumber\":\"Currency\",\"srcFiledName\":\"币种\",\"memberNumber\":\"CNY\",\"memberName\":\"人民币\"}]}]");
        assertEquals(List.of("act", "cny"), numbers("dataentryentity", "dimnumber"));
        assertEquals(List.of("Entity", "Account", "Year", "Period", "Process", "AuditTrail"), numbers("datacolsrcfilter", "srcdimnumber"));

        view.itemClick("updatemeasure");
        // updatemeasure reopens the combination child with customEchoMap keyed by the source
        // dimensions the combinations use.
        Map<?, ?> echo = (Map<?, ?>) Host.current().getFormShowParameter().getCustomParam("customEchoMap");
        assertEquals(Set.of("Scenario", "Currency"), echo.keySet());
        returnFromChild(COMB.replace("实际人民币", "实际本币"));
        // Returning one combination in place of two leaves a single field, renamed 实际本币.
        assertEquals(List.of("实际本币"), numbers("dataentryentity", "dimname"));

        view.selectRows("dataentryentity", 0);
        view.itemClick("deletefield");
        assertEquals(0, view.getModel().getEntryRowCount("datacolcombfields"));
        // Deleting the combination field empties datacolcombfields and returns Scenario and
        // Currency to the sources.
        assertTrue(numbers("datacolsrcfilter", "srcdimnumber").containsAll(List.of("Scenario", "Currency")));
    }

    @Test
    void sourceRowsLeftSelectedAfterACombinationKeepTheirSelection() {
        chooseModelSource();
        // Rows 6 and 7 are Process and AuditTrail, but the combination uses only Process, so
        // AuditTrail stays in the sources.
        view.selectRows("datacolsrcfilter", 6, 7);
        view.click("createcombfield");
        String process = "[{\"combinationId\":101,\"combFiledName\":\"过程\",\"combFiledNumber\":\"pr\",\"memberModels\":"
                + "[{\"srcFiledNumber\":\"Process\",\"srcFiledName\":\"过程\",\"memberNumber\":\"EIRpt\",\"memberName\":\"报表\"}]}]";
        returnFromChild(process);
        view.itemClick("updatemeasure");
        returnFromChild(process.replace("\"过程\",\"combFiledNumber", "\"过程2\",\"combFiledNumber"));
        assertEquals("过程2", view.getModel().getValue("combofieldfname", 0));
        view.click("addfield");
        // AuditTrail is still selected from before the combination, so addfield adds it without a
        // new selection, after the renamed 过程2.
        assertEquals(List.of("过程2", "审计线索"), numbers("dataentryentity", "dimname"));
    }

    @Test
    void anotherSourceTypeClearsTheSourceNameButTypedBlanksRevert() {
        chooseModelSource();
        view.setValue("paramsrcname", "  ");
        // Blanks typed over the source name are undone, and the earlier value comes back.
        assertEquals("集团合并体系,法人组织视图", view.getModel().getValue("paramsrcname"));
        view.setValue("datasrctype", "fileParamSource");
        // Changing datasrctype after a source is set asks for confirmation, and Yes clears
        // paramsrcname.
        view.answer(MessageBoxResult.Yes);
        assertNull(view.getModel().getValue("paramsrcname"));
    }

    @Test
    void savingChecksTheFieldsThenOffersToEnable() {
        chooseModelSource();
        view.setValue("number", "dc01");
        view.setValue("name", "销售收集");
        view.itemClick("customaddfield");
        view.setValue("dimnumber", "2023", 0);
        view.itemClick("bar_save");
        // All three checks report together, in this order: an all-digit dimnumber, no combination
        // measure, no source field.
        assertEquals(List.of("error: 数据集合的维度编码：2023 不能为纯数字。", "error: 请为数据集合添加组合度量属性。",
                "error: 请为数据集合添加维度源字段。"), view.getMessages());

        view.setValue("dimnumber", "memo", 0);
        view.selectRows("datacolsrcfilter", 0);
        view.click("addfield");
        // After Entity is added the source list shifts up by one. Rows 3 and 4 are then Scenario
        // and Currency, the two members COMB uses.
        view.selectRows("datacolsrcfilter", 3, 4);
        view.click("createcombfield");
        returnFromChild(COMB);
        view.itemClick("bar_save");
        assertEquals("保存成功，是否马上启用？", view.getConfirmMessage());
        view.answer(MessageBoxResult.Yes);

        Object pk = view.getModel().getDataEntity().getPkValue();
        // Yes on the enable prompt saves enable as "1" in the store, not only on the open view.
        assertEquals("1", DataStore.get().load("fsa_data_collection", pk).getString("enable"));
    }

    @Test
    void fieldParametersAreKeptOnTheClickedRow() {
        view.itemClick("customaddfield");
        view.itemClick("custommeasure");
        view.hyperLink("dimsetup", 1);
        HostView setting = Host.current();
        // Row 1 is the custom measure row. In its setup form, row 0 starts at 255, and -1 there is
        // refused as not an integer of 0 or more.
        assertEquals("255", String.valueOf(setting.getModel().getValue("paramvalue", 0)));
        setting.setValue("paramvalue", "-1", 0);
        setting.click("save");
        assertEquals(List.of("tip: 字段长度的参数值应为大于等于0的整数"), setting.getMessages());
        setting.setValue("paramvalue", "30", 0);
        setting.setValue("paramvalue", "无", 1);
        setting.click("save");

        view.getModel().setEntryCurrentRowIndex("dataentryentity", 1);
        // Parameters are kept on the row that was clicked. Row 1 holds both, sorted here because
        // their order is not checked, and row 0 holds none.
        assertEquals(List.of("DefaultValue", "length"), numbers("subentryentity", "paramnumber").stream().sorted()
                .collect(Collectors.toList()));
        assertEquals(0, view.getModel().getEntryRowEntity("dataentryentity", 0).getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void fileColumnsBecomeTypedSourcesAndTheRecordReopensWithOnePreview(@TempDir Path dir) throws IOException {
        Path csv = Files.writeString(dir.resolve("sales.csv"), "org,day,amount,qty\nA01,2023-01-01,12.5,3\n");
        view.setValue("datasrctype", "fileParamSource");
        view.click("paramsrcname");
        HostView setting = Host.current();
        setting.hyperLink("paramvalue", 0);
        ((AttachmentPanel) Host.current().getControl("attachmentpanelap")).upload(csv);
        Host.current().click("btnok");
        setting.click("save");
        // There is one source row per CSV column in header order (org, day, amount, qty), with the
        // type and data type codes the form gives each.
        assertEquals(List.of("1", "0", "2", "2"), numbers("datacolsrcfilter", "srcdimtype"));
        assertEquals(List.of("5", "0", "2", "3"), numbers("datacolsrcfilter", "srcdimdatatype"));

        view.setValue("number", "sales01");
        view.selectRows("datacolsrcfilter", 0, 2);
        view.click("addfield");
        view.itemClick("bar_save");
        // No declines the enable prompt, and the saved record is then reopened for edit.
        view.answer(MessageBoxResult.No);
        HostView edited = Host.edit("fsa_data_collection", view.getModel().getDataEntity().getPkValue());

        // Reopening gives exactly one child page under the edit view, and both added fields, org
        // and amount, come back.
        assertEquals(1, Host.pages().stream().filter(p -> p.getParentView() == edited).count());
        assertEquals(2, edited.getModel().getEntryRowCount("dataentryentity"));
    }

    @Test
    void collectionUsedBySyncParameterOpensLocked() {
        DynamicObject col = BusinessDataServiceHelper.newDynamicObject("fsa_data_collection");
        col.set("number", "dc01");
        DataStore.get().save(new DynamicObject[]{col});
        HostView free = Host.edit("fsa_data_collection", col.getPkValue());
        // A collection that no sync parameter references opens with no enable change on bar_save.
        assertEquals(null, free.getEnableChanges().get("bar_save"));

        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("fsa_syncparam");
        param.set("datacollection", col.getPkValue());
        DataStore.get().save(new DynamicObject[]{param});
        HostView used = Host.edit("fsa_data_collection", col.getPkValue());
        // Once a sync parameter points at the collection, reopening it disables both saving and
        // the source type.
        assertEquals(Boolean.FALSE, used.getEnableChanges().get("bar_save"));
        assertEquals(Boolean.FALSE, used.getEnableChanges().get("datasrctype"));
    }
}
