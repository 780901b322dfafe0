/*
 * Opens the dimension member selector for one entry row, with the members already chosen in that
 * row preselected. getModuleIdAndViewId goes from a sync parameter record to its data collection
 * record and reads moduleId and OrgView from that record's paramsrc_tag JSON. memberF7 joins those
 * ids with the row's srcnumber, dimname and memberjson_tag values and passes them all to
 * FSAMultipleMemberF7BasePlugin.openF7. Both records are loaded through the business data cache.
 */
package kd.data.fsa.formplugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.fsa.formplugin.FSAMultipleMemberF7BasePlugin;

/**
 * 维度成员基础资料公共方法
 */
public class FSAMemberF7Util {

    /**
     * 获取维度成员的参数多语言项目ID;维度视图id
     * 【fsa_data_collection - paramsrc_tag】
     * @param syncParamId   [fsa_syncparam.id]  同步任务ID
     * @return 维度成员的参数多语言项目ID;维度视图id
     */
    public static Map<String, Long> getModuleIdAndViewId(Long syncParamId){
        // 从【fsa_syncparam-datacollection_id】获取【fsa_data_collection.id】
        DynamicObject syncParamDyo = BusinessDataServiceHelper.loadSingleFromCache(syncParamId, "fsa_syncparam");
        long dataCollectionId = syncParamDyo.getLong("datacollection_id");
        // 采集任务单
        DynamicObject dataCollectionObj = BusinessDataServiceHelper.loadSingleFromCache(dataCollectionId, "fsa_data_collection");
        // If paramsrc_tag is empty, the map stays empty, so both later lookups give null.
        Map<String, Long> idMap = new HashMap<>(2);
        String srcParamJson = dataCollectionObj.getString("paramsrc_tag");
        if (StringUtils.isNotEmpty(srcParamJson)) {
            Map<String,Object> srcParamMap = JSON.parseObject(srcParamJson, new TypeReference<Map<String, Object>>() {});
            // The keys "moduleId" and "OrgView" are read from the JSON and taken as Long, also
            // where the parser gives an Integer for a small id.
            idMap.put("moduleId", IDataValueUtil.getLong(srcParamMap.get("moduleId")));
            idMap.put("OrgView", IDataValueUtil.getLong(srcParamMap.get("OrgView")));
        }
        return idMap;
    }



    /**
     * 打开维度成员基础资料
     * @param that      插件对象
     * @param curIdx    当前选择行索引
     * @param model     数据模型
     * @param syncParamId 同步方案ID
     */
    public static void memberF7(AbstractFormPlugin that, int curIdx, IDataModel model, Long syncParamId) {
        // 维度成员的参数多语言项目ID;维度视图id
        Map<String, Long> idMap = getModuleIdAndViewId(syncParamId);
        Long moduleId = idMap.get("moduleId");
        Long viewId = idMap.get("OrgView");
        String dimSrcNumber = (String)model.getValue("srcnumber", curIdx);
        String dimName = (String)model.getValue("dimname", curIdx);

        // 修改已经选择的成员
        String memberJson = (String) model.getValue("memberjson_tag", curIdx);
        // The set stays null when memberjson_tag is empty, so openF7 then gets no preselected ids.
        Set<Long> memberIdSet = null;

        if (StringUtils.isNotEmpty(memberJson)) {
            // Two stored forms are read: a JSON array of arrays, chosen whenever the text holds a
            // bracket, or a plain comma-separated id list.
            if(memberJson.contains("[")) {
                List<Object[]> memberJsonList = JSON.parseObject(memberJson,new TypeReference<List<Object[]>>() {});
                memberIdSet = new HashSet<>(memberJsonList.size());
                for (Object[] objArr:memberJsonList
                ) {
                    // The member id is the third element of each inner array, so [["x","y",101]]
                    // gives 101.
                    memberIdSet.add(IDataValueUtil.getLong(objArr[2]));
                }
            } else {
                // For example, "101,102" gives 101 and 102, and repeated ids collapse in the set.
                // A token with spaces or letters makes Long.parseLong throw NumberFormatException.
                String[] memberIdArr = memberJson.split(",");
                memberIdSet = new HashSet<>(memberIdArr.length);
                for (String memberId:memberIdArr
                ) {
                    memberIdSet.add(Long.parseLong(memberId));
                }
            }

        }
        // The row's dimension name and source number go to openF7 together with the two ids, with
        // closeCallbackSelectMember as the callback key.
        FSAMultipleMemberF7BasePlugin.openF7(that, dimName, moduleId, dimSrcNumber, viewId, "closeCallbackSelectMember",
                Boolean.TRUE, null, null,memberIdSet);
    }
}
