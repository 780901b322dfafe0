// Stand-in for the platform's operation service plug-in (host program, not rebuilt): forms name theirs per
// operation under "opPlugins" in their metadata; the host runs the validators they add before the operation.
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
