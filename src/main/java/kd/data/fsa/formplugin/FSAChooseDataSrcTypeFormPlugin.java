/*
 * Takes a data source type from a small dialog and opens a new fsa_syncparam form for it in a
 * main-window tab owned by the dialog's parent, then closes the dialog; saving without a type only
 * shows a tip.
 */
package kd.data.fsa.formplugin;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 选择数据来源类型
 */
public class FSAChooseDataSrcTypeFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("save");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        if ("save".equalsIgnoreCase(key)) {
            String dataSrcType = (String) this.getModel().getValue("datasrctype");
            // 当前界面
            IFormView currentView = this.getView();
            if (StringUtils.isEmpty(dataSrcType)) {
                currentView.showTipNotification(ResManager.loadKDString("请选择数据来源类型", "FSAChooseDataSrcTypeFormPlugin_0", "data-fsa-formplugin"));
                return;
            }
            // 侦听界面
            IFormView parentView = currentView.getParentView();
            // The type travels as the datasrctype custom parameter, and the parent page id ties
            // the new tab to the parent view rather than to this dialog, which is about to close.
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("fsa_syncparam");
            baseShowParameter.setCustomParam("datasrctype", dataSrcType);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setParentPageId(parentView.getPageId());
            // The form is shown through the parent view, and sendFormAction is then called with
            // that parent before this dialog closes.
            parentView.showForm(baseShowParameter);
            // 父界面回调
            currentView.sendFormAction(parentView);
            // 当前界面关闭
            currentView.close();
        }
    }
}
