/*
 * Provides a modal member picker for one dimension. A caller runs one of the static openF7
 * overloads, which resolves the dimension's entity and id, stores them with the other arguments as
 * custom parameters, and shows the form with a close callback. When the picker binds its data,
 * init reads those same parameters back, loads the dimension members and writes them into the tree
 * entry grid. Clicking OK hands the chosen row to returnData, which wraps it in a MemberModel,
 * returns it to the parent form and closes the picker, so the parent's named close callback
 * receives it.
 */
package kd.data.fsa.formplugin;

import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.data.fsa.formplugin.util.EntryUtil;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.olap.OlapServerDimemsionMetaInfo;
import kd.data.fsa.utils.FSABcmDataProvider;

import org.apache.commons.lang3.StringUtils;

public class FSAMemberSelectF7Plugin extends AbstractFormPlugin {

    /**
     * Custom parameter keys shared by openF7, which writes them, and init, which reads them back;
     * changing one value on either side breaks the handoff between caller and picker.
     */
    private static final String MODULE_ID = "moudleId";
    private static final String VIEW_ID = "viewId";
    private static final String ENTITY = "entity";
    private static final String DIM_ID = "dimId";
    private static final String DIM_NUMBER = "dimNumber";
    private static final String FILTER_ID = "filterIds";

    @Override
    public void registerListener(EventObject e) {
        addListeners();
    }

    protected void addListeners() {
        addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // returnData is passed as the callback for the row chosen in the tree entry grid, and
            // it closes the picker, so any further row handling must happen before that call.
            EntryUtil.selectToDo(this, "treeentryentity", this::returnData);
        }
    }

    private void returnData(DynamicObject dynamicObject) {
        String number =  dynamicObject.getString("number") ;
        String name = dynamicObject.getString("name");
        Long id = dynamicObject.getLong("id");
        Long pid = dynamicObject.getLong("pid");
        String longNumber = dynamicObject.getString("longnumber");
        // The field keys read here are the ones init writes into each row, so pid is either the
        // member's real parent or 0 when the picker was opened with filterIds.
        MemberModel memberModel = new MemberModel(id, number,name,pid,longNumber);
        IFormView view = getView();
        view.returnDataToParent(memberModel);
        view.close();
    }

    @Override
    public void afterBindData(EventObject e) {
        init();
    }

    public void init() {
        IDataModel model = getModel();
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long moduleId = (Long) formShowParameter.getCustomParam(MODULE_ID);
        Long viewId = (Long) formShowParameter.getCustomParam(VIEW_ID);
        String entity = (String) formShowParameter.getCustomParam(ENTITY);
        Long dimId = (Long) formShowParameter.getCustomParam(DIM_ID);
        String dimNumber = (String) formShowParameter.getCustomParam(DIM_NUMBER);
        // A null collection means no filter, and it also decides below whether rows keep their
        // real parent.
        Collection<Long> filterIds = (Collection<Long>) formShowParameter.getCustomParam(FILTER_ID);
        Map<String, OlapServerDimMemberMetaInfo> memberMap = FSABcmDataProvider.loadDimensionMembers(moduleId,
                viewId, entity, dimId, "id",
                filterIds, true, null);
        // Drops any member whose long number equals dimNumber, so it is never offered; row order
        // follows the iteration order of the map's values.
        List<OlapServerDimMemberMetaInfo> members = memberMap.values().stream()
            .filter(p -> !p.getLongNumber().equals(dimNumber))
            .collect(Collectors.toList());
        // With nothing left, the grid stays empty and is neither expanded nor refreshed.
        if (members.isEmpty()) {
            return;
        }
        // Rows are created up front and then filled by index, so the count must equal the size of
        // members.
        model.batchCreateNewEntryRow("treeentryentity", members.size());
        Iterator<OlapServerDimMemberMetaInfo> iterator = members.iterator();
        int i = 0;
        long pid = 0; // 有过滤条件时所有行都挂在根节点0下
        while (iterator.hasNext()) {
            OlapServerDimMemberMetaInfo value = iterator.next();
            // Without a filter, each row keeps its real parent id, so the grid builds the full
            // hierarchy.
            if (filterIds == null) {
                pid = value.getParent();
            }
            DynamicObject rowObj = model.getEntryRowEntity("treeentryentity", i++);
            rowObj.set("pid", pid);
            rowObj.set("id", value.getId());
            rowObj.set("number", value.getNumber());
            rowObj.set("name", value.getName());
            rowObj.set("longnumber", value.getLongNumber());
        }
        TreeEntryGrid grid = view.getControl("treeentryentity");
        // Shows the tree fully expanded; updateView then pushes the rows set on the model to the
        // client.
        grid.setCollapse(false);
        view.updateView("treeentryentity");
    }


    /**
     * Shortcut for the full overload with no member filter.
     */
    public static void openF7(AbstractFormPlugin that, String title, Long moduleId, Long viewId, Long dimId, String dimNumber,
                              String entity, String closeCallBackName) {
        openF7(that, title, moduleId, viewId, dimId, dimNumber, entity, closeCallBackName, null);
    }

    public static void openF7(AbstractFormPlugin that, String title, Long moduleId, Long viewId,
        Long dimId, String dimNumber, String entity, String closeCallBackName, Collection<Long> filterIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Only when the caller omits entity or dimId are both looked up, first in the page cache
        // under keys built from moduleId and dimNumber; for example, moduleId 12 and dimNumber
        // "Entity" give "12Entity_number_entity" and "12Entity_number_id".
        if (entity == null || dimId == null) {
            String entitykey = moduleId.toString() + dimNumber + "_number_entity";
            String idkey = moduleId.toString() + dimNumber + "_number_id";
            entity = that.getView().getPageCache().get(entitykey);
            String idcache = that.getView().getPageCache().get(idkey);
            // StringUtils.isNumeric returns false for a null or empty string, so a missing cached
            // id leaves dimId null and forces the metadata lookup below.
            dimId = StringUtils.isNumeric(idcache) ? Long.valueOf(
                Long.parseLong(idcache)) : null;
            if (entity == null || dimId == null) {
                // On a cache miss, reads the dimension metadata and caches the entity name and id,
                // so later opens from the same page skip this call.
                OlapServerDimemsionMetaInfo dimMeta = FSABcmDataProvider.loadModuleDimensionMeta(moduleId, dimNumber);
                entity = dimMeta.getDimEntityName();
                dimId = dimMeta.getId();
                that.getView().getPageCache().put(entitykey, entity);
                that.getView().getPageCache().put(idkey, dimId.toString());
            }
        }
        formShowParameter.setFormId("fsa_memberselectf7");
        formShowParameter.setCustomParam(ENTITY, entity);
        formShowParameter.setCustomParam(VIEW_ID, viewId);
        formShowParameter.setCustomParam(DIM_ID, dimId);
        formShowParameter.setCustomParam(MODULE_ID, moduleId);
        formShowParameter.setCustomParam(DIM_NUMBER, dimNumber);
        formShowParameter.setCustomParam(FILTER_ID, filterIds);
        // A null title keeps the form's default caption.
        if (title != null) {
            formShowParameter.setCaption(String
                    .format(ResManager.loadKDString("成员选择 - %s", "FSAGdtQuerySettingFormPlugin_2",
                            "data-fsa-formplugin"), title));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 关闭单据时回调
        CloseCallBack closeCallBack = new CloseCallBack(that, closeCallBackName);
        formShowParameter.setCloseCallBack(closeCallBack);
        that.getView().showForm(formShowParameter);
    }

    /**
     * These two overloads pass only dimNumber, so entity and dimId are always resolved through the
     * cache or metadata path.
     */
    public static void openF7(AbstractFormPlugin that, String title, Long moduleId, Long viewId, String dimNumber, String closeCallBackName) {
        openF7(that, title, moduleId, viewId, null, dimNumber, null, closeCallBackName, null);
    }
    public static void openF7(AbstractFormPlugin that, String title, Long moduleId, Long viewId, String dimNumber,
                              String closeCallBackName, Collection<Long> filterIds) {
        openF7(that, title, moduleId, viewId, null, dimNumber, null, closeCallBackName, filterIds);
    }

    /**
     * Value returned to the parent form for the selected member; its fields are set only by the
     * constructor.
     */
    public static class MemberModel {
        Long id;
        String number;
        String name;
        Long pid;
        String longNumber;

        public Long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public Long getPid() {
            return pid;
        }

        public String getLongNumber() {
            return longNumber;
        }

        public MemberModel(Long id, String number, String name, Long pid, String longNumber) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.pid = pid;
            this.longNumber = longNumber;
        }
    }
}
