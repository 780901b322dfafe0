/*
 * Lets the user pick one sheet name from a combo list and returns it to the opening form as a
 * plain string. The names come from the FSAFileInfoModel JSON passed as the customDependOn
 * parameter, which afterCreateNewData parses to fill the combo. Clicking save returns the chosen
 * name and closes the form, or shows a tip when nothing is chosen.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.fsa.model.file.FSAFileInfoModel;

/**
 * 选择数据表页面
 */
public class FSAChooseSheetFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("save");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        String customDependOn = (String) view.getFormShowParameter().getCustomParam("customDependOn");
        // Without customDependOn, or when it parses to null, the combo keeps the items it already
        // has.
        if (StringUtils.isNotEmpty(customDependOn)) {
            FSAFileInfoModel fileInfoModel = JSON.parseObject(customDependOn, new TypeReference<FSAFileInfoModel>() {
            });
            if (fileInfoModel != null) {
                setComboItems(fileInfoModel.getSheetNameList());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("save".equalsIgnoreCase(control.getKey())) {
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            String sheetName = (String) model.getValue("choosesheet");
            // An empty selection keeps the dialog open, so the parent only ever receives a
            // non-empty name.
            if (StringUtils.isEmpty(sheetName)) {
                view.showTipNotification(ResManager.loadKDString("请选择数据表", "FSAChooseSheetFormPlugin_0", "data-fsa-formplugin"));
            } else {
                view.returnDataToParent(sheetName);
                view.close();
            }
        }
    }

    /**
     * Each sheet name serves as both caption and value, so the value returned on save is the name
     * itself. A null or empty list leaves the combo's items untouched.
     */
    private void setComboItems(List<String> nameList) {
        List<ComboItem> comboItems = new LinkedList<>();
        ComboEdit cb = this.getControl("choosesheet");
        if (!CollectionUtils.isEmpty(nameList)) {
            for (String name : nameList) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(name));
                item.setValue(name);
                item.setItemVisible(true);
                comboItems.add(item);
            }
            cb.setComboItems(comboItems);
        }
    }
}
