/*
 * Shows a preview of the table data in an uploaded file, inside a child view opened from either a
 * data collection form or an import wizard. Before binding, updateModelAndGetFileInfo reads the
 * file description from the parent model, fills the sheet combo, and settles the sheet, start row
 * and row count. It then asks a file reader for that sheet's detail, writes the detail back to the
 * parent and caches it as JSON in this page's cache. After binding, showEntry reads that cache and
 * draws the columns and rows through client actions. The refresh button repeats both steps using
 * the user's edited fields.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.fsa.file.FSAFileReaderFactory;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.utils.FSAJSONUtils;

/**
 * 功能描述： 动态表格实体表单插件
 *
 */
public class FSADynamicEntryFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the preview entry; its rows are deleted and its columns rebuilt on every draw.
     */
    private static final String IMPORT_PREVIEW_ENTITY = "entryentity";

    /**
     * Parent page cache key that holds this view's page id, written only when the parent is the
     * data collection form.
     */
    private static final String PAGE_CACHE_TAB_PAGE_ID = "pageCacheTabPageId";

    /**
     * Parent page cache key set to a marker just before paramsrc_tag is rewritten.
     */
    private static final String PAGE_CACHE_TAB_VALUE_GET_MARK = "pageCacheTabValueGetMark";

    @Override
    public void initialize() {

        // 注册事件
        this.addClickListeners("refresh");
    }

    /**
     * Runs before binding so the preview cache is already filled when afterBindData calls
     * showEntry.
     */
    @Override
    public void beforeBindData(EventObject e) {

        // false means the sheet, start row and row count come from the stored file info and are
        // written into this model.
        updateModelAndGetFileInfo(false);
    }

    @Override
    public void afterBindData(EventObject e) {

        showEntry();
    }

    @Override
    public void click(EventObject evt) {

        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        // Only the refresh control is registered in initialize, so this is the only click handled.
        if ("refresh".equalsIgnoreCase(key)) {
            // 展示文件中的表格数据
            updateModelAndGetFileInfo(true);
            showEntry();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        super.beforeClosed(e);
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        String modelName = parentModel.getDataEntityType().getName();
        // Only a wizard parent receives the detail for the current settings on close; a data
        // collection parent is left as it is.
        if ("fsa_data_import_wizard".equalsIgnoreCase(modelName)) {
            String stepConfig = (String) parentModel.getValue("stepconfig", 0);
            FSAFileInfoModel fileInfoModel =
                    FSAJSONUtils.cast(stepConfig, FSAFileInfoModel.class);
            IDataModel model = this.getModel();
            String sheetName = (String) model.getValue("choosesheet");
            int preViewStart = (int) model.getValue("previewstart");
            // previewrows is held as a string, so a non-numeric value makes parseInt throw
            // NumberFormatException here.
            int preViewRows = Integer.parseInt((String) model.getValue("previewrows"));
            FSAFileInfoModel fileDetail = getFileInfoDetail(fileInfoModel, sheetName, preViewStart, preViewRows);
            // A null detail leaves the parent's stepconfig unchanged.
            if (fileDetail != null) {
                parentModel.setValue("stepconfig", FSAJSONUtils.toJsonString(fileDetail), 0);
                // Sends the parent's changed value to its client.
                view.sendFormAction(parentView);
            }
        }
    }

    /**
     * 方法描述： 初始化工作表下拉框
     */
    private void initComboItem(List<String> nameList) {

        // A null or empty list leaves the combo items as they were.
        if (!CollectionUtils.isEmpty(nameList)) {
            List<ComboItem> comboItems = new LinkedList<>();
            ComboEdit cb = this.getControl("choosesheet");
            for (String name : nameList) {
                ComboItem item = new ComboItem();
                // Caption and value are both the sheet name, so the chosen combo value can be
                // passed straight to the reader as the sheet name.
                item.setCaption(new LocaleString(name));
                item.setValue(name);
                item.setItemVisible(true);
                comboItems.add(item);
            }
            cb.setComboItems(comboItems);
        }
    }

    /**
     * 方法描述： 获取实体表格详情
     */
    private FSAFileInfoModel getFileInfoDetail(FSAFileInfoModel fileInfoModel, String chooseSheetName, int previewStart, int previewRows) {

        // The reader is picked from the file name; a null result is treated by the caller as an
        // expired file.
        return FSAFileReaderFactory.getFileReader(fileInfoModel.getFileName()).getFileInfoOnSheet(fileInfoModel, chooseSheetName, previewStart, previewRows);
    }

    /**
     * 方法描述： 初始化实体表格数据
     */
    private void initEntryData(FSAFileInfoModel fileDetailModel) {

        // Old rows are cleared first so that a refresh with fewer rows does not keep stale ones.
        this.getModel().deleteEntryData(IMPORT_PREVIEW_ENTITY);
        List<String> headerList = fileDetailModel.getColumnList();
        if (!CollectionUtils.isEmpty(headerList)) {
            createGrid(headerList, IMPORT_PREVIEW_ENTITY);
        }
        List<String[]> dataList = fileDetailModel.getDataList();
        if (!CollectionUtils.isEmpty(dataList)) {
            // Each row gets rk and fseq prepended, e.g. the first row ["a","b"] becomes [1, 1,
            // "a", "b"].
            List<List<Object>> dataRowList = dataProcess(dataList);
            setGridData(headerList, dataRowList, IMPORT_PREVIEW_ENTITY);
        }
    }

    /**
     * 方法描述： 更新model，并获取文件数据
     */
    private void updateModelAndGetFileInfo(boolean refresh) {

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        // The preview panel stays hidden unless a detail is loaded further down.
        view.setVisible(false, "flexpanelap1");
        String modelName = parentModel.getDataEntityType().getName();

        FSAFileInfoModel fileInfoModel = null;
        String sheetName = null;
        if ("fsa_data_collection".equalsIgnoreCase(modelName)) {
            // Lets the collection form find this tab's page by its id.
            parentView.getPageCache().put(PAGE_CACHE_TAB_PAGE_ID, view.getPageId());
            String paramJson = (String) parentModel.getValue("paramsrc_tag");
            // paramsrc_tag is a JSON map whose fileUpload entry is itself a JSON string of the
            // file info, and whose selectSheet entry is the preset sheet.
            Map<String, Object> configMap = (Map<String, Object>) FSAJSONUtils.cast(paramJson, Map.class);
            if (!CollectionUtils.isEmpty(configMap)) {
                fileInfoModel = JSON.parseObject((String) configMap.get("fileUpload"), new TypeReference<FSAFileInfoModel>() {
                }, new Feature[0]);
                sheetName = (String) configMap.get("selectSheet");
            }
            // The sheet comes from the collection form's config, so the sheet combo is hidden.
            view.setVisible(false, "choosesheet");
        } else if ("fsa_data_import_wizard".equalsIgnoreCase(modelName)) {
            // Row 0 of stepconfig holds the whole file info JSON; sheetName stays null on this
            // path.
            String stepConfig = (String) parentModel.getValue("stepconfig", 0);
            fileInfoModel = FSAJSONUtils.cast(stepConfig, FSAFileInfoModel.class);
        }
        // With an unknown parent type or no config, nothing is loaded, the panel stays hidden and
        // no new preview is cached.
        if (fileInfoModel == null) {
            return;
        }
        List<String> nameList = fileInfoModel.getSheetNameList();
        this.initComboItem(nameList);
        // Fallback order is the stored sheet name, then the first name in the list, e.g. [S1, S2]
        // with no stored name gives S1.
        if (StringUtils.isEmpty(sheetName)) {
            sheetName = fileInfoModel.getSheetName() == null ? nameList.get(0) : fileInfoModel.getSheetName();
        }
        int preViewStart;
        int preViewRows;
        if (refresh) {
            sheetName = (String) model.getValue("choosesheet");
            preViewStart = (int) model.getValue("previewstart");
            preViewRows = Integer.parseInt((String) model.getValue("previewrows"));
        } else {
            // Without a stored title row or preview row, the defaults are start row 1 and 10 rows.
            preViewStart = ((fileInfoModel.getTitleRow() == null) ? 1 : fileInfoModel.getTitleRow());
            preViewRows = (fileInfoModel.getPreviewRow() == null) ? 10 : fileInfoModel.getPreviewRow();
            model.setValue("choosesheet", sheetName);
            model.setValue("previewstart", preViewStart);
            model.setValue("previewrows", preViewRows);
        }

        FSAFileInfoModel fileDetail = this.getFileInfoDetail(fileInfoModel, sheetName, preViewStart, preViewRows);
        if (fileDetail != null) {
            view.setVisible(true, "flexpanelap1");
            int totalCounts = fileDetail.getDataCount();
            model.setValue("totalrows", totalCounts);
            // The page count cannot exceed the total, e.g. 10 preview rows with 4 data rows gives
            // 4.
            model.setValue("pagerows", Math.min(preViewRows, totalCounts));

            // The collection form gets its paramsrc_tag merged; the wizard has its stepconfig
            // replaced with the full detail.
            if ("fsa_data_collection".equalsIgnoreCase(modelName)) {
                updateFileModelValue(view, parentView, parentModel, preViewStart, preViewRows, fileDetail);
            } else {
                parentModel.setValue("stepconfig", FSAJSONUtils.toJsonString(fileDetail), 0);
                view.sendFormAction(parentView);
            }
            // showEntry reads this entry to draw the grid.
            this.getPageCache().put("fsa_offlinedata_preview", FSAJSONUtils.toJsonString(fileDetail));
        } else {
            // A null detail is reported to the user as an expired file, and the panel remains
            // hidden.
            view.showTipNotification(ResManager.loadKDString("文件已过期，不再展示预览内容。", "FSADynamicEntryFormPlugin_0", "data-fsa-formplugin"));
        }
    }

    private void showEntry() {

        // An empty cache leaves the grid untouched.
        String fileModelInfo = this.getPageCache().get("fsa_offlinedata_preview");
        if (StringUtils.isNotEmpty(fileModelInfo)) {
            // The cached JSON is parsed back into a file info model, and the grid is rebuilt only
            // when parsing gives a non-null model.
            FSAFileInfoModel fileInfoModel = JSON.parseObject(fileModelInfo, new TypeReference<FSAFileInfoModel>() {
            }, new Feature[0]);
            if (fileInfoModel != null) {
                initEntryData(fileInfoModel);
            }
        }
    }

    /**
     * description: 更新文件参数
     *
     * @param view    当前界面
     * @param parentView   父界面
     * @param parentModel   父界面数据
     * @param preStart   预览起始行
     * @param preRows   预览行数
     * @param fileDetail   文件细节
     */
    private void updateFileModelValue(IFormView view, IFormView parentView, IDataModel parentModel, int preStart, int preRows, FSAFileInfoModel fileDetail) {
        // 更新Sheet，表头行，预览行
        String paramSrcJson = (String) parentModel.getValue("paramsrc_tag");
        JSONObject jsonObject = JSONObject.parseObject(paramSrcJson);
        // Only the fields set below are overwritten; the rest of the stored file info, such as the
        // file name, is kept.
        FSAFileInfoModel fileInfoModel =
                FSAJSONUtils.cast(jsonObject.getString("fileUpload"), FSAFileInfoModel.class);
        fileInfoModel.setTitleRow(preStart);
        fileInfoModel.setPreviewRow(preRows);
        fileInfoModel.setSheetName(fileDetail.getSheetName());
        fileInfoModel.setColumnList(fileDetail.getColumnList());
        fileInfoModel.setClassList(fileDetail.getClassList());
        fileInfoModel.setDataCount(fileDetail.getDataCount());
        parentView.getPageCache().put(PAGE_CACHE_TAB_VALUE_GET_MARK, "tabMark");
        // The rebuilt map holds only these four keys, so it replaces paramsrc_tag as a whole; both
        // sheet keys copy the original selectSheet, while the previewed sheet goes into
        // fileUpload's sheetName.
        Map<String, Object> paramSrcMap = new HashMap<>(2);
        paramSrcMap.put("fileUpload", FSAJSONUtils.toJsonString(fileInfoModel));
        paramSrcMap.put("fileUploadname", fileInfoModel.getFileName());
        paramSrcMap.put("selectSheet", jsonObject.getString("selectSheet"));
        paramSrcMap.put("selectSheetname", jsonObject.getString("selectSheet"));
        parentModel.setValue("paramsrc_tag", FSAJSONUtils.toJsonString(paramSrcMap));
        // Sends the parent's changed value to its client.
        view.sendFormAction(parentView);
    }

    /**
     * description: 创建表格
     *
     * @param headersList  表头
     * @param gridKey   表格实体标识
     */
    private void createGrid(Collection<String> headersList, String gridKey) {

        // Asks the client grid to run createGridColumns, naming rk as the row key field and fseq
        // as the sequence field.
        Map<String,Object> meta = new HashMap<>(3);
        meta.put("key", gridKey);
        meta.put("methodname", "createGridColumns");
        Map<String, Object> args = new HashMap<>(3);
        args.put("rk", "rk");
        args.put("seq", "fseq");
        args.put("columns", createColumns(headersList));
        meta.put("args", new Map[]{args});
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * description: 创建表格列：动态表头
     *
     * @param headersList  表格列名头
     * @return List
     */
    public List<Map<String, Object>> createColumns(Collection<String> headersList) {

        // Two extra slots for the rk and fseq columns, which always come first.
        List<Map<String, Object>> cols = new ArrayList<>(headersList.size() + 2);
        cols.add(genRKColumn());
        cols.add(genSeqColumn());
        Iterator<String> colIt = headersList.iterator();

        while(colIt.hasNext()) {
            String col = colIt.next();
            cols.add(createColumn(col));
        }
        return cols;
    }

    /**
     * description: 创建表格列
     *
     * @param key  数据列key
     * @return java.util.Map
     */
    public Map<String,Object> createColumn(String key) {

        // header and dataIndex are both the column name, so getDataIndex must key on the same
        // names for the row values to line up.
        Map<String,Object> map = new HashMap<>(3);
        map.put("header", new LocaleString(key));
        map.put("visible", true);
        map.put("dataIndex", key);
        return map;
    }

    /**
     * description: 设置表格数据
     *
     * @param headersList  表头
     * @param dataRowList  表格数据
     * @param gridKey      表格实体标识
     */
    private void setGridData(Collection<String> headersList, List<List<Object>> dataRowList, String gridKey) {

        Map<String, Object> data = new HashMap<>();
        // dataindex tells the client the position of each field in every row list.
        data.put("dataindex", this.getDataIndex(headersList));
        data.put("rows", dataRowList);
        data.put("datacount", dataRowList.size());
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty(gridKey, "data", data);
    }

    /**
     * description: 获取动态数据列集合数据
     *
     * @param headersList   动态表头
     * @return java.util.Map
     */
    private Map<String, Integer> getDataIndex(Collection<String> headersList) {

        // Example: headers [A, B] give {rk: 0, fseq: 1, A: 2, B: 3}; duplicate header names
        // collapse into one key that holds the later index.
        Map<String, Integer> dataIndex = new LinkedHashMap<>(headersList.size() + 2);
        dataIndex.put("rk", 0);
        dataIndex.put("fseq", 1);

        int i = 0;
        for (String colName : headersList) {
            dataIndex.put(colName, i + 2);
            i++;
        }
        return dataIndex;
    }

    /**
     * 方法描述： 生成序号列
     */
    public static Map<String, Object> genSeqColumn() {

        // Numeric sequence column that stays fixed when the grid pages.
        Map<String, Object> map = new HashMap<>(5);
        map.put("dataIndex", "fseq");
        map.put("header", new LocaleString("seq"));
        map.put("isColPageFixed", true);
        map.put("type", "numberfield");
        map.put("width", 100);
        return map;
    }

    /**
     * 方法描述： 生成RK列
     */
    public static Map<String, Object> genRKColumn() {

        // Hidden row key column; its values come from the first slot of each processed row.
        Map<String, Object> map = new HashMap<>(4);
        map.put("dataIndex", "rk");
        map.put("header", new LocaleString("rk"));
        map.put("visible", false);
        map.put("width", "50");
        return map;
    }

    /**
     * description: 数据处理，添加rk，fseq，封装
     *
     * @param originData 原始导入文件的数据
     * @return 按实体列数据封装后的实体数据
     */
    private List<List<Object>> dataProcess(List<String[]> originData) {

        // rk and fseq both hold the 1-based position of the row within the preview, not its row
        // number in the file; cell values are appended as they are, however many columns the row
        // has.
        List<List<Object>> afterProcess = new LinkedList<>();
        for (int i = 0; i < originData.size(); i++) {
            List<Object> rowDataProcess = new LinkedList<>();
            rowDataProcess.add(i + 1);
            rowDataProcess.add(i + 1);
            String[] originRow = originData.get(i);
            for (String val : originRow) {
                rowDataProcess.add(val);
            }
            afterProcess.add(rowDataProcess);
        }
        return afterProcess;
    }
}
