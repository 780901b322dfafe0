/*
 * Hooks into the end of operations on the data schema list: after a delete succeeds, it reads the
 * rows that were selected and collects their primary keys into a list of Long values.
 */
package kd.data.fsa.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Program: FSADataSchemaListPlugin
 * @Description 数据方案列表插件
 */
public class FSADataSchemaListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        if (operationResult!=null&&operationResult.isSuccess() && "delete".equalsIgnoreCase(operateKey)) {
            // 获取选中的行
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            List<Long> idList = new ArrayList<>(selectedRows.size());
            // Each primary key is cast straight to Long, so a key of another type would raise a
            // ClassCastException.
            selectedRows.forEach(e -> idList.add((Long) e.getPrimaryKeyValue()));
        }
    }
}
