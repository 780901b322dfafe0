/*
 * Form tests for fsa_batchcreateparam. Each test runs on a fresh Host with a sync parameter built
 * by SyncTestData. The form reads syncparam_id, repeatmode, cyclenum and an optional starttime or
 * saved JSON from its open parameters. On btnok it either refuses incomplete template rows, asks
 * before overwriting saved parameters, or returns a JSON of dateoffset and the entity list. On
 * btncancel it closes and returns no data.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.HostView;

class FSABatchCreateParamFormPluginTest {
    private String paramId;

    @BeforeEach
    void setUp() {
        Host.reset();
        paramId = String.valueOf(SyncTestData.syncParam(SyncTestData.collection(), "1"));
    }

    @Test
    void requiredDimensionsGetTheirParameterTemplates() {
        HostView form = Host.open("fsa_batchcreateparam", Map.of("syncparam_id", paramId, "repeatmode", "q",
                "cyclenum", 1, "starttime", "2024-01-01 00:00:00"));
        assertEquals(-1, form.getModel().getValue("dateoffset"));
        assertEquals(1, form.getModel().getEntryRowCount("paramentry"));
        form.click("btnok");
        assertEquals(List.of("tip: 请填写完每一行参数模板。"), form.getMessages());

        form.setValue("paramtemp", "G1 1", 0);
        form.click("btnok");
        // The template typed with a space comes back as G11, and the entity array keeps null in
        // its other two places.
        assertEquals("{\"dateoffset\":-1,\"entity\":[\"G11\",null,null]}", form.getReturnData());
    }

    @Test
    void savedParametersAreOverwrittenOnlyAfterConfirming() {
        HostView form = Host.open("fsa_batchcreateparam", Map.of("syncparam_id", paramId, "repeatmode", "m",
                "cyclenum", 1, "batchparamjson_tag", "{\"dateoffset\":0,\"entity\":[\"G10\",\"G10\",\"5000010006\"]}"));
        assertEquals("G10", form.getModel().getValue("selectmember", 0));
        form.click("btnok");
        // Because batchparamjson_tag already holds parameters, btnok raises a confirmation. Only
        // after Yes does the same JSON come back as return data.
        form.answer(MessageBoxResult.Yes);
        assertEquals("{\"dateoffset\":0,\"entity\":[\"G10\",\"G10\",\"5000010006\"]}", form.getReturnData());
    }

    @Test
    void cancelClosesWithoutReturningData() {
        HostView form = Host.open("fsa_batchcreateparam", Map.of("syncparam_id", paramId, "repeatmode", "m", "cyclenum", 1));
        form.click("btncancel");
        assertNull(Host.page(form.getPageId()));
        assertNull(form.getReturnData());
    }
}
