/*
 * Drives a form that builds a standard report as a tree. A left grid (itemsentryentity) lists the
 * available report items of the chosen report type, and a right grid (fsa_stdrptent) holds the
 * tree those items are moved into, either at the same level or one level down, and out of again.
 * The working tree lives as JSON in the page cache under "stdReportEntry": a map from long number
 * to FSAStandardReportItemModel that adds, removals and category edits change, and from which
 * initStdItems rebuilds the right grid by a depth-first walk. A long number joins one segment per
 * level with '|', each segment being the display level followed by the line number, so "11|23" is
 * the third child at display level 2 under the first root. The search texts of both grids are kept
 * in the page cache so filtered views survive rebuilds, and saving first rebuilds everything
 * unfiltered.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.disf.utils.IDataStringUtil;
import kd.data.fsa.model.rpt.config.FSAStandardReportItemModel;

/**
 * Holds no fields. All state between events sits in the page cache under "stdReportEntry" (the
 * tree map), "searchTextItems" and "searchTextStdItems".
 */
public class FSAStdReportsFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        String rptType = (String) model.getValue("rpttype");
        Long stdReportId = (Long) model.getValue("id");
        // A new, unsaved record has id 0, so only an existing record seeds the tree map from its
        // stored entry rows and gets the permission check.
        if (stdReportId != 0L) {
            DynamicObject stdReport = BusinessDataServiceHelper.loadSingle(stdReportId, "fsa_stdrpts");
            if (stdReport != null) {
                DynamicObjectCollection stdItemCol = stdReport.getDynamicObjectCollection("fsa_stdrptent");
                if (stdItemCol != null && !stdItemCol.isEmpty()) {
                    Map<String, FSAStandardReportItemModel> stdReportEntMap = new HashMap<>();
                    for (DynamicObject stdItem : stdItemCol) {
                        String longNumber = stdItem.getString("longnumber");
                        // Each cached entry is keyed by its stored long number, which is the same
                        // key the depth-first walk in initStdItems looks up.
                        long rptItemId = stdItem.getDynamicObject("rptitem").getLong("id");
                        int level = stdItem.getInt("level");
                        stdReportEntMap.put(longNumber,
                                new FSAStandardReportItemModel(rptItemId, stdItem.getLong("rootitemid"),
                                        stdItem.getString("isleaf"), stdItem.getDynamicObject("rptitem").getString("name"),
                                        stdItem.getDynamicObject("rptitem").getString("number"), level,level+1,
                                        stdItem.getInt("lineno"), longNumber, stdItem.getString("itemtype"), stdItem.getLong("rootcategory_id"),
                                        stdItem.getLong("seccategory_id")));

                    }
                    // Every later render and edit reads this JSON map rather than the grid rows,
                    // so it must be written before initStdItems runs below.
                    this.getView().getPageCache().put("stdReportEntry", JSON.toJSONString(stdReportEntMap));
                }
            }
            String userId = RequestContext.getOrCreate().getUserId();
            // Without the specific permission identified by this code on fsa_stdrpts in app fsa,
            // the save and all three tree-editing buttons are disabled.
            if (!PermissionServiceHelper.hasSpecificPerm(Long.parseLong(userId), "fsa", "fsa_stdrpts", "4715a0df000000ac")) {
                this.getView().setEnable(Boolean.FALSE, "bar_save", "btnaddsamelevel", "btnaddnextlevel", "btnremove");
            }
        }

        // Both grids are rebuilt with the search texts kept in the page cache, so a filtered view
        // persists across rebinding.
        initPage(rptType, this.getPageCache().get("searchTextItems"));
        initStdItems(this.getPageCache().get("searchTextStdItems"), null, null);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnaddsamelevel", "btnaddnextlevel", "btnremove");
        IDataModel model = this.getModel();
        // The report type is read once at registration and captured by the lambdas below, so their
        // filters use that value.
        String rptType = (String) model.getValue("rpttype");
        Search search = this.getControl("searchitems");
        search.addEnterListener(see -> {
            String searchText = see.getText();
            // The text is cached before filtering so that later rebuilds of the left grid reuse
            // the same filter.
            this.getPageCache().put("searchTextItems", searchText);
            initPage(rptType, searchText);
        });
        Search searchStd = this.getControl("searchstditems");
        searchStd.addEnterListener(see -> {
            String searchText = see.getText();
            this.getPageCache().put("searchTextStdItems", searchText);
            initStdItems(searchText, null, null);
        });

        BasedataEdit rootCategoryF7 = this.getControl("rootcategory");
        rootCategoryF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("rpttype", "=", rptType);
            // Only items of type '3' are offered to the category pickers; initPage keeps that type
            // out of the left grid, so such items reach the tree only through these fields.
            qFilter.and("itemtype", "=", '3');
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        BasedataEdit secCategoryF7 = this.getControl("seccategory");
        secCategoryF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("rpttype", "=", rptType);
            qFilter.and("itemtype", "=", '3');
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case "btnaddsamelevel":
                addSameLevel();
                break;
            case "btnaddnextlevel":
                addNextLevel();
                break;
            case "btnremove":
                EntryGrid stdItemEntryGrid = this.getControl("fsa_stdrptent");
                // Selected row indexes refer to the rows currently shown, which may be a
                // search-filtered subset of the tree.
                int[] stdItemSelectRows = stdItemEntryGrid.getSelectRows();
                String stdReportJsonStr = this.getView().getPageCache().get("stdReportEntry");
                //校验
                if (!checkRemove(stdItemSelectRows, stdReportJsonStr)) {
                    return;
                }
                // With a blank cache there is nothing to remove, so no confirmation is shown even
                // when checkRemove passed.
                if (StringUtils.isNotBlank(stdReportJsonStr)) {
                    Map<String, FSAStandardReportItemModel> stdReportEntMap = JSON.parseObject(stdReportJsonStr, new TypeReference<Map<String, FSAStandardReportItemModel>>() {
                    });
                    //判断选中的项目中是否存在下级
                    IDataModel model = this.getModel();
                    boolean hasNext = false;
                    for (int index : stdItemSelectRows) {
                        String longNumber = (String) model.getValue("longnumber", index);
                        int showLevel = (int) model.getValue("showlevel", index);
                        // Builds the key of the row's first child; the trailing 1 is appended as
                        // text, not added, so row "11" with showlevel 1 gives "11|21". Renumbering
                        // keeps child line numbers starting at 1, so probing only the first child
                        // is enough.
                        FSAStandardReportItemModel itemModel = stdReportEntMap.get(longNumber+"|"+ (showLevel+1)+1);
                        if (itemModel != null) {
                            hasNext = true;
                            break;
                        }
                    }
                    // Both prompts share the callback id "callbackRemove", so confirmCallBack
                    // removes the same way whatever the wording; only the warning about
                    // descendants differs.
                    if (hasNext) {
                        this.getView().showConfirm(ResManager.loadKDString("若移除，选中的报表项目及其所有下级报表项目均会被移除，是否确认操作？", "FSAStdReportsFormPlugin_8",
                                        "data-fsa-formplugin"),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("callbackRemove", this));
                    } else {
                        this.getView().showConfirm(ResManager.loadKDString("是否确认移除？", "FSAStdReportsFormPlugin_9", "data-fsa-formplugin"),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("callbackRemove", this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes, or any other callback id, leaves the tree unchanged.
        if (MessageBoxResult.Yes == messageBoxResult) {
            if ("callbackRemove".equalsIgnoreCase(actionId)) {
                removeItems();
            }
        }
    }

    private void removeItems() {
        // Removes the selected nodes and their descendants from the tree and the cache, then
        // returns the removed rows so their report items can go back into the left grid.
        List<DynamicObject> stdRemoveItems = getRemoveStdItems();
        AbstractFormDataModel abstractModel = (AbstractFormDataModel) this.getModel();
        // The returned rows are appended to the left grid in one batch between beginInit and
        // endInit and then pushed to the view; the left grid's search filter is not reapplied to
        // them.
        abstractModel.beginInit();
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField("item");
        tvs.addField("itemnumber");
        tvs.addField("itemname");
        tvs.addField("itemsrctype");
        for (DynamicObject stdItem : stdRemoveItems) {
            DynamicObject item = stdItem.getDynamicObject("rptitem");
            tvs.addRow(item.getLong("id"), item.getString("number"),
                    item.getString("name"), item.getString("rptitemsrctype"));
        }
        abstractModel.batchCreateNewEntryRow("itemsentryentity", tvs);
        abstractModel.endInit();
        this.getView().updateView("itemsentryentity");

    }

    private List<DynamicObject> getRemoveStdItems() {
        IDataModel model = this.getModel();
        EntryGrid stdItemEntryGrid = this.getControl("fsa_stdrptent");
        int[] stdItemSelectRows = stdItemEntryGrid.getSelectRows();
        // Selected rows are captured as entities before any rebuild, because initStdItems deletes
        // and recreates the grid rows and the indexes would then point elsewhere.
        List<DynamicObject> stdItemsSelect = new ArrayList<>(stdItemSelectRows.length);
        for (int index : stdItemSelectRows) {
            stdItemsSelect.add(model.getEntryRowEntity("fsa_stdrptent", index));
        }
        // A search-filtered grid lacks hidden descendants, so the full tree is rendered first so
        // that the prefix match below sees every node.
        if (StringUtils.isNotBlank(this.getPageCache().get("searchTextStdItems"))) {
            this.initStdItems(null, null, null);
        }
        DynamicObjectCollection stdItemCol = model.getEntryEntity("fsa_stdrptent");
        List<DynamicObject> stdItemsRemoveList = new ArrayList<>(stdItemSelectRows.length);

        for (DynamicObject stdItem : stdItemCol) {
            String longNumber = stdItem.getString("longnumber");
            for (DynamicObject stdItemSelect : stdItemsSelect) {
                String selectLongNumber = stdItemSelect.getString("longnumber");
                // The '|' guard limits the prefix match to true descendants: selecting "11" must
                // not also remove the tenth root "110".
                if (longNumber.equals(selectLongNumber) || longNumber.startsWith(selectLongNumber + '|')) {
                    stdItemsRemoveList.add(stdItem);
                    break;
                }
            }
        }
        // Rows are removed from the model's entry collection directly; the grid is rebuilt from
        // the new cache at the end.
        stdItemCol.removeAll(stdItemsRemoveList);
        Map<String, Integer> locationMap = new HashMap<>(stdItemCol.size());
        Map<String, String> longNumberChangeMap = new HashMap<>();
        Map<String, FSAStandardReportItemModel> stdReportEntMap = new HashMap<>(stdItemCol.size());
        // The remaining rows are walked in grid order, which initStdItems builds depth-first with
        // each parent before its children and siblings ascending. The renumbering depends on that
        // order.
        for (DynamicObject stdItem : stdItemCol) {
            //重新调整顺序号、层级码、最底层级处理
            String longNumber = stdItem.getString("longnumber");
            int level = stdItem.getInt("level");
            // Points just past the last segment's display-level digits. For "11|23" at level 1:
            // lastIndexOf('|') is 2, plus the length of "2" (1) plus 1 gives 4, so locationKey is
            // "11|2" and oriLineNo is "3". For root "12": -1 + 1 + 1 = 1, giving "1" and "2".
            int substringIndex = longNumber.lastIndexOf('|') + (String.valueOf(level + 1)).length() + 1;
            String locationKey = longNumber.substring(0, substringIndex);
            String oriLineNo = longNumber.substring(substringIndex);
            if (level > 0) {
                String fatherLongNumber = longNumber.substring(0, longNumber.lastIndexOf('|'));
                String fatherNewLongNumber = longNumberChangeMap.get(fatherLongNumber);
                // If the parent was renumbered earlier in this walk, the child's key moves under
                // the new parent prefix. Example: parent "13" became "12", so child "13|21" is
                // keyed under "12|2".
                if (fatherNewLongNumber != null) {
                    locationKey = fatherNewLongNumber + locationKey.substring(fatherLongNumber.length());
                }
            }
            // locationMap counts line numbers already given out under each parent-and-level key,
            // so siblings close up to 1, 2, 3… Example: roots "11" and "13" after removing "12"
            // become "11" and "12".
            int lineNo = locationMap.get(locationKey) == null ? 0 : locationMap.get(locationKey);
            String newLongNumber = locationKey + (++lineNo);
            // Only renumbered nodes are recorded, so their children can find the new parent
            // prefix.
            if (Integer.parseInt(oriLineNo) != lineNo || !newLongNumber.equals(longNumber)) {
                longNumberChangeMap.put(longNumber, newLongNumber);
            }
            // Every node starts as non-leaf here, and the loop below marks leaves. The grid name
            // carries an indentation prefix from IDataStringUtil.getFullSpace, and the replaceAll
            // strips U+3000 characters from it before caching.
            FSAStandardReportItemModel stdReportEnt = new FSAStandardReportItemModel(stdItem.getDynamicObject("rptitem").getLong("id"),
                    stdItem.getLong("rootitemid"), "0", stdItem.getString("stditemname").replaceAll("\u3000", ""),
                    stdItem.getString("stditemnumber"), level, level+1,
                    lineNo, newLongNumber, stdItem.getString("itemtype"), stdItem.getLong("rootcategory_id"),
                    stdItem.getLong("seccategory_id"));
            locationMap.put(locationKey, lineNo);
            stdReportEntMap.put(newLongNumber, stdReportEnt);

        }
        for (Map.Entry<String, FSAStandardReportItemModel> entry : stdReportEntMap.entrySet()) {
            String longNumber = entry.getKey();
            Integer level = entry.getValue().getLevel();
            // Probes the first child key, with level+2 being the child's display level and the
            // final 1 appended as text; for "12" at level 0 this is "12|21". A missing child marks
            // the node as a leaf.
            longNumber = longNumber + '|' + (level + 2) + 1;
            if (stdReportEntMap.get(longNumber) == null) {
                entry.getValue().setIsLeaf("1");
            }
        }
        // An emptied tree stores null, so isNotBlank checks elsewhere treat it as empty and
        // checkAdd then permits addFirst.
        this.getView().getPageCache().put("stdReportEntry", stdReportEntMap.isEmpty() ? null : JSON.toJSONString(stdReportEntMap));
        initStdItems(this.getPageCache().get("searchTextStdItems"), null, null);
        return stdItemsRemoveList;


    }

    private boolean checkRemove(int[] stdItemSelectRows, String stdReportJsonStr) {
        // With no selection, the tip is shown only when the tree has nodes. An empty tree with no
        // selection fails silently.
        if ((stdItemSelectRows == null || stdItemSelectRows.length == 0) && StringUtils.isNotBlank(stdReportJsonStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择标准报表项目数据。", "FSAStdReportsFormPlugin_6",
                    "data-fsa-formplugin"));
            return false;
        }
        // True when rows are selected or the tree is non-empty. The remove branch then proceeds
        // only for a non-blank cache.
        return stdItemSelectRows != null && stdItemSelectRows.length != 0 || !StringUtils.isBlank(stdReportJsonStr);
    }

    private void addSameLevel() {
        if (!checkAdd()) {
            return;
        }
        String stdReportJsonStr = this.getView().getPageCache().get("stdReportEntry");
        Map<String, FSAStandardReportItemModel> stdReportEntMap;
        if (StringUtils.isNotBlank(stdReportJsonStr)) {
            stdReportEntMap = JSON.parseObject(stdReportJsonStr, new TypeReference<Map<String, FSAStandardReportItemModel>>() {
            });
        } else {
            stdReportEntMap = new HashMap<>();
        }
        //已选中的报表项目
        List<DynamicObject> items = getSelectItems();
        //首条已选中
        EntryGrid stdItemEntryGrid = this.getControl("fsa_stdrptent");
        int[] stdItemSelectRows = stdItemEntryGrid.getSelectRows();
        List<FSAStandardReportItemModel> stdReportEntAddList = new ArrayList<>();
        // Reached only when the tree is empty, because checkAdd rejects an empty selection on a
        // non-empty tree.
        if (stdItemSelectRows == null || stdItemSelectRows.length == 0) {
            addFirst(stdReportEntMap, items, stdReportEntAddList);
        } else {
            // checkAdd ensures exactly one tree row is selected here.
            DynamicObject stdSelectItem = this.getModel().getEntryRowEntity("fsa_stdrptent", stdItemSelectRows[0]);
            int level = stdSelectItem.getInt("level");
            //保存根目录Id
            long rootItemId = stdSelectItem.getLong("rootitemid");

            //修改层级码
            String longNumber = stdSelectItem.getString("longnumber");
            int selectLineNo = stdSelectItem.getInt("lineno");
            // Shifts later siblings and their subtrees to open a gap of items.size() line numbers
            // right after the selected node.
            handleSameLevelItem(items.size(), stdReportEntMap, longNumber, selectLineNo);
            // The cache is written with the shifted numbers but without the new items, because
            // initStdItems renders from the cache and receives the new items separately through
            // the add list.
            this.getView().getPageCache().put("stdReportEntry", JSON.toJSONString(stdReportEntMap));
            // Must use the pre-shift long number, since the grid has not been rebuilt yet and
            // still shows the old numbers.
            Object[] obj = getSameLineNoAndOther(stdReportEntMap, longNumber, level);
            int lineNo = selectLineNo + 1;
            long preItemId = (long) obj[0];
            for (DynamicObject item : items) {
                DynamicObject itemDo = item.getDynamicObject("item");
                FSAStandardReportItemModel stdReportEnt = new FSAStandardReportItemModel(itemDo.getLong("id"),
                        rootItemId, "1", item.getString("itemname"),
                        item.getString("itemnumber"), level,level+1, lineNo,
                        longNumber.substring(0, longNumber.lastIndexOf('|') + (String.valueOf(level + 1)).length() + 1)
                                + (lineNo++), itemDo.getString("itemtype"), itemDo.getLong("rootcategory_id"),
                        itemDo.getLong("seccategory_id"));
                stdReportEntAddList.add(stdReportEnt);
                stdReportEntMap.put(stdReportEnt.getLongNumber(), stdReportEnt);
            }
            // The new rows are shown right after the row whose item id is preItemId, which is the
            // last row of the selected subtree.
            initStdItems(this.getPageCache().get("searchTextStdItems"), stdReportEntAddList, preItemId);

        }
        // This final write adds the new items to the cached tree.
        this.getView().getPageCache().put("stdReportEntry", JSON.toJSONString(stdReportEntMap));
    }

    private void handleSameLevelItem(int insertSize, Map<String, FSAStandardReportItemModel> stdReportEntMap, String longNumber, int selectLineNo) {
        //同级对比需要重新处理层级码、顺序号、下级的层级码
        String partLongNumber = longNumber.substring(0, longNumber.length() - String.valueOf(selectLineNo).length());
        List<FSAStandardReportItemModel> stdRptEntList = new ArrayList<>(stdReportEntMap.size());
        stdReportEntMap.forEach((key, value) -> {
            stdRptEntList.add(value);
            // A key starting with the prefix is either a sibling (no '|' in the rest) or something
            // inside a sibling's subtree.
            if (key.startsWith(partLongNumber)) {
                if (!key.substring(partLongNumber.length()).contains("|") && value.getLineNo() > selectLineNo) {
                    value.setLineNo(value.getLineNo() + insertSize);
                    value.setLongNumber(partLongNumber + value.getLineNo());
                } else {
                    //下级层级码顺序号加
                    int firstIndex = key.substring(partLongNumber.length()).indexOf('|');
                    if (firstIndex > 0) {
                        // Reads the line number of the sibling that heads this subtree. For prefix
                        // "1" and key "13|21" the rest is "3|21", firstIndex is 1 and lineNo is 3.
                        int lineNo = Integer.parseInt(key.substring(partLongNumber.length(), partLongNumber.length() + firstIndex));
                        String partLongNumberSub = key.substring(partLongNumber.length() + firstIndex);
                        if (partLongNumberSub.startsWith("|") && lineNo > selectLineNo) {
                            // The subtree's head segment is renumbered while its tail is kept, so
                            // "13|21" becomes "15|21" when the shift is 2.
                            value.setLongNumber(partLongNumber + (lineNo + insertSize) + partLongNumberSub);
                        }

                    }
                }
            }
        });
        // Keys are rebuilt from the updated long numbers, since entries were changed in place
        // while the old keys stayed.
        stdReportEntMap.clear();
        stdRptEntList.forEach(e -> stdReportEntMap.put(e.getLongNumber(), e));
    }

    private Object[] getSameLineNoAndOther(Map<String, FSAStandardReportItemModel> stdReportEntMap, String longNumberOri, int level) {
        Object[] obj = new Object[1];
        obj[0] = 0L;
        DynamicObjectCollection stdItemCol = this.getModel().getEntryEntity("fsa_stdrptent");
        if (stdItemCol != null && !stdItemCol.isEmpty()) {
            for (DynamicObject item : stdItemCol) {
                String itemLongNumber = item.getString("longnumber");
                // Scans the grid in display order, so the last match wins: the selected row itself
                // or the last row of its subtree, after which new siblings are inserted. It stays
                // 0 only if no row matches.
                if (itemLongNumber.equals(longNumberOri) || itemLongNumber.startsWith(longNumberOri + '|')) {
                    obj[0] = item.getDynamicObject("rptitem").getLong("id");
                }
            }
        }
        return obj;

    }

    private void addNextLevel() {
        if (!checkAdd()) {
            return;
        }
        String stdReportJsonStr = this.getView().getPageCache().get("stdReportEntry");
        Map<String, FSAStandardReportItemModel> stdReportEntMap;
        if (StringUtils.isNotBlank(stdReportJsonStr)) {
            stdReportEntMap = JSON.parseObject(stdReportJsonStr, new TypeReference<Map<String, FSAStandardReportItemModel>>() {
            });
        } else {
            stdReportEntMap = new HashMap<>();
        }
        List<DynamicObject> items = getSelectItems();
        EntryGrid stdItemEntryGrid = this.getControl("fsa_stdrptent");
        int[] stdItemSelectRows = stdItemEntryGrid.getSelectRows();
        List<FSAStandardReportItemModel> stdReportEntAddList = new ArrayList<>();
        if (stdItemSelectRows == null || stdItemSelectRows.length == 0) {
            addFirst(stdReportEntMap, items, stdReportEntAddList);
        } else {
            DynamicObject stdSelectItem = this.getModel().getEntryRowEntity("fsa_stdrptent", stdItemSelectRows[0]);
            // New items sit one level below the selected node.
            int level = stdSelectItem.getInt("level") + 1;
            long itemId = stdSelectItem.getDynamicObject("rptitem").getLong("id");
            long rootItemId = stdSelectItem.getLong("rootitemid");
            //修改层级码
            String longNumber = stdSelectItem.getString("longnumber");
            Object[] obj = getNextLineNoAndOther(stdReportEntMap, longNumber, level);
            int lineNo = (int) obj[0];
            long preItemId = (long) obj[1];
            for (DynamicObject item : items) {
                DynamicObject itemDo = item.getDynamicObject("item");
                FSAStandardReportItemModel stdReportEnt = new FSAStandardReportItemModel(itemDo.getLong("id"),
                        level == 1 ? itemId : rootItemId, "1", item.getString("itemname"),
                        item.getString("itemnumber"), level,level+1, lineNo, longNumber + '|' + (level + 1) + (lineNo++),
                        itemDo.getString("itemtype"), itemDo.getLong("rootcategory_id"),
                        itemDo.getLong("seccategory_id"));
                stdReportEntAddList.add(stdReportEnt);
                stdReportEntMap.put(stdReportEnt.getLongNumber(), stdReportEnt);
            }
            // The parent's key is unchanged by this add, so it can be marked non-leaf directly in
            // the map.
            stdReportEntMap.get(longNumber).setIsLeaf("0");
            // The cache read by initStdItems does not yet hold the new children; they are inserted
            // through the add list and cached at the end.
            initStdItems(this.getPageCache().get("searchTextStdItems"), stdReportEntAddList, preItemId);
        }
        this.getView().getPageCache().put("stdReportEntry", JSON.toJSONString(stdReportEntMap));
    }

    private List<DynamicObject> getSelectItems() {
        IDataModel model = this.getModel();
        EntryGrid itemEntryGrid = this.getControl("itemsentryentity");
        int[] itemSelectRows = itemEntryGrid.getSelectRows();
        List<DynamicObject> items = new ArrayList<>(itemSelectRows.length);
        for (int i : itemSelectRows) {
            items.add(model.getEntryRowEntity("itemsentryentity", i));
        }
        // Selected rows are captured before deletion, because deleting shifts the grid rows.
        model.deleteEntryRows("itemsentryentity", itemSelectRows);
        // Clears the left grid's selection state once its selected rows are gone.
        itemEntryGrid.clearEntryState();
        return items;
    }

    private void addFirst(Map<String, FSAStandardReportItemModel> stdReportEntMap, List<DynamicObject> items, List<FSAStandardReportItemModel> stdReportEntAddList) {
        AbstractFormDataModel abstractModel = (AbstractFormDataModel) this.getModel();
        abstractModel.beginInit();
        TableValueSetter tvs = new TableValueSetter();
        tvs.addField("rptitem");
        tvs.addField("rootitemid");
        tvs.addField("isleaf");
        tvs.addField("stditemname");
        tvs.addField("stditemnumber");
        tvs.addField("level");
        tvs.addField("showlevel");
        tvs.addField("lineno");
        tvs.addField("longnumber");
        tvs.addField("itemtype");
        tvs.addField("rootcategory");
        tvs.addField("seccategory");
        int lineNo = 1;
        int level = 0;
        for (DynamicObject item : items) {
            DynamicObject itemDo = item.getDynamicObject("item");
            // The grid name gets the level-0 indentation prefix, while the cached model keeps the
            // plain name.
            tvs.addRow(itemDo.getLong("id"), null, "1", IDataStringUtil.getFullSpace(level) + item.getString("itemname"),
                    item.getString("itemnumber"), level,level+1, lineNo, (level+1) + "" + lineNo,
                    itemDo.getString("itemtype"), itemDo.getLong("rootcategory_id"),
                    itemDo.getLong("seccategory_id"));
            FSAStandardReportItemModel stdReportEnt = new FSAStandardReportItemModel(itemDo.getLong("id"),
                    null, "1", item.getString("itemname"),
                    item.getString("itemnumber"), level,level+1, lineNo, (level+1) + "" + (lineNo++),
                    itemDo.getString("itemtype"), itemDo.getLong("rootcategory_id"),
                    itemDo.getLong("seccategory_id"));
            stdReportEntAddList.add(stdReportEnt);
            stdReportEntMap.put(stdReportEnt.getLongNumber(), stdReportEnt);
        }
        abstractModel.batchCreateNewEntryRow("fsa_stdrptent", tvs);
        abstractModel.endInit();
        this.getView().updateView("fsa_stdrptent");
    }

    private Object[] getNextLineNoAndOther(Map<String, FSAStandardReportItemModel> stdReportEntMap, String longNumber, int level) {
        Object[] obj = new Object[2];
        int lineNo = 0;
        // Probes the child keys "…|21", "…|22", … until one is missing, giving the first free line
        // number. With children 1 and 2 present the result is 3. Here level is already the child
        // level, so level+1 is the child's display level.
        while (stdReportEntMap.get(longNumber + '|' + (level + 1) + (++lineNo)) != null) {
        }
        obj[0] = lineNo;
        obj[1] = 0L;
        DynamicObjectCollection stdItemCol = this.getModel().getEntryEntity("fsa_stdrptent");
        if (stdItemCol != null && !stdItemCol.isEmpty()) {
            for (DynamicObject item : stdItemCol) {
                String itemLongNumber = item.getString("longnumber");
                // The last descendant in grid order becomes the anchor after which new children
                // are shown. With no children it stays 0, and initStdItems then anchors on the
                // parent row itself.
                if (itemLongNumber.startsWith(longNumber + '|')) {
                    obj[1] = item.getDynamicObject("rptitem").getLong("id");
                }
            }
        }
        return obj;
    }

    private boolean checkAdd() {
        EntryGrid itemEntryGrid = this.getControl("itemsentryentity");
        int[] itemSelectRows = itemEntryGrid.getSelectRows();
        if (itemSelectRows == null || itemSelectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择报表项目数据。", "FSAStdReportsFormPlugin_5",
                    "data-fsa-formplugin"));
            return false;
        }
        EntryGrid stdItemEntryGrid = this.getControl("fsa_stdrptent");
        int[] stdItemSelectRows = stdItemEntryGrid.getSelectRows();
        String stdReportJsonStr = this.getView().getPageCache().get("stdReportEntry");
        // A selection is mandatory once the tree has nodes; only an empty tree allows adding with
        // none selected.
        if ((stdItemSelectRows == null || stdItemSelectRows.length == 0) && StringUtils.isNotBlank(stdReportJsonStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择标准报表项目数据。", "FSAStdReportsFormPlugin_6",
                    "data-fsa-formplugin"));
            return false;
        } else if (stdItemSelectRows != null && stdItemSelectRows.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条标准报表项目数据。", "FSAStdReportsFormPlugin_7",
                    "data-fsa-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (propertyName) {
            case "rpttype":
                // Changing the report type discards the whole tree, since its items belong to the
                // old type.
                model.deleteEntryData("fsa_stdrptent");
                view.getPageCache().put("stdReportEntry", "");
                String reportType = (String) newValue;
                initPage(reportType, this.getPageCache().get("searchTextItems"));
                break;
            case "hidelongnumber":
                showOrHideLongNumber((Boolean) newValue);
                break;
            case "rootcategory":
            case "seccategory":
                // Category edits must go into the cached map, because every later rebuild of the
                // tree grid reads the map and would otherwise drop them.
                String stdReportJsonStr = view.getPageCache().get("stdReportEntry");
                Map<String, FSAStandardReportItemModel> stdReportEntMap = JSON.parseObject(stdReportJsonStr, new TypeReference<Map<String, FSAStandardReportItemModel>>() {
                });
                int rowIndex = model.getEntryCurrentRowIndex("fsa_stdrptent");
                String longNumber = (String) model.getValue("longnumber", rowIndex);
                // Clearing the field stores null in the cached model.
                Long categoryId = newValue == null ? null : ((DynamicObject) newValue).getLong("id");
                if ("rootcategory".equals(propertyName)) {
                    // The map is keyed by long number, so the current row's longnumber locates its
                    // cached model.
                    stdReportEntMap.get(longNumber).setRootCategory(categoryId);
                } else {
                    stdReportEntMap.get(longNumber).setSecCategory(categoryId);
                }
                view.getPageCache().put("stdReportEntry", JSON.toJSONString(stdReportEntMap));
                break;
        }
    }

    private void initPage(String reportType, String searchText) {
        // Clears the left grid first, so every call refills it from scratch.
        this.getModel().deleteEntryData("itemsentryentity");
        searchText = searchText == null ? "" : searchText;
        showOrHideLongNumber((Boolean) this.getModel().getValue("hidelongnumber"));
        if (StringUtils.isNotBlank(reportType)) {
            Label itemDescLabel = this.getView().getControl("labelitemdesc");
            itemDescLabel.setText(getItemDesc(reportType));
            // Offers enabled items of this report type except type '3', newest first by
            // modification time.
            QFilter qFilter = new QFilter("enable", "=", '1');
            qFilter.and("rpttype", "=", reportType);
            qFilter.and("itemtype", "!=", '3');
            DynamicObjectCollection itemCol = QueryServiceHelper.query("fsa_rptitems",
                    "id,number,name,rpttype,rptitemsrctype",
                    qFilter.toArray(), "modifytime desc");
            //去除已选的项目
            if (itemCol != null && !itemCol.isEmpty()) {
                String stdReportJsonStr = this.getView().getPageCache().get("stdReportEntry");
                if (StringUtils.isNotBlank(stdReportJsonStr)) {
                    Map<String, FSAStandardReportItemModel> stdReportMap = JSON.parseObject(stdReportJsonStr, new TypeReference<Map<String, FSAStandardReportItemModel>>() {
                    });
                    List<Long> stdReportIdList = new ArrayList<>(stdReportMap.size());
                    for (Map.Entry<String, FSAStandardReportItemModel> entry : stdReportMap.entrySet()) {
                        stdReportIdList.add(Long.parseLong(entry.getValue().getId().toString()));
                    }
                    // Items already placed in the tree are not offered again.
                    itemCol.removeIf(itemColDo -> stdReportIdList.contains(itemColDo.getLong("id")));
                }
            }
            DynamicObjectCollection searchItemCol = new DynamicObjectCollection();
            if (itemCol != null && !itemCol.isEmpty()) {
                // Maps the source-type codes to their localized labels, so a search can also match
                // the label text.
                Map<String, String> srcMap = new HashMap<String, String>() {
                    private static final long serialVersionUID = -2439720624218332911L;

                    {
                        put("0", ResManager.loadKDString("系统预置", "FSAStdReportsFormPlugin_3",
                                "data-fsa-formplugin"));
                        put("1", ResManager.loadKDString("自定义", "FSAStdReportsFormPlugin_4",
                                "data-fsa-formplugin"));
                    }
                };
                for (DynamicObject item : itemCol) {
                    // An empty search text matches every item, because any string contains "".
                    if (item.getString("number").contains(searchText) || item.getString("name").contains(searchText) ||
                            srcMap.get(item.getString("rptitemsrctype")).contains(searchText)) {
                        searchItemCol.add(item);
                    }
                }
                if (!searchItemCol.isEmpty()) {
                    AbstractFormDataModel abstractModel = (AbstractFormDataModel) this.getModel();
                    abstractModel.beginInit();
                    TableValueSetter tvs = new TableValueSetter();
                    tvs.addField("item");
                    tvs.addField("itemnumber");
                    tvs.addField("itemname");
                    tvs.addField("itemsrctype");
                    for (DynamicObject item : searchItemCol) {
                        tvs.addRow(item.getLong("id"), item.getString("number"),
                                item.getString("name"), item.getString("rptitemsrctype"));
                    }
                    abstractModel.batchCreateNewEntryRow("itemsentryentity", tvs);
                    abstractModel.endInit();
                    this.getView().updateView("itemsentryentity");
                }
            }


        } else {
            // With no report type, the tree and its cache are cleared as well.
            this.getModel().deleteEntryData("fsa_stdrptent");
            this.getView().getPageCache().put("stdReportEntry", "");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            // Before saving, the tree grid is rebuilt unfiltered, because save persists the grid's
            // entry rows and a search-filtered grid would drop hidden nodes. The left grid is
            // reset and both cached search texts are cleared to match.
            this.initStdItems(null, null, null);
            this.initPage((String) this.getModel().getValue("rpttype"), null);
            this.getPageCache().put("searchTextStdItems", null);
            this.getPageCache().put("searchTextItems", null);

        }
    }

    private void initStdItems(String searchText, List<FSAStandardReportItemModel> stdReportEntAddList, Long preItemId) {
        // Rebuilds the tree grid from the cached map alone; with a blank cache the grid stays
        // empty.
        this.getModel().deleteEntryData("fsa_stdrptent");
        searchText = searchText == null ? "" : searchText;
        String stdReportJsonStr = this.getView().getPageCache().get("stdReportEntry");
        if (StringUtils.isNotBlank(stdReportJsonStr)) {
            Map<String, FSAStandardReportItemModel> stdReportEntMap = JSON.parseObject(stdReportJsonStr, new TypeReference<Map<String, FSAStandardReportItemModel>>() {
            });
            AbstractFormDataModel abstractModel = (AbstractFormDataModel) this.getModel();
            abstractModel.beginInit();
            TableValueSetter tvs = new TableValueSetter();
            tvs.addField("rptitem");
            tvs.addField("rootitemid");
            tvs.addField("isleaf");
            tvs.addField("stditemname");
            tvs.addField("stditemnumber");
            tvs.addField("level");
            tvs.addField("showlevel");
            tvs.addField("lineno");
            tvs.addField("longnumber");
            tvs.addField("itemtype");
            tvs.addField("rootcategory");
            tvs.addField("seccategory");
            int partLevel = 0;
            // The walk starts at the first root key, "11", with partLevel holding the current
            // depth.
            String longNumber = (partLevel + 1) + "" + (1);
            List<String> addLongNumberList = null;
            while (true) {
                FSAStandardReportItemModel stdReportEnt = stdReportEntMap.get(longNumber);
                if (stdReportEnt != null) {
                    // A node is shown if the search text occurs in its name, its number or its
                    // display level as text. The walk still descends into hidden nodes, so
                    // matching descendants appear.
                    if (stdReportEnt.getName().contains(searchText) || stdReportEnt.getNumber().contains(searchText)
                            || stdReportEnt.getShowLevel().toString().contains(searchText)) {
                        tvs.addRow(stdReportEnt.getId(), stdReportEnt.getRootItemId(), stdReportEnt.getIsLeaf(),
                                IDataStringUtil.getFullSpace(stdReportEnt.getLevel()) + stdReportEnt.getName(),
                                stdReportEnt.getNumber(),
                                stdReportEnt.getLevel(),stdReportEnt.getLevel()+1, stdReportEnt.getLineNo(),
                                stdReportEnt.getLongNumber(), stdReportEnt.getItemType(),
                                stdReportEnt.getRootCategory(), stdReportEnt.getSecCategory());
                        if (stdReportEntAddList != null) {
                            String oneLongNumber = stdReportEntAddList.get(0).getLongNumber();
                            // The new rows are placed right after the anchor: the row whose item
                            // id equals preItemId, or, when preItemId is 0, the row that is the
                            // parent of the first new key.
                            if (stdReportEnt.getId().equals(preItemId) || ((preItemId.equals(0L)) &&
                                    oneLongNumber.substring(0, oneLongNumber.lastIndexOf('|')).equals(longNumber))) {
                                addLongNumberList = new ArrayList<>(stdReportEntAddList.size());
                                for (FSAStandardReportItemModel item : stdReportEntAddList) {
                                    tvs.addRow(item.getId(), item.getRootItemId(), item.getIsLeaf(), IDataStringUtil.getFullSpace(item.getLevel()) + item.getName(),
                                            item.getNumber(), item.getLevel(),item.getLevel()+1, item.getLineNo(),
                                            item.getLongNumber(), item.getItemType(), item.getRootCategory(), item.getSecCategory());
                                    // Remembers the new keys, so the walk skips those line numbers
                                    // when moving to later siblings.
                                    addLongNumberList.add(item.getLongNumber());
                                }
                            }
                        }
                    }
                    // Descends to the first child, with the final 1 appended as text. From "11" at
                    // depth 0 this gives "11|21" at depth 1.
                    longNumber = longNumber + '|' + ((++partLevel) + 1) + 1;
                } else {
                    // A missing child-level key means that level has no more nodes, since child
                    // lines are contiguous from 1; the walk climbs to the parent and moves to its
                    // next sibling.
                    if (longNumber.contains("|")) {
                        partLevel--;
                        longNumber = longNumber.substring(0, longNumber.lastIndexOf('|'));
                        //回到上级后取下一个顺序号，跳过新增的顺序号
                        longNumber = excludeLongNumber(longNumber, addLongNumberList, partLevel);
                    } else {
                        // At root level one missing number is stepped over, and the walk ends only
                        // when the next number is also missing.
                        longNumber = excludeLongNumber(longNumber, addLongNumberList, partLevel);
                        if (stdReportEntMap.get(longNumber) == null) {
                            break;
                        }
                    }
                }
            }
            abstractModel.batchCreateNewEntryRow("fsa_stdrptent", tvs);
            abstractModel.endInit();
            this.getView().updateView("fsa_stdrptent");
        }

    }


    private String excludeLongNumber(String longNumber, List<String> addLongNumberList, int partLevel) {
        int lineNoIndex = longNumber.lastIndexOf('|') + (String.valueOf(partLevel + 1)).length() + 1;
        int partLineNo = Integer.parseInt(longNumber.substring(lineNoIndex)) + 1;
        String partLongNumber = longNumber.substring(0, lineNoIndex);
        longNumber = partLongNumber + partLineNo;
        if (addLongNumberList != null) {
            while (addLongNumberList.contains(longNumber)) {
                longNumber = partLongNumber + (++partLineNo);
            }
        }
        return longNumber;
    }

    private void showOrHideLongNumber(Boolean flag) {
        // The longnumber column is visible only while the hide flag is false.
        this.getView().setVisible(!flag, "longnumber");
    }

    private String getItemDesc(String reportType) {
        String itemDesc = "";
        // An unknown report type yields an empty label.
        switch (reportType) {
            case "0":
                itemDesc = ResManager.loadKDString("资产负债表-报表项目", "FSAStdReportsFormPlugin_0", "data-fsa-formplugin");
                break;
            case "1":
                itemDesc = ResManager.loadKDString("利润表-报表项目", "FSAStdReportsFormPlugin_1", "data-fsa-formplugin");
                break;
            case "2":
                itemDesc = ResManager.loadKDString("现金流量表-报表项目", "FSAStdReportsFormPlugin_2", "data-fsa-formplugin");
            default:
                break;
        }
        return itemDesc;
    }
}
