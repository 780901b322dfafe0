/*
 * Adds a DataCollectionValidator when the operation gathers its validators, so that its checks run
 * for this operation.
 */
package kd.data.fsa.formplugin.validate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class DataCollectionSubmit extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DataCollectionValidator());
    }
}
