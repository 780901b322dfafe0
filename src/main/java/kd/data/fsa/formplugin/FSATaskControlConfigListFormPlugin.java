/*
 * Backs the task control config list, whose "reset_enable_thread" item resets the shared data work
 * task manager's thread coefficients. A click first checks a specific permission. The two
 * coefficients are then read from the FSA config cache; if either is missing, a tip names the
 * missing keys, otherwise both values are parsed as integers and passed to the task manager's
 * reset.
 */
package kd.data.fsa.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.fsa.cacheservice.FSADataCacheMgr;
import kd.data.fsa.formplugin.util.FSAPermissionUtil;
import kd.data.fsa.model.FSAConfigModel;

/**
 * fsa_task_control_config 任务控制配置列表插件
 *
 */
public class FSATaskControlConfigListFormPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("reset_enable_thread");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IFormView view = this.getView();
        // Both configs are read on every item click, before the item key is checked.
        FSAConfigModel maxThreadCoefficient = FSADataCacheMgr.instance.getFSAConfigModel("split_batch_coefficient");
        FSAConfigModel threadPoolCoefficient = FSADataCacheMgr.instance.getFSAConfigModel("enabled_threadpool_coefficient");
        String itemKey = evt.getItemKey();
        if ("reset_enable_thread".equals(itemKey)) {
            //重置可复用线程数等系数
            //1、判断授权
            if(!FSAPermissionUtil.hasSpecificPerm(view,"fsa_task_control_config","2/F0EAN3U4N/")){
                return;
            }
            //2、判断配置信息是否缺失
            if (maxThreadCoefficient == null || threadPoolCoefficient == null) {
                StringBuilder stringBuilder = new StringBuilder();
                if (maxThreadCoefficient == null) {
                    stringBuilder.append(ResManager.loadKDString("最大可并行线程的系数：","FSATaskControlConfigListFormPlugin_2", "data-fsa-formplugin")).append("split_batch_coefficient").append(',');
                }
                if (threadPoolCoefficient == null) {
                    stringBuilder.append(ResManager.loadKDString("可用工作线程池系数：","FSATaskControlConfigListFormPlugin_3", "data-fsa-formplugin")).append("enabled_threadpool_coefficient").append(',');
                }
                // substring drops the trailing comma. Example: if only the pool coefficient is
                // missing, the text holds its label followed by "enabled_threadpool_coefficient".
                view.showTipNotification(String.format(ResManager.loadKDString("请添加配置：%s参数","FSATaskControlConfigListFormPlugin_1", "data-fsa-formplugin"), stringBuilder.substring(0,stringBuilder.length()-1)));
            } else {
                // Values must be integer strings, since parseInt throws NumberFormatException
                // otherwise. The maximum parallel thread coefficient is passed first and the pool
                // coefficient second.
                IDataWorkTaskManager.getInstance().reset(Integer.parseInt(maxThreadCoefficient.getValue()), Integer.parseInt(threadPoolCoefficient.getValue()));
                view.showSuccessNotification(ResManager.loadKDString("重置成功","FSATaskControlConfigListFormPlugin_0", "data-fsa-formplugin"));
            }
        }
    }
}
