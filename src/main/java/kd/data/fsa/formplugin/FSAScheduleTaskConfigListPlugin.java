/*
 * List plugin for "fsa_scheduletaskconfig" records that keeps their linked schedules in step with
 * delete, disable and enable operations. beforeDoOperation maps each selected config id to its
 * "schid" and stores the map as JSON in the page cache, so the link is still known after the
 * records change. afterDoOperation, for a successful operation, takes and removes that map and
 * translates the successful ids. It then either deletes the schedules and jobs or sets their
 * status, updating the future task times first. The two handlers therefore depend on running in
 * that order for the same operation.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedDataCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.fsa.utils.schedule.FSAScheduleHelper;

public class FSAScheduleTaskConfigListPlugin extends AbstractListPlugin {

    /**
     * Page cache key written in beforeDoOperation and read and then removed in afterDoOperation.
     */
    private static final String PAGE_CACHE_ID_MAP = "pageCacheIdMap";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // A failed operation returns here before the cached map is read, so it remains until the
        // next operation overwrites it.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "delete":
            case "disable":
            case "enable": {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds == null || successPkIds.isEmpty()) {
                    return;
                }
                IPageCache pageCache = getView().getPageCache();
                String idMapJson = pageCache.get(PAGE_CACHE_ID_MAP);
                // Removed right after reading so that the next operation cannot reuse this id map.
                pageCache.remove(PAGE_CACHE_ID_MAP);
                // The cached JSON has string keys; the TypeReference turns them back into Long
                // keys to match the parsed primary keys.
                Map<Long, String> idMap = JSON.parseObject(idMapJson, new TypeReference<Map<Long, String>>() {
                });
                List<String> schIdList = new ArrayList<>(successPkIds.size());
                for (Object obj : successPkIds) {
                    // Primary keys arrive as Objects, so they are parsed through toString; an id
                    // missing from the map adds a null entry.
                    schIdList.add(idMap.get(Long.parseLong(obj.toString())));
                }
                if ("delete".equalsIgnoreCase(operateKey)) {
                    //删除调度计划及对应作业
                    FSAScheduleHelper.deleteScheduleAndJob(schIdList);
                } else {
                    //修改任务信息 -- 更新定时任务状态 和 任务系统任务的状态
                    setSchTimeStatus(successPkIds, "disable".equalsIgnoreCase(operateKey) ? "0" : "1");
                    FSAScheduleHelper.setScheduleAndJobStatus(schIdList, "disable".equalsIgnoreCase(operateKey) ? "0" : "1");
                }
                break;
            }
            default:
        }
    }

    /**
     * Loads the configs and, in each, sets timestatus only on "schtasktime" rows whose schtime is
     * now or later. Only configs with at least one such row are saved; for example, at 10:00, rows
     * at 09:00 and 11:00 leave 09:00 untouched.
     */
    private void setSchTimeStatus(List<Object> successPkIds, String status) {
        Date nowTime = new Date();
        Map<Object, DynamicObject> dyoMap = BusinessDataServiceHelper.loadFromCache(
                successPkIds.toArray(), "fsa_scheduletaskconfig");
        List<DynamicObject> dyoList = new ArrayList<>(dyoMap.size());
        for (DynamicObject dyo : dyoMap.values()) {
            DynamicObjectCollection schTimeCol = dyo.getDynamicObjectCollection("schtasktime");
            if (schTimeCol == null || schTimeCol.isEmpty()) {
                continue;
            }
            boolean addFlag = false;
            for (DynamicObject timeDyo : schTimeCol) {
                //当前时间要小于 定时任务时间
                if (nowTime.compareTo(timeDyo.getDate("schtime")) <= 0) {
                    timeDyo.set("timestatus", status);
                    if (!addFlag) {
                        addFlag = true;
                    }
                }
            }
            if (addFlag) {
                dyoList.add(dyo);
            }
        }
        // Runs even when no config qualified, passing an empty array.
        SaveServiceHelper.update(dyoList.toArray(new DynamicObject[0]));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            case "delete":
            case "disable":
            case "enable": {
                ListSelectedDataCollection listSelectedData = args.getListSelectedData();
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                // The map is built before the operation runs, while every selected config can
                // still be loaded, which matters for delete.
                Map<Long, String> idMap = getSchScheduleIdMap(primaryKeyValues);
                IPageCache pageCache = getView().getPageCache();
                pageCache.put(PAGE_CACHE_ID_MAP, JSON.toJSONString(idMap));
                break;
            }
            default:
        }
    }

    private Map<Long, String> getSchScheduleIdMap(Object[] primaryKeyValues) {
        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            // No selection yields an empty map, so afterDoOperation translates nothing.
            return Collections.emptyMap();
        }
        Map<Long, String> resultMap = new HashMap<>(primaryKeyValues.length);
        Map<Object, DynamicObject> dyoMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "fsa_scheduletaskconfig");
        for (DynamicObject dyo : dyoMap.values()) {
            // Config id to its linked schedule id.
            resultMap.put(dyo.getLong("id"), dyo.getString("schid"));
        }
        return resultMap;
    }
}
