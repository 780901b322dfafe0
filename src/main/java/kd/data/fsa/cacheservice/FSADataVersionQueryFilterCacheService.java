/*
 * Keeps the version-filter JSON of each scheme and sync-parameter pair in a distributed cache and
 * parses it into FSADataVersionQueryFilterModel on read. On a cache miss it falls back to the
 * disable_versions_tag of the scheme's matching data_entry row. The fallback result is not written
 * back, so each miss reloads the scheme.
 */
package kd.data.fsa.cacheservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.fsa.model.version.FSADataVersionQueryFilterModel;
import kd.data.fsa.utils.FSAJSONUtils;

/**
 * 数据方案的数据版本过滤缓存：每个方案、同步参数一条（FSADataVersionQueryFilterModel 的 JSON）
 */
public class FSADataVersionQueryFilterCacheService {

    private static final String CACHE_KEY = "fsa_scheme_version_filter_";

    private final DistributeCache cache;

    public FSADataVersionQueryFilterCacheService(DistributeCache cache) {
        this.cache = cache;
    }

    /**
     * 更新方案中同步参数的版本过滤
     */
    public void updataFSADataVersionQueryFilterCacheService(Long schemeId, Long syncParamId, String versionFilterJson) {
        // Replaces any earlier filter for the same pair; the JSON is stored as given, unparsed,
        // and only parsed when read.
        cache.put(buildKey(schemeId, syncParamId), versionFilterJson);
    }

    /**
     * 方案中同步参数的版本过滤：缓存中没有时取方案保存的数据源行，都没有时为 null
     */
    public FSADataVersionQueryFilterModel getFSADataVersionQueryFilter(Long schemeId, Long syncParamId) {
        String json = cache.get(buildKey(schemeId, syncParamId));
        // An empty string counts as missing, exactly like null.
        if (StringUtils.isEmpty(json)) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "fsa_data_scheme");
            if (scheme != null) {
                for (DynamicObject row : scheme.getDynamicObjectCollection("data_entry")) {
                    // syncParamId must be non-null on a cache miss. The loop does not stop at the
                    // first match, so when several entry rows carry the same sync parameter the
                    // last one's tag is used.
                    if (syncParamId.equals(IDataValueUtil.getLong(row.get("data_sync_param_id")))) {
                        json = row.getString("disable_versions_tag");
                    }
                }
            }
        }
        return StringUtils.isEmpty(json) ? null : FSAJSONUtils.cast(json, FSADataVersionQueryFilterModel.class);
    }

    private static String buildKey(Long schemeId, Long syncParamId) {
        // Example: scheme 100 and sync parameter 7 give "fsa_scheme_version_filter_100_7"; a null
        // id becomes the text "null".
        return CACHE_KEY + schemeId + "_" + syncParamId;
    }
}
