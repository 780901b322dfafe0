/*
 * Tells whether the current user holds a permission item on an entity within the fsa app. The view
 * overload asks the plain overload and, when the answer is no, shows a tip naming the item.
 */
package kd.data.fsa.formplugin.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限检查：FSA提供给数据权限使用的类
 */
public class FSAPermissionUtil {

    /**
     * 是否当前启用具有用户执行权限
     * @param view 当前打开的视图对象
     * @param entityNum  实体编号
     * @param permItemId 权限点ID
     * @return 是否具备该权限点的权限
     */
    public static Boolean hasSpecificPerm(IFormView view, String entityNum, String permItemId) {
        Boolean hasPermission = hasSpecificPerm(entityNum, permItemId);
        if (!hasPermission) {
            // The item record is loaded from perm_permitem only on denial, to put its localized
            // name into the message.
            DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(permItemId, "perm_permitem");
            // 提示没有权限
            view.showTipNotification(
                    String.format(ResManager.loadKDString("您没有%s的权限。", "FSAPermissionUtil_0", "data-fsa-formplugin", new Object[0]),
                            dyo.getLocaleString("name")));
        }
        // The result is returned whether or not a tip was shown, so the caller still decides what
        // to stop.
        return  hasPermission;
    }


    /**
     * 是否当前启用具有用户执行权限，提示自行调用
     * @param entityNum  实体编号
     * @param permItemId 权限点ID
     * @return 是否具备该权限点的权限
     */
    public static Boolean hasSpecificPerm(String entityNum, String permItemId) {
        // The user id is taken from the current RequestContext, and the app number is fixed as
        // fsa.
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), "fsa",
                entityNum, permItemId);
    }
}
