/*
 * Exercises the Qing data provider of the fsa_rptfacts_qing page, which gets its start parameter
 * from the page parameter cacheParam. (scheme id and sync parameter id joined by "&&"). One test
 * runs the whole BI exchange through QingRun with two-row pages and compares the transcript, one
 * calls getMeta and getData directly, and one opens the page without the parameter and expects a
 * KDBizException.
 */
package kd.data.fsa.formplugin.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.QingRun;
import kd.data.fsa.formplugin.ReportTestData;

class FSABaseRptTableQingDataProviderTest {
    @BeforeEach
    void reset() {
        // Clears hosted state before each test, so forms and data from an earlier test do not leak
        // in.
        Host.reset();
    }

    @Test
    void theBiEngineGetsTheSchemeFieldsAndThePagesOfNewestRowsPerKey() {
        ReportTestData data = new ReportTestData();
        long[] ids = {data.schemeId, data.syncParamId};
        HostView view = Host.open("fsa_rptfacts_qing", Map.of("cacheParam.", ids[0] + "&&" + ids[1]));

        // Two rows per page: with four rows of data this gives two full pages and then an empty
        // third page.
        List<String> lines = QingRun.run(view, 2);

        // One row per Entity and Account pair, carrying that pair's newest version and amount;
        // here the rows come in Entity then Account order.
        assertEquals(List.of(
                "start parameter p=" + ids[0] + "&&" + ids[1],
                "schema tag " + ids[1],
                "meta Entity(组织):String Account(科目):String amount(金额):Number version(版本):String",
                "page 1: 2 row(s), index {Entity=0, Account=1, amount=2, version=3}",
                "  [G11, 1001, 10, 20240201000000]",
                "  [G11, 1122, 2, 20240101000000]",
                "page 2: 2 row(s), index {Entity=0, Account=1, amount=2, version=3}",
                "  [G12, 1001, 3, 20240101000000]",
                "  [G12, 1122, 20, 20240201000000]",
                "page 3: 0 row(s), index {Entity=0, Account=1, amount=2, version=3}"), lines);
    }

    @Test
    void aFirstMetaAndDataWithNothingCachedTakeTheStartParameterFromThePageParameter() {
        ReportTestData data = new ReportTestData();
        HostView view = Host.open("fsa_rptfacts_qing", Map.of("cacheParam.", data.schemeId + "&&" + data.syncParamId));
        // The provider is the page's first plugin.
        IQingDataProvider provider = (IQingDataProvider) view.getPlugins().get(0);

        // Four columns, as in the meta line of the first test: Entity, Account, amount, version.
        assertEquals(4, provider.getMeta(view.getPageId()).getColumns().size());
        // Row start 0 and count 2 return the first page, even though no start call has cached a
        // parameter before this.
        assertEquals(2, provider.getData(view.getPageId(), 0, 2).getRows().size());
    }

    @Test
    void aBoardOpenedWithoutTheSchemeAndParameterIsRefused() {
        HostView view = Host.open("fsa_rptfacts_qing", null);
        // With null page parameters the provider has nothing to read, and its message reports the
        // cached information as Null.
        KDBizException e = assertThrows(KDBizException.class, () -> QingRun.run(view, 2));
        assertEquals("通过页面参数获取轻分析启动参数信息失败: 缓存信息为Null", e.getMessage());
    }
}
