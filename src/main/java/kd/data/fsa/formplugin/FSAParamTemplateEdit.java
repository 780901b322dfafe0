/*
 * Checks the data parameter plugin entered on a template. A value of the form className#methodName
 * is resolved by reflection, and the method must take as many parameters as the template has rows
 * in entryentity. The check button is the only trigger, and each outcome is reported as a
 * notification.
 */
package kd.data.fsa.formplugin;

import java.lang.reflect.Method;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;

public class FSAParamTemplateEdit extends AbstractBasePlugIn {
    private static final String CONTROL_CHECK = "check";
    private static final String FIELD_PLUGINNAME = "pluginname";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(CONTROL_CHECK);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if (CONTROL_CHECK.equals(control.getKey())) {
            String pluginName = (String)getModel().getValue(FIELD_PLUGINNAME);
            if (StringUtils.isEmpty(pluginName)) {
                getView().showErrorNotification(ResManager.loadKDString("请录入数据参数处理插件",
                        "FSAParamTemplateEdit_0", "data-fsa-formplugin"));
                return ;
            }
            // 全限定名 #
            if (pluginName.indexOf('#') > 0) {
                String[] strs = pluginName.trim().split("#");
                // split drops trailing empty parts, so "a.B#" yields one element and is rejected;
                // parts after the second, as in "a.B#m#x", are ignored.
                if (strs.length < 2) {
                    getView().showErrorNotification(ResManager.loadKDString("请按格式填写参数处理插件",
                            "FSAParamTemplateEdit_1", "data-fsa-formplugin"));
                    return;
                }
                String className = strs[0];
                String methodName = strs[1];
                Class clazz = null;
                try {
                    clazz = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    getView().showErrorNotification(
                            String.format(ResManager.loadKDString("找不到类%s",
                                    "FSAParamTemplateEdit_2", "data-fsa-formplugin"), className));
                    return;
                }
                // getMethods covers public methods only, including inherited ones.
                Method[] methods = clazz.getMethods();
                // Each row of entryentity counts as one expected parameter; for example, three
                // rows need a method taking three arguments.
                int paramCount = getModel().getEntryRowCount("entryentity");
                boolean hasMethod = false;
                boolean hasParam = false;
                for (Method m : methods) {
                    // Names match case-insensitively, and overloads are scanned until one has the
                    // required parameter count; parameter types are not checked.
                    if (m.getName().equalsIgnoreCase(methodName)) {
                        hasMethod = true;
                        if (paramCount == m.getParameterCount()) {
                            hasParam = true;
                            break;
                        }
                    }
                }
                if (!hasMethod) {
                    getView().showErrorNotification(
                            String.format(ResManager.loadKDString("找不到类%1$s的方法%2$s",
                                    "FSAParamTemplateEdit_5", "data-fsa-formplugin"), className, methodName));
                    return;
                }
                // hasMethod without hasParam means the name exists but no overload has the row
                // count.
                if (hasParam) {
                    getView().showSuccessNotification(
                            ResManager.loadKDString("数据参数处理插件正常",
                                    "FSAParamTemplateEdit_4", "data-fsa-formplugin"));
                    return;
                } else {
                    getView().showErrorNotification(
                            ResManager.loadKDString("参数项错误",
                                    "FSAParamTemplateEdit_3", "data-fsa-formplugin"));
                    return;
                }
            } else {
                getView().showErrorNotification(ResManager.loadKDString("请按格式填写参数处理插件",
                        "FSAParamTemplateEdit_1", "data-fsa-formplugin"));
                return;
            }
        }
    }
}
