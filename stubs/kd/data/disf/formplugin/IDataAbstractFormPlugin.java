// Stand-in for the sibling framework's base form plug-in (outside code, not to be had here): a form plug-in of
// the platform with nothing added that the app calls.
package kd.data.disf.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class IDataAbstractFormPlugin extends AbstractFormPlugin {
}
