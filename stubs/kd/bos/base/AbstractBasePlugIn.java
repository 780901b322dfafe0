// Stand-in for the platform's base-data plug-in base (host program, not rebuilt).
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
