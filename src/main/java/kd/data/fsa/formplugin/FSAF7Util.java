/*
 * Opens a form as a modal dialog, titled with the given title and carrying paramObject as the
 * custom parameter "F7PARAM". When that form closes, the callback is routed to the given plugin
 * under actionId, so that plugin can tell which dialog returned.
 */
package kd.data.fsa.formplugin;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FSAF7Util {
    String title;

    Object paramObject;

    String actionId;

    AbstractFormPlugin abstractFormPlugin;

    /**
     * Each instance holds a single show parameter, so values added through setCustomParam before
     * open are sent along with "F7PARAM".
     */
    FormShowParameter formShowParameter = new FormShowParameter();

    public static final String PARAM = "F7PARAM";

    public FSAF7Util(AbstractFormPlugin abstractFormPlugin, String title, String actionId, Object paramObject) {
        this.title = title;
        this.paramObject = paramObject;
        this.actionId = actionId;
        this.abstractFormPlugin = abstractFormPlugin;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getParamObject() {
        return paramObject;
    }

    public void setParamObject(Object paramObject) {
        this.paramObject = paramObject;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public AbstractFormPlugin getAbstractFormPlugin() {
        return abstractFormPlugin;
    }

    public void setAbstractFormPlugin(AbstractFormPlugin abstractFormPlugin) {
        this.abstractFormPlugin = abstractFormPlugin;
    }


    public void open(String f7Number) {
        formShowParameter.setFormId(f7Number);
        // String.format with "%s" turns a null title into the text "null".
        formShowParameter.setCaption(String.format("%s", getTitle()));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(PARAM, getParamObject());
        CloseCallBack closeCallBack = new CloseCallBack(getAbstractFormPlugin(), getActionId());
        formShowParameter.setCloseCallBack(closeCallBack);
        getAbstractFormPlugin().getView().showForm(formShowParameter);
    }

    public void setCustomParam(String key, Object value) {
        formShowParameter.setCustomParam(key, value);
    }
}
