/*
 * Covers the notification settings of a schedule: which message channels are offered and preset,
 * how the message content is edited in a child form and stored, and whether a run sends a notice.
 * Only enabled channels are kept, both when the saved value names one that is not offered and when
 * a channel is disabled after the save. A run logs a notice line with the stored content's
 * placeholders filled while ssuccessnotify is on, and none while it is off. Host.drain returns the
 * collected log lines and empties the log, which is why it is called before each run.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.schedule.executor.TaskRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.task.IDataWorkTaskManager;

class FSAScheduleNotifyFormPluginTest {
    @BeforeEach
    void reset() {
        Host.reset();
        ScheduleTestData.syncParam();
    }

    @Test
    void notificationOffersEnabledChannelsTakesTheNewestTemplateAndKeepsOnlyEnabledChannels() {
        HostView form = ScheduleTestData.newSchedule("N1", "n", null, null, null);
        // The channel field is a comma-joined string with no fixed order, so it is compared as a
        // set, while the combo items come in the order email, sms.
        assertEquals(Set.of("email", "sms"), Set.of(((String) form.getModel().getValue("snotifytype")).split(",")));
        assertEquals(List.of("email", "sms"), form.<ComboEdit>getControl("snotifytype").getComboItems().stream()
                .map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals("调度计划{name}执行完成", form.getModel().getValue("smsgcontent"));

        // Clicking the content field opens the editor with the current text as custom parameter
        // "value"; what it returns under customSubject replaces the content.
        form.click("smsgcontent");
        HostView editor = Host.current();
        assertEquals("调度计划{name}执行完成", editor.getFormShowParameter().getCustomParam("value"));
        editor.returnDataToParent(Map.of("customSubject", "取数计划{name}已执行"));
        editor.close();
        // wechat is not among the offered channels, so reopening the saved schedule shows only
        // email.
        form.setValue("snotifytype", "wechat,email");
        form.invokeOperation("save");

        HostView edit = Host.edit("fsa_scheduletaskconfig", form.getModel().getDataEntity().getPkValue());
        assertEquals("email 取数计划{name}已执行", edit.getModel().getValue("snotifytype") + " " + edit.getModel().getValue("smsgcontent"));
    }

    @Test
    void aChannelDisabledAfterTheSaveIsDroppedWhenTheScheduleIsOpened() {
        HostView form = ScheduleTestData.newSchedule("N3", "n", null, null, null);
        form.invokeOperation("save");
        // Record 1003 of msg_channel is the sms channel here, since disabling it leaves only email
        // when the schedule is reopened.
        DynamicObject sms = BusinessDataServiceHelper.loadSingle(1003L, "msg_channel");
        sms.set("enable", false);
        SaveServiceHelper.update(sms);

        HostView edit = Host.edit("fsa_scheduletaskconfig", form.getModel().getDataEntity().getPkValue());
        assertEquals("email", edit.getModel().getValue("snotifytype"));
    }

    @Test
    void aRunSendsTheNoticeOnSuccessFromItsStoredContentAndNoneWithTheFlagOff() throws InterruptedException {
        HostView form = ScheduleTestData.newSchedule("N2", "n", null, null, null);
        form.setValue("ssuccessnotify", true);
        form.setValue("msgreceiver_id", 100000000001L);
        form.click("smsgcontent");
        assertEquals("调度计划{name}执行完成", Host.current().getModel().getValue("customSubject"));
        // In the logged notice {number} becomes fsa_N2_SKDP_S and {name} becomes N2, as the
        // expected line shows.
        Host.current().returnDataToParent(Map.of("customSubject", "计划{number}（{name}）已取数"));
        Host.current().close();
        form.invokeOperation("save");
        // Draining right after the save empties the log, so only lines written by the run are
        // checked.
        Host.drain();
        TaskRunner.run("fsa_N2_SKDP_S", null);
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(30_000L));
        // The notice names sms,email, the channels preset on creation, and the receiver set
        // through msgreceiver_id.
        assertTrue(Host.drain().contains("notice on success by sms,email to user 100000000001: 计划fsa_N2_SKDP_S（N2）已取数"));

        // With the flag off and saved again, the same run must log no line starting with notice.
        form.setValue("ssuccessnotify", false);
        form.invokeOperation("save");
        Host.drain();
        TaskRunner.run("fsa_N2_SKDP_S", null);
        assertTrue(IDataWorkTaskManager.getInstance().awaitIdle(30_000L));
        assertTrue(Host.drain().stream().noneMatch(l -> l.startsWith("notice")));
    }
}
