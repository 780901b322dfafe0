/*
 * String helpers that derive names by prefixing: a table number such as abc maps to the entity
 * fsa_gdt_abc, and a key maps to a page cache key.
 */
package kd.data.fsa.common.constant;

import org.apache.commons.lang3.StringUtils;

/**
 * 公共常量
 */
public class FSACommonConstant {
    /**
     * 生成的数据表实体编码前缀
     */
    public static final String ENTITY_PREFIX = "fsa_gdt_";

    /**
     * 数据表编码对应的实体编码，编码为空时返回 null
     */
    public static String buildEntityName(String tableNumber) {
        // Blank includes whitespace-only, so " " yields null rather than a bare prefix.
        return StringUtils.isBlank(tableNumber) ? null : ENTITY_PREFIX + tableNumber;
    }

    /**
     * 页面缓存键
     */
    public static String buildCacheKey(String key) {
        return "fsa_cache_" + key;
    }
}
