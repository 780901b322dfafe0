/*
 * Form plug-in that keeps the closed-callback event it receives, for tests to inspect.
 */
package kd.data.fsa.formplugin;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 测试插件：记录子界面关闭回调，代表调用工具类的业务插件
 */
public class RecordingTestPlugin extends AbstractFormPlugin {
    /**
     * Null until a child form closes; each callback replaces it.
     */
    ClosedCallBackEvent closed;

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        closed = evt;
    }
}
