// Stand-in for the plug-in of the platform scheduler's message content editor (sch_msg_content, host program, not
// rebuilt): the editor opens showing the content it is handed (custom parameter "value").
package kd.bos.schedule.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class MsgContentEditPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("customSubject", getView().getFormShowParameter().getCustomParam("value"));
    }
}
