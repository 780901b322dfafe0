/*
 * Wraps fastjson's static calls behind a shared singleton that also carries the inherited
 * IDataJsonUtil behaviour; the two parse methods turn null or whitespace-only input into null
 * instead of passing it to the parser.
 */
package kd.data.fsa.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.data.disf.utils.IDataJsonUtil;

/**
 * FSA JSON工具类：fastjson 默认规则（数字型 Map 键保留为数字，超出 int 范围的数字为 Long）
 */
public class FSAJSONUtils extends IDataJsonUtil {
    private static final FSAJSONUtils INSTANCE = new FSAJSONUtils();

    public static FSAJSONUtils instance() {
        return INSTANCE;
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * JSON 转为指定类型，空串返回 null
     */
    public static <T> T cast(String json, Class<T> type) {
        // Whitespace-only text such as "  " also gives null, so callers must handle null rather
        // than expect an empty object.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    /**
     * JSON 数组转为指定类型的列表，空串返回 null
     */
    public static <T> List<T> jsonCastToList(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseArray(json, type);
    }
}
