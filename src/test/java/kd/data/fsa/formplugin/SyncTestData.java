/*
 * Saves a data collection and a sync parameter for the fetch tests, and runs fetches through the
 * fetch dialog. collection returns the id that syncParam needs, so callers use them in that order.
 * fetch and startFetch open the dialog for a parameter id, add one member row for each entity,
 * confirm, and return the version the dialog holds. fetch also waits up to 20 seconds for the task
 * manager to become idle.
 */
package kd.data.fsa.formplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.task.IDataWorkTaskManager;

/**
 * 测试数据：取 MC01 体系的数据集合（组织、期间两个维度字段，现金、收入两个组合度量）及其取数参数
 * （组织每次必录并加载完整层级，期间预置 M01、M02，其余维度固定条件）
 */
final class SyncTestData {
    private SyncTestData() {
    }

    /**
     * Appends a new row of the collection's row type, sets properties from alternating name/value
     * arguments, and returns the row so its nested collections can be filled. An odd argument
     * count throws ArrayIndexOutOfBoundsException at the last name, and a non-String name throws
     * ClassCastException.
     */
    static DynamicObject row(DynamicObjectCollection rows, Object... keyValues) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        rows.add(row);
        return row;
    }

    /**
     * Returns the primary key assigned when the collection is saved; the number DC1 and the name
     * are fixed.
     */
    static Long collection() {
        DynamicObject col = BusinessDataServiceHelper.newDynamicObject("fsa_data_collection");
        col.set("number", "DC1");
        col.set("name", "集合");
        col.set("enable", "1");
        col.set("datasrctype", "bcmParamSource");
        col.set("paramsrc_tag", "{\"moduleId\":5000000001,\"OrgView\":5000000201}");
        DynamicObjectCollection fields = col.getDynamicObjectCollection("dataentryentity");
        // The two dimension fields use fieldcreatetype and dimtype "1" with dimdatatype "5"; the
        // two measures use "2" for all three, with dimids 1 and 2.
        row(fields, "dimnumber", "entity", "dimname", "组织", "srcnumber", "Entity", "fieldcreatetype", "1", "dimtype", "1", "dimdatatype", "5");
        row(fields, "dimnumber", "period", "dimname", "期间", "srcnumber", "Period", "fieldcreatetype", "1", "dimtype", "1", "dimdatatype", "5");
        row(fields, "dimnumber", "cash", "dimname", "现金", "fieldcreatetype", "2", "dimtype", "2", "dimdatatype", "2", "dimid", 1L);
        row(fields, "dimnumber", "revenue", "dimname", "收入", "fieldcreatetype", "2", "dimtype", "2", "dimdatatype", "2", "dimid", 2L);
        DynamicObjectCollection combs = col.getDynamicObjectCollection("datacolcombfields");
        // Each combination's COMBINATIONID equals the dimid of its measure field and maps it to
        // one Account member: cash to 1001, revenue to 6001.
        row(row(combs, "COMBINATIONID", 1L, "combofieldnumber", "cash").getDynamicObjectCollection("datacolcombmappings"),
                "srcfieldname", "科目", "srcfieldnumber", "Account", "srcfieldmemnumber", "1001");
        row(row(combs, "COMBINATIONID", 2L, "combofieldnumber", "revenue").getDynamicObjectCollection("datacolcombmappings"),
                "srcfieldname", "科目", "srcfieldnumber", "Account", "srcfieldmemnumber", "6001");
        // Five source dimensions are each pinned to one member, with the same text used for number
        // and name.
        DynamicObjectCollection srcFilters = col.getDynamicObjectCollection("datacolsrcfilter");
        for (String[] fixed : new String[][]{{"Year", "FY2024"}, {"Scenario", "Actual"}, {"Currency", "CNY"},
                {"Process", "IRpt"}, {"AuditTrail", "EntityInput"}}) {
            row(srcFilters, "srcdimnumber", fixed[0], "srcdimname", fixed[0], "srcdimdefault", fixed[1], "srcdimnamedefault", fixed[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{col});
        return (Long) col.getPkValue();
    }

    /**
     * The enable value is stored exactly as passed, so a caller can also build a parameter that is
     * not enabled.
     */
    static Long syncParam(Long collectionId, String enable) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("fsa_syncparam");
        param.set("number", "P1");
        param.set("name", "参数");
        param.set("enable", enable);
        param.set("datasrctype", "bcmParamSource");
        param.set("datacollection", collectionId);
        DynamicObjectCollection dims = param.getDynamicObjectCollection("dimentry");
        // Organisation has no preset members, uses filtermode "2" and sets load_compete_member.
        row(dims, "dimname", "组织", "dimnumber", "entity", "olddimnumber", "Entity", "filtermode", "2", "load_compete_member", true);
        // Period uses filtermode "1", with M01 and M02 preset as its filter members.
        DynamicObject period = row(dims, "dimname", "期间", "dimnumber", "period", "olddimnumber", "Period", "filtermode", "1");
        row(period.getDynamicObjectCollection("dimfilterentry"), "membernumber", "M01", "membername", "1月");
        row(period.getDynamicObjectCollection("dimfilterentry"), "membernumber", "M02", "membername", "2月");
        // The same five dimension/member pairs used in the collection's source filters, here as
        // filtermode "3" dimensions with one member each.
        for (String[] fixed : new String[][]{{"Year", "FY2024"}, {"Scenario", "Actual"}, {"Currency", "CNY"},
                {"Process", "IRpt"}, {"AuditTrail", "EntityInput"}}) {
            DynamicObject dim = row(dims, "dimname", fixed[0], "dimnumber", fixed[0], "olddimnumber", fixed[0], "filtermode", "3");
            row(dim.getDynamicObjectCollection("dimfilterentry"), "membernumber", fixed[1], "membername", fixed[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{param});
        return (Long) param.getPkValue();
    }

    /** Fetches now for the given entities, as the fetch dialog does, and waits for the tasks; returns the version. */
    static Long fetch(Long paramId, String... entities) throws InterruptedException {
        // startFetch returns as soon as the dialog is confirmed, before the tasks it started have
        // finished.
        Long version = startFetch(paramId, entities);
        // If the manager is still busy after 20000 ms, an IllegalStateException is thrown, so a
        // test never reads the results of a fetch that has not finished.
        if (!IDataWorkTaskManager.getInstance().awaitIdle(20_000L)) {
            throw new IllegalStateException("fetch did not end");
        }
        return version;
    }

    /** Fetches now for the given entities, as the fetch dialog does, without waiting; returns the version. */
    static Long startFetch(Long paramId, String... entities) {
        // The dialog finds its parameter through the syncparam_id custom parameter.
        HostView form = Host.open("fsa_syncparamtask", Map.of("syncparam_id", paramId));
        for (String entity : entities) {
            // Each entity gets one row, with its number and the number followed by 公司 as its name;
            // passing no entities adds no rows.
            int row = form.newEntryRow("subentryentity");
            form.setValue("membernumber", entity, row);
            form.setValue("membername", entity + "公司", row);
        }
        form.click("btnok");
        // The version is read from the dialog's model after OK has been clicked.
        return (Long) form.getModel().getValue("version");
    }
}
