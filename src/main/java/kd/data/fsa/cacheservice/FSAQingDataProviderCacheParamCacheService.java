package kd.data.fsa.cacheservice;

import java.util.Map;

import kd.data.disf.cache.DistributeCache;
import kd.data.disf.utils.IDataJsonUtil;

/**
 * 轻分析启动参数的缓存服务：按过滤条件重新构建启动参数，存入分布式缓存并返回
 */
public abstract class FSAQingDataProviderCacheParamCacheService {

    protected final DistributeCache cache;

    protected FSAQingDataProviderCacheParamCacheService(DistributeCache cache) {
        this.cache = cache;
    }

    /**
     * 重新加载缓存
     *
     * @param filter 过滤条件
     * @param params 附加参数
     * @return 新构建的启动参数
     */
    public Object reloadCache(Map<String, Object> filter, Object... params) {
        Object value = loadCacheValue(filter);
        cache.put(buildCacheKey(filter), IDataJsonUtil.serializeToBase64(value));
        return value;
    }

    protected abstract String buildCacheKey(Map<String, Object> filter);

    protected abstract Object loadCacheValue(Map<String, Object> filter);
}
