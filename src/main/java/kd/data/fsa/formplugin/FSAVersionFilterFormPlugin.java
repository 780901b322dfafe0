/*
 * Runs a version picker dialog. The parent passes the versions as a JSON list in the
 * "enableVersion" custom parameter; afterCreateNewData fills one entry row per version. On
 * "btnok", the selected rows' versions are sent back to the parent as a JSON list and the dialog
 * closes.
 */
package kd.data.fsa.formplugin;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.fsa.utils.FSAJSONUtils;

/**
 * Description :一键取数多版本选择
 */
public class FSAVersionFilterFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String enableVersionJson = (String) view.getFormShowParameter().getCustomParam("enableVersion");
        // A missing or empty parameter leaves the grid empty.
        if (StringUtils.isNotEmpty(enableVersionJson)) {
            List versionList = FSAJSONUtils.cast(enableVersionJson, List.class);
            // Row filling is bracketed by beginInit and endInit so the values load as initial
            // data, and updateView then redraws the grid.
            model.beginInit();
            if(versionList!=null&&!versionList.isEmpty()){
                //渲染数据
                for (Object o : versionList) {
                    int currentIndex = model.createNewEntryRow("entryentity");
                    // Each list element is cast to Long.
                    Long version = (Long) o;
                    model.setValue("version",version,currentIndex);
                }
            }
            model.endInit();
            view.updateView("entryentity");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            EntryGrid eg = this.getControl("entryentity");
            int[] selectRows = eg.getSelectRows();
            int totalRows = model.getEntryRowCount("entryentity");
            // Selection is required only when the grid has rows; with an empty grid, "[]" is
            // returned.
            if (totalRows > 0 && 0 == selectRows.length) {
                view.showTipNotification(ResManager.loadKDString("至少需要选择一个版本","FSAVersionFilterFormPlugin_0", "data-fsa-formplugin"));
                return;
            }

            List<Long> chooseVersion = new LinkedList();
            // selectRows holds grid row indexes, and each index reads that row's version.
            for (int index : selectRows) {
                Long version = (Long) model.getValue("version",index);
                chooseVersion.add(version);
            }
            // The parent receives the JSON string before the dialog closes.
            view.returnDataToParent(FSAJSONUtils.toJsonString(chooseVersion));
            view.close();
        }
    }
}
