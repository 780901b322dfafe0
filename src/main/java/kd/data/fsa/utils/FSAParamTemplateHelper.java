/*
 * Reads parameter templates from the fsa_paramtemplate entity, either one fully loaded template
 * found by its number or a light query of number and name for the templates in a group.
 */
package kd.data.fsa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据参数模板（fsa_paramtemplate）读取
 */
public class FSAParamTemplateHelper {

    private static final String ENTITY = "fsa_paramtemplate";

    private FSAParamTemplateHelper() {
    }

    /**
     * 按编码加载参数模板（含参数分录），不存在返回 null
     */
    public static DynamicObject getParamDynamic(String templateNumber) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[]{new QFilter("number", "=", templateNumber)});
    }

    /**
     * 某分组下的参数模板（编码、名称）
     */
    public static DynamicObjectCollection getParamDynamicByGroupId(String groupId) {
        // Only the number and name fields are selected, so the rows carry nothing else of the
        // template.
        return QueryServiceHelper.query(ENTITY, "number,name", new QFilter[]{new QFilter("group", "=", groupId)});
    }
}
