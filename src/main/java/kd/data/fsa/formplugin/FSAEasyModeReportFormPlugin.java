/*
 * Acts as the report step of the same wizard, handing every form event to
 * FSAReportFormPluginHelper together with this view and model: data creation, property changes,
 * clicks, operations, closed callbacks and query checks. Its wizard init opens the preview report
 * inside the "table_preview" container of the given view. It passes the entity name built from the
 * table number and the sync param id, and asks for the latest version.
 */
package kd.data.fsa.formplugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.data.fsa.common.constant.FSACommonConstant;

/**
 * Description 易用模式报表插件
 */
public class FSAEasyModeReportFormPlugin extends AbstractReportFormPlugin implements FSAEasyModelBusFormPlugin.TabStep {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these paging and filter controls all go to the helper's click with the control
        // key.
        addClickListeners("firstpage", "previouspage", "nextpage", "lastpage", "pagerows",
                "membername_filter", "reset", "query");

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        FSAReportFormPluginHelper.afterCreateNewData(this.getView(), this.getModel());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        FSAReportFormPluginHelper.closedCallBack(this.getView(), this.getModel(), actionId, returnData);
    }

    /**
     * The helper's answer decides whether the report query goes ahead.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return FSAReportFormPluginHelper.verifyQuery(this.getView(), this.getModel(), queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        FSAReportFormPluginHelper.propertyChanged(this.getView(), this.getModel(), e.getProperty().getName());
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        FSAReportFormPluginHelper.click(this, this.getView(), this.getModel(), key);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        FSAReportFormPluginHelper.afterDoOperation(this.getView(), this.getModel(), key);
    }

    @Override
    public void init(FSAEasyModelBusFormPlugin.EasyModelMessage object, IFormView view) {
        if (object instanceof FSAEasyModelBusFormPlugin.EasyModel) {
            FSAEasyModelBusFormPlugin.EasyModel easyModel = (FSAEasyModelBusFormPlugin.EasyModel) object;
            ReportShowParameter rsp = new ReportShowParameter();
            rsp.setFormId("fsa_easymode_preview");
            OpenStyle openStyle = rsp.getOpenStyle();
            openStyle.setShowType(ShowType.InContainer);
            openStyle.setTargetKey("table_preview");
            StyleCss css = new StyleCss();
            // The container gets a fixed height of 574.
            css.setHeight("574");
            openStyle.setInlineStyleCss(css);
            rsp.setCustomParam("number", FSACommonConstant.buildEntityName(easyModel.getTableNumber()));
            rsp.setCustomParam("rptdatasyncparam", easyModel.getSyncParamId());
            rsp.setCustomParam("use_latest_version", Boolean.TRUE);
            view.showForm(rsp);
        }
    }

    /**
     * Returns a plain message with no confirmation text, since this step has no running task to
     * check.
     */
    @Override
    public FSAEasyModelBusFormPlugin.EasyModelMessage cancelOrRunBackstage() {
        return new FSAEasyModelBusFormPlugin.EasyModelMessage();
    }
}
