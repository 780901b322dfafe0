/*
 * Checks FSATableUtil.createOrDropTable and the version helpers in FSADataversionUtils. Each test
 * starts from Host.reset and a new sync parameter whose collection has three fields: entity,
 * bizdate and amount. Tables are named fsa_gdt_ plus the number passed in. Creating a table also
 * stores task and log rows for the parameter, which the tests read back through logStatuses.
 */
package kd.data.fsa.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;

class FSATableUtilTest {
    /**
     * Id of the parameter built in setUp; it is the filter for task and log queries.
     */
    private Long syncParamId;

    @BeforeEach
    void setUp() {
        Host.reset();
        DynamicObject collection = BusinessDataServiceHelper.newDynamicObject("fsa_data_collection");
        DynamicObjectCollection fields = collection.getDynamicObjectCollection("dataentryentity");
        // Arguments are number, name, dimdatatype and one optional field parameter: entity has "5"
        // with length 20, bizdate has "0" and no parameter, amount has "2" with DefaultValue 无.
        addField(fields, "entity", "组织", "5", "length", "20");
        addField(fields, "bizdate", "日期", "0", null, null);
        addField(fields, "amount", "金额", "2", "DefaultValue", "无");
        SaveServiceHelper.save(new DynamicObject[]{collection});
        DynamicObject syncParam = BusinessDataServiceHelper.newDynamicObject("fsa_syncparam");
        syncParam.set("datacollection", collection.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{syncParam});
        // The primary key exists only after the save, so it is read here.
        syncParamId = (Long) syncParam.getPkValue();
    }

    /**
     * When param is null the row gets no subentry; otherwise it gets exactly one
     * paramnumber/paramvalue subentry.
     */
    private static void addField(DynamicObjectCollection fields, String number, String name, String dataType,
                                 String param, String value) {
        DynamicObject row = new DynamicObject(fields.getDynamicObjectType());
        row.set("dimnumber", number);
        row.set("dimname", name);
        row.set("dimdatatype", dataType);
        if (param != null) {
            DynamicObjectCollection params = row.getDynamicObjectCollection("subentryentity");
            DynamicObject p = new DynamicObject(params.getDynamicObjectType());
            p.set("paramnumber", param);
            p.set("paramvalue", value);
            params.add(p);
        }
        fields.add(row);
    }

    /**
     * Amount is passed as a string; the created table returns it as a BigDecimal, for example
     * "12.50" comes back as 12.50.
     */
    private void saveRow(String entity, long version, String org, String amount) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("version", version);
        row.set("entity", org);
        row.set("amount", amount);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Each log becomes its status, followed by a space and the message only when the message is
     * not empty, for example "9 数据表[sales]已存在"; the order is the query's order.
     */
    private List<String> logStatuses() {
        return QueryServiceHelper.query("fsa_rptdata_synclog", "status,message",
                new QFilter("datasyncparam", "=", syncParamId).toArray()).stream()
                .map(r -> r.getString("status") + (r.getString("message").isEmpty() ? "" : " " + r.getString("message")))
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    void createdTableIsAnEntityThatIsSavedQueriedAndOpenedLikeAnyOther() {
        assertTrue(FSATableUtil.createOrDropTable(syncParamId, FSAWorkTaskTypeEnum.Create_Table_Task, "sales", "销售", false));

        // checkNumber is true once entity metadata with that number exists.
        assertTrue(MetadataDao.checkNumber("fsa_gdt_sales"));
        saveRow("fsa_gdt_sales", 20240101000000L, "A1", "12.50");
        // del and datasourcetype are not collection fields, so the created table adds them, and a
        // new row holds 0 and "0".
        DynamicObject row = QueryServiceHelper.queryOne("fsa_gdt_sales", "id,entity,amount,del,datasourcetype",
                new QFilter("version", "=", 20240101000000L).toArray());
        assertEquals("A1", row.getString("entity"));
        assertEquals(new BigDecimal("12.50"), row.get("amount"));
        assertEquals(0L, row.getLong("del"));
        assertEquals("0", row.getString("datasourcetype"));
        // The saved row also opens in an edit form whose model shows the stored entity.
        assertEquals("A1", Host.edit("fsa_gdt_sales", row.getPkValue()).getModel().getValue("entity"));

        // A successful create leaves one task row with status "2" and tasktype "4", and one log
        // with status "2".
        DynamicObject task = QueryServiceHelper.queryOne("fsa_rptdata_synctask", "status,tasktype",
                new QFilter("rptdatasyncparam", "=", syncParamId).toArray());
        assertEquals("2", task.getString("status"));
        assertEquals("4", task.getString("tasktype"));
        assertEquals(List.of("2"), logStatuses());
    }

    @Test
    void existingTableFailsWithoutOverwriteIsReplacedWithItAndIsDropped() {
        FSATableUtil.createOrDropTable(syncParamId, FSAWorkTaskTypeEnum.Create_Table_Task, "sales", "销售", false);
        saveRow("fsa_gdt_sales", 1L, "A1", "1");

        // A second create without overwrite returns false, logs status "9" with a message naming
        // the table, and keeps the saved row.
        assertFalse(FSATableUtil.createOrDropTable(syncParamId, FSAWorkTaskTypeEnum.Create_Table_Task, "sales", "销售", false));
        assertEquals(List.of("2", "9 数据表[sales]已存在"), logStatuses());
        assertEquals(1, QueryServiceHelper.query("fsa_gdt_sales", "id", null).size());

        // With overwrite the table is built again and comes back empty.
        assertTrue(FSATableUtil.createOrDropTable(syncParamId, FSAWorkTaskTypeEnum.Create_Table_Task, "sales", "销售", true));
        assertEquals(0, QueryServiceHelper.query("fsa_gdt_sales", "id", null).size());

        // The drop task removes the entity's metadata as well.
        assertTrue(FSATableUtil.createOrDropTable(syncParamId, FSAWorkTaskTypeEnum.Drop_Table_Task, "sales", "销售", false));
        assertFalse(MetadataDao.checkNumber("fsa_gdt_sales"));
    }

    @Test
    void aParamWithoutCollectionOrNumberCreatesNoTable() {
        DynamicObject bare = BusinessDataServiceHelper.newDynamicObject("fsa_syncparam");
        SaveServiceHelper.save(new DynamicObject[]{bare});
        // A parameter without a collection, or an empty table number, makes the call return false
        // and creates nothing.
        assertFalse(FSATableUtil.createOrDropTable((Long) bare.getPkValue(), FSAWorkTaskTypeEnum.Create_Table_Task, "t1", "表", false));
        assertFalse(FSATableUtil.createOrDropTable(syncParamId, FSAWorkTaskTypeEnum.Create_Table_Task, "", "表", false));
        assertFalse(MetadataDao.checkNumber("fsa_gdt_t1"));
    }

    @Test
    void versionsAreListedNewestFirstAndDeletedWithTheirData() {
        FSATableUtil.createOrDropTable(syncParamId, FSAWorkTaskTypeEnum.Create_Table_Task, "sales", "销售", false);
        // Three calls in a row must give strictly increasing values, because versions are ordered
        // by these numbers.
        Long v1 = FSADataversionUtils.getVersionToDateLong();
        Long v2 = FSADataversionUtils.getVersionToDateLong();
        Long v3 = FSADataversionUtils.getVersionToDateLong();
        assertTrue(v1 < v2 && v2 < v3);
        for (Long v : List.of(v1, v2, v3)) {
            // Each version records members A1 and A2 under 组织 and gets one data row in
            // fsa_gdt_sales.
            FSADataversionUtils.saveVersion(syncParamId, v, Map.of("组织", List.of("A1", "A2")));
            saveRow("fsa_gdt_sales", v, "A1", "1");
        }
        // Setting status "0" on v2 takes it out of the enabled lists below, but it still counts
        // for deletion.
        DynamicObject disabled = FSADataversionUtils.getVersionEntryInfo(v2);
        disabled.set("status", "0");
        SaveServiceHelper.update(disabled);

        // Enabled versions come newest first; the set argument removes v3, and true as the last
        // argument keeps only the newest.
        assertEquals(List.of(v3, v1), FSADataversionUtils.getEnableVersion(syncParamId, null, false));
        assertEquals(List.of(v1), FSADataversionUtils.getEnableVersion(syncParamId, Set.of(v3), null));
        assertEquals(List.of(v3), FSADataversionUtils.getEnableVersion(syncParamId, null, true));
        // The version entry has one row per dimension, and its member subentries keep their given
        // order, so index 1 is A2.
        assertEquals("A2", FSADataversionUtils.getVersionEntryInfo(v1).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(1).getString("membername"));

        // Deleting v1 and v2 removes their version records and their rows in fsa_gdt_sales,
        // leaving v3 as the only version and the only data row.
        FSADataversionUtils.deleteVersionAndData("sales", syncParamId, Set.of(v1, v2));
        assertEquals(1, FSADataversionUtils.getInfoBySyncParamId(syncParamId).size());
        assertEquals(List.of(v3), QueryServiceHelper.query("fsa_gdt_sales", "version", null).stream()
                .map(r -> r.getLong("version")).collect(java.util.stream.Collectors.toList()));
    }
}
