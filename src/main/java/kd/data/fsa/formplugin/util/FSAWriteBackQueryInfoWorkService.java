/*
 * Writes three linked configuration records for an easy-mode model and stores each new id back on
 * the model: a data collection, a sync parameter that also triggers creation of a data table, and
 * a data scheme. reWriteDataInfo runs the steps in a fixed order. The sync parameter and the
 * scheme read the collection id from the model. They also reuse the timestamp suffix, which the
 * collection step may replace. If any step throws, deleteQueryInfoData removes each record whose
 * id is set on the model, scheme first and collection last, and clears those ids. The shared
 * instance keeps no mutable state; everything passes through the model.
 */
package kd.data.fsa.formplugin.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.model.impl.ThreeValueTuple;
import kd.data.disf.utils.CustomizedDynamicFormBuilderUtil;
import kd.data.fsa.common.constant.FSACommonConstant;
import kd.data.fsa.common.enums.FSADimensionTypeEnum;
import kd.data.fsa.common.enums.FSAFieldTypeEnum;
import kd.data.fsa.common.enums.FSAFilterModeEnum;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.formplugin.FSAEasyModelBusFormPlugin;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSATableUtil;

import org.apache.commons.lang.StringUtils;

public class FSAWriteBackQueryInfoWorkService {
    /**
     * Shared single instance; the creator and modifier are the user of the current request.
     */
    private static final FSAWriteBackQueryInfoWorkService instance = new FSAWriteBackQueryInfoWorkService();
    /**
     * Physical table names, used here only to draw new primary key ids from
     * DBServiceHelper.genLongIds.
     */
    private static final String SYNCPARAM_TABLENAME = "t_fsa_dsyncparam";
    private static final String DATACOLLECTIONTABLENAME = "t_fsa_datacollection";
    private static final String DATASCHEMETABLENAME = "t_fsa_dstoryscheme";

    /**
     * Returns the one shared instance; callers do not construct this class.
     */
    public static FSAWriteBackQueryInfoWorkService getInstance() {
        return instance;
    }

    /**
     * Entry point that creates the collection, sync parameter and scheme for the model in
     * dependency order, or rolls all of them back. The template number is cut to 17 characters and
     * the name to 37 before each step appends '_' plus the timestamp. With a 12-character
     * yyMMddHHmmss suffix, for example, numbers stay at most 30 characters.
     */
    public void reWriteDataInfo(FSAEasyModelBusFormPlugin.EasyModel easyModel) {
        try {
            //模板编码
            String templateNumber = easyModel.getTemplateNumber().length() > 17 ? easyModel.getTemplateNumber()
                    .substring(0, 17) : easyModel.getTemplateNumber();
            //模板名称
            String templateName = easyModel.getTemplateName().length() > 37 ? easyModel.getTemplateName()
                    .substring(0, 37) : easyModel.getTemplateName();
            // The collection id must be on the model before the next two calls, since
            // saveSyncParam and saveDataScheme read it from there. The order cannot change.
            easyModel.setDataCollectionId(saveDataCollection(easyModel, templateNumber, templateName));
            // saveSyncParam already puts its id on the model before creating the table; this line
            // sets the returned value again, which is null when the model has no dimension
            // filters.
            easyModel.setSyncParamId(saveSyncParam(easyModel, templateNumber, templateName));
            easyModel.setDataSchemeId(saveDataScheme(easyModel, templateNumber, templateName));
        } catch (Exception e) {
            // 回滚已写入的数据
            deleteQueryInfoData(easyModel);
            // Rollback runs before the rethrow, and any failure is reported as a KDBizException
            // with an empty error code and the cause's message. If the rollback itself throws,
            // that exception propagates instead.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }

    /**
     * Builds and writes one fsa_data_collection row, including its data entries, source filters
     * and column combinations, and returns the saved id. It may change the model's timestamp so
     * that the later records share a number that is not already used by a collection.
     */
    private Long saveDataCollection(FSAEasyModelBusFormPlugin.EasyModel easyModel, String templateNumber, String templateName) {
        MainEntityType outputDynEntity = EntityMetadataCache.getDataEntityType("fsa_data_collection");
        DynamicObject[] writeDataBuffer = new DynamicObject[1];
        // The same generated id also serves as masterid below.
        Long id = DBServiceHelper.genLongIds(DATACOLLECTIONTABLENAME, 1)[0];
        DynamicObject dynRow = new DynamicObject(outputDynEntity);
        String timeFormatString = easyModel.getTimeFormatString();
        String collectionNumber = templateNumber + '_' + timeFormatString;
        QFilter qFilter = new QFilter("number", "=",
                collectionNumber);
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingle("fsa_data_collection", "id", new QFilter[]{
                        qFilter});
        // A collection with this number already exists. A fresh timestamp to the second replaces
        // the suffix, and it is written back to the model so that the sync parameter and scheme
        // numbers match the collection.
        if (dynamicObject != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
            timeFormatString = dateFormat.format(new Date());
            easyModel.setTimeFormatString(timeFormatString);
            collectionNumber = templateNumber + '_' + timeFormatString;
        }
        dynRow.set("id", id);
        dynRow.set("number", collectionNumber);
        dynRow.set("name", new LocaleString(templateName + '_' + timeFormatString));
        dynRow.set("creator", RequestContext.get().getCurrUserId());
        dynRow.set("modifier", RequestContext.get().getCurrUserId());
        dynRow.set("status", "C");
        dynRow.set("enable", "1");
        dynRow.set("masterid", id);
        dynRow.set("superlongdata", easyModel.getSuperLongData());
        dynRow.set("datasrctype", "bcmParamSource");
        // The parameter source is stored as JSON holding the consolidation scheme and module, each
        // as an id and a display-name pair.
        Map<String, Object> paramSrc = new HashMap<>(4);
        paramSrc.put("OrgView", easyModel.getCslScheme());
        paramSrc.put("OrgViewname", easyModel.getCslSchemeName());
        paramSrc.put("moduleId", easyModel.getModuleId());
        paramSrc.put("moduleIdname", easyModel.getModuleName());
        dynRow.set("paramsrc_tag", SerializationUtils.toJsonString(paramSrc));
        dynRow.set("allowdimnull", Boolean.TRUE);
        dynRow.set("paramsrcname", easyModel.getModuleName() + "," + easyModel.getCslSchemeName());
        // One list of member numbers per column dimension, in the order the filters appear; its
        // current size gives each column dimension its position index in the mapping keys.
        List<List<String>> columnDimensionList = new ArrayList<>(5);
        List<List<String>> descartesResultList = new ArrayList<>(5);
        DynamicObjectCollection dataColSrcFilterCol = dynRow.getDynamicObjectCollection("datacolsrcfilter");
        DynamicObjectCollection dataEntryEntityCol = dynRow.getDynamicObjectCollection("dataentryentity");
        DynamicObjectCollection dataColCombFieldCol = dynRow.getDynamicObjectCollection("datacolcombfields");
        Map<String, ThreeValueTuple> dataColCombMapping = new HashMap<>(10);
        List<FSAEasyModelBusFormPlugin.DimFilter> dimFilters = easyModel.getDimFilters();
        // Classifies each filter by its mode. REQUIRED, ROW_DIMENSION and PRESET filters become
        // source-field data dimensions with data type "4". COLUMN_DIMENSION filters feed the
        // cartesian product. FIXED_CONDITION filters become source filters, and other modes are
        // ignored. Null filters are skipped.
        for (FSAEasyModelBusFormPlugin.DimFilter dimFilter : dimFilters) {
            if (dimFilter == null) {
                continue;
            }
            FSAFilterModeEnum filterMode = FSAFilterModeEnum.getEnum(dimFilter.getFilterMode());
            switch (filterMode) {
                case REQUIRED:
                case ROW_DIMENSION:
                case PRESET:
                    DynamicObject dataEntryEntity = new DynamicObject(dataEntryEntityCol.getDynamicObjectType());

                    dataEntryEntity.set("dimnumber", dimFilter.getNumber());
                    dataEntryEntity.set("dimname", dimFilter.getName());
                    dataEntryEntity.set("fieldcreatetype", FSAFieldTypeEnum.SOURCE_FIELD.getCodeString());
                    dataEntryEntity.set("dimtype", FSADimensionTypeEnum.DATA_DIM.getCodeString());
                    dataEntryEntity.set("dimdatatype", "4");
                    dataEntryEntity.set("srcnumber", dimFilter.getNumber());
                    dataEntryEntity.set("srcname", dimFilter.getName());
                    dataEntryEntity.set("dimid", ID.genLongId());
                    dataEntryEntityCol.add(dataEntryEntity);
                    break;
                case COLUMN_DIMENSION:
                    List<String> columnMembers = new ArrayList<>(10);
                    for (FSAEasyModelBusFormPlugin.MemberFilter filter : dimFilter.getMemberFilters()) {
                        // Keyed by the column dimension's position and the member number, so two
                        // column dimensions may share a member number.
                        dataColCombMapping.put(columnDimensionList.size() + "_" + filter.getNumber(),
                                new ThreeValueTuple(filter.getName(), dimFilter.getNumber(), dimFilter.getName()));
                        columnMembers.add(filter.getNumber());
                    }

                    columnDimensionList.add(columnMembers);
                    break;
                case FIXED_CONDITION:
                    DynamicObject dataColSrcFilter = new DynamicObject(dataColSrcFilterCol.getDynamicObjectType());
                    dataColSrcFilter.set("srcdimnumber", dimFilter.getNumber());
                    dataColSrcFilter.set("srcdimname", new LocaleString(dimFilter.getName()));
                    dataColSrcFilter.set("srcdimdatatype", "4");
                    dataColSrcFilter.set("srcdimtype", FSADimensionTypeEnum.DATA_DIM.getCodeString());
                    // Takes the first member as the fixed default, so a FIXED_CONDITION filter
                    // needs at least one member; an empty list throws here and triggers the
                    // caller's rollback.
                    FSAEasyModelBusFormPlugin.MemberFilter memberFilter = dimFilter.getMemberFilters().get(0);
                    dataColSrcFilter.set("srcdimdefault", memberFilter.getNumber());
                    dataColSrcFilter.set("srcdimnamedefault", memberFilter.getName());
                    dataColSrcFilterCol.add(dataColSrcFilter);
                    break;
                default:
                    break;
            }
        }
        // 算出笛卡尔积
        BaseDataUtil.descartes(columnDimensionList, descartesResultList, 0, new ArrayList<>(0));
        // Each combination becomes one measure column. Suppose column dimensions D1 have members
        // A1 and A2 and D2 has member P1. The combinations are [A1, P1] and [A2, P1]. The first
        // gives number "A1_P1" and a name joined from the two member names with '_'.
        for (List<String> columnFields : descartesResultList) {
            StringBuilder joinNameSb = new StringBuilder();
            DynamicObject dataColCombField = new DynamicObject(dataColCombFieldCol.getDynamicObjectType());
            DynamicObjectCollection dataColMappingsCol = dataColCombField.getDynamicObjectCollection("datacolcombmappings");
            int dimIndex = 0;
            for (String columnField : columnFields) {
                // Position plus member number, e.g. "0_A1" then "1_P1", matching the keys written
                // when the column members were collected; a key that is absent would make the get
                // calls below throw NullPointerException.
                String mappingKey = dimIndex++ + "_" + columnField;
                joinNameSb.append(dataColCombMapping.get(mappingKey).getKey()).append('_');
                DynamicObject dataColMapping = new DynamicObject(dataColMappingsCol.getDynamicObjectType());
                dataColMapping.set("srcfieldname", dataColCombMapping.get(mappingKey).getValue());
                dataColMapping.set("srcfieldnumber", dataColCombMapping.get(mappingKey).getElement());
                dataColMapping.set("comsrcdatatype", "2");
                dataColMapping.set("srcfieldmemname", dataColCombMapping.get(mappingKey).getKey());
                dataColMapping.set("srcfieldmemnumber", columnField);
                dataColMappingsCol.add(dataColMapping);
            }
            // Drops the trailing '_' left by the append loop.
            String dimMemberName = joinNameSb.substring(0, joinNameSb.length() - 1);
            String dimMemberNumber = StringUtils.join(columnFields, '_');
            // One id links the measure entry to its combination field through COMBINATIONID, so
            // both rows must receive the same value.
            long dimId = ID.genLongId();
            DynamicObject dataEntryEntity = new DynamicObject(dataEntryEntityCol.getDynamicObjectType());
            dataEntryEntity.set("dimnumber", dimMemberNumber);
            dataEntryEntity.set("dimname", dimMemberName);
            dataEntryEntity.set("fieldcreatetype", FSAFieldTypeEnum.COMBINATION_FIELD.getCodeString());
            dataEntryEntity.set("dimtype", FSADimensionTypeEnum.MEASURE_DIM.getCodeString());
            dataEntryEntity.set("dimdatatype", "2");
            dataEntryEntity.set("srcnumber", dimMemberNumber);
            dataEntryEntity.set("srcname", dimMemberName);
            dataEntryEntity.set("dimid", dimId);
            dataEntryEntityCol.add(dataEntryEntity);
            dataColCombField.set("combofieldfname", dimMemberName);
            dataColCombField.set("combofieldnumber", dimMemberNumber);
            dataColCombField.set("comdatatype", "2");
            dataColCombField.set("COMBINATIONID", dimId);
            dataColCombFieldCol.add(dataColCombField);
        }
        writeDataBuffer[0] = dynRow;
        // Writes the row with its entry collections and reads the id back from the saved object.
        Object[] save = BusinessDataWriter.save(outputDynEntity, writeDataBuffer);
        return ((DynamicObject) save[0]).getLong("id");
    }

    /**
     * Saves the fsa_syncparam row and then asks FSATableUtil to create the data table for it. If
     * the model has no dimension filters, it returns null with nothing saved and no table created.
     * Only PRESET, REQUIRED, FIXED_CONDITION and ROW_DIMENSION filters become dimension entries;
     * column dimensions are left out.
     */
    private Long saveSyncParam(FSAEasyModelBusFormPlugin.EasyModel easyModel, String templateNumber, String templateName) {
        List<FSAEasyModelBusFormPlugin.DimFilter> dimFilterList = easyModel.getDimFilters();
        if (dimFilterList == null || dimFilterList.isEmpty()) {
            return null;
        }
        DynamicObject syncParam = BusinessDataServiceHelper.newDynamicObject("fsa_syncparam");
        //表名
        String tableName = easyModel.getTableName();
        //表编码
        String tableNumber = easyModel.getTableNumber();
        //时间戳
        String timeFormatString = easyModel.getTimeFormatString();
        Long id = DBServiceHelper.genLongIds(SYNCPARAM_TABLENAME, 1)[0];
        syncParam.set("id", id);
        // Uses the model's timestamp, which may already have been replaced by saveDataCollection,
        // so this number matches the collection's number.
        syncParam.set("number", templateNumber + '_' + timeFormatString);
        syncParam.set("name", new LocaleString(templateName + '_' + timeFormatString));
        syncParam.set("creator", RequestContext.get().getCurrUserId());
        syncParam.set("modifier", RequestContext.get().getCurrUserId());
        syncParam.set("createtime", new Date());
        syncParam.set("status", "C");
        syncParam.set("enable", "1");
        syncParam.set("masterid", id);
        syncParam.set("datacollection", easyModel.getDataCollectionId());
        syncParam.set("datasrctype", "bcmParamSource");
        syncParam.set("tablename", tableName);
        syncParam.set("tablenumber", tableNumber);
        DynamicObjectCollection dimEntry = syncParam.getDynamicObjectCollection("dimentry");
        for (FSAEasyModelBusFormPlugin.DimFilter dimension : dimFilterList) {
            String filterMode = dimension.getFilterMode();
            if (!(FSAFilterModeEnum.PRESET.getCodeString().equals(filterMode) || FSAFilterModeEnum.REQUIRED.getCodeString().equals(filterMode) || FSAFilterModeEnum.FIXED_CONDITION.getCodeString().equals(filterMode) || FSAFilterModeEnum.ROW_DIMENSION.getCodeString().equals(filterMode))) {
                continue;
            }
            DynamicObject dimensionDoj = new DynamicObject(dimEntry.getDynamicObjectType());
            String dimensionNumber = dimension.getNumber();
            dimensionDoj.set("dimname", dimension.getName());
            dimensionDoj.set("dimnumber", dimensionNumber);
            dimensionDoj.set("olddimnumber", dimensionNumber);
            // ROW_DIMENSION and REQUIRED are stored as PRESET; PRESET and FIXED_CONDITION keep
            // their own code.
            dimensionDoj.set("filtermode", FSAFilterModeEnum.ROW_DIMENSION.getCodeString().equals(filterMode) || FSAFilterModeEnum.REQUIRED.getCodeString().equals(filterMode) ? FSAFilterModeEnum.PRESET.getCodeString() : filterMode);

            // Every kept mode except FIXED_CONDITION is flagged with load_compete_member "1".
            if (!FSAFilterModeEnum.FIXED_CONDITION.getCodeString().equals(filterMode)) {
                dimensionDoj.set("load_compete_member", "1");
            }
            List<FSAEasyModelBusFormPlugin.MemberFilter> memberFilterList = dimension.getMemberFilters();
            // A dimension without members is still added, just with no filter rows.
            if (memberFilterList == null || memberFilterList.isEmpty()) {
                dimEntry.add(dimensionDoj);
                continue;
            }
            DynamicObjectCollection dimFilterEntry = dimensionDoj.getDynamicObjectCollection("dimfilterentry");
            for (FSAEasyModelBusFormPlugin.MemberFilter memberFilter : memberFilterList) {
                DynamicObject dimMemberDoj = new DynamicObject(dimFilterEntry.getDynamicObjectType());
                dimMemberDoj.set("membername", memberFilter.getName());
                dimMemberDoj.set("membernumber", memberFilter.getNumber());
                dimMemberDoj.set("memberid", memberFilter.getId());
                dimMemberDoj.set("memberlongnumber", memberFilter.getLongNumber());
                dimFilterEntry.add(dimMemberDoj);
            }
            dimEntry.add(dimensionDoj);
        }
        SaveServiceHelper.save(new DynamicObject[]{syncParam});
        easyModel.setSyncParamId(id);
        // The sync param row is saved first because the table task is keyed by its id. Its id is
        // on the model, and a false result is turned into an exception, so the caller's rollback
        // deletes the row.
        boolean createTableSuccess = FSATableUtil.createOrDropTable(id, FSAWorkTaskTypeEnum.Create_Table_Task, tableNumber, tableName, false);
        if (!createTableSuccess) {
            throw new KDBizException("easy mode Failed to create data table, please find the reason from the syncLog");
        }
        return id;
    }

    /**
     * Saves one fsa_data_scheme row that points at the collection id on the model and shares the
     * same number and name suffix, and returns the saved id.
     */
    private Long saveDataScheme(FSAEasyModelBusFormPlugin.EasyModel easyModel, String templateNumber, String templateName) {
        MainEntityType outputDynEntity = EntityMetadataCache.getDataEntityType("fsa_data_scheme");
        DynamicObject[] writeDataBuffer = new DynamicObject[1];
        //时间戳
        String timeFormatString = easyModel.getTimeFormatString();
        Long id = DBServiceHelper.genLongIds(DATASCHEMETABLENAME, 1)[0];
        DynamicObject dynRow = new DynamicObject(outputDynEntity);
        dynRow.set("id", id);
        dynRow.set("number", templateNumber + '_' + timeFormatString);
        dynRow.set("name", new LocaleString(templateName + '_' + timeFormatString));
        dynRow.set("creator", RequestContext.get().getCurrUserId());
        dynRow.set("modifier", RequestContext.get().getCurrUserId());
        dynRow.set("status", "C");
        dynRow.set("enable", "1");
        dynRow.set("masterid", id);
        dynRow.set("data_collection", easyModel.getDataCollectionId());
        writeDataBuffer[0] = dynRow;
        Object[] save = BusinessDataWriter.save(outputDynEntity, writeDataBuffer);
        return ((DynamicObject) save[0]).getLong("id");
    }

    /**
     * Deletes the records whose ids are set on the model, so after a partial run only the rows
     * actually created are removed. It clears each id it handles, which makes a second call do
     * nothing. The scheme goes first, then the sync parameter, then the collection.
     */
    public void deleteQueryInfoData(FSAEasyModelBusFormPlugin.EasyModel easyModel) {
        Long schemeId = easyModel.getDataSchemeId();
        Long syncParamId = easyModel.getSyncParamId();
        Long dataCollectionId = easyModel.getDataCollectionId();
        String tableNumber = easyModel.getTableNumber();
        if (schemeId != null) {
            DeleteServiceHelper.delete("fsa_data_scheme", new QFilter("id", "=", schemeId).toArray());
            easyModel.setDataSchemeId(null);
        }
        if (syncParamId != null) {
            // Sync logs and sync tasks that reference the parameter are removed before the
            // parameter row itself.
            DeleteServiceHelper.delete("fsa_rptdata_synclog", new QFilter("datasyncparam", "=", syncParamId).toArray());
            DeleteServiceHelper.delete("fsa_rptdata_synctask", new QFilter("rptdatasyncparam", "=", syncParamId).toArray());
            String entityName = FSACommonConstant.buildEntityName(tableNumber);
            // The generated form and the data versions for this parameter are deleted only when an
            // entity named after the table number exists in the metadata.
            if (MetadataDao.checkNumber(entityName)) {
                CustomizedDynamicFormBuilderUtil.deleteForm(entityName, false);
                FSADataversionUtils.deleteWithParamId(Collections.singleton(syncParamId));
            }
            DeleteServiceHelper.delete("fsa_syncparam", new QFilter("id", "=", syncParamId).toArray());
            easyModel.setSyncParamId(null);
        }
        if (dataCollectionId != null) {
            DeleteServiceHelper.delete("fsa_data_collection", new QFilter("id", "=", dataCollectionId).toArray());
            easyModel.setDataCollectionId(null);
        }
    }
}
