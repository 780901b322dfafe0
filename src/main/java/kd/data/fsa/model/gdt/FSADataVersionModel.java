/*
 * Read-only snapshot of a data version's id and version number, plus the id and table number of
 * its referenced parameter, copied once from a DynamicObject in the constructor.
 */
package kd.data.fsa.model.gdt;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据版本：版本号、所属取数参数及其数据表编码
 */
public class FSADataVersionModel {
    private Long id;
    private Long version;
    private Long syncParamId;
    private String tableNumber;

    public FSADataVersionModel(DynamicObject dataVersion) {
        this.id = dataVersion.getLong("id");
        this.version = dataVersion.getLong("version");
        DynamicObject syncParam = dataVersion.getDynamicObject("refparam");
        // Without a refparam reference, both syncParamId and tableNumber stay null.
        if (syncParam != null) {
            this.syncParamId = syncParam.getLong("id");
            this.tableNumber = syncParam.getString("tablenumber");
        }
    }

    public Long getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public Long getSyncParamId() {
        return syncParamId;
    }

    public String getTableNumber() {
        return tableNumber;
    }
}
