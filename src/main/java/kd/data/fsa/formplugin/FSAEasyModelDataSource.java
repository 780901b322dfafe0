/*
 * Drives one step of a multi-step wizard in which the user picks a model, an organisation view, an
 * optional scenario, a template catalog in a tree and one template in a list. Choosing a model
 * runs changeModule, which fills the default organisation view and the scenario combo and rebuilds
 * the catalog tree. initTree then focuses the root, and refreshTemplates filters the list to the
 * templates under the focused catalog. All state that must outlive one event lives in the page
 * cache as strings, including a JSON snapshot that nextStep writes. That snapshot lets the confirm
 * dialogs roll a changed model or row back. The search box colours matching tree nodes, and the up
 * and down arrows step focus through those matches.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.data.fsa.olap.OlapCslSchemeInfo;
import kd.data.fsa.olap.OlapServerBaseMetaInfo;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.olap.OlapServerDimemsionMetaInfo;
import kd.data.fsa.olap.Template;
import kd.data.fsa.olap.TemplateCatalog;
import kd.data.fsa.utils.FSABcmDataProvider;
import kd.data.fsa.utils.FSAJSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the wizard's TabStep contract (init, nextStep, cancelOrRunBackstage) and the
 * listeners wired in registerListener. The constants below are page-cache keys and control keys;
 * the cache flags are presence checks, so only whether a key is empty matters, not its value.
 */
public class FSAEasyModelDataSource extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeClickListener, SearchEnterListener, FSAEasyModelBusFormPlugin.TabStep, ListRowClickListener {

    /**
     * Page-cache key under which getHistory and nextStepSetHistory keep the HistoryOperator
     * snapshot as JSON.
     */
    private static final String HISTORY_PAGECACHE_KEY = "historyOperator";
    /**
     * Colour that search gives to matching catalog nodes; every node's colour is first reset to
     * empty.
     */
    private static final String COLOR = "#fc8055";
    /**
     * Key of the arrow control that steps to the previous search match; it sits with IMAGEDOWN in
     * click.
     */
    private static final String IMAGEUP = "imageup";
    private static final String IMAGEDOWN = "imagedown";
    private static final String FORMPLUGIN = "data-fsa-formplugin";
    private static final String CSLSCHEME = "cslscheme";
    private static final String SCENARIO = "scenario";
    private static final String MODULE = "module";
    private static final String SEARCHAP = "searchap";
    private static final String SEARCHTEXT = "searchText";
    private static final String TREENODELIST = "treeNodeList";
    /**
     * Flag set by init when the wizard already holds data. The changeModule and changeRow
     * callbacks remove it once the user accepts a change, so later changes are not confirmed
     * again.
     */
    private static final String HASNOCHANGE = "hasnochange";
    /**
     * Set or removed in init from EasyModel.isExitData(); gates the confirm dialogs and the
     * clearing logic in nextStep.
     */
    private static final String ISEXITDATE = "isExitDate";
    /**
     * Id of the catalog node whose templates the list currently shows; treeNodeClick skips the
     * reload when the same node is clicked again.
     */
    private static final String LASTSELECTTREE = "lastSelectTree";
    /**
     * JSON TreeNode of the focused catalog node, kept by focus and treeNodeClick; search refocuses
     * it after recolouring.
     */
    private static final String FOCUSNODE = "focusNode";
    /**
     * Set when the user accepts a model or row change; nextStep consumes it and marks the
     * EasyModel as clear.
     */
    private static final String ISCLEAR = "isClear";
    /**
     * Model id that is waiting for the user's answer in the changeModule dialog; the callback
     * removes it whichever button was pressed.
     */
    private static final String NEWMODELID = "newModelId";
    /**
     * While set, initTree neither focuses the root nor loads its templates; the changeRow rollback
     * uses it to restore its own node instead.
     */
    private static final String NOREFRESHBILLLIST = "noRefshBilllist";
    /**
     * Set to "1" once initTree has built a tree and removed at the start of every rebuild; search
     * and nextStep treat its absence as no model chosen.
     */
    private static final String EXITTREE = "exitTree";
    /**
     * JSON list of the nodes that matched the last search; click reads it to step between matches.
     */
    private static final String SEARCHLIST = "searchList";

    @Override
    public void initialize() {
        // The list's form id is set here and again in refreshTemplates before each filter change.
        super.initialize();
        BillList billList = this.getBillList();
        billList.setBillFormId("bcm_templateentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Only the two arrow controls are handled; other clicks fall through after super.click.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(IMAGEUP) || key.equals(IMAGEDOWN)) {
            // Stepping needs a prior search: SEARCHTEXT is written only when search runs with
            // non-empty text.
            String searchText = this.getPageCache().get(SEARCHTEXT);
            if (StringUtils.isEmpty(searchText)) {
                //"请先输入搜索内容按回车键后进行搜索。"
                this.getView().showTipNotification(ResManager.loadKDString("请先输入搜索内容按回车键后进行搜索。",
                        "FSAEasyModelDataSource_5", FORMPLUGIN, new Object[0]));
                return;
            }
            String searchList = this.getPageCache().get(SEARCHLIST);
            List<TreeNode> searchTreeNodeList = FSAJSONUtils.jsonCastToList(searchList, TreeNode.class);
            // The match list can be empty ("[]") if the last search found nothing, which gives the
            // second tip.
            if (CollectionUtils.isEmpty(searchTreeNodeList)) {
                //"搜索关键词没有检索到相关的模板分类。"
                this.getView().showTipNotification(ResManager.loadKDString("搜索关键词没有检索到相关的模板分类。",
                        "FSAEasyModelDataSource_6", FORMPLUGIN, new Object[0]));
                return;
            }

            // The focus id comes from the client tree state, and the order to step through is the
            // depth-first list that initTree cached.
            String focusNodeId = this.getTreeView().getTreeState().getFocusNodeId();
            String treeNodeListJson = this.getPageCache().get(TREENODELIST);
            List<TreeNode> treeNodeList = FSAJSONUtils.jsonCastToList(treeNodeListJson, TreeNode.class);
            switch (key) {
                case IMAGEUP:
                    preClick(treeNodeList, searchTreeNodeList, focusNodeId);
                    break;
                case IMAGEDOWN:
                    nextClick(treeNodeList, searchTreeNodeList, focusNodeId);

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves focus to the next search match after the focused node, in the order of the cached tree
     * list. It makes at most two passes: `loop` becomes 1 on a hit, which ends the do-while. A
     * miss runs the second pass from the wrapped index. Example: five nodes, focus at index 2; the
     * first pass checks 3 and 4, a miss leaves index at 4, and the second pass wraps and scans
     * from 0.
     */
    private void nextClick(List<TreeNode> treeNodeList, List<TreeNode> searchTreeNodeList, String currentId) {
        List<String> allId = treeNodeList.stream().map(TreeNode::getId).collect(Collectors.toList());
        List<String> searchId = searchTreeNodeList.stream().map(TreeNode::getId).collect(Collectors.toList());

        // If the focused id is not in the cached list, indexOf gives -1 and the first pass starts
        // at index 0. With a single match that is the focused node itself, five nodes and focus at
        // 2, pass one misses 3 and 4. Pass two wraps and finds index 2 again, so the same node is
        // re-selected.
        int index = allId.indexOf(currentId);
        int loop = 0;
        do {
            if (index == treeNodeList.size() - 1) {
                index = -1;
            }
            for (int i = index + 1; i < treeNodeList.size(); i++) {
                TreeNode treeNode = treeNodeList.get(i);
                String id = treeNode.getId();
                if (searchId.contains(id)) {
                    // Selects the matching node on the tree, by its parent and own id, and moves
                    // the client focus to it.
                    this.getTreeView().treeNodeClick(treeNode.getParentid(), treeNode.getId());
                    this.getTreeView().focusNode(treeNode);
                    loop = 1;
                    break;
                }
                index++;
            }
        } while (loop++ < 1);
    }


    /**
     * Mirror of nextClick going backwards. A miss decrements index down to 0, so the second pass
     * wraps and scans from the last index; a hit sets `loop` to 1 and ends the do-while.
     */
    private void preClick(List<TreeNode> treeNodeList, List<TreeNode> searchTreeNodeList, String currentId) {

        List<String> allId = treeNodeList.stream().map(TreeNode::getId).collect(Collectors.toList());
        List<String> searchId = searchTreeNodeList.stream().map(TreeNode::getId).collect(Collectors.toList());

        // An id not found gives -1; index - 1 is then negative, so the first pass starts from the
        // last node.
        int index = allId.indexOf(currentId);

        int loop = 0;
        do {
            if (index - 1 < 0) {
                index = treeNodeList.size();
            }
            for (int i = index - 1; i >= 0; i--) {
                TreeNode treeNode = treeNodeList.get(i);
                String id = treeNode.getId();
                if (searchId.contains(id)) {
                    this.getTreeView().treeNodeClick(treeNode.getParentid(), treeNode.getId());
                    this.getTreeView().focusNode(treeNode);
                    loop = 1;
                    break;
                }
                index--;
            }
        } while (loop++ < 1);

    }

    /**
     * 监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Without these registrations none of the F7, tree, search, row-click or arrow handlers in
        // this class would be called.
        super.registerListener(e);
        BasedataEdit cslschemeEdit = this.getView().getControl(CSLSCHEME);
        cslschemeEdit.addBeforeF7SelectListener(this);
        TreeView treeView = this.getTreeView();
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl(SEARCHAP);
        search.addEnterListener(this);
        BillList billList = this.getBillList();
        billList.addListRowClickListener(this);
        this.addClickListeners(new String[]{IMAGEUP, IMAGEDOWN});
    }

    /**
     * Asks before a row change only when the wizard holds data, HASNOCHANGE is still set and the
     * clicked template differs from the snapshot's selectRowId. Example: snapshot row 501, click
     * on 502, so the "changeRow" dialog opens. Before the first nextStep, selectRowId is null, so
     * any click passes the id check.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // getHistory is called before the null check; on first use it also stores an empty
        // snapshot.
        HistoryOperator historyOperator = this.getHistory();
        if (currentListSelectedRow == null) {
            return;
        }
        Long primaryKeyValue = (Long) currentListSelectedRow.getPrimaryKeyValue();
        final String hasNoChange = this.getPageCache().get(HASNOCHANGE);
        final String isExitDate = this.getPageCache().get(ISEXITDATE);
        if (StringUtils.isNotEmpty(isExitDate) && !primaryKeyValue.equals(historyOperator.getSelectRowId()) && StringUtils.isNotEmpty(hasNoChange)) {
            //"模板选择改变将清空下一页数据，是否继续？"
            this.getView().showConfirm(ResManager.loadKDString("模板选择改变将清空下一页数据，是否继续？",
                            "FSAEasyModelDataSource_4",
                            FORMPLUGIN,
                            new Object[0]),

                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("changeRow", this));
        }
    }


    /**
     * Snapshot of the user's choices at the last nextStep, stored as JSON through fastjson. Its
     * getters and setters are what fastjson reads and writes.
     */
    private static class HistoryOperator {
        private Long moduleId;
        private Long cslschemeId;
        private String scenarioId;
        private String searchapText;
        private TreeNode treeNode;
        /**
         * Row key from ListSelectedRow.getRowKey; the changeRow rollback passes it to
         * BillList.selectRows.
         */
        private Integer selectRowIndex;
        /**
         * Template primary key, compared in listRowClick to decide whether a row change needs
         * confirming.
         */
        private Long selectRowId;

        public Long getModuleId() {
            return moduleId;
        }

        public void setModuleId(Long moduleId) {
            this.moduleId = moduleId;
        }

        public Long getCslschemeId() {
            return cslschemeId;
        }

        public void setCslschemeId(Long cslschemeId) {
            this.cslschemeId = cslschemeId;
        }

        public String getScenarioId() {
            // Returns "" for a missing scenario, so treeNodeClick and confirmCallBack can call
            // equals on it without a null check.
            return scenarioId == null ? "" : scenarioId;
        }

        public void setScenarioId(String scenarioId) {
            this.scenarioId = scenarioId;
        }

        public String getSearchapText() {
            return searchapText;
        }

        public void setSearchapText(String searchapText) {
            this.searchapText = searchapText;
        }

        public TreeNode getTreeNode() {
            return treeNode;
        }

        public void setTreeNode(TreeNode treeNode) {
            this.treeNode = treeNode;
        }

        public Integer getSelectRowIndex() {
            return selectRowIndex;
        }

        public void setSelectRowIndex(Integer selectRowIndex) {
            this.selectRowIndex = selectRowIndex;
        }

        public Long getSelectRowId() {
            return selectRowId;
        }

        public void setSelectRowId(Long selectRowId) {
            this.selectRowId = selectRowId;
        }
    }

    /**
     * Returns a new object parsed from the page cache on every call. Changes to it are lost unless
     * it is serialised back under HISTORY_PAGECACHE_KEY, as nextStepSetHistory does. On first use
     * an empty snapshot is stored, so its fields are null.
     */
    private HistoryOperator getHistory() {
        String history = this.getPageCache().get(HISTORY_PAGECACHE_KEY);
        if (StringUtils.isEmpty(history)) {
            HistoryOperator historyOperator = new HistoryOperator();
            this.getPageCache().put(HISTORY_PAGECACHE_KEY, JSON.toJSONString(historyOperator));
            return historyOperator;

        }
        return JSON.parseObject(history, HistoryOperator.class);
    }


    /**
     * 树的点击事件
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Reloads templates only when the node differs from LASTSELECTTREE or the scenario differs
        // from the snapshot's scenario. The snapshot is only rewritten by nextStep, so after a
        // scenario change every click reloads until the next step. Example: clicking node "12"
        // twice with an unchanged scenario loads the templates once.
        String nodeId = (String) evt.getNodeId();
        String lastSelectTreeNodeId = this.getPageCache().get(LASTSELECTTREE);
        String scenario = (String) this.getModel().getValue("scenario");
        String oldScenario = this.getHistory().getScenarioId();

        if (!nodeId.equals(lastSelectTreeNodeId) || !oldScenario.equals(scenario)) {
            refreshTemplates(nodeId);
            this.getPageCache().put(LASTSELECTTREE, nodeId);

            // 树的焦点
            TreeNode treeNode = new TreeNode((String) evt.getParentNodeId(), nodeId, "");
            this.getPageCache().put(FOCUSNODE, JSON.toJSONString(treeNode));
        }

    }


    /**
     * Handles the answers of three dialogs by callback id; any other id is ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String actionId = messageBoxClosedEvent.getCallBackId();
        final MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        switch (actionId) {
            case "cancelConfirm":
                if (MessageBoxResult.Yes == messageBoxResult) {
                    // "forceClose" is put in the view's page cache before the view closes.
                    this.getView().getPageCache().put("forceClose", "1");
                    this.getView().close();
                }
                break;
            case "changeModule":
                if (MessageBoxResult.Yes == messageBoxResult) {
                    // Yes: the change is marked for clearing, the pending model is loaded, and
                    // HASNOCHANGE is dropped so further changes go through without asking.
                    this.getPageCache().put(ISCLEAR, ISCLEAR);
                    long newModelId = Long.parseLong(this.getPageCache().get(NEWMODELID));
                    changeModule(newModelId);
                    this.getPageCache().remove(HASNOCHANGE);
                } else {
                    final HistoryOperator historyOperator = this.getHistory();
                    // No: the snapshot's model is written back between beginInit and endInit, so
                    // propertyChanged does not run again. updateView then shows the restored
                    // value.
                    this.getModel().beginInit();
                    this.getModel().setValue(MODULE, historyOperator.getModuleId());
                    this.getModel().endInit();
                    this.getView().updateView(MODULE);
                }
                this.getPageCache().remove(NEWMODELID);
                break;
            case "changeRow":
                if (MessageBoxResult.Yes == messageBoxResult) {
                    // Yes keeps the newly clicked row and marks the next step's data for clearing.
                    this.getPageCache().put(ISCLEAR, ISCLEAR);
                    this.getPageCache().remove(HASNOCHANGE);
                } else {
                    // "No" on a row change rolls back to the snapshot written by
                    // nextStepSetHistory: scenario, focused catalog node and selected template row.
                    // It depends on that snapshot holding a tree node and a row index.
                    final HistoryOperator history = this.getHistory();
                    final TreeView treeView = this.getTreeView();
                    String newFocusNodeId = treeView.getTreeState().getFocusNodeId();
                    final TreeNode treeNode = history.getTreeNode();
                    final String treeNodeId = treeNode.getId();
                    final String scenarioId = (String) this.getModel().getValue(SCENARIO);
                    final String oldScenarioId = history.getScenarioId();
                    boolean sameScenario = scenarioId.equals(oldScenarioId);
                    if (!sameScenario) {
                        // Setting the scenario outside init runs propertyChanged, which rebuilds
                        // the tree. The flag stops initTree from focusing the root so that the
                        // snapshot node below is the one restored.
                        this.getPageCache().put(NOREFRESHBILLLIST, "1");
                        this.getModel().setValue(SCENARIO, oldScenarioId);
                    }
                    // The tree is refocused and reloaded when the user has moved focus since the
                    // snapshot or the scenario had to be restored.
                    if (!newFocusNodeId.equals(treeNodeId) || !sameScenario) {
                        focus(treeView, treeNode);
                        refreshTemplates(treeNodeId);
                        this.getPageCache().put(LASTSELECTTREE, treeNodeId);
                    }
                    // Removed right after the restore so that later rebuilds focus the root again.
                    this.getPageCache().remove(NOREFRESHBILLLIST);
                    int selectedOldRowIndex = history.getSelectRowIndex();

                    BillList billList = this.getBillList();
                    // 恢复之前选中的模板行
                    billList.selectRows(selectedOldRowIndex);

                }

                break;
            default:
                break;
        }
    }

    /**
     * Keeps FOCUSNODE in step with the client focus, so that search can restore it.
     */
    private void focus(TreeView treeView, TreeNode treeNode) {
        treeView.focusNode(treeNode);
        this.getPageCache().put(FOCUSNODE, JSON.toJSONString(treeNode));
    }


    /**
     * 更换体系
     */
    private void changeModule(Long newModelId) {
        //清除组织视图
        this.getModel().setValue(CSLSCHEME, null);
        // Loads the model's default organisation view. If there is none, the exception stops here
        // and leaves the organisation view empty.
        OlapCslSchemeInfo olapCslSchemeInfo = FSABcmDataProvider.loadDefaultCslSchemeInfo(newModelId);
        if (olapCslSchemeInfo == null) {
            //该体系下没有组织视图
            throw new KDBizException(ResManager.loadKDString("该体系下没有组织视图。",
                    "FSAEasyModelDataSource_8",
                    FORMPLUGIN, new Object[0]));
        }
        // Set outside init; propertyChanged reaches its default branch for this field and does
        // nothing.
        this.getModel().setValue(CSLSCHEME, olapCslSchemeInfo.getId());
        // The scenario is cleared inside init so its branch in propertyChanged does not rebuild
        // the tree; the single rebuild happens below.
        this.getModel().beginInit();
        this.getModel().setValue(SCENARIO, "");
        this.getModel().endInit();

        // Fills the scenario combo with the new model's members before the catalogs load.
        changeScenario(newModelId);

        // Null filter arguments load every catalog of the model, unfiltered by scenario.
        List<TemplateCatalog> templateCatalogs = FSABcmDataProvider.loadTemplateCatalog(newModelId, null, null);
        refreshCatalog(templateCatalogs);

    }


    /**
     * 属性监听
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change row is read; the fields handled here are single-value fields.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        switch (name) {
            // A cleared model value is ignored, leaving the tree and list as they were.
            case MODULE:
                DynamicObject newModel = (DynamicObject) newValue;
                if (newModel == null) {
                    return;
                }
                Long modelId = (Long) newModel.getPkValue();
                String isExitDate = this.getPageCache().get(ISEXITDATE);
                String hasNoChange = this.getPageCache().get(HASNOCHANGE);
                HistoryOperator history = this.getHistory();
                // history.getModuleId() is unboxed, so the ids compare by value. With existing
                // data and a snapshot holding another model, the new value stays in the field
                // while the dialog is open. The pending id waits in NEWMODELID for the callback.
                if (StringUtils.isNotEmpty(isExitDate) && StringUtils.isNotEmpty(hasNoChange) && history != null && history.getModuleId() != null && newModel.getLong("id") != history.getModuleId()) {
                    this.getPageCache().put(NEWMODELID, modelId.toString());
                    //体系改变将清空已操作数据，是否继续？
                    this.getView().showConfirm(ResManager.loadKDString("体系改变将清空已操作数据，是否继续？",
                                    "FSAEasyModelDataSource_2", FORMPLUGIN,
                                    new Object[0]),

                            MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("changeModule", this));
                    break;
                }
                // Re-selecting the snapshot's model does nothing; otherwise the model loads at
                // once. Example: snapshot 1001, no existing data, user picks 1002, so
                // changeModule(1002) runs without a dialog.
                if (history != null && history.getModuleId() != null && newModel.getLong("id") == history.getModuleId()) {
                    break;
                }
                changeModule(modelId);
                break;
            case SCENARIO:

                DynamicObject modelDyna = (DynamicObject) this.getModel().getValue(MODULE);
                if (modelDyna == null) {
                    return;
                }
                // Combo values are member ids as strings (see changeScenario), so a non-empty
                // value parses to a Long.
                if (StringUtils.isNotEmpty((String) newValue)) {
                    Long scenarioId = Long.parseLong((String) newValue);
                    modelId = (Long) modelDyna.getPkValue();
                    // A one-element filter-type array that pairs with the single row of
                    // filterParams below; refreshTemplates passes the same array.
                    int[] filters = new int[1];
                    filters[0] = 1;
                    Long dimId = null;
                    // The id of the "Scenario" dimension is cached per model under the model id
                    // followed by "scenario", for example "1001scenario" for model 1001.
                    // refreshTemplates reads the same key with parseLong, so a scenario must have
                    // gone through this branch before templates are filtered by it.
                    String scenarioIdCache = this.getPageCache().get(modelId + SCENARIO);
                    if (StringUtils.isEmpty(scenarioIdCache)) {
                        // Dimension metadata is fetched only when this model has no cached entry,
                        // so each model costs one lookup per page.
                        Map<String, OlapServerDimemsionMetaInfo> dimensionMetaInfoMap = FSABcmDataProvider.loadModuleAllDimensionMetas(modelId);
                        dimId = dimensionMetaInfoMap.get("Scenario").getId();
                        if (dimId == null) {
                            throw new KDBizException("bcm Scenario id is null error");
                        }
                        this.getPageCache().put(modelId + SCENARIO, dimId.toString());
                    } else {
                        dimId = Long.parseLong(scenarioIdCache);
                    }
                    // One filter row pairing the scenario dimension id with the chosen member id.
                    // refreshTemplates builds the same shape.
                    Object[][] filterParams = {{dimId, scenarioId}};
                    List<TemplateCatalog> templateCatalogs = FSABcmDataProvider.loadTemplateCatalog(modelId, filters, filterParams);

                    refreshCatalog(templateCatalogs);
                    break;
                }
                // An empty scenario reloads the full catalog tree without a scenario filter.
                modelId = (Long) modelDyna.getPkValue();
                List<TemplateCatalog> templateCatalogs = FSABcmDataProvider.loadTemplateCatalog(modelId, null, null);
                refreshCatalog(templateCatalogs);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化模板列表
     *
     * @param billList
     */
    private void initTemplate(BillList billList) {

        // The list starts with an id filter against null and single selection, so nextStep reads
        // one selected row.
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("id", "=", null);
        fp.setFilter(filter);
        billList.setMulti(false);
        billList.setFilterParameter(fp);
    }

    /**
     * 刷新模板
     *
     * @param nodeId
     */
    private void refreshTemplates(String nodeId) {
        // A null id throws; a blank id maps to catalog 0.
        if (nodeId == null) {
            throw new KDBizException("An exception occurred with node ID null");
        }
        Long catalogId = Long.valueOf(StringUtils.isBlank(nodeId) ? "0" : nodeId);
        IDataModel model = this.getModel();
        DynamicObject modelDyna = (DynamicObject) model.getValue(MODULE);
        String scenarioId = (String) model.getValue(SCENARIO);
        BillList billList = this.getBillList();
        billList.setBillFormId("bcm_templateentity");
        // Templates load only when a model with a non-empty, non-zero primary key is chosen;
        // otherwise the list is emptied and a tip is shown.
        if (modelDyna != null && !StringUtils.isEmpty(modelDyna.getPkValue().toString()) && !"0".equals(modelDyna.getPkValue().toString())) {

            FilterParameter fp = new FilterParameter();
            Long modelId = (Long) modelDyna.getPkValue();
            List<String> select = Arrays.asList("number", "name", "status", "versionnumber", "templatecatalog.name", "effectivedate", "expiringdate", "usage", "creator.name", "createtime", "modifier.name", "modifytime");
            fp.setSelectFields(select);
            fp.setOrderBy("sequence asc,number asc");
            // The map written by initTree holds only direct children. Example: root 1 with child
            // 2, which has child 3; focusing 1 loads the templates of catalogs {1, 2}, not 3.
            String cache = this.getPageCache().get("templateCatalogChildren");
            Map<Long, Set<Long>> templateCatalogChildren = JSON.parseObject(cache, new TypeReference<Map<Long, Set<Long>>>() {
            });
            Set<Long> childrenIds = templateCatalogChildren.get(catalogId);
            // The set comes fresh from JSON, so adding the node itself leaves the cached map
            // unchanged. A node with no children uses an immutable single-element set.
            if (childrenIds != null) {
                childrenIds.add(catalogId);
            } else {
                childrenIds = Collections.singleton(catalogId);
            }
            List<Template> templates = null;
            if (StringUtils.isNotEmpty(scenarioId)) {
                int[] intFilter = new int[1];
                intFilter[0] = 1;
                // Reads the dimension id that propertyChanged cached for this model under the same
                // key.
                String scenarioDimIdCache = this.getPageCache().get(modelId + SCENARIO);
                Object[][] filterParams = {{Long.parseLong(scenarioDimIdCache), Long.parseLong(scenarioId)}};
                templates = FSABcmDataProvider.loadTemplate(modelId, childrenIds, intFilter, filterParams);
            } else {
                templates = FSABcmDataProvider.loadTemplate(modelId, childrenIds, null, null);
            }

            // The ids of the loaded templates become an "in" filter on the list, which then shows
            // only those templates.
            Set<Long> templateIds = templates.stream().map(OlapServerBaseMetaInfo::getId).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", templateIds);
            fp.setFilter(filter);
            billList.setFilterParameter(fp);
            // Clears the old selection so a row chosen under another catalog is not carried over.
            billList.setClearSelection(true);
            billList.setMulti(false);
            billList.refresh();
        } else {
            billList.clearData();
			//"请先选择体系。"
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "FSAEasyModelDataSource_0", "data-fsa-formplugin", new Object[0]));
            return;
        }

    }

    /**
     * 刷新模板分类树
     *
     * @param templateCatalogs
     */
    private void refreshCatalog(List<TemplateCatalog> templateCatalogs) {
        // EXITTREE is removed before rebuilding. With no catalogs, initTree returns early, and
        // search and nextStep then report that no model is chosen.
        TreeView treeView = this.getTreeView();
        treeView.deleteAllNodes();
        this.getPageCache().remove(EXITTREE);
        // 初始化树
        initTree(treeView, templateCatalogs);
    }

    private void initTree(TreeView tree, List<TemplateCatalog> templateCatalogs) {
        if (CollectionUtils.isEmpty(templateCatalogs)) {
            return;
        }
        // Groups catalogs by parent id; roots have parent id 0.
        final Map<Long, List<TemplateCatalog>> catalogsByParent = templateCatalogs.stream().collect(Collectors.groupingBy(TemplateCatalog::getParentId));

        // Direct-children ids per parent, cached as JSON for refreshTemplates.
        Map<Long, Set<Long>> parentChildrenIds = templateCatalogs.stream().
                collect(Collectors.groupingBy(TemplateCatalog::getParentId,
                        Collectors.mapping(p -> p.getId(), Collectors.toSet())));
        this.getPageCache().put("templateCatalogChildren", FSAJSONUtils.toJsonString(parentChildrenIds));
        // Only the first catalog with parent 0 becomes the tree's root, and the tree below it is
        // built from that root.
        List<TemplateCatalog> rootCatalogs = catalogsByParent.get(0L);
        if (CollectionUtils.isEmpty(rootCatalogs)) {
            throw new KDBizException("TemplateCatalog has not root Node");
        }
        TemplateCatalog templateCatalog = rootCatalogs.get(0);

        TreeNode rootNode = new TreeNode("", templateCatalog.getId().toString(), templateCatalog.getName());
        setChildNode(rootNode, catalogsByParent);
        tree.addNode(rootNode);
        // Depth-first pre-order list used by search and the arrows. Example: root A with children
        // B (child D) and C gives A, B, D, C.
        final List<TreeNode> listFromTreeNode = getListFromTreeNode(rootNode, new ArrayList<>(16));
        this.getPageCache().put(TREENODELIST, JSON.toJSONString(listFromTreeNode));
        tree.setRootVisible(true);
        this.getPageCache().put(EXITTREE, "1");

        // Normally the root is focused and its templates loaded; the changeRow rollback suppresses
        // this.
        if (StringUtils.isEmpty(this.getPageCache().get(NOREFRESHBILLLIST))) {
            focus(tree, rootNode);
            refreshTemplates(rootNode.getId());
        }
        // Re-runs the last search so that highlights survive a rebuild.
        String searchText = this.getPageCache().get(SEARCHTEXT);
        if (StringUtils.isNotEmpty(searchText)) {
            search(new SearchEnterEvent(this.getView().getControl(SEARCHAP), searchText));
        }
    }

    /**
     * Adds the node before its children and passes the same list through the recursion, then
     * returns it.
     */
    private List<TreeNode> getListFromTreeNode(TreeNode treeNode, List<TreeNode> treeNodes) {
        if (treeNodes != null) {
            treeNodes.add(treeNode);
        }
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            children.forEach(p -> getListFromTreeNode(p, treeNodes));
        }
        return treeNodes;
    }

    private void setChildNode(TreeNode rootNode, Map<Long, List<TemplateCatalog>> catalogsByParent) {
        // Node ids are catalog ids as strings, parsed back to look up children. A leaf returns
        // here, before the opened and expanded flags are set.
        List<TemplateCatalog> templateCatalogs = catalogsByParent.get(Long.parseLong(rootNode.getId()));
        if (templateCatalogs == null) {
            return;
        }
        templateCatalogs.forEach(p -> {
            // Each child records its parent id as a string, which treeNodeClick later passes back
            // as the parent node id.
            TreeNode treeNode = new TreeNode(String.valueOf(p.getParentId()), p.getId().toString(), p.getName());
            rootNode.addChild(treeNode);
            setChildNode(treeNode, catalogsByParent);
        });
            rootNode.setIsOpened(true);

        rootNode.setExpend(true);
    }


    /**
     * Builds combo items from the model's scenario members, with the member id as the value. It
     * also caches the id-to-member map as JSON under "scenarioMembers". A null model gives an
     * empty combo.
     */
    private void changeScenario(Long modelId) {
        ComboEdit comboEdit = this.getControl(SCENARIO);
        List<ComboItem> data = new ArrayList<>();
        if (modelId == null) {
            data.clear();
        } else {
            Map<String, OlapServerDimMemberMetaInfo> olapServerDimMemberMetaInfoMap = FSABcmDataProvider.loadScenaio(modelId);
            Map<String, OlapServerDimMemberMetaInfo> idMemberMapCache = new HashMap<>(olapServerDimMemberMetaInfoMap.size());
            Iterator<Map.Entry<String, OlapServerDimMemberMetaInfo>> iterator = olapServerDimMemberMetaInfoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, OlapServerDimMemberMetaInfo> next = iterator.next();
                OlapServerDimMemberMetaInfo value = next.getValue();
                String idstr = value.getId().toString();
                idMemberMapCache.put(idstr, value);
                // The item order follows the iteration order of the map that loadScenaio returns.
                data.add(new ComboItem(new LocaleString(value.getName()), idstr));
            }
            this.getPageCache().put("scenarioMembers", JSON.toJSONString(idMemberMapCache));
        }
        comboEdit.setComboItems(data);

    }

    /**
     * 按体系过滤组织视图列表
     *
     * @param evt BeforeF7SelectEvent
     */
    private void selectCslscheme(BeforeF7SelectEvent evt) {
        // Without a model the F7 is cancelled with a tip. Otherwise the list is limited to
        // organisation views whose "model" equals the chosen model's id, and the custom param
        // "custom" is set to "fsa".
        DynamicObject model = (DynamicObject) this.getModel().getValue("module");
        if (model == null) {
            //"请先选择体系。"
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "FSAEasyModelDataSource_0", "data-fsa-formplugin", new Object[0]));
            evt.setCancel(true);
        } else {
            long id = model.getLong("id");
            final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.setCustomParam("custom", "fsa");
            showParameter.getListFilterParameter().setFilter(new QFilter("model", "=", id));
        }
    }

    /**
     * 数据查询监听
     *
     * @param evt evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the organisation-view field is handled; other F7 fields open unchanged.
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "cslscheme":
                selectCslscheme(evt);
                break;
            default:
        }
    }

    /**
     * 搜索框回车事件
     *
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

        // Needs a built tree and non-empty text; other cases only give a tip.
        String text = searchEnterEvent.getText();
        String exitTree = this.getPageCache().get(EXITTREE);
        if (StringUtils.isEmpty(exitTree)) {

            //请先选择体系
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "FSAEasyModelDataSource_0",
                    "data-fsa-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入名称后按回车键。", "FSAEasyModelDataSource_3", FORMPLUGIN, new Object[0]));
        } else {
            this.getPageCache().put(SEARCHTEXT, text);

            TreeView treeView = this.getTreeView();
            String treeNodeListJson = this.getPageCache().get(TREENODELIST);
            List<TreeNode> treeNodeList = FSAJSONUtils.jsonCastToList(treeNodeListJson, TreeNode.class);

            // Every node's colour is reset before matching, so highlights from an earlier search
            // are cleared.
            treeNodeList.forEach(p -> p.setColor(StringUtils.EMPTY));
            treeView.updateNodes(treeNodeList);

            // Matching is a case-insensitive substring test on node text. Example: "cash" matches
            // both "Cash Flow" and "Petty CASH".
            List<TreeNode> treeNodeListByText = treeNodeList.stream().filter(p -> p.getText().toLowerCase().contains(text.toLowerCase())).collect(Collectors.toList());

            this.getPageCache().put(SEARCHLIST, JSON.toJSONString(treeNodeListByText));

            treeNodeListByText.forEach(p -> p.setColor(COLOR));
            treeView.updateNodes(treeNodeListByText);
            // Refocuses the node stored in FOCUSNODE after recolouring.
            treeView.focusNode(JSON.parseObject(this.getPageCache().get(FOCUSNODE), TreeNode.class));
        }
    }

    @Override
    public void init(FSAEasyModelBusFormPlugin.EasyModelMessage object) {
        // A null message sets up the empty single-select list. An EasyModel sets both flags when
        // data exists, but otherwise removes only ISEXITDATE. Other message types are ignored.
        if (object == null) {
            BillList billList = this.getBillList();
            initTemplate(billList);
        } else if (object instanceof FSAEasyModelBusFormPlugin.EasyModel) {
            final FSAEasyModelBusFormPlugin.EasyModel easyModel = (FSAEasyModelBusFormPlugin.EasyModel) object;
            if (easyModel.isExitData()) {
                this.getPageCache().put(ISEXITDATE, ISEXITDATE);
                this.getPageCache().put(HASNOCHANGE, HASNOCHANGE);
            } else {
                this.getPageCache().remove(ISEXITDATE);
            }
        }
    }


    @Override
    public FSAEasyModelBusFormPlugin.EasyModelMessage nextStep(FSAEasyModelBusFormPlugin.EasyModel easyModel) {

        // Checks run in order: tree and model, then organisation view, then a selected template.
        // The first failure returns a TabStepFalseMessage and nothing is stored.
        String exitTree = this.getPageCache().get(EXITTREE);
        DynamicObject module = (DynamicObject) this.getModel().getValue(MODULE);
        if (StringUtils.isEmpty(exitTree) || module == null) {
            //"请先选择体系。"
            return new FSAEasyModelBusFormPlugin.TabStepFalseMessage(ResManager.loadKDString("请先选择体系。", "FSAEasyModelDataSource_0",
                    "data-fsa-formplugin", new Object[0]));
        }

        //请先选择组织视图
        DynamicObject cslscheme = (DynamicObject) this.getModel().getValue(CSLSCHEME);

        if (cslscheme == null) {
            return new FSAEasyModelBusFormPlugin.TabStepFalseMessage(ResManager.loadKDString("请先选择组织视图。", "FSAEasyModelDataSource_7", FORMPLUGIN,
                    new Object[0]));
        }

        final BillList billList = this.getBillList();
        final ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        if (CollectionUtils.isEmpty(selectedRows)) {
            //请先选择模板。
            return new FSAEasyModelBusFormPlugin.TabStepFalseMessage(ResManager.loadKDString("请先选择模板。", "FSAEasyModelDataSource_1",
                    "data-fsa-formplugin", new Object[0]));
        }

        // Single selection is on, so the first row is the chosen template.
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        String isExitDate = this.getPageCache().get(ISEXITDATE);
        String isClear = this.getPageCache().get(ISCLEAR);
        easyModel = packageData(easyModel, listSelectedRow);
        // Only with existing data: an accepted change marks the model clear and consumes ISCLEAR.
        // Otherwise a changed organisation view drops the member filters of the first "Entity"
        // dimension filter.
        if (StringUtils.isNotEmpty(isExitDate)) {
            if (StringUtils.isNotEmpty(isClear)) {
                easyModel.setClear(true);
                this.getPageCache().remove(ISCLEAR);
            } else if (!this.getModel().getValue("cslscheme_id").equals(this.getHistory().getCslschemeId())) {
                if (!CollectionUtils.isEmpty(easyModel.getDimFilters())) {
                    List<FSAEasyModelBusFormPlugin.DimFilter> dimFilters = easyModel.getDimFilters();
                    for (int i = 0; i < dimFilters.size(); i++) {
                        final FSAEasyModelBusFormPlugin.DimFilter dimFilter = dimFilters.get(i);
                        if (dimFilter.getNumber().equals("Entity")) {
                            dimFilter.setMemberFilters(null);
                            break;
                        }
                    }
                }
            }
        }
        // The snapshot is written after packaging, so later rollbacks return to the choices made
        // at this step.
        nextStepSetHistory(listSelectedRow);
        return easyModel;
    }

    @Override
    public FSAEasyModelBusFormPlugin.EasyModelMessage cancelOrRunBackstage() {
        //取消或后台运行时，检查是否有未保存的更改
        String exitTree = this.getPageCache().get(EXITTREE);
        DynamicObject module = (DynamicObject) this.getModel().getValue(MODULE);
        DynamicObject cslscheme = (DynamicObject) this.getModel().getValue(CSLSCHEME);

        // Returns null, meaning nothing to confirm, only when there is no tree, no model and no
        // organisation view. Example: a model chosen with no organisation view still returns the
        // warning.
        if (!StringUtils.isNotEmpty(exitTree) && module == null && cslscheme == null) {
            return null;
        }
        String msg = ResManager
                .loadKDString("检测到您有更改的内容，是否直接退出，若退出，将丢失这些更改。", "FSAEasyModelBusFormPlugin_1",
                        "data-fsa-formplugin", new Object[0]);

        return new FSAEasyModelBusFormPlugin.TabStepFalseMessage(msg);
    }

    /**
     * Fills the given EasyModel or a new one from the model fields and the selected row. An empty
     * scenario gives a null member id; it expects a model and an organisation view, both checked
     * in nextStep.
     */
    FSAEasyModelBusFormPlugin.EasyModel packageData(FSAEasyModelBusFormPlugin.EasyModel easyModel, ListSelectedRow listSelectedRow) {

        Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
        String name = listSelectedRow.getName();
        String number = listSelectedRow.getNumber();
        String scenarioId = (String) this.getModel().getValue(SCENARIO);
        Long module = (Long) this.getModel().getValue("module_id");
        if (easyModel == null) {
            easyModel = new FSAEasyModelBusFormPlugin.EasyModel();
        }
        easyModel.setModuleId(module);
        easyModel.setScenarioMemberId(StringUtils.isEmpty(scenarioId) ? null : Long.parseLong(scenarioId));
        easyModel.setTemplateId(primaryKeyValue);
        easyModel.setTemplateName(name);
        easyModel.setTemplateNumber(number);
        DynamicObject moduleDynamicObject = (DynamicObject) this.getModel().getValue(MODULE);
        easyModel.setModuleName(moduleDynamicObject.getString("name"));
        setCslscheme(easyModel);
        return easyModel;
    }

    /**
     * Rebuilds the snapshot from the current fields, search text, selected row and client focus
     * node, then writes it back. This is the only place the snapshot gets real values; getHistory
     * stores only an empty one.
     */
    private void nextStepSetHistory(ListSelectedRow listSelectedRow) {
        HistoryOperator historyOperator = this.getHistory();
        Long module = (Long) this.getModel().getValue("module_id");
        String scenarioId = (String) this.getModel().getValue(SCENARIO);
        Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
        historyOperator.setModuleId(module);
        historyOperator.setScenarioId(scenarioId);
        Long cslschemeId = (Long) this.getModel().getValue("cslscheme_id");
        historyOperator.setCslschemeId(cslschemeId);
        historyOperator.setSearchapText(this.getPageCache().get(SEARCHTEXT));
        historyOperator.setSelectRowIndex(listSelectedRow.getRowKey());
        historyOperator.setSelectRowId(primaryKeyValue);
        TreeView treeView = this.getTreeView();
        // Parent id, id and text of the client focus node; the changeRow rollback refocuses this
        // node.
        final Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        TreeNode treeNode = new TreeNode((String) focusNode.get("parentid"), (String) focusNode.get("id"), (String) focusNode.get("text"));
        historyOperator.setTreeNode(treeNode);
        this.getPageCache().put(HISTORY_PAGECACHE_KEY, JSON.toJSONString(historyOperator));
    }


    /**
     * Takes the name from the organisation view object and the id from its "cslscheme_id" field.
     */
    private void setCslscheme(FSAEasyModelBusFormPlugin.EasyModel easyModel) {
        DynamicObject cslschemeDynamicObject = (DynamicObject) this.getModel().getValue(CSLSCHEME);
        easyModel.setCslSchemeName(cslschemeDynamicObject.getString("name"));
        Long cslschemeId = (Long) this.getModel().getValue("cslscheme_id");
        easyModel.setCslScheme(cslschemeId);
    }

    private TreeView getTreeView() {
        // The catalog tree control, keyed "templatecatalog".
        return this.getControl("templatecatalog");
    }

    private BillList getBillList() {
        // The template list control, keyed "billlistap".
        return this.getControl("billlistap");
    }

}
