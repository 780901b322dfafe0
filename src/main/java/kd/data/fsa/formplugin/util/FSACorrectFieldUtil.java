/*
 * Adds a text field named datasourcetype to an entity's metadata and table when the entity exists
 * but lacks that field. It then saves the metadata and creates the table through
 * CustomizedDynamicFormBuilderUtil.
 */
package kd.data.fsa.formplugin.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.data.disf.utils.CustomizedDynamicFormBuilderUtil;
import kd.data.disf.utils.CustomizedFormBuilderInfo;

public class FSACorrectFieldUtil {

    /**
     * 校正字段，缺少的自动加上
     * @param entityNumber 实体编号
     * @param tableName 表名
     */
    public static void correctFieldIfMissed(String entityNumber, String tableName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // A missing entity and an existing field both end the call, so repeated calls add the
        // field only once.
        if (dataEntityType == null || dataEntityType.getProperty("datasourcetype") != null) {
            return;
        }
        CustomizedFormBuilderInfo customizedFormBuilderInfo =
                CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(
                        entityNumber,
                        tableName,
                        "1GYTR6VI+493",
                        "BillFormModel"); //实体编号，表名，基础模型ID，单据基础模型="BillFormModel"

        customizedFormBuilderInfo.addTextField("datasourcetype", "数据来源", 1 , "0");
        customizedFormBuilderInfo.setDeveloper(true);
        // Metadata is saved only after the field and the developer flag are set on the builder
        // info, so the saved model carries both.
        CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(
                CustomizedDynamicFormBuilderUtil.saveEntityMetaDataAndCreateTable(customizedFormBuilderInfo) ,true);
    }
}
