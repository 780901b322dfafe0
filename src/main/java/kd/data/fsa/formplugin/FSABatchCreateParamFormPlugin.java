/*
 * Lets a user fill in per-dimension parameters for batch task creation and returns them to the
 * opening form as a JSON string. afterCreateNewData reads the sync scheme named by the
 * syncparam_id custom parameter and builds one paramentry row for each REQUIRED-mode dimension.
 * Rows are prefilled from an earlier batchparamjson_tag map, whose values are arrays of [template,
 * member numbers, member ids]. The OK button rebuilds that map in the same layout. When earlier
 * JSON exists, the result is parked in the page cache until confirmCallBack sees a Yes. The member
 * picker writes its selection back onto the current row through closedCallBack.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.fsa.common.enums.FSAFilterModeEnum;
import kd.data.fsa.formplugin.util.FSAMemberF7Util;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;

/**
 * 批量新增任务参数配置
 */
public class FSABatchCreateParamFormPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key for the JSON built by the OK button while the overwrite confirmation is open;
     * confirmCallBack reads it back under the same key.
     */
    private static final String PAGE_CACHE_RETURN_DATA = "pageCacheReturnData";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btncancel", "btnok", "selectmember");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        // The pattern must match the starttime and endtime strings passed in by the caller, since
        // both are parsed with it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 设置初始化数据
        String id = (String) parameter.getCustomParam("syncparam_id");
        // A missing or unparsable starttime throws before endtime is read, so neither date is set;
        // a bad endtime also skips starttime, because starttime is only written after the end time
        // succeeds.
        try {
            Date startTime = sdf.parse((String) parameter.getCustomParam("starttime"));
            String endTimeStr = (String) parameter.getCustomParam("endtime");
            if (StringUtils.isNotEmpty(endTimeStr)) {
                Date endTime = sdf.parse(endTimeStr);
                model.setValue("endtime", endTime);
            }
            model.setValue("starttime", startTime);
        } catch (Exception ignored) {
            // 不处理
        }
        // repeatmode and cyclenum are copied into the header fields only at the end; cyclenum must
        // arrive as an Integer or the cast fails.
        String repeatMode = (String) parameter.getCustomParam("repeatmode");
        Integer cycleNum = (Integer) parameter.getCustomParam("cyclenum");
        String paramJson = (String) parameter.getCustomParam("batchparamjson_tag");
        Map<String, Object> paramMap;
        // With saved JSON, dateoffset comes from the map; otherwise only the quarterly mode "q"
        // gets a default of -1, and the empty map makes every later dimension lookup return null.
        if (StringUtils.isNotEmpty(paramJson)) {
            paramMap = JSON.parseObject(paramJson, new TypeReference<Map<String, Object>>() {
            });
            model.setValue("dateoffset", paramMap.get("dateoffset"));
        } else {
            paramMap = new HashMap<>(0);
            if ("q".equals(repeatMode)) {
                // 按季度重复时默认偏移量为-1
                model.setValue("dateoffset", -1);
            }
        }

        // 查询同步方案，连带初始化任务参数表头分录
        DynamicObject syncParamDyo = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id), "fsa_syncparam");
        // Long.parseLong throws NumberFormatException when syncparam_id is absent or not numeric,
        // so the caller must always pass it as a numeric string.
        DynamicObjectCollection dimEntryCol = syncParamDyo.getDynamicObjectCollection("dimentry");
        // 批量设置任务参数
        AbstractFormDataModel abstractModel = (AbstractFormDataModel) model;
        // Rows are added in one batch between beginInit and endInit, and updateView then pushes
        // the new paramentry rows to the client grid.
        abstractModel.beginInit();
        // The order of these fields fixes the position of every value in the addRow arrays below.
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField("dimname");
        tvs.addField("dimnumber");
        tvs.addField("srcnumber");
        tvs.addField("paramtemp");
        tvs.addField("memberjson_tag");
        tvs.addField("selectmember");
        for (DynamicObject dim : dimEntryCol) {
            // Only dimensions with the REQUIRED filter mode get a parameter row.
            if (FSAFilterModeEnum.REQUIRED.getCodeString().equals(dim.getString("filtermode"))) {
                String dimNumber = dim.getString("dimnumber");
                // Saved arrays hold [paramtemp, selectmember, memberjson_tag], as assembled by
                // btnok, so index 0 feeds paramtemp, 2 feeds memberjson_tag and 1 feeds
                // selectmember to follow the field order above. A dimension absent from the map
                // gets three nulls, and a saved array needs at least three entries.
                JSONArray jsonArray = (JSONArray) paramMap.get(dimNumber);
                Object[] paramArr = jsonArray == null ? new String[]{null, null, null} : jsonArray.toArray();

                tvs.addRow(new Object[]{dim.getString("dimname"),
                        dimNumber,
                        dim.getString("olddimnumber"),
                        paramArr[0],
                        paramArr[2],
                        paramArr[1]});
            }
        }
        // Field values are set after endInit, so they are applied as ordinary model changes rather
        // than as part of the batch.
        abstractModel.batchCreateNewEntryRow("paramentry", tvs);
        abstractModel.endInit();
        view.updateView("paramentry");
        model.setValue("syncparamnum", syncParamDyo.getString("number"));
        model.setValue("repeatmode", repeatMode);
        model.setValue("cyclenum", cycleNum);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (key) {
            case "btnok":
                // 校验数据
                Integer dateOffset = (Integer) model.getValue("dateoffset");
                DynamicObjectCollection paramEntry = model.getEntryEntity("paramentry");
                // Capacity is the row count plus one for the dateoffset entry that shares the map
                // with the dimension keys.
                Map<String, Object> paramMap = new HashMap<>(paramEntry.size() + 1);
                paramMap.put("dateoffset", dateOffset);
                for (DynamicObject param : paramEntry) {
                    String paramTemp = param.getString("paramtemp");
                    String selectMember = param.getString("selectmember");
                    // A row passes when either a template or selected members are filled; the
                    // first row with neither aborts the whole save with a tip, and nothing is
                    // returned.
                    if (StringUtils.isEmpty(paramTemp) && StringUtils.isEmpty(selectMember)) {
                        view.showTipNotification(ResManager.loadKDString("请填写完每一行参数模板。", "FSABatchCreateParamFormPlugin_0", "data-fsa-formplugin"));
                        return;
                    }
                    //拼装返回参数
                    String selectMemberId = param.getString("memberjson_tag");
                    // Spaces are stripped from the template, so " a , b" becomes "a,b". The array
                    // order [template, member numbers, member ids] is what afterCreateNewData
                    // reads back.
                    String[] paramArr = new String[]{paramTemp != null ? paramTemp.replaceAll(" ", "") : null, selectMember, selectMemberId};
                    paramMap.put(param.getString("dimnumber"), paramArr);
                }
                // When the form was opened with existing JSON, returning is deferred: the result
                // is cached, and a Yes/No confirm with callback id callbackReset decides whether
                // to overwrite.
                if (StringUtils.isNotEmpty((String) view.getFormShowParameter().getCustomParam("batchparamjson_tag"))) {
                    view.getPageCache().put(PAGE_CACHE_RETURN_DATA, JSON.toJSONString(paramMap));
                    view.showConfirm(ResManager.loadKDString("当前任务已有必填参数配置信息，点击确认将会覆盖，是否继续？", "FSABatchCreateParamFormPlugin_1", "data-fsa-formplugin"),
                            MessageBoxOptions.YesNo,
                            ConfirmTypes.Default,
                            new ConfirmCallBackListener("callbackReset", this));
                    return;
                }
                // With no prior configuration, the JSON is returned at once and the form closes.
                view.returnDataToParent(JSON.toJSONString(paramMap));
                view.close();
                break;
            // Opens the member picker for the current paramentry row, using the same syncparam_id;
            // closedCallBack handles the action id closeCallbackSelectMember to store the result.
            case "selectmember":
                // 选择成员事件
                FSAMemberF7Util.memberF7(this,
                        model.getEntryCurrentRowIndex("paramentry"),
                        model,
                        Long.parseLong((String) view.getFormShowParameter().getCustomParam("syncparam_id")));
                break;
            default:
                break;
        }
    }

    /**
     * 询问弹框回调事件
     *
     * @param messageBoxClosedEvent .
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IFormView view = this.getView();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Only Yes on the callbackReset prompt returns the cached JSON and closes; No leaves the
        // form open for further edits.
        if (MessageBoxResult.Yes == messageBoxResult && "callbackReset".equalsIgnoreCase(actionId)) {
            view.returnDataToParent(view.getPageCache().get(PAGE_CACHE_RETURN_DATA));
            view.close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent arg) {
        super.closedCallBack(arg);
        String key = arg.getActionId();
        IDataModel model = this.getModel();
        Object returnData = arg.getReturnData();
        // The picker returns a set of member metadata; a null result leaves the row unchanged.
        if ("closeCallbackSelectMember".equalsIgnoreCase(key)) {
            // 选择成员返回
            Set<OlapServerDimMemberMetaInfo> resultSet = (Set<OlapServerDimMemberMetaInfo>) returnData;
            if (resultSet == null) return;
            int curIdx = model.getEntryCurrentRowIndex("paramentry");
            // LinkedHashSet keeps the picker's iteration order, so numbers and ids are joined in
            // matching order. For example, members A (id 1) and B (id 2) give "A,B" in
            // selectmember and "1,2" in memberjson_tag.
            Set<String> memberNumberSet = new LinkedHashSet<>(resultSet.size());
            Set<String> memberIdSet = new LinkedHashSet<>(resultSet.size());
            for (OlapServerDimMemberMetaInfo info : resultSet) {
                memberNumberSet.add(info.getNumber());
                memberIdSet.add(String.valueOf(info.getId()));
            }
            // 选择成员编码 + 成员IdArr
            model.setValue("selectmember", String.join(",", memberNumberSet), curIdx);
            model.setValue("memberjson_tag", String.join(",", memberIdSet), curIdx);
        }
    }
}
