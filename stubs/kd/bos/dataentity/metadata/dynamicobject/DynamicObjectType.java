// Stand-in for the platform's DynamicObjectType (host program, not rebuilt): the type of an entity or of an entry row.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
        if (property.getItemType() != null) {
            property.getItemType().parent = this;
        }
    }

    /** The type that holds this entry type, or null for an entity. */
    public DynamicObjectType getParent() {
        return parent;
    }
}
