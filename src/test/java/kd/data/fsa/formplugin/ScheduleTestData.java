/*
 * Builds the data that the scheduled-fetch tests need, using fixed ids. syncParam saves a data
 * collection and a sync parameter that points at it, creates the parameter's table and then
 * empties the task and log stores. newSchedule fills in a schedule form through its controls and
 * returns it without saving. That form picks the first row of the list opened from its task field,
 * so which parameter it gets depends on what was saved before the call.
 */
package kd.data.fsa.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.utils.FSATableUtil;

/**
 * 测试数据：合并模型 MC01 上的数据集合和取数参数（组织、财年每次必录，科目预置），数据表 fsa_gdt_t1 已建；
 * 以及通过定时取数设置界面新建的计划
 */
final class ScheduleTestData {
    /**
     * Fixed primary key of the sync parameter, so tests can find the parameter and its table
     * without reading the id back after saving.
     */
    static final long SYNC_PARAM = 7_000_000_101L;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ScheduleTestData() {
    }

    static void syncParam() {
        DynamicObject collection = BusinessDataServiceHelper.newDynamicObject("fsa_data_collection");
        collection.set("id", 7_000_000_001L);
        collection.set("paramsrc_tag", "{\"moduleId\":5000000001,\"OrgView\":5000000201}");
        collection.set("allowdimnull", true);
        DynamicObjectCollection fields = collection.getDynamicObjectCollection("dataentryentity");
        // Each row is field number, source number, dimtype and fieldcreatetype; amount has an
        // empty source number and "2" for both codes, and the other three rows have "1".
        String[][] defs = {{"entity", "Entity", "1", "1"}, {"year", "Year", "1", "1"}, {"account", "Account", "1", "1"},
                {"amount", "", "2", "2"}};
        for (String[] def : defs) {
            DynamicObject field = new DynamicObject(fields.getDynamicObjectType());
            field.set("dimnumber", def[0]);
            field.set("dimname", def[0]);
            field.set("srcnumber", def[1]);
            field.set("dimtype", def[2]);
            field.set("fieldcreatetype", def[3]);
            // Only rows with dimtype "2" (amount here) get dimdatatype "2"; every other row gets
            // "5".
            field.set("dimdatatype", "2".equals(def[2]) ? "2" : "5");
            // Every field row shares dimid 88, the same id given to the single combination below.
            field.set("dimid", 88L);
            fields.add(field);
        }
        DynamicObjectCollection combs = collection.getDynamicObjectCollection("datacolcombfields");
        DynamicObject comb = new DynamicObject(combs.getDynamicObjectType());
        comb.set("COMBINATIONID", 88L);
        combs.add(comb);
        // The mapping is nested under the combination row and fixes source field Period to member
        // M01 for that combination.
        DynamicObjectCollection mappings = comb.getDynamicObjectCollection("datacolcombmappings");
        DynamicObject mapping = new DynamicObject(mappings.getDynamicObjectType());
        mapping.set("srcfieldnumber", "Period");
        mapping.set("srcfieldmemnumber", "M01");
        mappings.add(mapping);
        // The collection is saved first, so the parameter's datacollection reference points at a
        // stored row.
        SaveServiceHelper.save(new DynamicObject[]{collection});

        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("fsa_syncparam");
        param.set("id", SYNC_PARAM);
        param.set("name", "利润取数");
        param.set("datasrctype", "bcmParamSource");
        param.set("enable", "1");
        // This table number is the same "t1" passed to createOrDropTable at the end of this
        // method.
        param.set("tablenumber", "t1");
        param.set("datacollection", collection.getPkValue());
        DynamicObjectCollection dims = param.getDynamicObjectCollection("dimentry");
        // Each entry is display name, number in the collection, source number and filtermode;
        // organisation and year use mode "2", account uses mode "1".
        String[][] dimDefs = {{"组织", "entity", "Entity", "2"}, {"财年", "year", "Year", "2"}, {"科目", "account", "Account", "1"}};
        for (String[] def : dimDefs) {
            DynamicObject dim = new DynamicObject(dims.getDynamicObjectType());
            dim.set("dimname", def[0]);
            dim.set("dimnumber", def[1]);
            dim.set("olddimnumber", def[2]);
            dim.set("filtermode", def[3]);
            dims.add(dim);
        }
        SaveServiceHelper.save(new DynamicObject[]{param});
        // Overwrite is false, so this returns false and leaves the table as it is if t1 already
        // exists; the result is ignored.
        FSATableUtil.createOrDropTable(SYNC_PARAM, FSAWorkTaskTypeEnum.Create_Table_Task, "t1", "利润", false);
        // Creating a table writes a task row and a log row (FSATableUtilTest checks both), so both
        // stores are cleared and tests start with none.
        DataStore.get().delete("fsa_rptdata_synctask", null);
        DataStore.get().delete("fsa_rptdata_synclog", null);
    }

    /** 新建计划：重复方式、开始和失效时间（失效时间可为空），选取数参数，批量必录参数，不保存 */
    static HostView newSchedule(String number, String repeatMode, String start, String end, String batchParams) {
        HostView form = Host.open("fsa_scheduletaskconfig", null);
        form.setValue("number", number);
        form.setValue("name", number);
        // A null start leaves the form's own starttime value, but endtime is always set, even to
        // null.
        if (start != null) {
            form.setValue("starttime", start);
        }
        form.setValue("endtime", end);
        form.setValue("repeatmode", repeatMode);
        // Clicking the task field opens a list that becomes Host.current(); its first row is
        // chosen and confirmed.
        form.click("tasktext");
        HostView f7 = Host.current();
        f7.selectRows("billlistap", 0);
        f7.click("btnok");
        // When batch parameters are given, the batch dialog is opened, handed the string as its
        // return value and closed, so the parent form receives it.
        if (batchParams != null) {
            form.click("batchparam");
            Host.current().returnDataToParent(batchParams);
            Host.current().close();
        }
        return form;
    }
}
