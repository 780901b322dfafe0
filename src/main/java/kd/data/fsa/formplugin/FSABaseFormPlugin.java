/*
 * Supplies subclasses with the shared FSAJSONUtils instance, cast unchecked to whatever
 * IDataJsonUtil subtype the caller expects.
 */
package kd.data.fsa.formplugin;

import kd.data.disf.formplugin.IDataAbstractFormPlugin;
import kd.data.disf.utils.IDataJsonUtil;
import kd.data.fsa.utils.FSAJSONUtils;

/**
 * 业务插件基类
 */
public class FSABaseFormPlugin extends IDataAbstractFormPlugin {

    protected <T extends IDataJsonUtil> T getDataJsonUtil() {
        return (T) FSAJSONUtils.instance();
    }
}
