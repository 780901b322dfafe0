/*
 * Binds the abstract Qing provider to the FSA module, so every distributed-cache read and write of
 * the base class goes to the FSA cache. Each page of rows is assembled by a reader built from the
 * page size and the start parameter. It also lets a unit test preload the start parameter for a
 * chosen page id, using the same reload, validate, store and clear steps as getFilterParameter.
 */
package kd.data.fsa.formplugin.qing;

import java.util.HashMap;
import java.util.Map;

import kd.data.disf.algo.IDataSetRowDataPageReader;
import kd.data.disf.algo.IDataSetRowDataPageReaderBuilder;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheHelper;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.qing.IDataQingDataProviderCacheParam;
import kd.data.fsa.cacheservice.FSAQingDataProviderCacheParamCacheService;
import kd.data.fsa.cacheservice.FSAQingDataProviderCacheParamCacheServiceDynamicEntity;

/**
 * 报表轻分析数据提供插件,轻分析数据集的启动参数与CacheDataSet的缓存Id都存储在FSA的分布式Cache中
 *
 */
public class FSABaseRptTableQingDataProvider extends IDataAbstractQingDataProvider {

    /**
     * 单元测试预置数据
     * @param cacheParamStr schemeId&&syncParamId
     * @param pageId 轻分析获取数据的唯一页面Id
     */
    public void unitTestPresetData(String cacheParamStr, String pageId) {
        FSAQingDataProviderCacheParamCacheService cacheService = new FSAQingDataProviderCacheParamCacheServiceDynamicEntity(
                IDataCacheHelper.getDistributeCache(IDataCacheModule.FSA));
        // The preset string is split on "&&" into its two ids; for example, "s1&&p2" gives
        // schemeId "s1" and syncParamId "p2".
        String[] args = cacheParamStr.split("&&");
        Map<String, Object> filter = new HashMap<>(2);
        filter.put("schemeId", args[0]);
        filter.put("syncParamId", args[1]);
        this.cacheParam = (IDataQingDataProviderCacheParam) cacheService.reloadCache(filter, new Object[]{false});
        // Validation runs before the store, so a parameter that fails it never reaches the cache
        // entry for pageId.
        this.cacheParam.validateCacheParam();
        // 在形态与轻分析对接中，页面上存在多个轻分析数据集不引导，所以需要多分布式Cache与多个页面绑定
        this.saveCacheParamToDistributedCache(pageId, this.cacheParam);
        // 清除寄存在Redis/Ehcache中上一个同参数语义的CacheDataSet的缓存Id与剩余未拉取数据行数
        this.dispose();
    }

    /**
     * 获取分布式Cache
     *
     * @return Redis/Ehcache的Cache句柄
     */
    @Override
    protected DistributeCache getDistributeCache() {
        return IDataCacheHelper.getDistributeCache(IDataCacheModule.FSA);
    }

    /**
     * 创建轻分析插件的数据分页拉取器
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @param pageSize 单页返回的数据行数
     * @param cacheParam 缓存的信息
     */
    @Override
    protected IDataSetRowDataPageReader createDataSetRowDataPageReader(String pageId, int pageSize,
                                                                       IDataQingDataProviderCacheParam cacheParam) {
        // The pageId argument is not used here; the reader depends only on the page size and the
        // cache parameter.
        return new IDataSetRowDataPageReaderBuilder(pageSize, cacheParam).build();
    }
}
