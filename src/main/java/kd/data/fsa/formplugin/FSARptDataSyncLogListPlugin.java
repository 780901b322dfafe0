/*
 * Cancels the delete operation on the sync log list unless FSAPermissionUtil confirms a specific
 * permission on fsa_rptdata_synclog; other operations pass through.
 */
package kd.data.fsa.formplugin;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.data.fsa.formplugin.util.FSAPermissionUtil;

public class FSARptDataSyncLogListPlugin extends AbstractListPlugin {

    /**
     * 同步日志删除权限控制
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The key is matched ignoring case, so "Delete" is checked too.
        if ("delete".equalsIgnoreCase(((FormOperate) args.getSource()).getOperateKey())) {
            if (!FSAPermissionUtil.hasSpecificPerm(this.getView(), "fsa_rptdata_synclog", "4715e1f1000000ac")) {
                args.setCancel(true);
                return;
            }
        }
    }
}
