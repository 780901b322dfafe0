/*
 * Drives the dynamic data preview of table fsa_gdt_rpt1, filled by ReportTestData, through the
 * test host. Opening builds one filter row per dimension, with the version row first. Refresh runs
 * the query, and the report shows the newest version's row for each key, with member names in
 * place of numbers. The tests cover moving filter rows, paging, the version and member pickers,
 * reset, a missing table, the live progress of a running fetch whose version then joins the
 * enabled list, and a zipped CSV export.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.disf.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;

class FSAReportDataViewPluginTest {
    /**
     * Every rendered report starts with this header, even one with no data rows, as the paging
     * test checks.
     */
    private static final String HEAD = "版本(version) | 组织(Entity) | 科目(Account) | 金额(amount)";
    private HostView view;

    @BeforeEach
    void open() {
        Host.reset();
        ReportTestData data = new ReportTestData();
        view = Host.open("fsa_dynamicdatapreview", Map.of("number", "fsa_gdt_rpt1",
                "rptdatasyncparam", data.syncParamId, "use_latest_version", false));
    }

    @Test
    void opensWithTheVersionAndDimensionFiltersAndShowsTheNewestRowPerKeyWithMemberNames() {
        assertEquals(3, view.getModel().getEntryRowCount("filterentry"));
        // The version filter opens with both versions, newest first, as an array-like string.
        assertEquals("[20240201000000,20240101000000]", view.getModel().getValue("membernumber_filter", 0));
        assertEquals("Account", view.getModel().getValue("dimension_number", 2));

        view.invokeOperation("refresh");

        // Four data rows sorted by version, newest first: each Entity and Account pair appears
        // once, with the amount from its newest version shown to four decimals.
        assertEquals(List.of(HEAD,
                "20240201000000 | 上海公司 | 货币资金 | 10.0000",
                "20240201000000 | 杭州公司 | 应收账款 | 20.0000",
                "20240101000000 | 上海公司 | 应收账款 | 2.0000",
                "20240101000000 | 杭州公司 | 货币资金 | 3.0000"), view.getReportLines());
        assertEquals(4, view.getModel().getValue("totalrows"));
    }

    @Test
    void aFilterRowMovedAboveTheVersionKeepsItsMembersAndTheVersionStillFilters() {
        // The Entity row gets G11 and is moved above the version row; the value moves with the
        // row, and refresh then gives the header plus two data rows, so both filters still apply.
        view.getModel().setValue("membernumber_filter", "G11", 1);
        view.selectRows("filterentry", 1);
        view.invokeOperation("moveentryup");
        assertEquals("Entity", view.getModel().getValue("dimension_number", 0));
        assertEquals("G11", view.getModel().getValue("membernumber_filter", 0));
        view.invokeOperation("refresh");
        assertEquals(3, view.getReportLines().size());
    }

    @Test
    void aPreviewOfATableThatDoesNotExistSaysSoAndQueriesNothing() {
        // The preview of the missing table reuses the sync parameter of the main view.
        HostView missing = Host.open("fsa_dynamicdatapreview", Map.of("number", "fsa_gdt_none", "rptdatasyncparam",
                view.getFormShowParameter().getCustomParam("rptdatasyncparam")));
        assertEquals(List.of("tip: 无法找到数据源实体对象[fsa_gdt_none]"), missing.getMessages());
        missing.invokeOperation("refresh");
        // Refresh on a missing table renders nothing, not even the header.
        assertEquals(List.of(), missing.getReportLines());
    }

    @Test
    void pagesStayWithinTheResultAndAnEmptyResultFallsBackToPageOne() {
        view.invokeOperation("refresh");
        // With three rows per page, four results make two pages: previous is disabled on page 1,
        // and page 2 holds only the last row with next disabled.
        view.setValue("pagerows", "3");
        view.click("previouspage");
        assertEquals(Boolean.FALSE, view.getEnableChanges().get("previouspage"));

        view.click("nextpage");
        assertEquals(2, view.getModel().getValue("pageindex"));
        assertEquals(List.of(HEAD, "20240101000000 | 杭州公司 | 货币资金 | 3.0000"), view.getReportLines());
        assertEquals(Boolean.FALSE, view.getEnableChanges().get("nextpage"));

        // A member that matches nothing empties the result; the page index falls back to 1 and
        // only the header remains.
        view.getModel().setValue("membername_filter", "无", 1);
        view.getModel().setValue("membernumber_filter", "NONE", 1);
        view.invokeOperation("refresh");
        assertEquals(1, view.getModel().getValue("pageindex"));
        assertEquals(List.of(HEAD), view.getReportLines());
    }

    @Test
    void chosenVersionsAndMembersFilterTheQueryAndResetClearsThem() {
        // The current filter row decides which picker opens: row 0, the version row, opens
        // fsa_versionfilter and row 1 opens fsa_mulmemberf7base.
        view.getModel().setEntryCurrentRowIndex("filterentry", 0);
        view.click("membername_filter");
        HostView versions = Host.current();
        assertEquals("fsa_versionfilter", versions.getFormShowParameter().getFormId());
        // The version picker returns an array-like string and the member picker a set of member
        // infos; each is returned and the picker closed, which fills the matching filter row.
        versions.returnDataToParent("[20240101000000]");
        versions.close();

        view.getModel().setEntryCurrentRowIndex("filterentry", 1);
        view.click("membername_filter");
        HostView members = Host.current();
        assertEquals("fsa_mulmemberf7base", members.getFormShowParameter().getFormId());
        OlapServerDimMemberMetaInfo g12 = new OlapServerDimMemberMetaInfo();
        g12.setNumber("G12");
        g12.setName("杭州公司");
        members.returnDataToParent(new HashSet<>(List.of(g12)));
        members.close();
        view.invokeOperation("refresh");

        assertEquals("杭州公司", view.getModel().getValue("membername_filter", 1));
        // Version 20240101000000 together with member G12 leaves a single data row, and the row
        // shows the member's name.
        assertEquals(List.of(HEAD, "20240101000000 | 杭州公司 | 货币资金 | 3.0000"), view.getReportLines());

        // Reset clears the member numbers of both filter rows.
        view.itemClick("reset");
        assertNull(view.getModel().getValue("membernumber_filter", 0));
        assertNull(view.getModel().getValue("membernumber_filter", 1));
    }

    @Test
    void aRunningFetchShowsItsProgressAndItsVersionJoinsThePreviewWhenItEnds() {
        // Builds a processing task for a new version and puts its progress, 25 points done of 100,
        // into the distributed cache where the preview reads it.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("fsa_rptdata_synctask");
        task.set("rptdatasyncparam", view.getFormShowParameter().getCustomParam("rptdatasyncparam"));
        task.set("status", FSAStatusEnum.PROCESSING.getCodeString());
        task.set("version", "20240301000000");
        SaveServiceHelper.save(new DynamicObject[]{task});
        IDataSimpleWorkTaskStatisticStatus status = new IDataSimpleWorkTaskStatisticStatus(task.getLong("id"));
        status.addTaskStatisticsPoints(25, 100);
        DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FSA);
        // The cache key is "FSA|" plus the task id, and the value is the status as a JSON array
        // string.
        cache.put("FSA|" + task.getLong("id"), status.toJSONArray().toJSONString());

        HostView running = Host.open("fsa_dynamicdatapreview", Map.of("number", "fsa_gdt_rpt1",
                "rptdatasyncparam", task.getDynamicObject("rptdatasyncparam").getPkValue(), "use_latest_version", false,
                "datasynctask", task.getLong("id"), "version", "20240301000000"));
        // Opened with datasynctask and version, the preview shows 25 percent and disables export
        // while the task runs.
        assertEquals(25, running.getModel().getValue("completepercent"));
        assertEquals(Boolean.FALSE, running.getEnableChanges().get("exportexcel"));

        // Adding the other 75 points, ending the status and writing it back lets the next tick
        // stop the bar, enable export and put the new version first in the enableVersion page
        // cache.
        status.addTaskStatisticsPoints(75, 0);
        status.end(false, null);
        cache.put("FSA|" + task.getLong("id"), status.toJSONArray().toJSONString());
        ProgressBar bar = running.getControl("progressbarap");
        bar.tick();
        assertFalse(bar.isRunning());
        assertEquals(Boolean.TRUE, running.getEnableChanges().get("exportexcel"));
        assertTrue(running.getPageCache().get("enableVersion").startsWith("[20240301000000,"));
    }

    @Test
    void exportZipsTheQueriedRowsAsCsvWithMemberNames() throws Exception {
        view.invokeOperation("refresh");
        view.itemClick("exportexcel");

        // The export reports its download URL in a message with the prefix "url: ".
        String url = view.getMessages().get(0).substring("url: ".length());
        try (InputStream in = URI.create(url).toURL().openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            assertTrue(zip.getNextEntry().getName().endsWith(".csv"));
            // The CSV is GBK-encoded, its header holds names only, and amounts drop the trailing
            // zeros shown in the report; each line, including the last, ends with the platform
            // line separator.
            String csv = new String(zip.readAllBytes(), Charset.forName("GBK"));
            assertEquals(String.join(System.lineSeparator(), "版本,组织,科目,金额",
                    "20240201000000,上海公司,货币资金,10", "20240201000000,杭州公司,应收账款,20",
                    "20240101000000,上海公司,应收账款,2", "20240101000000,杭州公司,货币资金,3", ""), csv);
        }
    }
}
