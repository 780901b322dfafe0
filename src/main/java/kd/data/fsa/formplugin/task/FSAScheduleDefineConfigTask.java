/*
 * Runs a scheduled pull of BCM data into FSA for the schedule config whose number arrives in the
 * job parameters. Normally it finds the time point falling in the current minute and also catches
 * up earlier points that were never run. Before submitting anything it vetoes the run if the
 * current point lacks a member filter or the sync parameter has no table. When the shared cache
 * holds a marker under the schedule id, it consumes the marker and runs once with the first time
 * point's filters instead. Each run gets a task log record first, so createBcmSyncTask can mark
 * that record failed if building the task throws.
 */
package kd.data.fsa.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.task.IDataAbstractWorkTask;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.fsa.common.enums.FSAFilterModeEnum;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.engine.task.FSAWorkTaskFactory;
import kd.data.fsa.engine.task.FSAWorkTaskMeta;
import kd.data.fsa.model.sync.FSADataSyncTaskDimFilterModel;
import kd.data.fsa.model.sync.FSADataSyncTaskMemberModel;
import kd.data.fsa.model.sync.FSADataSyncTaskParamModel;
import kd.data.fsa.utils.FSABcmDataProvider;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSASyncTaskLogHelper;

public class FSAScheduleDefineConfigTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(FSAScheduleDefineConfigTask.class);
    /**
     * Shared cache holding two kinds of entries: run-now markers keyed by schedule id, and the
     * "cacheMeta" entry written for each built task.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FSA);

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Date curTime = new Date();
        logger.info("FSA定时取数开始，入参定时任务设置编码：" + JSON.toJSONString(map));
        // 请求参数中schTaskConfigNumber是定时任务设置的编码
        String configNum = (String) map.get("schTaskConfigNumber");
        QFilter filter = new QFilter("number", "=", configNum);
        DynamicObject schDyo = BusinessDataServiceHelper.loadSingle("fsa_scheduletaskconfig", filter.toArray());
        String schId = schDyo.getString("schid");
        DynamicObjectCollection taskCol = schDyo.getDynamicObjectCollection("schtaskentity");
        // Only the first task entry is read, and its taskid text must parse as a long.
        Long syncParamId = Long.parseLong(taskCol.get(0).getString("taskid"));
        DynamicObject syncParam = BusinessDataServiceHelper.loadSingleFromCache(syncParamId, "fsa_syncparam");
        DynamicObjectCollection schTimeCol = schDyo.getDynamicObjectCollection("schtasktime");//定时取数任务，执行时间点实体
        DynamicObject nowTimeDyo = null;
        DynamicObjectCollection schTimeSubCol = null;
        // The normal branch is taken when no marker is cached for this schedule id.
        if (!StringUtils.isNotEmpty(cache.get(schId))) {
            if (schTimeCol == null || schTimeCol.isEmpty()) {
                logger.info("FSA定时取数结束，没有执行时间。" + JSON.toJSONString(map));
                return;
            }
            Date endTime = schDyo.getDate("endtime");
            // The comparison is strict, so a run exactly at the end time still proceeds.
            if (endTime != null && curTime.compareTo(endTime) > 0) {
                logger.info("FSA定时取数结束，已经过了失效时间。" + JSON.toJSONString(map));
                return;
            }
            List<DynamicObject> unRunSchTimeList = new ArrayList<>(1);//未执行过的任务，可以执行多个
            for (DynamicObject timeDyo : schTimeCol) {
                Date schTime = timeDyo.getDate("schtime");
                // Integer division truncates toward zero, so the current point is any point within
                // one minute of now, before or after. At 10:00:45, a point at 10:00:00 gives
                // 45000/60000 = 0, and a point at 10:01:30 gives -45000/60000 = 0.
                long minutes = (curTime.getTime() - schTime.getTime()) / (60 * 1000);
                if (minutes == 0) {
                    // 已执行或已取消的时间点不再执行
                    if (!timeDyo.getBoolean("isexecuted") && "1".equals(timeDyo.getString("timestatus"))) {
                        schTimeSubCol = timeDyo.getDynamicObjectCollection("schtasktimesub");
                        nowTimeDyo = timeDyo;
                    }
                    // The scan stops at the first point in the current minute, even if it is
                    // executed or cancelled. Points listed after it are not checked for catch-up.
                    break;
                }
                // A missed point must be earlier than now, not yet executed, and have status "1".
                // Points with status other than "1" are never caught up.
                if (schTime.compareTo(curTime) < 0 && !timeDyo.getBoolean("isexecuted") && "1".equals(timeDyo.getString("timestatus"))) {//状态正常，未执行，取消数据不填补；任务时间跳过，自动执行遗漏任务
                    DynamicObjectCollection unRunSchTimeSubCol = timeDyo.getDynamicObjectCollection("schtasktimesub");
                    boolean runFlag = true;
                    if (unRunSchTimeSubCol != null && !unRunSchTimeSubCol.isEmpty()) {
                        for (DynamicObject dim : unRunSchTimeSubCol) {
                            // A missed point with any empty member filter is skipped silently, not
                            // vetoed. It stays unexecuted, so it is checked again on every later
                            // run.
                            if (StringUtils.isEmpty(dim.getString("memberjson_tag"))) {
                                runFlag = false;
                                break;
                            }
                        }
                    }
                    if (runFlag) {
                        unRunSchTimeList.add(timeDyo);
                    }
                }
            }
            //前置校验，一票否决
            //1、每次执行都要选择的维度的过滤条件是否填写了
            if (schTimeSubCol != null && !schTimeSubCol.isEmpty()) {
                for (DynamicObject dim : schTimeSubCol) {
                    if (StringUtils.isEmpty(dim.getString("memberjson_tag"))) {
                        logger.info("FSA定时取数结束，存在每次必填的维度过滤条件没有填写。" + JSON.toJSONString(map));
                        return;
                    }
                }
            }
            //2、同步参数不存在或未创建表
            if (syncParam == null || StringUtils.isEmpty(syncParam.getString("tablenumber"))) {
                logger.info("FSA定时取数结束，同步参数不存在或未创建表。" + JSON.toJSONString(map));
                return;
            }
            if (!unRunSchTimeList.isEmpty()) {
                // Each missed point gets its own version and task log record. It is marked
                // executed only when a task was built, and each mark is saved at once, so a later
                // point that fails keeps the marks of those already submitted.
                for (DynamicObject timeDyo : unRunSchTimeList) {
                    Long version = FSADataversionUtils.getVersionToDateLong();
                    Long taskId = FSASyncTaskLogHelper.createSyncTask(syncParamId, String.valueOf(version), FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task);
                    IDataAbstractWorkTask task = createBcmSyncTask(taskId, version, syncParamId, syncParam, timeDyo.getDynamicObjectCollection("schtasktimesub"));
                    // A null task leaves the point unexecuted, so a later run retries it.
                    if (task != null) {
                        IDataWorkTaskManager.getInstance().submit(task);
                        //设置已执行
                        timeDyo.set("isexecuted", '1');
                        SaveServiceHelper.update(schDyo);
                    }
                }
                SaveServiceHelper.update(schDyo);
            }
            // Catch-up points have already been submitted and saved before this exit.
            if (nowTimeDyo == null) {
                logger.info("FSA定时取数结束，找不到对应执行时间点。" + JSON.toJSONString(map));
                return;
            }
            // The mark is only persisted by the save after a successful submit below. If task
            // creation throws or returns null, the point stays unexecuted in storage.
            nowTimeDyo.set("isexecuted", '1');//设置已执行
        } else {
            // 缓存中存在标记时，直接取第一个执行时间点的参数
            cache.remove(schId);
            if (schTimeCol == null || schTimeCol.isEmpty()) {
                logger.info("FSA定时取数结束，没有执行时间。" + JSON.toJSONString(map));
                return;
            }
            schTimeSubCol = schTimeCol.get(0).getDynamicObjectCollection("schtasktimesub");
        }
        Long version = FSADataversionUtils.getVersionToDateLong();
        // The log record is created before the task is built, so a failure while building has a
        // record id to mark as failed.
        Long taskId = FSASyncTaskLogHelper.createSyncTask(syncParamId, String.valueOf(version), FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task);
        IDataAbstractWorkTask task = createBcmSyncTask(taskId, version, syncParamId, syncParam, schTimeSubCol);
        if (task != null) {
            IDataWorkTaskManager.getInstance().submit(task);
            SaveServiceHelper.update(schDyo);
            logger.info("FSA定时取数结束，入参定时任务设置编码：" + JSON.toJSONString(map));
        } else {
            logger.info("FSA定时取数结束，没有成功获取到取数task。对应参数：taskId={}, version={}, syncParamId={}，{}", taskId, version, syncParamId, JSON.toJSONString(map));
        }
    }

    private IDataAbstractWorkTask createBcmSyncTask(Long taskId, Long version, Long syncParamId, DynamicObject syncParam, DynamicObjectCollection schTimeSubCol) {
        // 1、创建任务对象
        try {
            Long collectionId = syncParam.getLong("datacollection_id");
            DynamicObject dataCollection = QueryServiceHelper.queryOne("fsa_data_collection",
                    "allowdimnull,paramsrc_tag",
                    new QFilter("id", "=", collectionId).toArray());
            String srcParamJson = dataCollection.getString("paramsrc_tag");
            Map<String, Object> paramMap = JSONObject.parseObject(srcParamJson, new TypeReference<Map<String, Object>>() {
            });
            String tableNumber = syncParam.getString("tablenumber");
            // A null parsed map leaves moduleId null, and that null is passed to getModelNumber.
            Long moduleId = (paramMap == null) ? null : IDataValueUtil.getLong(paramMap.get("moduleId"));
            String modelNumber = FSABcmDataProvider.getModelNumber(moduleId);
            FSADataSyncTaskParamModel taskParamModel = getDimFilter(schTimeSubCol);
            taskParamModel.setModelNumber(modelNumber);
            // This feature writes repeated objects in full instead of as fastjson "$ref"
            // references, so the stored detail reads as plain JSON.
            String paramDetail = JSON.toJSONString(taskParamModel, SerializerFeature.DisableCircularReferenceDetect);
            boolean allowDimNull = dataCollection.getBoolean("allowdimnull");
            boolean ignoreDimNull = syncParam.getBoolean("ignoredimnull");
            FSAWorkTaskMeta meta = new FSAWorkTaskMeta(0L, 0L, syncParamId.toString(), taskId, syncParamId, FSAWorkTaskTypeEnum.BCM_OLAP_Data_Sync_Task, paramDetail, true, tableNumber, allowDimNull, ignoreDimNull, version);
            // The value joins the three ids with "&&&", e.g. sync param 5, model "M1" and task 9
            // give "5&&&M1&&&9", with a timeout of 1800. Every built task writes the same key, so
            // the latest call replaces the earlier value.
            cache.put("cacheMeta", syncParamId + "&&&" + modelNumber + "&&&" + taskId, 1800);
            meta.setNeedDelete(true);
            return FSAWorkTaskFactory.createFSAWorkTask(FSAWorkTaskTypeEnum.BCM_OLAP_GROUP_Data_Sync_Task.getValue(), meta, true);
        } catch (Throwable e) {
            updateTaskFail(taskId);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
    }

    /**
     * 获取同步维度过滤
     */
    private FSADataSyncTaskParamModel getDimFilter(DynamicObjectCollection schTimeSubCol) {
        // Each schedule sub-row becomes one dimension filter. A null or empty collection yields a
        // param model with an empty filter list.
        if (schTimeSubCol != null && !schTimeSubCol.isEmpty()) {
            List<FSADataSyncTaskDimFilterModel> dimFilter = new ArrayList<>(schTimeSubCol.size());
            for (DynamicObject dim : schTimeSubCol) {
                String dimNumber = dim.getString("dimnumber");
                String dimName = dim.getString("dimname");
                // The mode is REQUIRED for every dimension, whatever the row holds.
                String dimFilterMode = FSAFilterModeEnum.REQUIRED.getCodeString();
                String dimSrcNumber = dim.getString("srcnumber");
                String memberJson = dim.getString("memberjson_tag");
                // The tag is expected to be a JSON array of arrays, e.g. [["a","b","12","c"]]
                // becomes one member ("a", "b", 12L, "c").
                List<Object[]> memberJsonList = JSON.parseObject(memberJson, new TypeReference<List<Object[]>>() {
                });
                List<FSADataSyncTaskMemberModel> members;
                if (memberJsonList != null && !memberJsonList.isEmpty()) {
                    members = new ArrayList<>(memberJsonList.size());
                    for (Object[] objArr : memberJsonList) {
                        // Each member entry needs at least four elements, and the third must parse
                        // as a long. Otherwise an exception is thrown, which the caller catches
                        // and marks the task record failed.
                        FSADataSyncTaskMemberModel memberModel = new FSADataSyncTaskMemberModel(String.valueOf(objArr[0]), String.valueOf(objArr[1]), Long.parseLong(String.valueOf(objArr[2])), String.valueOf(objArr[3]));
                        members.add(memberModel);
                    }
                } else {
                    // A null or empty member list still adds the dimension, with no members.
                    members = new ArrayList<>(0);
                }
                FSADataSyncTaskDimFilterModel dimFilterModel = new FSADataSyncTaskDimFilterModel(dimName, dimNumber, dimSrcNumber, dimFilterMode, members);
                dimFilter.add(dimFilterModel);
            }
            return new FSADataSyncTaskParamModel("syncParamTask", dimFilter);
        }
        return new FSADataSyncTaskParamModel("syncParamTask", new ArrayList<>(0));
    }

    /**
     * 发起异步任务失败，更新取数任务记录的状态为失败
     */
    private void updateTaskFail(Long taskId) {
        // 更新取数任务记录的状态为失败
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "fsa_rptdata_synctask", "status");
        // Status "9" is the value this class writes to mark a sync task record as failed. Only the
        // status field is loaded and saved back.
        task.set("status", "9");
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

}
