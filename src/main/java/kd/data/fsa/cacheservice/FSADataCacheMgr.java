/*
 * Hands out one shared version-filter cache service built on the FSA distributed cache, and reads
 * app configuration values from the fsa_task_control_config entity. Configuration is not cached
 * here: each getFSAConfigModel call queries for the row whose number equals the key.
 */
package kd.data.fsa.cacheservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.data.disf.cache.IDataCacheHelper;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.fsa.model.FSAConfigModel;

/**
 * FSA 缓存管理：应用配置参数等
 */
public class FSADataCacheMgr {
    /**
     * Eager singleton; with the private constructor it is the only instance, so every caller
     * shares the same version-filter cache service.
     */
    public static final FSADataCacheMgr instance = new FSADataCacheMgr();

    private static final String CONFIG_ENTITY = "fsa_task_control_config";

    private final FSADataVersionQueryFilterCacheService versionQueryFilterCacheService =
            new FSADataVersionQueryFilterCacheService(IDataCacheHelper.getDistributeCache(IDataCacheModule.FSA));

    private FSADataCacheMgr() {
    }

    /**
     * 数据方案的数据版本过滤缓存服务
     */
    public FSADataVersionQueryFilterCacheService getFSADataVersionQueryFilterCacheService() {
        return versionQueryFilterCacheService;
    }

    /**
     * 按编码取应用配置参数，没有该配置时返回 null
     */
    public FSAConfigModel getFSAConfigModel(String key) {
        DynamicObject row = QueryServiceHelper.queryOne(CONFIG_ENTITY, "number,value",
                new QFilter[]{new QFilter("number", QCP.equals, key)});
        // A key with no row yields null rather than a model with an empty value.
        return row == null ? null : new FSAConfigModel(key, row.getString("value"));
    }
}
