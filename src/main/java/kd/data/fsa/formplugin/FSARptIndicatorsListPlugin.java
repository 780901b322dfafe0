/*
 * Guards the indicator list's tbldel toolbar button. Before the click runs, it checks whether any
 * selected indicator is preset (rptitemsrctype 0) and, if so, shows a warning and cancels the
 * click.
 */
package kd.data.fsa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p/>
 * 财务指标(列表)插件类
 *
 */
public class FSARptIndicatorsListPlugin extends AbstractListPlugin {

    /**
     * 注册监听器
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners("tbldel");
    }

    /**
     * 工具栏按钮点击前
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "tbldel":
                List<Long> checkedIds = new ArrayList<>(1);
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // Primary keys are cast to Long, so indicator ids must be long values.
                selectedRows.forEach(e -> checkedIds.add((Long)e.getPrimaryKeyValue()));
                QFilter qFilter = new QFilter("id", "in", checkedIds);
                qFilter.and("rptitemsrctype", "=", "0");
                // A single preset record in the selection blocks the whole click, including the
                // non-preset rows selected with it.
                if (QueryServiceHelper.exists("fsa_rptindicators", qFilter.toArray())) {
                    this.getView().showTipNotification(ResManager.loadKDString("系统预置的指标不允许修改和删除。",
                            "FSARptIndicatorsFormPlugin_5",
                            "data-fsa-formplugin", new Object[0]));
                    // 阻断事件点击，不执行后续操作
                    evt.setCancel(true);
                }
                break;
            default:
                // nothing to do
                break;
        }
    }

}
