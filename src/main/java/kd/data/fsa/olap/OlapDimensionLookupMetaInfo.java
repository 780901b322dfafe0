/*
 * Holds one lookup map per requested dimension, keyed by member number; each value item gathers
 * one Object[] row for every record read with that number, and the array keeps the order in which
 * the provider built the maps.
 */
package kd.data.fsa.olap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 维度成员查找表：每个请求的维度一个 Map（成员编码 → 值），层级维在前、普通维在后
 */
public class OlapDimensionLookupMetaInfo implements Serializable {
    private Map<String, BaseDimMemLookupValueItem>[] dimMemberLookupMaps;

    public OlapDimensionLookupMetaInfo(Map<String, BaseDimMemLookupValueItem>[] dimMemberLookupMaps) {
        this.dimMemberLookupMaps = dimMemberLookupMaps;
    }

    public Map<String, BaseDimMemLookupValueItem>[] getDimMemberLookupMaps() {
        return dimMemberLookupMaps;
    }

    /**
     * 一个成员编码的值：层级维为 [id, 上级id, 名称]，普通维为 [名称]
     */
    public static class BaseDimMemLookupValueItem implements Serializable {
        private final List<Object[]> values = new ArrayList<>();

        public void addValue(Object... value) {
            values.add(value);
        }

        /**
         * Rows come back in the order they were added.
         */
        public Object[][] getValueArray(Object[] hint) {
            return values.toArray(new Object[0][]);
        }
    }
}
