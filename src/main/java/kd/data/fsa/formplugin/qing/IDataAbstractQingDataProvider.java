/*
 * Serves a Qing analysis dataset page by page from a query result that is cached once and shared
 * through a distributed cache keyed by page id. The start parameter, a "schemeId&&syncParamId"
 * string, is reloaded through the FSA cache service in getFilterParameter or setFilterParameter
 * and stored under the page id. getCacheParam reads it back later and falls back to the page's
 * custom parameter when nothing is stored. getMeta builds the field metadata and then runs or
 * reattaches the fact-table query, whose CachedDataSet id is stored under the page key. getData
 * slices that dataset into pages and tracks progress as a remaining-row count in the distributed
 * cache. dispose deletes the dataset and that count, so the next load starts again from row zero.
 */
package kd.data.fsa.formplugin.qing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.algo.IDataSetRowDataPageReader;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheHelper;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.qing.IDataQingDataProviderCacheParam;
import kd.data.disf.utils.IDataJsonUtil;
import kd.data.disf.utils.IDataStringUtil;
import kd.data.disf.utils.QFilterBuilder;
import kd.data.disf.utils.QingAPITableBuilder;
import kd.data.fsa.cacheservice.FSAQingDataProviderCacheParamCacheService;
import kd.data.fsa.cacheservice.FSAQingDataProviderCacheParamCacheServiceDynamicEntity;

/**
 * 轻分析数据Provider插件抽象类
 *
 */
public abstract class IDataAbstractQingDataProvider extends AbstractFormPlugin implements IQingDataProvider  {

    private static Log logger = LogFactory.getLog(IDataAbstractQingDataProvider.class);

    /**
     * Prefix of every distributed-cache key built by buildDistributedCacheKeyId; the page id and
     * any suffixes are appended after it.
     */
    private static final String CACHE_ID = "IDataQingTableDataProvider_CacheId.";

    /**
     * 缓存设定相关信息的key标识
     */
    public static final String QingDataProviderCacheParam = "cacheParam.";

    /**
     * 缓存当前查询到的CacheDataSet还剩余的行数
     */
    public static final String RemainRowCacheParam = "remainRow.";

    /**
     * 轻分析获取数据时需要缓存的参数
     */
    protected IDataQingDataProviderCacheParam cacheParam;
    /**
     * 轻分析数据设置的Builder
     */
    protected QingAPITableBuilder qingTabBuilder;
    /**
     * 轻分析分页获取数据时缓存的CacheDataSet
     */
    protected CachedDataSet cacheDataSet;

    /**
     * Built on the first getMeta call of this instance and reused by every later call.
     */
    protected QingMeta qingMeta;
    /**
     * Maps each Qing field key to its position in the returned row arrays; built lazily from the
     * start parameter's table builder.
     */
    protected Map<String, Integer> fieldSeqIndexs;

    /**
     * 获取分布式Cache
     *
     * @return Redis/Ehcache的Cache句柄
     */
    protected abstract DistributeCache getDistributeCache();

    /**
     * 创建轻分析插件的数据分页拉取器
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @param pageSize 单页返回的数据行数
     * @param cacheParam 缓存的信息
     */
    protected abstract IDataSetRowDataPageReader createDataSetRowDataPageReader(String pageId, int pageSize,
                                                                                            IDataQingDataProviderCacheParam cacheParam);

    /**
     * 返回启动参数，会在【数据集参数】面板出现。将参数持久化到数据源，当前分析启动时，可以从filter中获取相关的启动参数
     * 传递filter参数, 支持切换数据源后, 这个数据源一直绑定过滤场景
     * @return filter参数
     */
    @Override
    public String getFilterParameter() {
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Start getFilterParameter: PageId=%s, TraceId=%s, FormShowParameter=%s",
                    getPageIdFromView(), RequestContext.getOrCreate().getTraceId(),
                    getView() != null ? getView().getFormShowParameter() : null));
        }
        // Without a view there is no form show parameter to read the start string from, so the
        // call fails before touching the cache.
        if (getView() == null) {
            throw new KDBizException("无法获取当前的页面视图View！请重新登录");
        }

        // 1, 通过启动参数重新加载缓存信息
        FSAQingDataProviderCacheParamCacheService cacheService = new FSAQingDataProviderCacheParamCacheServiceDynamicEntity(
                IDataCacheHelper.getDistributeCache(IDataCacheModule.FSA));
        // The page's custom parameter holds the start string as "schemeId&&syncParamId"; a missing
        // or empty value cannot identify a scheme and is rejected.
        String cacheParamStr = (String) getView().getFormShowParameter().getCustomParam(QingDataProviderCacheParam);
        if (StringUtils.isEmpty(cacheParamStr)) {
            throw new KDBizException("通过页面参数获取轻分析启动参数信息失败: 缓存信息为Null");
        }
        String[] args = cacheParamStr.split("&&");
        Map<String, Object> filter = new HashMap<>(2);
        filter.put("schemeId", args[0]);
        filter.put("syncParamId", args[1]);
        // The two ids act as the lookup filter, and the reloaded entry must pass
        // validateCacheParam before it is stored for the page.
        this.cacheParam = (IDataQingDataProviderCacheParam) cacheService.reloadCache(filter, new Object[]{false});
        this.cacheParam.validateCacheParam();

        // 在形态与轻分析对接中，页面上存在多个轻分析数据集不引导，所以需要多分布式Cache与多个页面绑定
        this.saveCacheParamToDistributedCache(this.getPageIdFromView(), this.cacheParam);
        // 清除寄存在Redis/Ehcache中上一个同参数语义的CacheDataSet的缓存Id与剩余未拉取数据行数
        this.dispose();
        // The "p=" prefix marks the value handed to Qing as a start parameter; setFilterParameter
        // requires it and strips it when Qing passes the value back.
        return "p=" + cacheParamStr;
    }

    /**
     * 给轻分析传递了filter参数, 支持切换回调函数
     * @param customeCallBackDataFilterParam filter参数
     */
    @Override
    public void setFilterParameter(String customeCallBackDataFilterParam) {
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Start setFilterParameter: PageId=%s, TraceId=%s, customeCallBackDataFilterParam=%s",
                    getPageIdFromView(), RequestContext.getOrCreate().getTraceId(), customeCallBackDataFilterParam));
        }
        // Only values shaped like getFilterParameter's result are accepted, for example
        // "p=s1&&p2"; anything without the prefix is rejected.
        if (StringUtils.isEmpty(customeCallBackDataFilterParam)
                || !customeCallBackDataFilterParam.startsWith("p=")) {
            throw new KDBizException("无法解析轻分析传入的轻分析数据提供器的启动参数: " + customeCallBackDataFilterParam);
        }
        // Drops the two-character "p=" prefix, leaving "schemeId&&syncParamId".
        customeCallBackDataFilterParam = customeCallBackDataFilterParam.substring(2);
        FSAQingDataProviderCacheParamCacheService cacheService = new FSAQingDataProviderCacheParamCacheServiceDynamicEntity(
                IDataCacheHelper.getDistributeCache(IDataCacheModule.FSA));
        String[] args = customeCallBackDataFilterParam.split("&&");
        Map<String, Object> filter = new HashMap<>(2);
        filter.put("schemeId", args[0]);
        filter.put("syncParamId", args[1]);
        // Unlike getFilterParameter, this path does not call dispose, so any CacheDataSet id and
        // remaining-row count already stored for the page stay in place.
        this.cacheParam = (IDataQingDataProviderCacheParam) cacheService.reloadCache(filter, new Object[]{false});
        this.cacheParam.validateCacheParam();
        // 在形态与轻分析对接中，页面上存在多个轻分析数据集不引导，所以需要多分布式Cache与多个页面绑定
        this.saveCacheParamToDistributedCache(this.getPageIdFromView(), this.cacheParam);
    }

    /**
     * 获取轻分析的Schema附加标识， 前后数据集列字段不一致，轻分析缓存会报错，需要文档提示
     * @param pageId 轻分析获取数据的唯一页面Id
     * @return 同步参数Id
     */
    @Override
    public String getSchemaAdditionalTag(String pageId) {
        // 前后的数据集不一样，需要刷新缓存，否则异常，所以此处返回 SyncParamId
        if (this.cacheParam != null && this.cacheParam.getSyncParamId() != null) {
            // Once a start parameter is loaded, its sync param id is the tag, so a different sync
            // param yields a different schema tag; otherwise the id is read from the page
            // parameter.
            return String.valueOf(this.cacheParam.getSyncParamId());
        }
        String cacheParamStr = (String) getView().getFormShowParameter().getCustomParam(QingDataProviderCacheParam);
        if (StringUtils.isEmpty(cacheParamStr)) {
            throw new KDBizException("通过页面参数获取轻分析启动参数信息失败: 缓存信息为Null");
        }
        String[] args = cacheParamStr.split("&&");
        // A page parameter with no second "&&" part carries no sync param id, and the tag is then
        // null.
        return args.length < 2 ? null : args[1];
    }

    /**
     * 获取轻分析启动参数信息, 优先从分布式缓存获取, 其次再从页面参数获取
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @return 轻分析启动信息
     */
    protected IDataQingDataProviderCacheParam getCacheParam(String pageId) {
        // 优先从分布式缓存获取
        boolean needSaveToDistCache = false;
        // A hit here has already been validated by getCacheParamFromDistributedCache; the fallback
        // object is validated just below, before it is saved.
        this.cacheParam = this.getCacheParamFromDistributedCache(pageId);
        if (this.cacheParam == null) {
            // Fallback: the start parameter is built from the page parameter's two ids. It is
            // then written back under the view's page id, not under the pageId argument.
            this.cacheParam = this.getCacheParamFromFormShowParameter();
            needSaveToDistCache = true;
        }
        this.cacheParam.validateCacheParam();
        if (needSaveToDistCache) {
            // 在形态与轻分析对接中，页面上存在多个轻分析数据集不引导，所以需要多分布式Cache与多个页面绑定
            this.saveCacheParamToDistributedCache(this.getPageIdFromView(), this.cacheParam);
        }
        return this.cacheParam;
    }

    /**
     * 该接口中返回QingMeta给轻分析
     * 在获取轻分析元数据接口中同步获取、初始化轻分析数据，第一次轻分析获取数据的时一般先调getMeta，然后再调getData
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @return 分析数据的元数据信息
     */
    @Override
    public QingMeta getMeta(String pageId) {
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Start getMeta: PageId=%s", pageId));
        }

        // The metadata is built only on the first call for this instance; later calls go straight
        // to the data query.
        if (this.qingMeta == null) {
            // 重新构建构成轻分析数据集的QingAPITableBuilder
            this.cacheParam = this.getCacheParam(pageId);
            // The start parameter's table builder defines the fields; it is kept in
            // qingTabBuilder, and its field count is logged.
            this.qingTabBuilder = this.cacheParam.getQingAPITableBuilder();

            if (logger.isInfoEnabled()) {
                logger.info(String.format("getMeta: pageId=%s, qingTabBuilder Field Count=%s",
                        pageId, this.qingTabBuilder.getQingFieldMap().size()));
            }

            this.qingMeta = this.qingTabBuilder.buildQingMeta();
        }

        if (logger.isInfoEnabled()) {
            logger.info(String.format("End getMeta: pageId=%s, qingMeta=%s",
                    pageId, IDataJsonUtil.toJSONString(this.qingMeta)));
        }

        // Runs or reattaches the fact query now, so the following getData calls read from an
        // existing CachedDataSet; the return value is not needed here.
        this.getQueryCacheData(pageId);
        return qingMeta;
    }

    /**
     * 轻分析分页显示数据，一般支持多次取数，开始行号从0开始
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @param startRow 开始行
     * @param limit 每一页的行数
     * @return 分析数据
     */
    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Start getQingData: pageId=%s, startRow=%s, limit=%s",
                    pageId, startRow, limit));
        }

        // The data index maps each field key to its position in the row arrays that getCacheData
        // returns.
        QingData qingData = new QingData();
        qingData.setDataindex(this.getFieldSeqIndexs(pageId));
        // startRow is passed through, but getCacheData recomputes the start from the remaining-row
        // count cached for the page.
        qingData.setRows(this.getCacheData(pageId, startRow, limit));
        return qingData;
    }

    /**
     * 获取当前的PageId
     *
     * @return 当前View的PageId
     */
    protected String getPageIdFromView() {
        // Null when no view is attached; cache keys built from it then contain the text "null".
        return getView() != null ? getView().getPageId() : null;
    }

    /**
     * 从页面的view里面获取轻分析启动参数信息
     *
     * @return 轻分析启动信息
     */
    protected IDataQingDataProviderCacheParam getCacheParamFromFormShowParameter() {
        String cacheParamStr = (String) getView().getFormShowParameter().getCustomParam(QingDataProviderCacheParam);
        if (StringUtils.isEmpty(cacheParamStr)) {
            throw new KDBizException("通过页面参数获取轻分析启动参数信息失败: 缓存信息为Null");
        }

        // The page parameter holds "schemeId&&syncParamId", as in getFilterParameter.
        String[] args = cacheParamStr.split("&&");
        Map<String, Object> filter = new HashMap<>(2);
        filter.put("schemeId", args[0]);
        filter.put("syncParamId", args[1]);
        // The result is stored in the field as well as returned and is not validated here;
        // getCacheParam validates it before saving.
        this.cacheParam = (IDataQingDataProviderCacheParam) new FSAQingDataProviderCacheParamCacheServiceDynamicEntity(
                IDataCacheHelper.getDistributeCache(IDataCacheModule.FSA)).reloadCache(filter, new Object[]{false});
        return this.cacheParam;
    }

    /**
     * 基于数据集参数信息进行反序列化操作
     *
     * @param paramStr Base64序列化的启动参数
     * @return 轻分析启动信息
     */
    protected IDataQingDataProviderCacheParam deSerializeCacheParam(String paramStr) {
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Start deSerializeCacheParam: paramStr=%s", paramStr));
        }

        try {
            // Any failure while decoding the Base64 string is rethrown as a business exception
            // that carries the cause's message.
            this.cacheParam = (IDataQingDataProviderCacheParam) IDataJsonUtil.deSerializeFromBase64(paramStr);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", "通过页面参数获取轻分析启动参数信息失败: " + e.getMessage()));
        }

        // A decode that yields null is treated as a failure, not as an absent parameter.
        if (this.cacheParam == null) {
            throw new KDBizException("通过页面参数获取的轻分析启动参数信息为空！ ");
        }

        // 信息校验
        this.cacheParam.validateCacheParam();
        if (logger.isInfoEnabled()) {
            logger.info(String.format("End deSerializeCacheParam: cacheParam=%s", this.cacheParam));
        }

        return this.cacheParam;
    }

    /**
     * 从分布式缓存的Cache里面获取轻分析启动的参数信息
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @return 轻分析启动信息
     */
    protected IDataQingDataProviderCacheParam getCacheParamFromDistributedCache(String pageId) {
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Start getCacheParamFromDistributedCache: pageId=%s", pageId));
        }

        try {
            // The parameter sits under the key "IDataQingTableDataProvider_CacheId." + pageId +
            // ".cacheParam.", which is the same key that saveCacheParamToDistributedCache writes.
            String cachedParamStr = this.getDistributeCache().get(this.buildDistributedCacheKeyId(
                    pageId, new String[] {QingDataProviderCacheParam}));
            // Nothing cached yet for the page gives null, so getCacheParam falls back to the page parameter.
            this.cacheParam = StringUtils.isEmpty(cachedParamStr) ? null
                    : (IDataQingDataProviderCacheParam) IDataJsonUtil.deSerializeFromBase64(cachedParamStr);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", "获取缓存的轻分析启动参数信息失败: " + e.getMessage()));
        }

        // Only a found entry is validated; null passes through so that the caller can fall back.
        if (this.cacheParam != null) {
            this.cacheParam.validateCacheParam();
        }
        return this.cacheParam;
    }

    /**
     * 把轻分析启动信息缓存到Redis/Ehcache里面
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @param srcCacheParam 轻分析的数据的缓存参数
     */
    protected void saveCacheParamToDistributedCache(String pageId,  IDataQingDataProviderCacheParam srcCacheParam) {
        try {
            // The parameter is stored as a Base64 string, so getCacheParamFromDistributedCache can
            // decode it back from the same key.
            this.getDistributeCache().put(this.buildDistributedCacheKeyId(
                    pageId, new String[] {QingDataProviderCacheParam}), IDataJsonUtil.serializeToBase64(srcCacheParam));
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", "缓存的轻分析启动参数信息失败: " + e.getMessage()));
        }
    }

    /**
     * 获取字段的Key与轻分析获取数据行的字段的顺序的存储关系
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @return 字段的Key与轻分析获取数据行的字段的顺序的存储关系
     */
    public Map<String, Integer> getFieldSeqIndexs(String pageId) {
        // The map is built once per instance, so every later call returns that same map whatever
        // pageId it is given.
        if (this.fieldSeqIndexs == null) {
            this.cacheParam = this.getCacheParam(pageId);
            this.fieldSeqIndexs = this.cacheParam.getQingAPITableBuilder().buildIndexMap();
        }

        if (logger.isInfoEnabled()) {
            logger.info(String.format("getFieldSeqIndexs: fieldSeqIndexs=%s",
                    this.fieldSeqIndexs));
        }

        return this.fieldSeqIndexs;
    }

    /**
     * 获取Redis/Ehcache中存储CacheDataSet的缓存Id与剩余未拉取数据行数的key值
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @param params 追加在key后面的标识
     * @return 缓存的key值
     */
    protected String buildDistributedCacheKeyId(String pageId, String... params) {
        // For example, pageId "pg1" with suffix RemainRowCacheParam gives
        // "IDataQingTableDataProvider_CacheId.pg1.remainRow.". With no suffix it gives
        // "IDataQingTableDataProvider_CacheId.pg1", the key that holds the CacheDataSet id.
        StringBuilder buf = new StringBuilder();
        buf.append(CACHE_ID).append(pageId);
        if (params != null && params.length > 0) {
            for (String param : params) {
                buf.append('.').append(param);
            }
        }

        return buf.toString();
    }

    /**
     * 按照配置的缓存信息从查询服务上获取查询数据
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @return 查询结果的CacheDataSet
     */
    protected CachedDataSet getQueryCacheData(String pageId) {
        long queryTime = System.currentTimeMillis();
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Start getQueryCacheData: PageId=%s", pageId));
        }
        // Query the data only once for a dataset
        if (this.cacheDataSet != null) {
            return this.cacheDataSet;
        }

        // 判断分布式缓存的Cache中是否有当前查询结果的CacheDataSet对应的缓存Id
        DistributeCache distributeCache = this.getDistributeCache();
        if (distributeCache == null) {
            throw new KDBizException("获取分布式缓存失败！");
        }

        String cacheDataSetId = null;
        // The key without a suffix holds the CacheDataSet id, so another provider instance for the
        // same page reattaches to the cached result instead of querying again.
        String cacheKey = this.buildDistributedCacheKeyId(pageId);
        cacheDataSetId = distributeCache.get(cacheKey);
        if (!StringUtils.isEmpty(cacheDataSetId)) {
            try {
                // A stored id whose dataset cannot be loaded fails the call rather than starting a
                // new query.
                this.cacheDataSet = Algo.getCacheDataSet(cacheDataSetId);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                throw new KDBizException(ex, new ErrorCode("",
                        "获取CacheDataSet失败：cacheDataSetId=" + cacheDataSetId + ", Error: " + ex.getMessage()));
            }
        }

        // Reached when no id was stored for the page or the lookup gave null; the fact table is
        // then queried with the start parameter's measure filter.
        if (this.cacheDataSet == null) {
            QFilterBuilder qFilterBuilder = this.cacheParam.buildQueryMeasureFilter(1);
            if (logger.isInfoEnabled()) {
                logger.info(String.format("QueryCacheData Filter: %s",
                        qFilterBuilder != null ? qFilterBuilder.toFilterString() : "null"));
            }

            // Rows are sorted by the configured order fields ascending and then by version
            // descending, so the highest version comes first among equal order keys.
            // Try-with-resources closes the DataSet once its cached copy exists.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "data/IDataAbstractQingDataProvider/getQueryCacheData", this.cacheParam.getFactEntityName(),
                    this.cacheParam.getFactTableSelectFields(),
                    qFilterBuilder != null ? qFilterBuilder.toArray() : null,
                    IDataStringUtil.arrayToString(this.cacheParam.getFactTableOrderFields(),
                            ",") + " ASC, version DESC")) {

                // An empty result is not cached and no id is stored, so cacheDataSet stays null
                // and the next call queries again.
                if (!ds.isEmpty() && (this.cacheDataSet = ds.cache(CacheHint.getDefault())) != null) {
                    cacheDataSetId = this.cacheDataSet.getCacheId();
                    distributeCache.put(cacheKey, cacheDataSetId);
                }
            }
        }

        if (logger.isInfoEnabled()) {
            logger.info(String.format("End getQueryCacheData: status=%s, cacheDataSetId=%s, queryTime(ms)=%s",
                    (this.cacheDataSet != null), cacheDataSetId, (System.currentTimeMillis() - queryTime)));
        }
        return this.cacheDataSet;
    }

    /**
     * 按照轻分析的字段列表与从查询服务中获取到数据, 抽取单页数据
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @param startRow 开始行号
     * @param pageSize 页面容量
     * @return 查询到的CacheDataSet中的数据按照轻分析的字段列表创建轻分析数据的列表
     */
    public List<Object[]> getCacheData(String pageId, int startRow, int pageSize) {
        CachedDataSet cacheDs = this.getQueryCacheData(pageId);
        int totalRowCnt;
        // A missing dataset or one with zero rows yields an empty page, as does an empty field
        // index map below.
        if (cacheDs == null || (totalRowCnt = cacheDs.getRowCount()) <= 0) {
            return new ArrayList<Object[]>(0);
        }

        // 获取(轻分析字段名与值的索引的映射)与其索引值列表(字段列表排好序的索引顺序)
        Map<String, Integer> fieldSeqIndexMap = this.getFieldSeqIndexs(pageId);
        if (fieldSeqIndexMap == null || fieldSeqIndexMap.isEmpty()) {
            logger.info("Qing Filed Index Map is Null or Empty!");
            return new ArrayList<Object[]>(0);
        }

        List<Integer> columnIndexList = new ArrayList<Integer>(fieldSeqIndexMap.values());
        Collections.sort(columnIndexList);

        // 查询到的CacheDataSet中的未被使用的数据行数与在CacheDataSet中轻分析需要拉取下一页数据的起始行
        int remainRows = 0;
        // A missing count means reading has not started for this page, so all rows remain; for
        // example, with 1200 rows and no stored count, reading starts at row 0.
        if (this.getRemainRowCntFromDistributedCache(pageId) == null) {
            remainRows = totalRowCnt;
        } else {
            remainRows = this.getRemainRowCntFromDistributedCache(pageId);
        }

        // Reading resumes where the previous call stopped; with 1200 rows and 700 remaining,
        // startRow becomes 500, whatever startRow the caller passed.
        startRow = totalRowCnt - remainRows;

        // 返回数据的构建当前页行数量可能存在不足的情况
        List<Row> bufferDataRowList = null;
        this.cacheParam.isNeedColumnToRowTransformation();
        int fetchPageSize = pageSize;
        // 根据经验值，暂时设置成从数据集CacheDataSet中读取数据的提取的行数是界面显示页面的行数的5倍
        fetchPageSize = pageSize * 5;
        // 数据集CacheDataSet中实际提取的页数
        int fetchPageCnt = remainRows / fetchPageSize + 1;
        // 数据集CacheDataSet按照界面显示页数把数据行缓存在轻分析的数据页容器中
        IDataSetRowDataPageReader dataRowBufferReader = this.createDataSetRowDataPageReader(pageId, pageSize, this.cacheParam);

        if (logger.isInfoEnabled()) {
            logger.info(String.format("getCacheData: fetchPageCnt=%s, fetchPageSize=%s",
                    fetchPageCnt, fetchPageSize));
        }

        // Blocks hold five times the page size, and at most remainRows / block + 1 of them are
        // read; with pageSize 100 and 1200 rows remaining, that is 3 blocks of 500, enough to
        // cover every remaining row.
        while (fetchPageCnt > 0) {
            // Each block is read from startRow, and the reader keeps taking rows until it reports
            // a full page.
            bufferDataRowList = cacheDs.getList(startRow, fetchPageSize);
            for (Row dataRow : bufferDataRowList) {
                // Every row read, a null one included, counts as consumed.
                remainRows = remainRows - 1;
                if (dataRow == null) {
                    continue;
                }

                // 把数据行以行的基础逻辑与列的存储逻辑解析户之后，存储到轻分析的Table的内存中
                if (dataRowBufferReader.fetchFromDataRow(dataRow) >= pageSize) {
                    // The row that completed the page is added back to the remaining count, so the
                    // next call begins its read at that row; the count is saved before the page is
                    // returned.
                    remainRows = remainRows + 1;
                    this.saveRemainRowCntToDistributedCache(pageId, remainRows);
                    return dataRowBufferReader.getPageValues();
                }
            }

            fetchPageCnt = fetchPageCnt - 1;
            startRow = startRow + fetchPageSize;
            // When fewer rows remain than a block holds, the next read is shortened to them; with
            // 1200 rows and blocks of 500, 200 remain after two blocks, and the third read asks
            // for 200.
            if (remainRows < fetchPageSize) {
                fetchPageSize = remainRows;
            }
        }

        // Reached when the rows run out before a page fills; the count is saved and the page comes
        // from the reader's flush.
        this.saveRemainRowCntToDistributedCache(pageId, remainRows);
        return dataRowBufferReader.flush();
    }

    /**
     * 把CacheDataSet的剩余数据行数缓存到分布式存储的Cache上
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @param remainRow CacheDataSet的剩余数据行数
     */
    protected void saveRemainRowCntToDistributedCache(String pageId, int remainRow) {
        if (logger.isInfoEnabled()) {
            logger.info(String.format("saveRemainRowCntToDistributedCache: pageId=%s, RemainRow=%s",
                    pageId, remainRow));
        }

        try {
            // The count is written as an Integer under the "remainRow." suffix;
            // getRemainRowCntFromDistributedCache reads it back as a String and parses it.
            this.getDistributeCache().put(this.buildDistributedCacheKeyId(
                    pageId, new String[] {RemainRowCacheParam}), Integer.valueOf(remainRow));
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", String.format(
                    "缓存的CacheDataSet的剩余数据行数失败: pageId=%s, RemainRow=%s, Error=%s", pageId, remainRow, e.getMessage())));
        }
    }

    /**
     * 从分布式存储的Cache上获取拉取的CacheDataSet的剩余数据行数
     *
     * @param pageId 轻分析获取数据的唯一页面Id
     * @return 拉取的CacheDataSet的剩余数据行数
     */
    protected Integer getRemainRowCntFromDistributedCache(String pageId) {
        String cntValue;
        try {
            cntValue = this.getDistributeCache().get(this.buildDistributedCacheKeyId(
                    pageId, new String[] {RemainRowCacheParam}));
            // A missing or empty value yields null, which getCacheData reads as nothing consumed
            // yet; a value that does not parse as an integer fails as a business exception.
            if (!StringUtils.isNotEmpty(cntValue)) {
                return null;
            }
            return Integer.valueOf(cntValue);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", "获取缓存的CacheDataSet的剩余数据行数失败: " + e.getMessage()));
        }
    }

    /**
     * 清理缓存的CacheDataSet及其剩余数据行数
     */
    @Override
    public void dispose() {
        // Cleanup is keyed by the view's page id, not by any page id that Qing passes to the other
        // methods.
        String pageId = this.getPageIdFromView();
        DistributeCache distributeCache = this.getDistributeCache();
        if (distributeCache == null) {
            throw new KDBizException("获取分布式缓存失败！");
        }

        String cacheDataSetId = null;
        String cacheKey = this.buildDistributedCacheKeyId(pageId);
        cacheDataSetId = distributeCache.get(cacheKey);
        // The id key is removed before the dataset itself, so even if that removal fails, the page
        // no longer points at the dataset.
        if (!StringUtils.isEmpty(cacheDataSetId)) {
            distributeCache.remove(cacheKey);
            try {
                Algo.removeCacheDataSet(cacheDataSetId);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                throw new KDBizException(ex, new ErrorCode("", "删除CacheDataSet失败：cacheDataSetId="
                        + cacheDataSetId + ", Error: " + ex.getMessage()));
            }
        }

        // The remaining-row count is removed in every case, so the next getCacheData starts again
        // at row 0; the stored start parameter is left in place.
        distributeCache.remove(this.buildDistributedCacheKeyId(pageId,
                new String[] {RemainRowCacheParam}));
    }
}
