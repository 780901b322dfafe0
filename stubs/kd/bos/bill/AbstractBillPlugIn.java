// Stand-in for the platform's bill plug-in base (host program, not rebuilt): a form plug-in that also gets the bill
// events (new data, data loaded).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin implements IBillPlugin {
}
