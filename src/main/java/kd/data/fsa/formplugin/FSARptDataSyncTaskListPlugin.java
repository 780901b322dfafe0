/*
 * Intercepts the delete operation on the data sync task list. After a specific permission check,
 * it deletes only those selected tasks whose status is success, failure or terminate, removing
 * their sync log rows first. It then cancels the platform's own delete. Unfinished tasks in the
 * selection stay in place without a message, while a selection with no finished task at all
 * produces a warning.
 */
package kd.data.fsa.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.fsa.formplugin.util.FSAPermissionUtil;

/**
 * 数据同步任务列表插件类
 */
public class FSARptDataSyncTaskListPlugin extends AbstractListPlugin {

    /**
     * 注册监听器
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners("btndel");
    }

    /**
     * 执行操作之前
     *
     * @param e 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only the operation with key delete is handled here; every other operation passes through
        // untouched.
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("delete".equals(operateKey)) {
            // 1.查看是否有指定权限。
            boolean allPermission = FSAPermissionUtil.hasSpecificPerm(this.getView(), "fsa_rptdata_synctask", "4715e1f1000000ac");
            // Lacking the permission cancels the whole delete before any record is read or
            // removed.
            if (!allPermission) {
                e.setCancel(true);
                return;
            }
            // 2.事件响应处理
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // With no selection the event is neither handled nor cancelled, so the standard delete
            // proceeds on its own.
            if (primaryKeyValues != null && primaryKeyValues.length > 0) {
                // 只有处于指定状态的后台任务记录才能删除
                List<String> statusList = Arrays.asList(FSAStatusEnum.SUCCESS.getCodeString(), FSAStatusEnum.FAILURE.getCodeString(),
                        FSAStatusEnum.TERMINATE.getCodeString());
                // Primary keys are cast to Long, so the task entity must use long ids; a repeated
                // key collapses into one set entry.
                Set<Long> taskIdSet = new HashSet<>(primaryKeyValues.length);
                for (Object primaryKeyValue : primaryKeyValues) {
                    taskIdSet.add((Long) primaryKeyValue);
                }
                // Both conditions sit in one query, so the result is the finished subset of the
                // selection. For example, selecting tasks 1, 2 and 3 while task 2 is still running
                // returns 1 and 3.
                QFilter filter = new QFilter("id", "in", taskIdSet).and("status", "in", statusList);
                DynamicObjectCollection taskIdCol = QueryServiceHelper.query("fsa_rptdata_synctask", "id", filter.toArray());
                Set<Long> finishedTaskIds = new HashSet<>(taskIdCol.size());
                taskIdCol.forEach(dyObj -> finishedTaskIds.add(dyObj.getLong("id")));
                // 执行删除操作
                IFormView view = this.getView();
                // Only an all-unfinished selection reaches this warning; a mixed selection deletes
                // its finished part silently.
                if (finishedTaskIds.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("后台任务未完成的记录不能删除", "FSARptDataSyncTaskListPlugin_0",
                            "data-fsa-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Log rows reference their task through datasynctask and are deleted before the
                // tasks, so no log is left pointing at a removed task.
                QFilter logFilter = new QFilter("datasynctask", "in", finishedTaskIds);
                DeleteServiceHelper.delete("fsa_rptdata_synclog", logFilter.toArray());
                QFilter taskFilter = new QFilter("id", "in", finishedTaskIds);
                DeleteServiceHelper.delete("fsa_rptdata_synctask", taskFilter.toArray());
                view.showSuccessNotification(ResManager.loadKDString("删除成功", "FSARptDataSyncTaskListPlugin_1",
                        "data-fsa-formplugin"));
                // 删除成功之后需要将界面选中的行清空并且刷新
                this.getSelectedRows().clear();
                // Clearing the selection before the refresh keeps the list from holding ids of
                // rows that no longer exist.
                view.invokeOperation("refresh");
                // The finished tasks are deleted above; the standard delete would also remove the unfinished ones.
                e.setCancel(true);
            }
        }
    }
}
