/*
 * Reads a data collection's parameter-source JSON into a map and checks whether a collection can
 * be used. Both getSrcParamFromCol overloads funnel into getSrcParamMapFromJson.
 * preJudgeDataCollection uses the same parser, then compares each base-data parameter of the
 * collection's parameter template with the stored values.
 */
package kd.data.fsa.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据集合（fsa_data_collection）的参数来源读取与可用性检查
 */
public class FSADataCollectionHelper {

    private static final String ENTITY = "fsa_data_collection";

    private FSADataCollectionHelper() {
    }

    /**
     * A null id, a missing collection and blank JSON all give null rather than an empty map.
     */
    public static Map<String, Object> getSrcParamFromCol(Long collectionId) {
        if (collectionId == null) {
            return null;
        }
        DynamicObject col = QueryServiceHelper.queryOne(ENTITY, "paramsrc_tag", new QFilter[]{new QFilter("id", "=", collectionId)});
        return col == null ? null : getSrcParamMapFromJson(col.getString("paramsrc_tag"));
    }

    public static Map<String, Object> getSrcParamFromCol(DynamicObject dataCollection) {
        return dataCollection == null ? null : getSrcParamMapFromJson(dataCollection.getString("paramsrc_tag"));
    }

    /**
     * 解析参数来源 JSON，空串返回 null；基础资料 id 统一为 Long
     */
    public static Map<String, Object> getSrcParamMapFromJson(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        JSONObject map = JSON.parseObject(json);
        // fastjson parses whole numbers in int range as Integer; only top-level values are
        // widened, so {"org":5} yields 5L, while values inside nested objects or arrays stay as
        // parsed.
        map.replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
        return map;
    }

    /**
     * 检查数据集合可否使用：存在、已启用、已设置参数来源且其引用的基础资料仍存在。
     *
     * @return 提示信息，可用时为 null
     */
    public static String preJudgeDataCollection(Long collectionId) {
        // Checks run in this order and return the first failure's message: missing, not enabled,
        // no parameter source, then each base-data parameter.
        DynamicObject col = collectionId == null ? null
                : QueryServiceHelper.queryOne(ENTITY, "name,enable,datasrctype,paramsrc_tag", new QFilter[]{new QFilter("id", "=", collectionId)});
        if (col == null) {
            return ResManager.loadKDString("数据集合不存在，请重新选择。", "FSADataCollectionHelper_1", "data-fsa-formplugin");
        }
        String name = col.getString("name");
        // Only an enable value of exactly "1" counts as enabled.
        if (!"1".equals(col.getString("enable"))) {
            return String.format(ResManager.loadKDString("数据集合%s未启用，请先启用。", "FSADataCollectionHelper_2", "data-fsa-formplugin"), name);
        }
        Map<String, Object> srcParam = getSrcParamMapFromJson(col.getString("paramsrc_tag"));
        if (srcParam == null) {
            return String.format(ResManager.loadKDString("数据集合%s未设置参数来源。", "FSADataCollectionHelper_3", "data-fsa-formplugin"), name);
        }
        DynamicObject template = FSAParamTemplateHelper.getParamDynamic(col.getString("datasrctype"));
        // Without a parameter template there is nothing to check, so the collection passes.
        DynamicObjectCollection params = template == null ? new DynamicObjectCollection() : template.getDynamicObjectCollection("entryentity");
        for (DynamicObject param : params) {
            // A parameter is checked only when its request type is "0" and it names an object
            // type; a missing value fails without a lookup, otherwise the value is loaded as a
            // record of that type.
            DynamicObject objectType = param.getDynamicObject("objecttype");
            Object value = srcParam.get(param.getString("paramnumber"));
            // 基础资料参数：引用的数据须仍存在
            if ("0".equals(param.getString("requesttype")) && objectType != null
                    && (value == null || BusinessDataServiceHelper.loadSingle(value, objectType.getString("number")) == null)) {
                return String.format(ResManager.loadKDString("数据集合%1$s的参数%2$s对应数据不存在，请重新设置参数来源。", "FSADataCollectionHelper_4", "data-fsa-formplugin"),
                        name, param.getString("paramname"));
            }
        }
        return null;
    }
}
