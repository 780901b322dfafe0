// Stand-in for the platform's plug-in proxy of a view (host program, not rebuilt): the plug-ins registered on the
// form, in the order of its metadata, for a plug-in that drives the others of the same view.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<? extends IFormPlugin> plugIns;

    public FormViewPluginProxy(List<? extends IFormPlugin> plugIns) {
        this.plugIns = plugIns;
    }

    public List<IFormPlugin> getPlugIns() {
        return new ArrayList<>(plugIns);
    }

    /** The registered plug-in of that class, or null. */
    public IFormPlugin getPlugin(String className) {
        return plugIns.stream().filter(p -> p.getClass().getName().equals(className)).findFirst().orElse(null);
    }
}
