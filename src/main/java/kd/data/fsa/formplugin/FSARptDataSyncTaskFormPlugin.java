/*
 * Drives the detail form of a report-data sync task: an embedded bill list of its sync logs
 * limited to the current task id, a progress bar refreshed from a status snapshot, and toolbar
 * actions to replay or terminate. The snapshot comes from the distributed FSA cache under "FSA|"
 * plus the task id, falling back to the model's stored status text; both hold a JSON array that
 * getCachedWorkTaskStatusEvent turns into a status object. getStaticStatus and getPercent also
 * write display fields (executiontime, info) as side effects, and afterBindData and onProgress map
 * the returned percent onto widget visibility, a negative value meaning no progress to show.
 * Replay resubmits a hierarchy-completion work task anchored on a successful OLAP sync log, and
 * setVisible hides the replay button on rows that cannot be replayed.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.disf.event.IWorkTaskStatusEvent;
import kd.data.disf.task.IDataAbstractWorkTask;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.disf.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.data.disf.utils.IDataBeanUtil;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.engine.task.FSAWorkTaskFactory;
import kd.data.fsa.engine.task.FSAWorkTaskMeta;
import kd.data.fsa.engine.task.status.FSAWorkTaskStatusConsumer;
import kd.data.fsa.formplugin.util.FSAPermissionUtil;

/**
 * 同步任务
 *
 */
public class FSARptDataSyncTaskFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, ProgresssListener {

    /**
     * Shared by getStaticStatus and the terminate action; entries are keyed "FSA|" plus the task
     * id and hold the serialized status array of the task.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FSA);

    public FSARptDataSyncTaskFormPlugin() {
        super();
    }

    @Override
    public void initialize() {
        // 子页面增加过滤条件
        addBillListFilter();
    }

    /**
     * The listener runs on each list load, so the task id is read from the model at that moment
     * and the log list shows only rows whose datasynctask equals the current task.
     */
    private void addBillListFilter() {

        BillList billList = this.getView().getControl("billlistap");
        billList.addSetFilterListener((SetFilterEvent setFilterEvent) -> {
            Long taskId = (Long) this.getModel().getValue("id");
            QFilter taskIdFilter = new QFilter("datasynctask", "=", taskId);
            setFilterEvent.addCustomQFilter(taskIdFilter);
        });
    }

    /**
     * Only Donothing operations are inspected; the key "replay" goes to replayTask and any other
     * key is left to the default handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof Donothing) {
            Donothing source = (Donothing) args.getSource();
            String operateKey = source.getOperateKey();
            switch (operateKey) {
            case "replay":
                replayTask();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Resubmits a failed hierarchy-completion step. The list is refreshed and replay buttons
     * recomputed first so row data is current. The request is refused while any
     * hierarchy-completion log of this task is still PROCESSING, or when the selected row is not a
     * FAILURE log of that type. Otherwise the other rows are scanned in list order and the first
     * SUCCESS OLAP-sync log becomes the anchor; if none exists, nothing is submitted and no
     * message is shown.
     */
    public void replayTask() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        BillList billList = this.getView().getControl("billlistap");
        billList.refresh();
        setVisible();
        //判断有无正在进行的层级补齐任务
        Long taskId = (Long) this.getModel().getValue("id");
        QFilter qFilter = new QFilter("datasynctask", "=", taskId);
        qFilter.and("tasktype", "=", String.valueOf(FSAWorkTaskTypeEnum.Hierarchy_Complete_Task.getValue()));
        qFilter.and("status", "=", FSAStatusEnum.PROCESSING.getCodeString());
        // Only existence matters here, so just the id column is queried.
        DynamicObjectCollection dynamicObjects= QueryServiceHelper.query("fsa_rptdata_synclog", "id", new QFilter[] { qFilter });
        
        if(!dynamicObjects.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("层级补齐任务正在进行中。", "FSARptDataSyncTaskFormPlugin_13", "data-fsa-formplugin"));
            return;
        }
        //获取同步日志断点记录行id
        ListSelectedRowCollection currentListAllRowCollection = billList.getCurrentListAllRowCollection();
        // The currently selected row is the one checked for eligibility, and it is excluded from
        // the anchor scan below.
        Long primaryKeyValue =  (Long)billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject currentDynObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "fsa_rptdata_synclog");
        String status = currentDynObj.getString("status");
        String taskType = currentDynObj.getString("tasktype");
        if(!FSAStatusEnum.FAILURE.getCodeString().equals(status) || !String.valueOf(FSAWorkTaskTypeEnum.Hierarchy_Complete_Task.getValue()).equals(taskType)) {//非自动补齐日志
            view.showTipNotification(ResManager.loadKDString("只支持失败的层级自动补齐任务再次执行。", "FSARptDataSyncTaskFormPlugin_12", "data-fsa-formplugin"));
            return;
        }
        for (ListSelectedRow listSelectedRow : currentListAllRowCollection) {
            Long pkValue = (Long)listSelectedRow.getPrimaryKeyValue();          
            // 如果id相等,则跳过刚指定的断点
            if (primaryKeyValue.equals(pkValue)) {
                continue;
            }            
            // Rows are loaded one at a time until a match, so the cost grows with the number of
            // rows before the first successful OLAP sync log.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "fsa_rptdata_synclog");
            status = dynamicObject.getString("status");
            taskType = dynamicObject.getString("tasktype");
            if(FSAStatusEnum.SUCCESS.getCodeString().equals(status)&&String.valueOf(FSAWorkTaskTypeEnum.BCM_OLAP_Data_Sync_Task.getValue()).equals(taskType)) {
                // Sync parameter and version come from the task form, not from the log, so each
                // replay of this task uses the task's table number and version.
                Long syncParamId = ((DynamicObject)model.getValue("rptdatasyncparam")).getLong("id");
                DynamicObject syncParamDynObj = BusinessDataServiceHelper.loadSingle(syncParamId, "fsa_syncparam");
                String tableNumber = syncParamDynObj.getString("tablenumber");
                // The version value must be numeric text, since it is parsed with Long.parseLong.
                Long version=Long.parseLong(model.getValue("version").toString());
                //创建层级补齐工作任务
                FSAWorkTaskMeta newTaskMeta = new FSAWorkTaskMeta(0L, pkValue, taskId.toString(),
                        taskId, syncParamId, FSAWorkTaskTypeEnum.Hierarchy_Complete_Task, null,
                        true,tableNumber ,null,null,version);                
                // The meta carries the anchor log id (pkValue) and the task id; the factory builds
                // the hierarchy-completion task, the singleton manager receives it, and the return
                // ends the scan after this first submission.
                IDataAbstractWorkTask task = FSAWorkTaskFactory.createFSAWorkTask(FSAWorkTaskTypeEnum.Hierarchy_Complete_Task.getValue(), newTaskMeta, true);               
                IDataWorkTaskManager.getInstance().submit(task);
                view.showSuccessNotification(ResManager.loadKDString("层级自动补齐任务提交成功。", "FSARptDataSyncTaskFormPlugin_11", "data-fsa-formplugin"));
                return;
            }              
        }      
        
        
    }
    
    /**
     * Wires three callbacks: hyperlinks in the log list to hyperLinkClick, ticks of the progress
     * bar to onProgress, and toolbar clicks to itemClick. onProgress is the path that updates the
     * percent after the form has been bound.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册监听，务必注册，否则不回调
        super.registerListener(e);
        // 获取视图
        IFormView view = this.getView();
        // 获取表格控件
        BillList billList = view.getControl("billlistap");
        // 添加 超链接 监听器
        billList.addHyperClickListener(this);

        // 绑定进度条
        ProgressBar bar = getControl("progressbarap");
        bar.addProgressListener(this);

        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The cast holds because only the log bill list registers this listener; the clicked row's
        // key opens that log in its own form.
        Object logId = ((BillListHyperLinkClickEvent) hyperLinkClickEvent).getCurrentRow().getPrimaryKeyValue();
        BillShowParameter billShowParameter = new BillShowParameter();
        // 设置打开的主键
        billShowParameter.setPkId(logId);
        // 设置打开的单据标识
        billShowParameter.setFormId("fsa_rptdata_synclog");
        // 设置以主页新页签方式打开
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 显示表单页面
        this.getView().showForm(billShowParameter);
    }

    /**
     * Sets the first progress display. A negative percent from getPercent shows the unfetch label
     * and hides every progress widget; otherwise the bar is shown, set to 100 when the percent is
     * at or above 100, and started when below. Example: 30 of 120 points done gives 25.0, so the
     * bar shows 25 and keeps ticking.
     */
    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        // 获取模型
        IDataModel model = this.getModel();
        // 版本为空时隐藏版本字段
        String version = (String) model.getValue("version");
        // An empty version also makes getPercent return -1 when no status snapshot exists, so the
        // progress widgets are hidden too.
        if (StringUtils.isEmpty(version)) {
            view.setVisible(Boolean.FALSE, "version");
        }

        // 重新计算进度
        ProgressBar bar = getControl("progressbarap");
        IDataSimpleWorkTaskStatisticStatus staticStatus = this.getStaticStatus();
        double percent = this.getPercent(staticStatus);
        if (0d > percent) {
            view.setVisible(Boolean.TRUE, "unfetch");
            view.setVisible(Boolean.FALSE, "synctaskprogress", "progressbarap", "completepercent", "percentchar", "info");
            bar.stop();
        } else {
            view.setVisible(Boolean.FALSE, "unfetch");
            view.setVisible(Boolean.TRUE, "synctaskprogress", "progressbarap", "completepercent", "percentchar", "info");

            if (percent >= 100d) {
                bar.setPercent(100);
                model.setValue("completepercent", 100);
            } else {
                bar.setPercent((int) percent);
                bar.start();
                model.setValue("completepercent", percent);
            }
        }

        // A finished task stops the bar even when its percent is below 100.
        if (staticStatus != null && staticStatus.isTaskEnd()) {
            bar.stop();
        }
        // Recomputed after binding so the replay buttons match the rows just loaded; the setValue
        // calls above and in getStaticStatus and getPercent are what mark the model as changed.
        setVisible();
        // 取消模型的数据变更标记，避免出现退出时提示已更改
        model.setDataChanged(false);
    }

    /**
     * Hides the replay item by row position, so the counter i must follow the order of
     * getCurrentListAllRowCollection. Only failed hierarchy-completion rows keep their button.
     */
    private void setVisible() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection currentListAllRowCollection = billList.getCurrentListAllRowCollection();

        // 隐藏不可再次执行行的“replay”操作
        List<String> operationKeys = new ArrayList<>();
        operationKeys.add("replay");
        Set<Long> unVisibleIdSet = new HashSet<Long>(10);
        Long taskId = (Long) this.getModel().getValue("id");
        QFilter qFilter = new QFilter("datasynctask", "=", taskId);
        // qFilter2 is an OR of the two negations (type other than hierarchy completion, or status
        // other than FAILURE) and is ANDed with the task filter by passing both in the array.
        QFilter qFilter2 = new QFilter("tasktype", "!=", String.valueOf(FSAWorkTaskTypeEnum.Hierarchy_Complete_Task.getValue()));
        qFilter2.or("status", "!=", FSAStatusEnum.FAILURE.getCodeString());
        DynamicObjectCollection dynamicObjects= QueryServiceHelper.query("fsa_rptdata_synclog", "id", new QFilter[] { qFilter ,qFilter2});
       for (DynamicObject dynamicObject : dynamicObjects) {
           //拿到表体行id
           unVisibleIdSet.add(dynamicObject.getLong("id"));
        }
        int i = 0;
        for (ListSelectedRow listSelectedRow : currentListAllRowCollection) {
            // 获得断点记录行Id
            Long pkValue = (Long)listSelectedRow.getPrimaryKeyValue();
            if (unVisibleIdSet.contains(pkValue)) {
                billList.hideOperateItems("replay_op", i, operationKeys);
            }
            i = i + 1;
        }
    }

    /**
     * Mirrors afterBindData but reports through the event instead of setPercent. Once the status
     * says the task ended, it stops the bar and runs the refresh operation so the form reloads
     * with the final statuses.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = getControl("progressbarap");
        IDataSimpleWorkTaskStatisticStatus staticStatus = this.getStaticStatus();
        double percent = this.getPercent(staticStatus);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (0d > percent) {
            view.setVisible(Boolean.TRUE, "unfetch");
            view.setVisible(Boolean.FALSE, "synctaskprogress", "progressbarap", "completepercent", "percentchar", "info");
            bar.stop();
        } else {
            view.setVisible(Boolean.FALSE, "unfetch");
            view.setVisible(Boolean.TRUE, "synctaskprogress", "progressbarap", "completepercent", "percentchar", "info");

            if (percent >= 100d) {
                progressEvent.setProgress(100);
                model.setValue("completepercent", 100);
            } else {
                progressEvent.setProgress((int) percent);
                model.setValue("completepercent", percent);
            }
        }
        if (staticStatus != null && staticStatus.isTaskEnd()) {
            bar.stop();
            view.invokeOperation("refresh");
        }
    }

    /**
     * The live cache entry wins; the saved model field is read only when the cache has nothing,
     * and null is returned when both are empty. While the task runs and at least one point is
     * done, it also writes elapsed and predicted remaining time into executiontime; otherwise that
     * field keeps its value.
     */
    public IDataSimpleWorkTaskStatisticStatus getStaticStatus() {
        IDataModel model = this.getModel();
        Long taskId = (Long) model.getValue("id");
        // 从缓存获取进度
        String cacheStatusStr = cache.get("FSA|" + taskId);
        IDataSimpleWorkTaskStatisticStatus statisticStatus = null;
        if (StringUtils.isNotEmpty(cacheStatusStr)) {
            statisticStatus = (IDataSimpleWorkTaskStatisticStatus) this.getCachedWorkTaskStatusEvent(cacheStatusStr);
        } else {
            // 从模型字段中获取保存的状态信息

                cacheStatusStr = (String) model.getValue("staticstatus_info_tag");
                if (StringUtils.isNotEmpty(cacheStatusStr)) {
                    statisticStatus = (IDataSimpleWorkTaskStatisticStatus) this.getCachedWorkTaskStatusEvent(cacheStatusStr);
                }

        }

        long[] totalTaskTimeCost;
        int[] taskStatisticsPoints;
        // Remaining time is only estimated while the task is still running, both arrays hold
        // exactly two entries and at least one point is done. Index 0 is the start and index 1
        // the latest timestamp. Points are done and total.
        if (statisticStatus != null && !statisticStatus.isTaskEnd() && (totalTaskTimeCost = statisticStatus.getTotalTaskTimeCost()).length == 2 && (taskStatisticsPoints = statisticStatus.getTaskStatisticsPoints()).length == 2 && taskStatisticsPoints[0] > 0) {
            long time = (totalTaskTimeCost[1]-totalTaskTimeCost[0]);
            // Remaining time assumes the rate so far holds: elapsed / done × (total − done).
            // Example: 60000 ms for 30 of 120 points gives 2000 × 90 = 180000 ms.
            double predictTime = time/(double)taskStatisticsPoints[0]*(double)(taskStatisticsPoints[1]-taskStatisticsPoints[0]);
            // Formatting a millisecond count as a time of day in GMT reads as elapsed time, e.g.
            // 180000 becomes 00:03:00.000; the double is cut to whole milliseconds when format
            // turns the Number into a Date.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
            String dateTime = sdf.format(time);
            String predictdateTime = sdf.format(predictTime);
            model.setValue("executiontime", String.format(ResManager.loadKDString("%s (预计剩余时间: %s)", "FSARptDataSyncTaskFormPlugin_10", "data-fsa-formplugin"), dateTime,predictdateTime));
        }

        return statisticStatus;
    }

    /**
     * 计算完成百分比
     */
    public double getPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus) {
        IDataModel model = this.getModel();
        // 获取任务状态
        Long taskId = (Long) model.getValue("id");
        QFilter idFilter = new QFilter("id", "=", taskId);
        DynamicObject taskDbj = QueryServiceHelper.queryOne("fsa_rptdata_synctask", "status,version", idFilter.toArray());
        if (taskDbj == null) {
            return -1;
        }
        String taskStatus = taskDbj.getString("status");

        // 如果静态进度条为空，则根据状态配置进度
        if (statisticStatus == null) {
            // Without a snapshot the info text is cleared; an empty version is checked before
            // status, so even a SUCCESS task with no version returns -1.
            model.setValue("info", null);
            if (StringUtils.isEmpty((String) taskDbj.get("version"))) {
                return -1;
            } else if (FSAStatusEnum.SUCCESS.getCodeString().equals(taskStatus)) {
                return 100;
            } else if (FSAStatusEnum.FAILURE.getCodeString().equals(taskStatus)) {
                return -1;
            } else {
                return 0;
            }
        }
        // 以下说明静态进度不为空
        int[] taskStatisticsPoints = statisticStatus.getTaskStatisticsPoints();
        // 总数为 0 时根据任务状态配置进度
        if (taskStatisticsPoints.length == 2 && taskStatisticsPoints[1] == 0) {
            // A total of zero would make the division below undefined, so the task status alone
            // decides the value.
            if (FSAStatusEnum.SUCCESS.getCodeString().equals(taskStatus)) {
                return 100;
            } else if (FSAStatusEnum.PROCESSING.getCodeString().equals(taskStatus)) {
                return 0;
            } else {
                // failed or terminated: no progress to show
                return -1;
            }
        }

        // Index use follows the format labels: 0 read, 1 merged writes, 2 ignored, 4 hierarchy
        // completion.
        long[] taskProcRecStatistics = statisticStatus.getTaskProcRecStatistics();
        long taskExecutionTime = statisticStatus.getTaskExecutionTime();

        // 按照进度计算百分比
        double percent = ((double) taskStatisticsPoints[0] / (double) taskStatisticsPoints[1]) * 100;

        boolean taskEnd = statisticStatus.isTaskEnd();
        // doubleToLongBits compares exactly, so only an ended task or a percent of precisely 100
        // gets the full statistics with the status message in front.
        if (taskEnd || Double.doubleToLongBits(percent) == Double.doubleToLongBits(100)) {
            model.setValue("info", (statisticStatus.getStatusMessage() == null ? "" : statisticStatus.getStatusMessage())
                    + String.format(ResManager.loadKDString("剩余：%s, 已读取：%s, 实际总数：%s, 成功合并写入：%s, 已忽略：%s, 层级补齐：%s, 读取速率：%s(条/秒), 写入速率:%s(条/秒)", "FSARptDataSyncTaskFormPlugin_8", "data-fsa-formplugin"), taskStatisticsPoints[1] - taskStatisticsPoints[0],
                            taskProcRecStatistics[0], taskStatisticsPoints[1], taskProcRecStatistics[1], taskProcRecStatistics[2],taskProcRecStatistics[4], taskExecutionTime==0?0:taskStatisticsPoints[0]*1000L/taskExecutionTime, taskExecutionTime==0?0:taskProcRecStatistics[1]*1000L/taskExecutionTime));
        } else if (Double.doubleToLongBits(percent) == Double.doubleToLongBits(0d)) {
            // Exactly zero progress shows the initializing text, adding the status message only
            // when one is present.
            model.setValue("info", ResManager.loadKDString("任务正在初始化", "FSARptDataSyncTaskFormPlugin_9", "data-fsa-formplugin") + (statisticStatus.getStatusMessage() == null ? "" : ": " + statisticStatus.getStatusMessage()));
        } else if (0d < percent && percent < 100d) {
            // Rates multiply by 1000 before dividing by execution time, so that time is taken as
            // milliseconds: 500 points in 2000 gives 250 per second, and a zero time prints 0
            // instead of dividing.
            model.setValue("info", String.format(ResManager.loadKDString("剩余：%s, 已读取：%s, 实际总数：%s, 成功合并写入：%s, 已忽略：%s, 层级补齐：%s, 读取速率：%s(条/秒), 写入速率:%s(条/秒)", "FSARptDataSyncTaskFormPlugin_8", "data-fsa-formplugin"), taskStatisticsPoints[1] - taskStatisticsPoints[0],
                    taskProcRecStatistics[0], taskStatisticsPoints[1], taskProcRecStatistics[1], taskProcRecStatistics[2],taskProcRecStatistics[4], taskExecutionTime==0?0:taskStatisticsPoints[0]*1000L/taskExecutionTime, taskExecutionTime==0?0:taskProcRecStatistics[1]*1000L/taskExecutionTime));
        } else {
            // Any remaining value, such as a negative one, shows only the status message.
            model.setValue("info", statisticStatus.getStatusMessage() == null ? "" : statisticStatus.getStatusMessage());
        }

        return percent;
    }

    /**
     * Expects a JSON array whose first element is a class name; that class is created with the
     * whole array as its argument. A null or empty array yields null.
     */
    public IWorkTaskStatusEvent getCachedWorkTaskStatusEvent(String cacheStatusStr) {
        JSONArray jsonArray = IDataValueUtil.toJSONArray(cacheStatusStr);
        if (jsonArray != null && !jsonArray.isEmpty()) {
            return (IWorkTaskStatusEvent) IDataBeanUtil.getClassNewInstance(IDataBeanUtil.getClassByName(String.valueOf(jsonArray.get(0))), jsonArray);
        }
        return null;
    }

    /**
     * Only terminate_task is handled. After the permission check passes, the cancel mark is set;
     * stored records change here only when the cache holds no status for the task, moving
     * PROCESSING logs and then the task to TERMINATE and leaving other statuses untouched.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
        case "terminate_task":
            // A failed check returns before the cancel mark or any record change.
            if (!FSAPermissionUtil.hasSpecificPerm(this.getView(), "fsa_rptdata_synctask", "2/F47X/3N+JT")) {
                return;
            }
            IDataModel model = this.getModel();
            Long taskId = (Long) model.getValue("id");
            // 标记任务取消
            FSAWorkTaskStatusConsumer.getInstance().markTaskCancel(taskId);
            // 直接终止任务更新状态
            String cacheStatusStr = cache.get("FSA|" + taskId);
            if (StringUtils.isEmpty(cacheStatusStr)) {
                // Loads every log of the task with only id and status; each PROCESSING one is
                // saved on its own.
                DynamicObject[] logCollection = BusinessDataServiceHelper.load("fsa_rptdata_synclog", "id, status", new QFilter[] { new QFilter("datasynctask", "=", taskId) });
                if (logCollection != null) {
                    for (DynamicObject log : logCollection) {
                        String originStatus = log.getString("status");
                        if (FSAStatusEnum.PROCESSING.getCodeString().equals(originStatus)) {
                            log.set("status", FSAStatusEnum.TERMINATE.getCodeString());
                            SaveServiceHelper.update(log);
                        }
                    }
                    // Refreshes the form so the list shows the new log statuses.
                    this.getView().updateView();
                }

                // The task header follows the same PROCESSING-only rule as its logs.
                DynamicObject taskDbj = BusinessDataServiceHelper.loadSingle(taskId, "fsa_rptdata_synctask");
                if (taskDbj != null) {
                    String originStatus = taskDbj.getString("status");
                    if (FSAStatusEnum.PROCESSING.getCodeString().equals(originStatus)) {
                        taskDbj.set("status", FSAStatusEnum.TERMINATE.getCodeString());
                        SaveServiceHelper.update(taskDbj);
                    }
                }
            }
            break;
        default:
            break;
        }
    }
}
