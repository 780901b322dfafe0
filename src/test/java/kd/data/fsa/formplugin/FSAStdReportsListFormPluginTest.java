/*
 * Stores three standard reports, with report types 0, 2 and 3, through their form. The list checks
 * that the first page, a refreshed page and the number filter F7 each show only R0 and R2, leaving
 * out the type 3 report.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.list.BillList;

class FSAStdReportsListFormPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
        ListTestSupport.saveRecord("fsa_stdrpts", Map.of("number", "R0", "rpttype", "0"));
        ListTestSupport.saveRecord("fsa_stdrpts", Map.of("number", "R2", "rpttype", "2"));
        ListTestSupport.saveRecord("fsa_stdrpts", Map.of("number", "R3", "rpttype", "3"));
    }

    /**
     * Keeps the rows' order, so the assertions also fix the list order.
     */
    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void listAndFilterF7ShowReportTypesZeroToTwoOnly() {
        HostView list = Host.openList("fsa_stdrpts");
        assertEquals(List.of("R0", "R2"), numbers(((BillList) list.getControl("billlistap")).getRows()));

        // A refresh rebuilds the list and must apply the same report-type filter again.
        list.invokeOperation("refresh");
        assertEquals(List.of("R0", "R2"), numbers(((BillList) list.getControl("billlistap")).getRows()));
        assertEquals(List.of("R0", "R2"), numbers(list.filterF7("number")));
    }
}
