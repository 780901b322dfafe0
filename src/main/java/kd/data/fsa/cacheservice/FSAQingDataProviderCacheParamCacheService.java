/*
 * Base for services that rebuild Qing launch parameters from a filter map. reloadCache builds a
 * fresh value on each call by delegating to the subclass's loadCacheValue; its extra params are
 * not used.
 */
package kd.data.fsa.cacheservice;

import java.util.Map;

import kd.data.disf.cache.DistributeCache;

/**
 * 轻分析启动参数的缓存服务：按过滤条件重新构建启动参数并返回
 */
public abstract class FSAQingDataProviderCacheParamCacheService {

    protected FSAQingDataProviderCacheParamCacheService(DistributeCache cache) {
    }

    /**
     * 重新加载缓存
     *
     * @param filter 过滤条件
     * @param params 附加参数
     * @return 新构建的启动参数
     */
    public Object reloadCache(Map<String, Object> filter, Object... params) {
        return loadCacheValue(filter);
    }

    protected abstract Object loadCacheValue(Map<String, Object> filter);
}
