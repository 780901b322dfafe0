/*
 * Runs the data-fetch step of a wizard. On init it saves the incoming model in the page cache,
 * creates a sync task log, submits a group sync task and starts the progress bar. Each bar tick
 * reads the task's statistic status from the distributed cache, or from the stored task record if
 * the cache is empty. It turns the point counts into a percentage and status texts, and stops the
 * bar on error or end. Cancelling goes through a confirm dialog whose callback marks the task
 * cancelled, deletes the written query info, then either steps back or closes the view. Every
 * status read and cancel depends on the task id that createBcmSyncTask puts under
 * "pageCacheTaskId".
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheModule;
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
import kd.data.fsa.formplugin.util.FSAWriteBackQueryInfoWorkService;
import kd.data.fsa.model.sync.FSADataSyncTaskParamModel;
import kd.data.fsa.utils.FSABcmDataProvider;
import kd.data.fsa.utils.FSADataCollectionHelper;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSAJSONUtils;
import kd.data.fsa.utils.FSASyncTaskLogHelper;

import org.apache.commons.lang.StringUtils;

public class FSAEasyModeQueryDataFormPlugin
        extends AbstractFormPlugin
        implements FSAEasyModelBusFormPlugin.TabStep, ProgresssListener {

    /**
     * Parent wizard plugin, set through setFSAEasyModelBusFormPlugin; used to simulate a back
     * click and to set the forceClose flag in its page cache.
     */
    FSAEasyModelBusFormPlugin busFormPlugin;
    /**
     * Shared cache where the running task's status JSON is read under the key "FSA|" plus the task
     * id.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FSA);

    @Override
    public void init(FSAEasyModelBusFormPlugin.EasyModelMessage easyModelMessage) {
        // This preparing-data message stays until getPercent clears common_info in its task-ended
        // branch.
        this.getModel().setValue("common_info", ResManager.loadKDString("正在准备数据....", "FSAEasyModeFormPlugin_3", "data-fsa-formplugin", new Object[0]));
        if (easyModelMessage instanceof FSAEasyModelBusFormPlugin.EasyModel) {
            FSAEasyModelBusFormPlugin.EasyModel easyModel = (FSAEasyModelBusFormPlugin.EasyModel) easyModelMessage;
            // The whole model is kept as JSON so deleteQueryInfoData can rebuild it on cancel; the
            // scheme id is kept for the redirect offered after an error.
            this.getPageCache().put("easymodel_querydata_page", JSON.toJSONString(easyModel));
            this.getPageCache().put("cache_scheme_id", easyModel.getDataSchemeId().toString());
            // Only an EasyModel message starts a task; any other message leaves no task id in the
            // page cache.
            this.createBcmSyncTask(easyModel.getSyncParamId(), easyModel.getDataCollectionId(), easyModel.getIgnoreDimNull(), easyModel.getTableNumber(), easyModel.getTemplateId());
        }
    }

    @Override
    public void clear(FSAEasyModelBusFormPlugin.EasyModelMessage easyModelMessage) {

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getControl("progressbarap");
        // Each tick of this bar calls onProgress, which polls the task status.
        bar.addProgressListener(this);
        this.addClickListeners("cancel");

    }

    @Override
    public FSAEasyModelBusFormPlugin.EasyModelMessage previousStep(FSAEasyModelBusFormPlugin.EasyModel easyModel) {
        return easyModel;
    }

    @Override
    public FSAEasyModelBusFormPlugin.EasyModelMessage nextStep(FSAEasyModelBusFormPlugin.EasyModel easyModel) {
        return easyModel;
    }

    @Override
    public void setFSAEasyModelBusFormPlugin(FSAEasyModelBusFormPlugin fsaEasyModelBusFormPlugin) {
        this.busFormPlugin = fsaEasyModelBusFormPlugin;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Both ids share the cancel logic and differ only in the last step: going back a page or
        // closing the view.
        switch (callBackId) {
            case "cancel_query":
            case "cancelConfirm":
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    IDataSimpleWorkTaskStatisticStatus staticStatus = getStaticStatus();
                    int[] taskPoints = staticStatus.getTaskStatisticsPoints();
                    // Cancelling is refused once all points are done or the task reports its end.
                    // For example, points [5,10] on a running task cancel it, while [10,10] shows
                    // the completion tip. [0,0] counts as not done.
                    if (!(taskPoints[0] == taskPoints[1] && taskPoints[0] != 0) && !staticStatus.isTaskEnd()) {
                        String taskId = getPageCache().get("pageCacheTaskId");
                        FSAWorkTaskStatusConsumer.getInstance().markTaskCancel(taskId);
                        deleteQueryInfoData();
                        // "cancel_query" comes from this page's own cancel button, so the wizard
                        // goes back by faking a click on the parent's btn_previous. The other id
                        // sets forceClose on the parent and closes the view.
                        if ("cancel_query".equals(callBackId)) {
                            Control source = new Control();
                            source.setKey("btn_previous");
                            this.busFormPlugin.click(new EventObject(source));
                        } else {
                            this.busFormPlugin.getPageCache().put("forceClose", Boolean.TRUE.toString());
                            this.getView().close();
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("取数已完成，无法取消。", "FSAEasyModeFormPlugin_8", "data-fsa-formplugin", new Object[0]));
                    }
                } else {
                    // Answering No restarts the bar that was stopped when the confirm box opened.
                    ProgressBar bar = this.getControl("progressbarap");
                    bar.start();
                }
                break;
            case "redirect_scheme_callback":
                // Only the link value "redirect_scheme", set on the error message in getPercent,
                // opens the data scheme form.
                if ("redirect_scheme".equals(e.getCustomVaule())) {
                    IFormView view = this.getView();
                    Long schemeId = Long.parseLong(getPageCache().get("cache_scheme_id"));
                    BaseShowParameter baseShowParameter = new BaseShowParameter();
                    baseShowParameter.setPkId(schemeId);
                    baseShowParameter.setFormId("fsa_data_scheme");
                    baseShowParameter.setCustomParam("easyModeSource", Boolean.TRUE);
                    // Edit right on the scheme form follows a specific permission on the easy mode
                    // form.
                    baseShowParameter.setHasRight(FSAPermissionUtil.hasSpecificPerm("fsa_easy_mode", "23TJUJAFMP3U"));
                    baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    view.showForm(baseShowParameter);
                    // The scheme opens in a new main tab, and this wizard view is closed
                    // afterwards.
                    view.close();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("cancel".equals(key)) {
            cancelQueryTask();
        }
    }

    /**
     * Uses the same completion test as confirmCallBack. A finished task closes the view with
     * forceClose set and returns a plain message. A running task has its bar stopped and gets a
     * TabStepFalseMessage carrying the confirmation text.
     */
    @Override
    public FSAEasyModelBusFormPlugin.EasyModelMessage cancelOrRunBackstage() {

        IDataSimpleWorkTaskStatisticStatus staticStatus = getStaticStatus();
        int[] taskPoints = staticStatus.getTaskStatisticsPoints();
        if ((taskPoints[0] == taskPoints[1] && taskPoints[0] != 0) || staticStatus.isTaskEnd()) {
            this.busFormPlugin.getPageCache().put("forceClose", Boolean.TRUE.toString());
            this.getView().close();
            return new FSAEasyModelBusFormPlugin.EasyModelMessage();
        } else {
            ProgressBar bar = this.getControl("progressbarap");
            bar.stop();
            String msg = ResManager.loadKDString("确认取消当前取数？如取消，已取的数据将被废弃。", "FSAEasyModeFormPlugin_0", "data-fsa-formplugin", new Object[0]);
            return new FSAEasyModelBusFormPlugin.TabStepFalseMessage(msg);
        }
    }

    /**
     * The bar is stopped so no progress ticks run while the dialog is open; the answer comes back
     * to confirmCallBack under "cancel_query".
     */
    public void cancelQueryTask() {
        ProgressBar bar = this.getControl("progressbarap");
        bar.stop();
        String msg = ResManager.loadKDString("确认取消当前取数？如取消，已取的数据将被废弃。", "FSAEasyModeFormPlugin_0", "data-fsa-formplugin", new Object[0]);
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("cancel_query", this);
        getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
    }

    /**
     * Tries the cache first, then the staticstatus_info_tag column of the task's
     * fsa_rptdata_synctask row. Returns null when both are empty.
     */
    public IDataSimpleWorkTaskStatisticStatus getStaticStatus() {
        String taskId = this.getPageCache().get("pageCacheTaskId");
        String cacheStatusStr = cache.get("FSA|" + taskId);
        IDataSimpleWorkTaskStatisticStatus statisticStatus = null;
        if (StringUtils.isNotEmpty(cacheStatusStr)) {
            statisticStatus = (IDataSimpleWorkTaskStatisticStatus) getCachedWorkTaskStatusEvent(cacheStatusStr);
        } else {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("fsa_rptdata_synctask", "staticstatus_info_tag", new QFilter("id", "=", Long.parseLong(taskId)).toArray());
            cacheStatusStr = dynamicObject.getString("staticstatus_info_tag");
            if (StringUtils.isNotEmpty(cacheStatusStr)) {
                statisticStatus = (IDataSimpleWorkTaskStatisticStatus) getCachedWorkTaskStatusEvent(cacheStatusStr);
            }
        }
        return statisticStatus;
    }

    /**
     * The first array element names the event class, and an instance is built from that class with
     * the whole array. An empty or unparsable string gives null.
     */
    public IWorkTaskStatusEvent getCachedWorkTaskStatusEvent(String cacheStatusStr) {
        JSONArray jsonArray = IDataValueUtil.toJSONArray(cacheStatusStr);
        if (jsonArray != null && !jsonArray.isEmpty()) {
            return (IWorkTaskStatusEvent) IDataBeanUtil.getClassNewInstance(IDataBeanUtil.getClassByName(String.valueOf(jsonArray.get(0))), jsonArray);
        }
        return null;
    }

    /**
     * The task id from the new log record is put in the page cache before the task is submitted,
     * so status reads and cancel can find it.
     */
    private void createBcmSyncTask(Long syncParamId, Long collectionId, Boolean ignoreDimNull, String tableNumber, Long templateId) {
        Long version = FSADataversionUtils.getVersionToDateLong();
        FSAWorkTaskTypeEnum taskType = FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task;
        Long taskId = FSASyncTaskLogHelper.createSyncTask(syncParamId, String.valueOf(version), taskType);
        this.getPageCache().put("pageCacheTaskId", taskId.toString());

        FSADataSyncTaskParamModel taskParamModel = new FSADataSyncTaskParamModel("syncParamTask", Collections.emptyList());
        Map<String, Object> paramMap = FSADataCollectionHelper.getSrcParamFromCol(collectionId);
        // A missing source parameter map gives a null module id, which is passed to getModelNumber
        // as is.
        Long moduleId = paramMap == null ? null : IDataValueUtil.getLong(paramMap.get("moduleId"));
        taskParamModel.setModelNumber(FSABcmDataProvider.getModelNumber(moduleId));
        // DisableCircularReferenceDetect writes repeated references in full rather than as
        // fastjson $ref markers.
        String paramDetail = JSON.toJSONString(taskParamModel, SerializerFeature.DisableCircularReferenceDetect);
        // The meta carries the plain sync task type, while the factory call below builds the group
        // task type around it.
        FSAWorkTaskMeta meta = new FSAWorkTaskMeta(0L, 0L, syncParamId.toString(), taskId,
                syncParamId, FSAWorkTaskTypeEnum.BCM_OLAP_Data_Sync_Task,
                paramDetail, true, tableNumber, true, ignoreDimNull, version, templateId);
        meta.setNeedDelete(true);
        IDataAbstractWorkTask task = FSAWorkTaskFactory.createFSAWorkTask(FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task.getValue(), meta, true);
        IDataWorkTaskManager.getInstance().submit(task);
        ProgressBar bar = this.getControl("progressbarap");
        // Started only after submit; from here on, ticks drive onProgress.
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = this.getControl("progressbarap");
        // 流程进程状态
        IDataSimpleWorkTaskStatisticStatus staticStatus = getStaticStatus();
        double percent = getPercent(staticStatus);
        if (0 > percent) {
            bar.stop();
        } else if (percent == 100) {
            // Full points mean the data is stored but the organisation hierarchy fill is still
            // running, so the bar holds at 99 until the task reports its end.
            progressEvent.setProgress(99);//组织层级补齐完成才算100%
        }

        // On end, getPercent has already forced percent to 100 unless the status carried an error.
        if (staticStatus != null && staticStatus.isTaskEnd()) {
            progressEvent.setProgress((int) percent);
            bar.stop();
        }
    }

    /**
     * percent is done points over total points times 100; for example, 30 of 120 gives 25. The
     * method also writes the status and execution fields as a side effect, and returns 0 for a
     * null status.
     */
    public double getPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (statisticStatus != null) {
            int[] taskPoint = statisticStatus.getTaskStatisticsPoints();
            long[] totalTimeCost = statisticStatus.getTotalTaskTimeCost();
            long[] procRecorders = statisticStatus.getTaskProcRecStatistics();
            double percent = (double) taskPoint[0] / taskPoint[1] * 100;

            boolean taskEnd = statisticStatus.isTaskEnd();
            boolean withError = statisticStatus.isWithError();
            // On error the status message is shown and a wait-type confirm is raised. Its "#{0}"
            // placeholder is where the "click here" link is placed, and the link value is handled
            // in confirmCallBack.
            if (withError) {
                model.setValue("statustext", statisticStatus.getStatusMessage());

                List<MessageBoxLink> msgLinkList = new ArrayList<>();
                MessageBoxLink msgLink = new MessageBoxLink();
                msgLink.setText(ResManager.loadKDString("点击此处", "FSAEasyModeFormPlugin_5", "data-fsa-formplugin", new Object[0]));
                msgLink.setValue("redirect_scheme");
                msgLinkList.add(msgLink);
                // 弹出问题提示，并提供按钮，可跳转至下一页面。提示为：* 取数时发生错误。，点击此处，跳转到当前数据方案。
                String msg = ResManager.loadKDString("取数时发生错误。", "FSAEasyModeFormPlugin_7", "data-fsa-formplugin", new Object[0])
                        + "#{0}"
                        + ResManager.loadKDString("跳转到当前数据方案", "FSAEasyModeFormPlugin_6", "data-fsa-formplugin", new Object[0]);
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("redirect_scheme_callback", this);
                getView().showConfirm(msg, msgLinkList, MessageBoxOptions.None, ConfirmTypes.Wait, confirmCallBackListener);
            } else {
                // No records processed yet and no end means the task is still initialising; the
                // status message is appended after a colon when present.
                if (Double.doubleToLongBits(procRecorders[0]) == Double.doubleToLongBits(0) && !taskEnd) {
                    model.setValue("statustext", ResManager.loadKDString("任务正在初始化", "FSARptDataSyncTaskFormPlugin_9", "data-fsa-formplugin", new Object[0]) + (statisticStatus.getStatusMessage() == null ? StringUtils.EMPTY : ": " + statisticStatus.getStatusMessage()));
                } else if (0 < percent && percent <= 100 && !taskEnd) { // 中间值
                    // Remaining time is elapsed time divided by done points, times the points
                    // left. For example, 30 of 120 points in 6000 ms gives 200 ms per point, so 90
                    // × 200 = 18000 ms, shown as 00:00:18.000.
                    long time = totalTimeCost[1] - totalTimeCost[0];
                    double timePerPoint = (double) time / taskPoint[0];
                    double predictTime = timePerPoint * (taskPoint[1] - taskPoint[0]);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
                    // Formatting the millisecond count in GMT makes the time-of-day pattern read
                    // as a plain duration, with no zone offset.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                    String predictdateTime = sdf.format(predictTime);
                    //数据存储完成后，取消按钮不可见
                    if (percent == 100) {
                        model.setValue("statustext", ResManager.loadKDString("正在进行组织层级补齐", "FSAEasyModeFormPlugin_4", "data-fsa-formplugin", new Object[0]));
                        getView().setVisible(false, "cancel");
                    } else {
                        model.setValue("statustext", ResManager.loadKDString("正在取数中......", "FSAEasyModeFormPlugin_1", "data-fsa-formplugin", new Object[0]));
                    }
                    model.setValue("execution_info",
                            String.format(ResManager.loadKDString("已取 %s条/%s条 预计需要时间 %s", "FSAEasyModeFormPlugin_2", "data-fsa-formplugin", new Object[0]), procRecorders[0], taskPoint[1], predictdateTime));
                } else if (taskEnd) {
                    // The stored total is merged writes plus hierarchy-filled rows; for example,
                    // 100 + 20 = 120. Index 3 of the counts is not shown.
                    model.setValue("statustext", ResManager.loadKDString("取数已完成。", "FSAEasyModeFormPlugin_9", "data-fsa-formplugin", new Object[0]));
                    model.setValue("common_info", null);
                    getView().setVisible(false, "cancel");
                    model.setValue("execution_info",
                            String.format(ResManager.loadKDString("已读取：%s条，成功合并写入：%s条，已忽略：%s条，层级补齐：%s条，共存入数据表：%s条",
                                    "FSAEasyModeQueryDataFormPlugin_0", "data-fsa-formplugin", new Object[0]), procRecorders[0], procRecorders[1], procRecorders[2],
                                    procRecorders[4], procRecorders[1] + procRecorders[4]));
                    // The next button is shown only here, so the wizard can move on only after the
                    // fetch has finished.
                    view.setVisible(Boolean.TRUE, "btn_next");
                    // Forced to 100 so onProgress fills the bar at the end, whatever the point
                    // ratio was.
                    percent = 100;
                }
            }
            return percent;
        }
        return 0;
    }


    /**
     * Rebuilds the model saved by init and asks the write-back service to delete its query info.
     * Does nothing if no model was saved.
     */
    private void deleteQueryInfoData() {
        String easyModelJson = getPageCache().get("easymodel_querydata_page");
        FSAEasyModelBusFormPlugin.EasyModel easyModel;
        easyModel = easyModelJson == null ? null : FSAJSONUtils.cast(easyModelJson, FSAEasyModelBusFormPlugin.EasyModel.class);
        if (easyModel != null) {
            FSAWriteBackQueryInfoWorkService.getInstance().deleteQueryInfoData(easyModel);
        }
    }
}
