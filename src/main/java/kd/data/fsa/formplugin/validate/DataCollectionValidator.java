/*
 * Checks each data collection entity before the operation goes on. For every row of its entry, the
 * dimension code must not be all digits, must use only letters, digits and underscores, and must
 * not be a reserved word. No two rows may share a code or a name. The entity must also hold at
 * least one measure-like row and one dimension-like row, judged by a rule that depends on the data
 * source type. Every failed check adds its own message, so one entity can collect several.
 */
package kd.data.fsa.formplugin.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.data.fsa.common.enums.FSADimensionTypeEnum;
import kd.data.fsa.common.enums.FSAFieldTypeEnum;

import org.apache.commons.lang3.ArrayUtils;

public class DataCollectionValidator extends AbstractValidator {
    /**
     * Reserved codes, compared exactly and case-sensitively, so "ID" passes this check while "id"
     * fails it.
     */
    private static String[] illegalFields = {"del", "version", "id"};

    @Override
    public void validate() {
        // Each entity is checked on its own; the duplicate-tracking sets are built fresh inside
        // the per-entity method.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validate(dataEntity);
        }
    }

    private void validate(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        // 1.校验维度编码和名称
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("dataentryentity");
        Set<String> nameSet = new HashSet<String>(16);
        Set<String> numberSet = new HashSet<String>(16);
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            String name = dynamicObjectCollection.get(i).getString("dimname");
            String number = dynamicObjectCollection.get(i).getString("dimnumber");
            // 纯数字校验
            if (number.matches("[0-9]+")) {
                // "123" fails here only, since digits also pass the format check below; an empty
                // code fails only the format check, because both patterns need at least one
                // character.
                addMessage(dataEntity, String.format(ResManager.loadKDString("数据集合的维度编码：%s 不能为纯数字。","DataCollectionValidator_5","data-fsa-formplugin",new Object[0]), number));
            }
            // 格式校验
            if (!number.matches("[0-9_A-Za-z]+")) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("数据集合的维度编码：%s 只支持字母+数字+下划线的组合","DataCollectionValidator_8","data-fsa-formplugin",new Object[0]), number));
            }
            // 默认字段校验
            if (ArrayUtils.contains(illegalFields, number)) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("数据集合的维度编码：%s为非法编码。","DataCollectionValidator_7","data-fsa-formplugin",new Object[0]), number));
            }
            // 相同编码校验
            if (numberSet.contains(number)) {
                // The first row with a code is recorded and only later repeats are reported, so
                // codes a, a, a give two messages.
                addMessage(dataEntity, String.format(ResManager.loadKDString("数据集合存在相同的维度编码：%s。","DataCollectionValidator_4","data-fsa-formplugin",new Object[0]), number));
            } else {
                numberSet.add(number);
            }
            // 相同名称校验
            if (nameSet.contains(name)) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("数据集合存在相同的维度名称：%s。","DataCollectionValidator_3","data-fsa-formplugin",new Object[0]), name));
            } else {
                nameSet.add(name);
            }
        }
        // 2.校验是否包含度量和维度
        String dataSrcType = dynamicObject.getString("datasrctype");
        boolean existMeasure = false;
        boolean existDim = false;
        // Decides which row field drives classification: the dimension type for file parameter
        // sources, the field create type for any other source type, including a null one.
        boolean isFileParamSource = "fileParamSource".equals(dataSrcType);
        // 校验动态属性
        for (DynamicObject dynamic : dynamicObjectCollection) {
            String dimType = dynamic.getString("dimtype");
            String fieldCreateType = dynamic.getString("fieldcreatetype");
            // The continue statements skip the other branch for a row that is already classified;
            // rows matching no branch count as neither kind.
            if (isFileParamSource && FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(dimType)) {
                existMeasure = true;
                continue;
            } else if (isFileParamSource && (FSADimensionTypeEnum.DATA_DIM.getCodeString().equals(dimType)
                    || FSADimensionTypeEnum.DATE_DIM.getCodeString().equals(dimType))) {
                existDim = true;
                continue;
            }
            if (!isFileParamSource && FSAFieldTypeEnum.COMBINATION_FIELD.getCodeString().equals(fieldCreateType)) {
                existMeasure = true;
                continue;
            } else if (!isFileParamSource && FSAFieldTypeEnum.SOURCE_FIELD.getCodeString().equals(fieldCreateType)) {
                existDim = true;
            }
        }
        // 度量和维度校验
        if (isFileParamSource) {
            if (!existMeasure) {
                addMessage(dataEntity, ResManager.loadKDString("请为数据集合添加度量属性。", "DataCollectionValidator_9","data-fsa-formplugin",new Object[0]));
            }
            if (!existDim) {
                addMessage(dataEntity, ResManager.loadKDString("请为数据集合添加维度或日期属性。", "DataCollectionValidator_10","data-fsa-formplugin",new Object[0]));
            }
        } else {
            if (!existMeasure) {
                addMessage(dataEntity, ResManager.loadKDString("请为数据集合添加组合度量属性。", "DataCollectionValidator_1","data-fsa-formplugin",new Object[0]));
            }
            if (!existDim) {
                addMessage(dataEntity, ResManager.loadKDString("请为数据集合添加维度源字段。", "DataCollectionValidator_2","data-fsa-formplugin",new Object[0]));
            }
        }
    }
}
