/*
 * Checks that correctFieldIfMissed adds a datasourcetype field to a stored entity that lacks one,
 * without losing the entity's rows. It also checks that naming an entity that was never created
 * returns without throwing.
 */
package kd.data.fsa.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.disf.utils.CustomizedDynamicFormBuilderUtil;
import kd.data.disf.utils.CustomizedFormBuilderInfo;

class FSACorrectFieldUtilTest {
    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void aTableWithoutSourceTypeGetsItAndKeepsItsRows() {
        // Builds entity fsa_gdt_old with only a version field, and creates its table.
        CustomizedFormBuilderInfo old = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo("fsa_gdt_old", "旧表", "", "BillFormModel");
        old.addLongField("version", "版本", null);
        CustomizedDynamicFormBuilderUtil.saveEntityMetaDataAndCreateTable(old);
        // One row with version 7 is stored before the correction, so the test can check that
        // existing data survives.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fsa_gdt_old");
        row.set("version", 7L);
        SaveServiceHelper.save(new DynamicObject[]{row});

        FSACorrectFieldUtil.correctFieldIfMissed("fsa_gdt_old", "旧表");
        // No entity with this number exists; the test only needs the call to return.
        FSACorrectFieldUtil.correctFieldIfMissed("fsa_gdt_none", "无");

        assertNotNull(EntityMetadataCache.getDataEntityType("fsa_gdt_old").getProperty("datasourcetype"));
        // The query names datasourcetype, so it also checks that the column now exists in the
        // table, not only in metadata.
        DynamicObject kept = QueryServiceHelper.queryOne("fsa_gdt_old", "version,datasourcetype", null);
        assertEquals(7L, kept.getLong("version"));
        // New objects get "0" as the default for the added field.
        assertEquals("0", BusinessDataServiceHelper.newDynamicObject("fsa_gdt_old").getString("datasourcetype"));
    }
}
