/*
 * Drives the dialog that sets a sync parameter's table number and name. It proposes a number built
 * from the collection and parameter numbers and refuses numbers that fail its format check. On OK
 * it returns a result map, and it asks before overwriting an existing table. When the number
 * changes, it replaces the generated table, so only the new one exists and the sync parameter
 * stores the new number.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.fsa.file.TestFiles;

class FSANumberNameConfigFormPluginTest {
    private Long syncParamId;

    @BeforeEach
    void reset() {
        Host.reset();
        syncParamId = (Long) TestFiles.syncParam().getPkValue();
    }

    private HostView open(String tableNumber) {
        // The map is copied into a HashMap because Map.of is immutable and tablenumber is added
        // only when an existing table is given.
        Map<String, Object> params = new HashMap<>(Map.of("syncparam_id", syncParamId, "collectionName", "财务",
                "collectionNum", "fin", "synParamName", "月度", "synParamNum", "m1"));
        if (tableNumber != null) {
            params.put("tablenumber", tableNumber);
        }
        return Host.open("fsa_number_name_config", params);
    }

    @Test
    void aWrongNumberIsRefusedAndANewNumberReplacesTheOldTable() {
        HostView view = open(null);
        // The proposed number joins collectionNum and synParamNum with an underscore: fin and m1
        // give fin_m1.
        assertEquals("fin_m1", view.getModel().getValue("number"));
        // Uppercase letters fail the format check, so this OK only shows the tip.
        view.setValue("number", "Sales");
        view.click("btnok");
        // an emptied number is refused too
        view.setValue("number", "");
        view.click("btnok");
        String tip = "tip: 编码只能包含小写字母、数字和下划线，且字符数小于19。请重新输入";
        assertEquals(List.of(tip, tip), view.getMessages());
        view.setValue("number", "sales");
        view.click("btnok");
        // tablename joins collectionName and synParamName with an underscore, and res is the
        // string "true", not a Boolean.
        assertEquals(Map.of("res", "true", "tablename", "财务_月度", "tablenumber", "sales"), view.getReturnData());

        view = open("sales");
        // Keeping the existing number asks for confirmation, and after Yes the result marks the
        // save as an overwrite.
        view.setValue("number", "sales");
        view.click("btnok");
        assertEquals("当前同步参数已有数据表[sales]，保存将会覆盖已有数据表，是否继续？", view.getConfirmMessage());
        view.answer(MessageBoxResult.Yes);
        assertEquals("true", ((Map<?, ?>) view.getReturnData()).get("overWriteStr"));

        view = open("sales");
        view.setValue("number", "sales2");
        view.click("btnok");
        view.answer(MessageBoxResult.Yes);
        // The generated entity is named fsa_gdt_ plus the number, so renaming to sales2 removes
        // fsa_gdt_sales and creates fsa_gdt_sales2.
        assertFalse(MetadataDao.checkNumber("fsa_gdt_sales"));
        assertTrue(MetadataDao.checkNumber("fsa_gdt_sales2"));
        DynamicObject param = BusinessDataServiceHelper.loadSingle(syncParamId, "fsa_syncparam");
        assertEquals("sales2", param.getString("tablenumber"));
    }
}
