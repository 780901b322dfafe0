// Stand-in for the platform's MainEntityType (host program, not rebuilt): an entity with its fields and entries,
// built from the form metadata files.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String alias;

    public MainEntityType(String name, String alias) {
        super(name);
        this.alias = alias;
    }

    /** The physical table, t_... */
    public String getAlias() {
        return alias;
    }
}
