/*
 * Drives the data scheme form through a test host and checks the model, client messages and
 * DataStore records after each action. Each test resets the host, builds fresh report data and
 * then opens or edits a scheme page. It clicks, sets values and answers confirm boxes on the
 * HostView. The cases are saving and enabling a new scheme, rows added for newly enabled sync
 * parameters, the confirm before switching or clearing the collection, a fetch that keeps the
 * progress bar running until a version is saved, and a history-version filter that reaches the
 * preview and the board.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.QingRun;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.fsa.utils.FSADataversionUtils;

class FSADataSchemeFormPluginTest {
    private ReportTestData data;

    /**
     * Runs before each test: the host is reset before a new ReportTestData is built, and the tests
     * read its collectionId, schemeId and syncParamId and its NEW and OLD versions.
     */
    @BeforeEach
    void reset() {
        Host.reset();
        data = new ReportTestData();
    }

    @Test
    void aNewSchemeTakesItsCollectionsParametersVersionsAndFieldsAndIsEnabledAfterSave() {
        HostView view = Host.open("fsa_data_scheme", null);
        // Checking data before the scheme has ever been saved yields just the tip asking to save
        // the scheme information first.
        view.itemClick("check_data");
        assertEquals(List.of("tip: 请先保存数据方案信息。"), view.getMessages());

        view.setValue("number", "S2");
        // Choosing the collection fills one data entry row whose version is NEW and three output
        // field rows, and it disables if_hierarchy on the third field row.
        view.setValue("data_collection", data.collectionId);
        assertEquals(1, view.getModel().getEntryRowCount("data_entry"));
        assertEquals(String.valueOf(ReportTestData.NEW), view.getModel().getValue("data_version", 0));
        assertEquals(3, view.getModel().getEntryRowCount("output_fields_entry"));
        assertEquals(Boolean.FALSE, view.getEnableChanges().get("if_hierarchy#2"));
        view.selectRows("data_entry", 0);
        // The id is still 0 after saveandqing, so that button did not save the new scheme; only
        // the save operation below gives it an id.
        view.itemClick("saveandqing");
        assertEquals(0L, view.getModel().getValue("id"));

        view.invokeOperation("save");
        assertEquals("保存成功，是否马上启用？", view.getConfirmMessage());
        // Answering Yes to the prompt to enable right away stores enable as "1" on the record
        // loaded by the new id.
        view.answer(MessageBoxResult.Yes);
        Object id = view.getModel().getValue("id");
        assertEquals("1", DataStore.get().load("fsa_data_scheme", id).getString("enable"));
    }

    @Test
    void reopeningAddsRowsOfNewlyEnabledParametersAndSwitchingTheCollectionAsksFirst() {
        // An enabled parameter P2 on the same collection and a second collection C2 are saved
        // before the scheme is reopened.
        DynamicObject p2 = BusinessDataServiceHelper.newDynamicObject("fsa_syncparam");
        p2.set("number", "P2");
        p2.set("enable", "1");
        p2.set("datacollection", data.collectionId);
        DynamicObject c2 = BusinessDataServiceHelper.newDynamicObject("fsa_data_collection");
        c2.set("number", "C2");
        SaveServiceHelper.save(new DynamicObject[]{p2, c2});

        HostView view = Host.edit("fsa_data_scheme", data.schemeId);
        // The edited scheme shows two rows, its saved one plus one for P2, and saving persists
        // P2's row as the second entry row.
        assertEquals(2, view.getModel().getEntryRowCount("data_entry"));
        view.invokeOperation("save");
        DynamicObjectCollection rows = DataStore.get().load("fsa_data_scheme", data.schemeId).getDynamicObjectCollection("data_entry");
        assertEquals(p2.getPkValue(), rows.get(1).getDynamicObject("data_sync_param").getPkValue());

        // Switching to C2 asks first: No keeps the old data_collection_id, and Yes on a second
        // switch empties the data entry.
        view.setValue("data_collection", c2.getPkValue());
        view.answer(MessageBoxResult.No);
        assertEquals(data.collectionId, view.getModel().getValue("data_collection_id"));
        view.setValue("data_collection", c2.getPkValue());
        view.answer(MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("data_entry"));
    }

    @Test
    void clearingTheCollectionOfANewSchemeAsksFirstAndThenEmptiesItsRows() {
        HostView view = Host.open("fsa_data_scheme", null);
        view.setValue("data_collection", data.collectionId);
        view.setValue("data_collection", null);
        // Clearing the collection shows the same confirm as switching it, and Yes empties both the
        // data rows and the output field rows.
        assertEquals("切换数据集合，将清空数据集合展示输出设置的内容，是否确认操作？", view.getConfirmMessage());
        view.answer(MessageBoxResult.Yes);
        assertEquals(0, view.getModel().getEntryRowCount("data_entry"));
        assertEquals(0, view.getModel().getEntryRowCount("output_fields_entry"));
    }

    @Test
    void aFetchKeepsTheProgressRunningUntilANewVersionArrives() {
        HostView view = Host.edit("fsa_data_scheme", data.schemeId);
        view.selectRows("data_entry", 0);
        view.itemClick("fetch_data");
        // The fetch dialog receives the selected row's sync parameter id as its syncparam_id
        // custom parameter.
        HostView fetch = Host.current();
        assertEquals(data.syncParamId, fetch.getFormShowParameter().getCustomParam("syncparam_id"));
        // Returning "started" and closing the dialog leaves the bar running on the next tick,
        // because no new version has been saved yet.
        fetch.returnDataToParent("started");
        fetch.close();
        ProgressBar bar = view.getControl("progressbarap");
        bar.tick();
        assertTrue(bar.isRunning());

        // Saving version 20240301000000 for that parameter stops the bar on the next tick and
        // writes the version into row 0 as a string.
        FSADataversionUtils.saveVersion(data.syncParamId, 20240301000000L, Map.of());
        bar.tick();
        assertFalse(bar.isRunning());
        assertEquals("20240301000000", view.getModel().getValue("data_version", 0));
    }

    @Test
    void aRowsHistoryVersionFilterPicksItsVersionAndReachesPreviewAndBoardAfterSave() {
        HostView view = Host.edit("fsa_data_scheme", data.schemeId);
        view.selectRows("data_entry", 0);
        view.click("data_version");
        HostView history = Host.current();
        // The history dialog returns a filter that does not use the latest version and bans NEW,
        // so row 0 takes OLD, and saveandqing on the edited scheme stores OLD.
        history.returnDataToParent("{\"useLatestVersion\":false,\"banVersionSet\":[" + ReportTestData.NEW + "]}");
        history.close();
        assertEquals(String.valueOf(ReportTestData.OLD), view.getModel().getValue("data_version", 0));
        view.itemClick("saveandqing");
        assertEquals(String.valueOf(ReportTestData.OLD), DataStore.get().load("fsa_data_scheme", data.schemeId)
                .getDynamicObjectCollection("data_entry").get(0).getString("data_version"));

        view.itemClick("check_data");
        HostView preview = Host.current();
        // The preview receives the table number fsa_gdt_rpt1 and the banned versions as
        // disable_versions.
        assertEquals("fsa_gdt_rpt1", preview.getFormShowParameter().getCustomParam("number"));
        assertEquals("[" + ReportTestData.NEW + "]", preview.getFormShowParameter().getCustomParam("disable_versions").toString());

        view.itemClick("qing_provider");
        // QingRun runs the board page with 10 as its argument; entries 4 to 6 of its output are
        // the three data rows, each carrying version 20240101000000.
        List<String> board = QingRun.run(Host.current(), 10);
        assertEquals(List.of("  [G11, 1001, 1.5, 20240101000000]", "  [G11, 1122, 2, 20240101000000]",
                "  [G12, 1001, 3, 20240101000000]"), board.subList(4, 7));

        // After switching to user 100000000002, the board button only adds the tip saying the user
        // has no permission for the analysis board.
        RequestContext.get().setCurrUserId(100_000_000_002L);
        view.itemClick("qing_provider");
        assertEquals("tip: 您没有轻分析看板的权限。", view.getMessages().get(view.getMessages().size() - 1));
    }
}
