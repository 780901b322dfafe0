/*
 * Drives the easy mode wizard page from choosing a model and template through dimension members,
 * the table step and the fetch, up to the preview and the board. Each test resets the host and
 * opens a new wizard. The helpers toTableStep, addEntities and pickEntities chain the clicks that
 * reach the table step, and step reads the current tab of wizard_tabap to tell where the wizard
 * stands. Fetch tests wait for the task manager to go idle, then tick the progress bar and inspect
 * status text, confirm messages and the records left in the DataStore. This includes what is
 * rolled back on cancel, on close and when the table cannot be built.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.host.DataStore;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.QingRun;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.disf.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.data.fsa.engine.task.status.FSAWorkTaskStatusConsumer;
import kd.data.fsa.formplugin.util.FSAWriteBackQueryInfoWorkService;

class FSAEasyModeWizardTest {
    private HostView wizard;

    @BeforeEach
    void open() {
        Host.reset();
        wizard = Host.open("fsa_easy_mode", null);
    }

    /**
     * The current tab key of wizard_tabap names the wizard step, such as choose_data_source,
     * data_dimension_config, table_confirm or data_fetch.
     */
    private String step() {
        return ((Tab) wizard.getControl("wizard_tabap")).getCurrentTab();
    }

    /**
     * Only the last client message is read, so tips from earlier clicks don't affect later checks.
     */
    private String lastMessage() {
        return wizard.getMessages().get(wizard.getMessages().size() - 1);
    }

    /** Model MC01, template BS01, the Entity members 上海公司 and 杭州公司: the wizard stands on the table step. */
    private void toTableStep() {
        wizard.setValue("module", 5_000_000_001L);
        wizard.selectRows("billlistap", 0);
        wizard.click("btn_next");
        // The two entity members go on row 0 of dimension_entry; without them, next stops with the
        // tip that the organization is required each time.
        addEntities("5000010003", "5000010004");
        wizard.click("btn_next");
    }

    private void addEntities(String... ids) {
        // Selects row 0 of dimension_entry and clicks add, which opens the member F7 that
        // pickEntities fills.
        wizard.selectRows("dimension_entry", 0);
        wizard.itemClick("add");
        pickEntities(ids);
    }

    private void pickEntities(String... ids) {
        // Selects the given node ids in the F7 tree, sets the range combo to "10", moves them
        // across with addoneb and confirms with btnok.
        HostView f7 = Host.current();
        ((TreeView) f7.getControl("membertreeap")).selectNodes(List.of(ids));
        f7.setValue("memrangdecombo", "10");
        f7.click("addoneb");
        f7.click("btnok");
    }

    @Test
    void aWholeRunFetchesTheTemplateIntoANewTableAndPreviewsIt() throws InterruptedException {
        // Next refuses each missing choice in order: model, then template, then organization view,
        // with cslscheme cleared first to reach the last check.
        wizard.click("btn_next");
        assertEquals("tip: 请先选择体系。", lastMessage());
        wizard.setValue("module", 5_000_000_001L);
        wizard.click("btn_next");
        assertEquals("tip: 请先选择模板。", lastMessage());
        wizard.selectRows("billlistap", 0);
        wizard.setValue("cslscheme", null);
        wizard.click("btn_next");
        assertEquals("tip: 请先选择组织视图。", lastMessage());
        wizard.setValue("cslscheme", 5_000_000_201L);
        wizard.click("btn_next");
        assertEquals("data_dimension_config", step());
        // currency_number defaults to CNY on the dimension step, and clearing currency_name clears
        // it too, which gives the tip that report currency and data range are required.
        assertEquals("CNY", wizard.getModel().getValue("currency_number"));
        wizard.click("btn_next");
        assertEquals("tip: 组织 为每次必填项，请新增维度成员过滤条件。", lastMessage());
        wizard.setValue("currency_name", null);
        assertNull(wizard.getModel().getValue("currency_number"));
        wizard.click("btn_next");
        assertEquals("tip: “报告币币别”和“包括的数据范围”是必填项", lastMessage());

        // Back on the first step, the full path with two entities gives eleven preview columns:
        // organization, account, and three months for each of three items.
        wizard.click("btn_previous");
        assertEquals("choose_data_source", step());
        toTableStep();
        assertEquals("table_confirm", step());
        assertEquals(List.of("组织", "科目", "货币资金_1月", "货币资金_2月", "货币资金_3月", "应收账款_1月", "应收账款_2月",
                "应收账款_3月", "应付账款_1月", "应付账款_2月", "应付账款_3月"),
                wizard.getClientProxy().getColumns().get("table_preview_entry"));
        // A valid table number moves to data_fetch and saves exactly one data scheme.
        wizard.setValue("tablenumber", "bs01_easy");
        wizard.click("btnok");
        assertEquals("data_fetch", step());
        assertEquals(1, DataStore.get().query("fsa_data_scheme", null).size());

        // Waits up to 10000 ms for the fetch task before one tick reads its result into statustext
        // and execution_info.
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(10_000L));
        ((ProgressBar) wizard.getControl("progressbarap")).tick();
        assertEquals("取数已完成。", wizard.getModel().getValue("statustext"));
        // the column members are matched by their dimension's number: every cell is merged, none ignored
        assertEquals("已读取：18条，成功合并写入：6条，已忽略：0条，层级补齐：10条，共存入数据表：16条",
                wizard.getModel().getValue("execution_info"));
        // Once the fetch has finished, cancel, even after Yes, only gives the tip that it can no
        // longer be cancelled.
        wizard.click("cancel");
        wizard.answer(MessageBoxResult.Yes);
        assertEquals("tip: 取数已完成，无法取消。", lastMessage());

        wizard.click("btn_next");
        // Next opens fsa_easymode_preview on fsa_gdt_ plus the table number; refresh gives 7
        // report lines, one of them the Shanghai company's cash row with 101, 102 and 103.
        HostView preview = Host.current();
        assertEquals("fsa_easymode_preview", preview.getFormShowParameter().getFormId());
        assertEquals("fsa_gdt_bs01_easy", preview.getFormShowParameter().getCustomParam("number"));
        preview.invokeOperation("refresh");
        assertEquals(7, preview.getReportLines().size());
        assertTrue(preview.getReportLines().stream().anyMatch(l -> l.endsWith(" | 上海公司 | 货币资金 | 101 | 102 | 103")));
        // btncancel closes the wizard page here without a confirm being answered.
        wizard.click("btncancel");
        assertNull(Host.page(wizard.getPageId()));
    }

    @Test
    void theBoardOnTheSchemeTheWizardWroteGivesTheTablesRows() throws InterruptedException {
        toTableStep();
        wizard.click("btnok");
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(10_000L));
        // enter_scheme opens the scheme the wizard wrote, and the board over its first row gives
        // 16 data lines, the same count execution_info reports as stored in the whole-run test.
        wizard.click("enter_scheme");
        Host.current().selectRows("data_entry", 0);
        Host.current().itemClick("qing_provider");
        List<String> board = QingRun.run(Host.current(), 100);
        assertEquals(16, board.stream().filter(l -> l.startsWith("  [")).count());
        assertTrue(board.stream().anyMatch(l -> l.startsWith("  [G11, 1001, 101, 102, 103, ")));
    }

    @Test
    void theTableStepChecksTheNumberAgainstTheBuiltEntityAndTheWizardStepsBackAndCancels() {
        toTableStep();
        // BS-01 breaks the rule of lower-case letters, digits and underscores, so the number tip
        // is shown and the step does not move on.
        wizard.setValue("tablenumber", "BS-01");
        wizard.click("btnok");
        assertEquals("tip: 数据表编码只能包含小写字母、数字和下划线，且字符数小于19。请重新输入", lastMessage());
        // a table of that number exists as the entity built from it
        FormMeta.register(JSON.parseObject("{\"id\": \"fsa_gdt_bs01_dup\"}"));
        // bs01_dup maps to fsa_gdt_bs01_dup, which FormMeta now holds, so the duplicate tip
        // follows.
        wizard.setValue("tablenumber", "bs01_dup");
        wizard.click("btnok");
        assertEquals("tip: 已存在数据表编码相同的数据表，请重新输入", lastMessage());

        // Each previous click goes back one step, from the table step to the dimension step and
        // then to choosing the data source.
        wizard.click("btn_previous");
        assertEquals("data_dimension_config", step());
        wizard.click("btn_previous");
        assertEquals("choose_data_source", step());
        // closing the form asks as the cancel button does
        wizard.close();
        assertEquals("检测到您有更改的内容，是否直接退出，若退出，将丢失这些更改。", wizard.getConfirmMessage());
        // No keeps the page open, and btncancel then asks again; Yes closes the page and no sync
        // parameter has been saved.
        wizard.answer(MessageBoxResult.No);
        assertEquals(wizard, Host.page(wizard.getPageId()));
        wizard.click("btncancel");
        wizard.answer(MessageBoxResult.Yes);
        assertNull(Host.page(wizard.getPageId()));
        assertTrue(DataStore.get().query("fsa_syncparam", null).isEmpty());
    }

    @Test
    void aFetchErrorLinksToTheDataScheme() throws InterruptedException {
        toTableStep();
        wizard.click("btnok");
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(10_000L));
        // Builds a status for the wizard's task id read from pageCacheTaskId, ends it as failed
        // with a message and feeds it to the status consumer; the next tick shows that message as
        // status text and a confirm with a redirect_scheme link.
        IDataSimpleWorkTaskStatisticStatus failed = new IDataSimpleWorkTaskStatisticStatus(
                Long.valueOf(wizard.getPageCache().get("pageCacheTaskId")));
        failed.end(true, "多维库连接失败");
        FSAWorkTaskStatusConsumer.getInstance().consume(failed);
        ((ProgressBar) wizard.getControl("progressbarap")).tick();
        assertEquals("多维库连接失败", wizard.getModel().getValue("statustext"));
        assertEquals("取数时发生错误。[点击此处: redirect_scheme]跳转到当前数据方案", wizard.getConfirmMessage());
        // Following the link opens the data scheme form and closes the wizard.
        wizard.answerLink("redirect_scheme");
        assertEquals("fsa_data_scheme", Host.current().getFormShowParameter().getFormId());
        assertNull(Host.page(wizard.getPageId()));
    }

    @Test
    void cancellingARunningFetchDeletesWhatTheWizardWroteAndStepsBack() throws InterruptedException {
        toTableStep();
        wizard.setValue("tablenumber", "bs01_cancel");
        wizard.click("btnok");
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(10_000L));
        // The status has statistics points but no end, so cancel is accepted: Yes returns to
        // table_confirm and removes the collection, parameter, scheme and sync task, and no entity
        // fsa_gdt_bs01_cancel is registered.
        IDataSimpleWorkTaskStatisticStatus running = new IDataSimpleWorkTaskStatisticStatus(
                Long.valueOf(wizard.getPageCache().get("pageCacheTaskId")));
        running.addTaskStatisticsPoints(1, 2);
        FSAWorkTaskStatusConsumer.getInstance().consume(running);
        wizard.click("cancel");
        wizard.answer(MessageBoxResult.Yes);
        assertEquals("table_confirm", step());
        for (String entity : List.of("fsa_data_collection", "fsa_syncparam", "fsa_data_scheme", "fsa_rptdata_synctask")) {
            assertTrue(DataStore.get().query(entity, null).isEmpty(), entity);
        }
        assertNull(FormMeta.find("fsa_gdt_bs01_cancel"));
    }

    @Test
    void closingAtOnceAfterTheFetchStartsRollsBackAndLeavesNoLogOrTable() throws InterruptedException {
        toTableStep();
        wizard.setValue("tablenumber", "bs01_close");
        // The fetch is submitted and the wizard closed with Yes while PoolBlocker is open; after
        // it closes and the pool goes idle, the test expects no log, task, parameter, version or
        // fsa_gdt_bs01_close entity.
        try (PoolBlocker busy = PoolBlocker.submit()) {
            // the fetch waits in the pool's queue: nothing of it has run yet
            wizard.click("btnok");
            wizard.close();
            wizard.answer(MessageBoxResult.Yes);
        }
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(10_000L));
        assertNull(Host.page(wizard.getPageId()));
        for (String entity : List.of("fsa_rptdata_synclog", "fsa_rptdata_synctask", "fsa_syncparam", "fsa_dataversion")) {
            assertTrue(DataStore.get().query(entity, null).isEmpty(), entity);
        }
        assertNull(FormMeta.find("fsa_gdt_bs01_close"));
    }

    @Test
    void aConfirmedTemplateChangeClearsTheLaterStepsOnce() {
        wizard.setValue("module", 5_000_000_001L);
        wizard.selectRows("billlistap", 0);
        wizard.click("btn_next");
        wizard.click("btn_previous");
        // Picking another template after having gone one step forward asks first, and Yes clears
        // the later steps.
        wizard.selectRows("billlistap", 1);
        assertEquals("模板选择改变将清空下一页数据，是否继续？", wizard.getConfirmMessage());
        wizard.answer(MessageBoxResult.Yes);
        wizard.click("btn_next");
        // One entity is added, then previous and next return to the dimension step; one member
        // filter row remains on row 0, so the clear ran only once.
        addEntities("5000010003");
        wizard.click("btn_previous");
        wizard.click("btn_next");
        wizard.getModel().setEntryCurrentRowIndex("dimension_entry", 0);
        assertEquals(1, wizard.getModel().getEntryRowCount("member_filter_entry"));
    }

    @Test
    void theCatalogSearchWrapsAroundToTheFirstMatch() {
        // Searching the catalog before a model is chosen only gives the tip to choose one.
        wizard.search("searchap", "全部");
        assertEquals("tip: 请先选择体系。", lastMessage());
        wizard.setValue("module", 5_000_000_001L);
        TreeView tree = wizard.getControl("templatecatalog");
        // With node 5000000302 clicked, the search followed by imagedown moves focus to
        // 5000000301, wrapping round to the first match.
        tree.clickNode("5000000302");
        wizard.search("searchap", "全部");
        wizard.click("imagedown");
        assertEquals("5000000301", tree.getTreeState().getFocusNodeId());
    }

    @Test
    void aScenarioTemplateFillsAndLocksItsScenarioRowAndEntityZeroOffersEveryMember() {
        wizard.setValue("module", 5_000_000_001L);
        // Setting scenario before choosing template 1 puts the Scenario dimension on row 0 with
        // two member filter rows, and a click on that row disables add.
        wizard.setValue("scenario", "5000010402");
        wizard.selectRows("billlistap", 1);
        wizard.click("btn_next");
        assertEquals("Scenario", wizard.getModel().getValue("dimnumber", 0));
        wizard.getModel().setEntryCurrentRowIndex("dimension_entry", 0);
        assertEquals(2, wizard.getModel().getEntryRowCount("member_filter_entry"));
        ((EntryGrid) wizard.getControl("dimension_entry")).rowClick(0);
        assertEquals(Boolean.FALSE, wizard.getEnableChanges().get("add"));

        wizard.selectRows("dimension_entry", 1);
        // The entity row's F7 opens without filterParamCollection, so no member filter is passed
        // to it.
        wizard.itemClick("add");
        assertNull(Host.current().getFormShowParameter().getCustomParam("filterParamCollection"));
        pickEntities("5000010003");
        wizard.click("btn_next");
        // On the table step, the F7 for page dimension row 1 also opens without
        // filterParamCollection.
        wizard.selectRows("pagedim_entry", 1);
        wizard.click("pagedim_member");
        // the template's Entity page member 0 stands for every member, as on the dimension step
        assertNull(Host.current().getFormShowParameter().getCustomParam("filterParamCollection"));
    }

    @Test
    void eachUsersWizardRecordsThatUserAsCreatorAndModifier() throws InterruptedException {
        toTableStep();
        wizard.setValue("tablenumber", "bs01_first");
        wizard.click("btnok");
        // Switches the current user before opening a second wizard; each of the collection,
        // parameter and scheme entities then shows both users as creators and as modifiers across
        // its records.
        RequestContext.get().setCurrUserId(100_000_000_002L);
        wizard = Host.open("fsa_easy_mode", null);
        toTableStep();
        wizard.setValue("tablenumber", "bs01_second");
        wizard.click("btnok");
        assertEquals("data_fetch", step());
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(10_000L));
        for (String entity : List.of("fsa_data_collection", "fsa_syncparam", "fsa_data_scheme")) {
            for (String user : List.of("creator", "modifier")) {
                assertEquals(Set.of(100_000_000_001L, 100_000_000_002L), DataStore.get().query(entity, null).stream()
                        .map(r -> r.getLong(user)).collect(Collectors.toSet()), entity + " " + user);
            }
        }
    }

    @Test
    void aTableThatCannotBeCreatedLeavesNoSyncParameter() {
        toTableStep();
        // Reads the EasyModel that the wizard caches as JSON under easyModel, changes its table
        // name and number, and calls the write-back service with it directly.
        FSAEasyModelBusFormPlugin.EasyModel easyModel = JSON.parseObject(wizard.getPageCache().get("easyModel"),
                FSAEasyModelBusFormPlugin.EasyModel.class);
        easyModel.setTableName("资产负债表");
        // a number the table builder refuses
        easyModel.setTableNumber("bs-01");
        assertThrows(KDBizException.class, () -> FSAWriteBackQueryInfoWorkService.getInstance().reWriteDataInfo(easyModel));
        // After the KDBizException, no collection, sync parameter, sync task or sync log has been
        // left behind.
        for (String entity : List.of("fsa_data_collection", "fsa_syncparam", "fsa_rptdata_synctask", "fsa_rptdata_synclog")) {
            assertTrue(DataStore.get().query(entity, null).isEmpty(), entity);
        }
    }

    @Test
    void aPresetPageDimensionWithoutMembersPassesTheTableCheck() throws InterruptedException {
        wizard.setValue("module", 5_000_000_001L);
        wizard.selectRows("billlistap", 2);
        wizard.click("btn_next");
        // the Scenario row of template CF01 turned from required to preset, left without members
        wizard.setValue("filtermode", "1", 0);
        // Only the entity row gets a member; page dimension row 0 stays without a member, and the
        // table step still moves on to data_fetch.
        wizard.selectRows("dimension_entry", 1);
        wizard.itemClick("add");
        pickEntities("5000010003");
        wizard.click("btn_next");
        assertNull(wizard.getModel().getValue("pagedim_member", 0));
        wizard.setValue("tablenumber", "cf01_preset");
        wizard.click("btnok");
        assertEquals("data_fetch", step());
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(10_000L));
    }
}
