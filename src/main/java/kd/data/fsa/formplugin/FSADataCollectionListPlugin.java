/*
 * Adjusts a list of data collection plans: before rows are packaged it swaps each row's data
 * source type code for its display name. When the list is opened from an fsa_syncparam parent
 * view, it runs a pre-check on the focused row before the OK button or a row hyperlink is allowed
 * to proceed. Both checks follow the same rule: a non-null tip from the helper is shown and the
 * action is cancelled.
 */
package kd.data.fsa.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.data.fsa.common.constant.FSAUIConstants;
import kd.data.fsa.utils.FSADataCollectionHelper;
import kd.data.fsa.utils.FSAParamTemplateHelper;

/**
 * @Program: FSADataCollectionListPlugin
 * @Description 数据收集计划列表
 */
public class FSADataCollectionListPlugin extends AbstractListPlugin {


    /**
     * 在数据包创建之前触发该事件，将数据来源类型编码替换为名称
     *
     * @param e 事件参数
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        DynamicObjectCollection paramCol = FSAParamTemplateHelper.getParamDynamicByGroupId(FSAUIConstants.FID_DATA_COLLECTION);
        if (paramCol != null && paramCol.size() > 0) {
            // Maps parameter number to name; if two parameters share a number, the later one wins.
            Map<String, String> nameMap = new HashMap<String, String>(paramCol.size());
            for (DynamicObject param : paramCol) {
                nameMap.put(param.getString("number"), param.getString("name"));
            }
            for (DynamicObject data : pageData) {
                // A code with no matching parameter becomes null, because the map lookup returns
                // null; when no parameters are found at all, the codes are left as they are.
                String dataSrcType = data.getString("datasrctype");
                data.set("datasrctype", nameMap.get(dataSrcType));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering both buttons routes their clicks to beforeClick, where only btnok goes on to
        // the check.
        addClickListeners(new String[]{"btnok", "btnclose"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        final IFormView view = getView();
        String entityId = view.getParentView().getEntityId();
        if ("fsa_syncparam".equals(entityId)) {
            final Object source = evt.getSource();
            // Only a Button whose key is not btnok exits early; a source that is not a Button
            // still falls through to the check.
            if (source instanceof Button) {
                final Button btn = (Button) source;
                if (!"btnok".equals(btn.getKey())) {
                    return;
                }
            }
            Object focusRowPkId = getFocusRowPkId();
            // 未选中行时无需校验
            if (focusRowPkId == null) {
                return;
            }
            // The key is turned to text and then parsed, so it must hold a numeric value or
            // parsing throws.
            String tips = FSADataCollectionHelper.preJudgeDataCollection(Long.valueOf(String.valueOf(focusRowPkId)));
            if (tips != null) {
                view.showTipNotification(tips);
                // 存在提示信息时取消操作
                evt.setCancel(true);
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        final IFormView view = this.getView();
        String entityId = view.getParentView().getEntityId();

        if ("fsa_syncparam".equals(entityId)) {
            Object focusRowPkId = this.getFocusRowPkId();
            String tips = FSADataCollectionHelper.preJudgeDataCollection(Long.valueOf(String.valueOf(focusRowPkId)));
            if (tips != null) {
                view.showTipNotification(tips);
                // 存在提示信息时取消操作
                args.setCancel(true);
            }
        }
    }
}
