/*
 * Adds a delete action to the data version list. Clicking del_btn loads the selected
 * fsa_dataversion records, wraps each in a version model and hands the batch to the version clean
 * task. It then clears the selection and reloads the list so the view reflects the cleaned
 * versions.
 */
package kd.data.fsa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.fsa.engine.task.FSADavaVersionCleanTask;
import kd.data.fsa.model.gdt.FSADataVersionModel;

/**
 * @Description 数据版本列表界面插件
 */
public class FSADataVersionListPlugin extends AbstractListPlugin {
    private static final String DEL_BTN = "del_btn";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would never receive del_btn.
        this.addItemClickListeners(DEL_BTN);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case DEL_BTN:
                this.deleteVersions();
                break;
            default:
                break;
        }

    }

    private void deleteVersions() {

        // Collecting into a Set drops repeated keys, so each version is loaded and cleaned once.
        Set<Long> versionIds = this.getSelectedRows().stream().map(p -> (Long) p.getPrimaryKeyValue()).collect(Collectors.toSet());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fsa_dataversion");
        DynamicObject[] versionObjects = BusinessDataServiceHelper.load(versionIds.toArray(new Long[versionIds.size()]), dataEntityType);

        List<FSADataVersionModel> fsaDataVersionModels = new ArrayList<>(16);
        for (int i = 0; i < versionObjects.length; i++) {
            fsaDataVersionModels.add(new FSADataVersionModel(versionObjects[i]));
        }
        new FSADavaVersionCleanTask().cleanVersion(fsaDataVersionModels);
        // The selection is cleared before the reload so no row stays selected after its version
        // has been cleaned.
        clearSelection();
        reload();
    }
}
