/*
 * Builds, in constructor order, a generated data table, the data collection describing its fields,
 * a sync parameter that owns the table, two data versions with rows, and a data scheme that reads
 * the parameter. Each step needs the id saved by the step before, so the steps must stay in this
 * order. Tests read the three ids from the instance and filter by the two version constants.
 */
package kd.data.fsa.formplugin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.utils.CustomizedDynamicFormBuilderUtil;
import kd.data.disf.utils.CustomizedFormBuilderInfo;
import kd.data.fsa.utils.FSADataversionUtils;

/**
 * A data collection on the sample consolidation model (dimensions entity and account, measure amount), its sync
 * parameter with a generated data table holding two versions, and a scheme on it.
 */
public final class ReportTestData {
    /**
     * Older version value, holding three rows.
     */
    static final long OLD = 20240101000000L;
    /**
     * Newer version value, holding two rows.
     */
    static final long NEW = 20240201000000L;

    public final long collectionId;
    public final long syncParamId;
    public final long schemeId;

    public ReportTestData() {
        // Declares fsa_gdt_rpt1 with version, deletion-state and source columns next to the Entity
        // and Account dimensions and the amount measure; the model id argument is passed as it
        // stands.
        CustomizedFormBuilderInfo table = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(
                "fsa_gdt_rpt1", "report data", "1GYTR6VI+493", "BillFormModel");
        table.addLongField("version", "版本", null);
        // del and datasourcetype default to 0, so row() does not set them.
        table.addLongField("del", "数据状态", "0");
        table.addTextField("datasourcetype", "数据来源", 1, "0");
        table.addTextField("Entity", "组织", 50, null);
        table.addTextField("Account", "科目", 50, null);
        table.addDecimalField("amount", "金额", null);
        CustomizedDynamicFormBuilderUtil.saveEntityMetaDataAndCreateTable(table);

        DynamicObject collection = BusinessDataServiceHelper.newDynamicObject("fsa_data_collection");
        collection.set("number", "C1");
        collection.set("datasrctype", "bcmParamSource");
        collection.set("paramsrc_tag", "{\"moduleId\":5000000001,\"OrgView\":5000000201}");
        collection.set("enable", "1");
        DynamicObjectCollection dims = collection.getDynamicObjectCollection("dataentryentity");
        // Each entry holds the field number, name, dimension type (1 for the two dimensions, 2 for
        // the amount measure) and source number, which is empty for the measure; the scheme's
        // outputs reuse the list.
        String[][] fields = {{"Entity", "组织", "1", "Entity"}, {"Account", "科目", "1", "Account"}, {"amount", "金额", "2", ""}};
        for (String[] f : fields) {
            DynamicObject dim = new DynamicObject(dims.getDynamicObjectType());
            dim.set("dimnumber", f[0]);
            dim.set("dimname", f[1]);
            dim.set("dimtype", f[2]);
            dim.set("srcnumber", f[3]);
            dims.add(dim);
        }
        SaveServiceHelper.save(new DynamicObject[]{collection});
        // The id is read after the save, because the parameter and the scheme refer to it.
        collectionId = collection.getLong("id");

        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("fsa_syncparam");
        param.set("number", "P1");
        // The table number rpt1 pairs with the table fsa_gdt_rpt1 declared above.
        param.set("tablenumber", "rpt1");
        param.set("enable", "1");
        param.set("datacollection", collectionId);
        param.set("datasrctype", "bcmParamSource");
        SaveServiceHelper.save(new DynamicObject[]{param});
        syncParamId = param.getLong("id");
        // Both versions are registered for the parameter, with empty extra data, before their rows
        // go in.
        FSADataversionUtils.saveVersion(syncParamId, OLD, Map.of());
        FSADataversionUtils.saveVersion(syncParamId, NEW, Map.of());
        // OLD holds G11 on accounts 1001 and 1122 and G12 on 1001; NEW holds G11 on 1001 and G12
        // on 1122.
        row(OLD, "G11", "1001", "1.5");
        row(OLD, "G11", "1122", "2");
        row(OLD, "G12", "1001", "3");
        row(NEW, "G11", "1001", "10");
        row(NEW, "G12", "1122", "20");

        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("fsa_data_scheme");
        scheme.set("number", "S1");
        scheme.set("enable", "1");
        scheme.set("data_collection", collectionId);
        DynamicObjectCollection sources = scheme.getDynamicObjectCollection("data_entry");
        DynamicObject source = new DynamicObject(sources.getDynamicObjectType());
        source.set("data_sync_param", syncParamId);
        // The source does not switch to the latest version and bans none, so both versions stay
        // usable.
        source.set("disable_versions_tag", "{\"useLatestVersion\":false,\"banVersionSet\":[]}");
        sources.add(source);
        DynamicObjectCollection outputs = scheme.getDynamicObjectCollection("output_fields_entry");
        // Output fields copy the number, name and type of the collection's fields, so the scheme
        // outputs exactly those three.
        for (String[] f : fields) {
            DynamicObject output = new DynamicObject(outputs.getDynamicObjectType());
            output.set("dim_number", f[0]);
            output.set("dim_name", f[1]);
            output.set("dim_type", f[2]);
            outputs.add(output);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        schemeId = scheme.getLong("id");
    }

    /**
     * Saves one row of the generated table; the amount string goes through BigDecimal, so 1.5 is
     * kept exact.
     */
    private static void row(long version, String entity, String account, String amount) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fsa_gdt_rpt1");
        row.set("version", version);
        row.set("Entity", entity);
        row.set("Account", account);
        row.set("amount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
