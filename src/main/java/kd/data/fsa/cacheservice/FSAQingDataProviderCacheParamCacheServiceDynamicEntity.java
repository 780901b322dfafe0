/*
 * Builds the Qing data-provider parameter for one scheme and sync parameter. The sync parameter's
 * generated table entity is the fact table. Each output field of the scheme that exists on that
 * entity becomes a Qing field, and non-measure ones also become order fields; when the scheme
 * saved none, the fields of its data collection are used. The version field is always appended.
 * Rows are limited to the versions enabled by the cached or saved version filter and to del values
 * 0 and 2. A missing sync parameter, entity or scheme raises KDBizException.
 */
package kd.data.fsa.cacheservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.qing.IDataQingDataProviderCacheParam;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.disf.utils.QFilterBuilder;
import kd.data.disf.utils.QingAPITableBuilder;
import kd.data.fsa.common.constant.FSACommonConstant;
import kd.data.fsa.common.enums.FSADimensionTypeEnum;
import kd.data.fsa.model.version.FSADataVersionQueryFilterModel;
import kd.data.fsa.utils.FSADataversionUtils;

/**
 * 轻分析启动参数的缓存服务（动态实体）：按方案与同步参数，以同步参数的数据表为事实表，
 * 方案的输出字段加版本为轻分析字段，非度量字段为排序（去重）字段，方案的版本过滤为查询条件
 */
public class FSAQingDataProviderCacheParamCacheServiceDynamicEntity extends FSAQingDataProviderCacheParamCacheService {

    public FSAQingDataProviderCacheParamCacheServiceDynamicEntity(DistributeCache cache) {
        super(cache);
    }

    /**
     * @param filter schemeId 方案，syncParamId 同步参数
     */
    @Override
    protected Object loadCacheValue(Map<String, Object> filter) {
        // The filter map must carry both ids under these keys; values are converted to Long by
        // IDataValueUtil.
        Long schemeId = IDataValueUtil.getLong(filter.get("schemeId"));
        Long syncParamId = IDataValueUtil.getLong(filter.get("syncParamId"));
        DynamicObject syncParam = BusinessDataServiceHelper.loadSingle(syncParamId, "fsa_syncparam");
        if (syncParam == null) {
            throw new KDBizException("同步参数记录不存在: " + syncParamId);
        }
        String entityName = FSACommonConstant.buildEntityName(syncParam.getString("tablenumber"));
        // A blank tablenumber gives a null entity name, which ends in the same error as an entity
        // without metadata, with "null" in the message.
        MainEntityType factType = entityName == null ? null : EntityMetadataCache.getDataEntityType(entityName);
        if (factType == null) {
            throw new KDBizException(String.format("无法找到数据源实体对象[%s]", entityName));
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "fsa_data_scheme");
        if (scheme == null) {
            throw new KDBizException("数据方案记录不存在: " + schemeId);
        }

        QingAPITableBuilder tableBuilder = new QingAPITableBuilder();
        List<String> orderFields = new ArrayList<>(10);
        List<String[]> outputFields = new ArrayList<>(10);
        for (DynamicObject outputField : scheme.getDynamicObjectCollection("output_fields_entry")) {
            outputFields.add(new String[]{outputField.getString("dim_number"), outputField.getString("dim_name"), outputField.getString("dim_type")});
        }
        if (outputFields.isEmpty()) {
            // 易用模式写入的方案未存输出字段：如方案表单打开时，取数据集合的字段
            DynamicObject collection = BusinessDataServiceHelper.loadSingle(
                    scheme.getDynamicObject("data_collection").getPkValue(), "fsa_data_collection");
            for (DynamicObject field : collection.getDynamicObjectCollection("dataentryentity")) {
                outputFields.add(new String[]{field.getString("dimnumber"), field.getString("dimname"), field.getString("dimtype")});
            }
        }
        for (String[] outputField : outputFields) {
            // An output field with no matching property on the fact entity is skipped, so it
            // becomes neither a Qing field nor an order field.
            IDataEntityProperty prop = factType.getProperty(outputField[0]);
            if (prop != null) {
                tableBuilder.addField(prop.getName(), outputField[1], getQingFieldType(prop));
                // Only measure fields (type code "2") are left out of ordering. Example: outputs
                // date (0), org (1) and amount (2) give order fields date and org.
                if (!FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(outputField[2])) {
                    orderFields.add(prop.getName());
                }
            }
        }
        // The fact entity must have a version property; it is added after all output fields and is
        // never an order field.
        IDataEntityProperty versionProp = factType.getProperty("version");
        tableBuilder.addField(versionProp.getName(), versionProp.getDisplayName().toString(), QingFieldType.String);

        FSADataVersionQueryFilterModel versionFilter = FSADataCacheMgr.instance.getFSADataVersionQueryFilterCacheService()
                .getFSADataVersionQueryFilter(schemeId, syncParamId);
        // With no filter, no version is banned and the latest-version flag is true; otherwise the
        // filter's ban set and flag are passed on.
        List<Long> versions = versionFilter == null ? FSADataversionUtils.getEnableVersion(syncParamId, null, Boolean.TRUE)
                : FSADataversionUtils.getEnableVersion(syncParamId, versionFilter.getBanVersionSet(), versionFilter.getUseLatestVersion());
        // Both value lists are copied into new ArrayLists before being handed to the builder.
        QFilterBuilder measureFilter = new QFilterBuilder()
                .add("del", "in", new ArrayList<>(Arrays.asList(0L, 2L)))
                .add("version", "in", new ArrayList<>(versions));

        IDataQingDataProviderCacheParam cacheParam = new IDataQingDataProviderCacheParam();
        cacheParam.setSyncParamId(syncParamId);
        cacheParam.setFactEntityName(entityName);
        // Select fields are the builder's Qing field keys joined by commas, in the map's order, so
        // version is included.
        cacheParam.setFactTableSelectFields(String.join(",", tableBuilder.getQingFieldMap().keySet()));
        cacheParam.setFactTableOrderFields(orderFields.toArray(new String[0]));
        cacheParam.setQingAPITableBuilder(tableBuilder);
        cacheParam.setMeasureFilter(measureFilter);
        return cacheParam;
    }

    private static QingFieldType getQingFieldType(IDataEntityProperty prop) {
        // Only data type codes 0, 2, 3 and 4 get their own Qing type; any other code, such as "1",
        // falls back to String.
        switch (IDataValueUtil.getDataType(prop).getCodeString()) {
            case "0":
                return QingFieldType.Date;
            case "2":
                return QingFieldType.Number;
            case "3":
                return QingFieldType.Int;
            case "4":
                return QingFieldType.Boolean;
            default:
                return QingFieldType.String;
        }
    }
}
