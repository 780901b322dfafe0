// Stand-in for the platform's bill data model (host program, not rebuilt): the model every host view holds.
package kd.bos.mvc.bill;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class BillModel extends AbstractFormDataModel {
    public BillModel(MainEntityType type, Consumer<PropertyChangedArgs> changed) {
        super(type, changed);
    }

    /** The current row of an entry, or null when it has none. */
    public DynamicObject getEntryCurrentRow(String entry) {
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getEntryRowEntity(entry, row);
    }
}
