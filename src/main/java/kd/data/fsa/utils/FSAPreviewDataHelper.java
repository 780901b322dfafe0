/*
 * Builds the lookup tables a data preview needs. From a data collection's entry rows it keeps the
 * non-measure dimension fields, keyed by lower-cased field number and mapped to their source
 * dimension numbers. For a list of source dimensions it loads their members through
 * FSABcmDataProvider and maps each member number to its name. The dimension-set method reuses the
 * first map's keys, so both share the same filtering and lower-casing.
 */
package kd.data.fsa.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.fsa.common.enums.FSADimensionTypeEnum;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;

/**
 * 数据预览辅助类：数据集合的维度字段，及维度成员编码与名称的对应
 */
public class FSAPreviewDataHelper {

    /**
     * 数据集合的维度字段编码（小写），度量字段除外
     */
    public static Set<String> getDimensionSetFromDataCol(DynamicObject dataCollection) {
        // The set is the key view of a freshly built LinkedHashMap, so it keeps entry order.
        return getDimensionSourceNumberMap(dataCollection).keySet();
    }

    /**
     * 数据集合的维度字段编码（小写）→ 来源维度编码，度量字段除外
     */
    public static Map<String, String> getDimensionSourceNumberMap(DynamicObject dataCollection) {
        Map<String, String> dimSourceMap = new LinkedHashMap<>(16);
        for (DynamicObject row : dataCollection.getDynamicObjectCollection("dataentryentity")) {
            if (!FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(row.getString("dimtype"))) {
                // Keys are lower-cased, so two rows whose numbers differ only in case share one
                // key and the later row's source number wins.
                dimSourceMap.put(row.getString("dimnumber").toLowerCase(), row.getString("srcnumber"));
            }
        }
        return dimSourceMap;
    }

    /**
     * 各来源维度的成员编码 → 成员名称
     *
     * @param viewAndModule  organizationViewId（组织视图）与 moduleId（体系）
     * @param srcDimNumbers  来源维度编码，空的跳过
     */
    public static Map<String, Map<String, String>> numberMappingNameMap(Map<String, Object> viewAndModule, String[] srcDimNumbers) {
        Long moduleId = IDataValueUtil.getLong(viewAndModule.get("moduleId"));
        Long viewId = IDataValueUtil.getLong(viewAndModule.get("organizationViewId"));
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Set<String> dimNumbers = new LinkedHashSet<>();
        // The LinkedHashSet drops blank and repeated numbers, so each dimension's members are
        // loaded once, in first-seen order; srcDimNumbers itself must not be null.
        for (String dimNumber : srcDimNumbers) {
            if (StringUtils.isNotEmpty(dimNumber)) {
                dimNumbers.add(dimNumber);
            }
        }
        for (String dimNumber : dimNumbers) {
            Map<String, String> numberNames = new LinkedHashMap<>(16);
            for (OlapServerDimMemberMetaInfo member : FSABcmDataProvider.loadDimensionMembers(moduleId, viewId, dimNumber,
                    null, null, true).values()) {
                // A repeated member number keeps its first position but takes the last name
                // loaded.
                numberNames.put(member.getNumber(), member.getName());
            }
            result.put(dimNumber, numberNames);
        }
        return result;
    }
}
