// Stand-in for the platform's form view (host program, not rebuilt).
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    void close();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    IFormView getParentView();

    /** An open page by its id, or null. */
    IFormView getView(String pageId);

    String getEntityId();

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    /** A service of the view by its type (the client proxy), or null. */
    <T> T getService(Class<T> type);

    Object invokeOperation(String operateKey);

    /** Opens a URL in the client, such as a download. */
    void openUrl(String url);

    void updateView();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Locks or unlocks fields of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void updateControlMetadata(String key, Map<String, Object> metadata);
    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    /** detail and buttons are not shown by the stand-in; customValue comes back in the closed event. */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue);

    /** A confirm whose links stand in the message at #{0}, #{1}, ...; a link's value comes back as the custom value. */
    void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener);

    /** Makes controls built at run time reachable by getControl. */
    void createControlIndex(List<Control> controls);
}
