/*
 * Drives a five-step wizard that uploads a data file, maps its columns to the fields of a sync
 * parameter, picks a data version and then runs the import as a background task while polling its
 * progress. Each step except the last is a child form opened inside the tab "wizard_tabap". When
 * the user moves between steps, the child's input is checked and copied into rows of the entry
 * "stepconfig": row 0 holds the file info JSON, row 1 the field mapping JSON and row 2 the version
 * string. The current step is kept 1-based in "stepnumber", and the id of the open child page is
 * kept in the page cache. Progress is read from the FSA distributed cache under a key built from
 * the task id, and the same cache carries the stop marker when the user abandons an unfinished
 * import.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.task.IDataAbstractWorkTask;
import kd.data.disf.task.IDataWorkTaskManager;
import kd.data.fsa.common.constant.FSACommonConstant;
import kd.data.fsa.common.enums.FSADimensionTypeEnum;
import kd.data.fsa.common.enums.FSAWorkTaskTypeEnum;
import kd.data.fsa.engine.task.FSAWorkTaskFactory;
import kd.data.fsa.engine.task.FSAWorkTaskMeta;
import kd.data.fsa.file.FSAFileReaderFactory;
import kd.data.fsa.formplugin.util.FSACorrectFieldUtil;
import kd.data.fsa.model.file.FSAFieldMappingModel;
import kd.data.fsa.model.file.FSAFieldMappingWithTimePatternModel;
import kd.data.fsa.model.file.FSAFileInfoModel;
import kd.data.fsa.utils.FSADataversionUtils;
import kd.data.fsa.utils.FSAJSONUtils;
import kd.data.fsa.utils.FSASyncTaskLogHelper;

/**
 * Registered as both tab and progress listener, so tab switches fill the import summary and each
 * progress tick re-reads the task's state from the distributed cache.
 */
public class FSAGuideFormPlugin extends AbstractFormPlugin implements TabSelectListener, ProgresssListener {

    /**
     * Form ids of the wizard steps in order; the index is the 0-based step number, and each id is
     * also the tab key and the close-callback action id for that step's child form.
     */
    private static final String[] STEP_FORM_ID = {
            "fsa_fileupload",
            "fsa_offlinedata_preview",
            "fsa_fieldmapping",
            "fsa_choose_import_version",
            "fsa_importdata"
    };

    /**
     * Button sets passed to buttonVisible through buttonControl: the FIRST arrays apply to step 0,
     * the END arrays to the import step and the MIDDLE arrays to every step between them.
     */
    private static final String[] FIRST_STEP_SHOW = {
            "btn_cancel",
            "btn_next"
    };

    private static final String[] FIRST_STEP_HIDE = {
            "btn_previous",
            "btn_ok",
            "btncancel",
            "btnok",
            "btnstartimport",
            "check_data"
    };

    /**
     * On the import step only back, cancel and start are visible; "btnok" and "check_data" are
     * shown later by startImport and onProgress.
     */
    private static final String[] END_STEP_SHOW = {
            "btn_previous",
            "btncancel",
            "btnstartimport"
    };

    private static final String[] END_STEP_HIDE = {
            "btn_next",
            "btn_cancel",
            "btn_ok",
            "btnok",
            "check_data"
    };

    private static final String[] MIDDLE_STEP_SHOW = {
            "btn_previous",
            "btn_next",
    };

    private static final String[] MIDDLE_STEP_HIDE = {
            "btn_cancel",
            "btn_ok",
            "btncancel",
            "btnok",
            "btnstartimport",
            "check_data"
    };

    /**
     * Shared FSA distributed cache; the import task's progress is read under "fsa_" plus the task
     * id and the stop marker is written under "fsa_stop_" plus the file URL.
     */
    DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FSA);

    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getView().getControl("wizard_tabap");
        tab.addTabSelectListener(this);
        ProgressBar bar = this.getControl("progressbarap");
        bar.addProgressListener(this);
        // Every button in this list is routed to click; a key missing here would never reach its
        // case.
        addClickListeners("btn_next", "btn_previous", "btn_cancel", "btn_ok", "btnstartimport", "btncancel",
                "btnok", "check_data");
    }

    /**
     * Starts on step 0 (stored as 1) and adds one entry row per step before the last, four rows in
     * all, so stepconfig rows 0 to 2 exist before any step writes to them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认步骤号
        setStepNumber(0);
        // 显示0号步骤的界面
        showStepPage(0);
        // 按钮配置
        this.buttonVisible(this.buttonControl());

        // 批量创建步骤的分录行
        this.getModel().batchCreateNewEntryRow("stepconfigentry", STEP_FORM_ID.length - 1);
    }

    /**
     * The action id tells which child closed: the table-config dialog opened from step 3, or an
     * import form whose return value asks to go back.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key = closedCallBackEvent.getActionId();
        Object obj = closedCallBackEvent.getReturnData();
        switch (key) {
            case "fsa_number_name_config":
                setTableFromReturnData(obj);
                break;
            case "fsa_importdata":
                // A return value of "btn_previous" moves back one step without calling
                // sendStepConfigToEntry, so nothing is validated or saved; any other value,
                // including null, closes the whole wizard.
                if ("btn_previous".equalsIgnoreCase((String) obj)) {
                    int previousStep = getCurrentStep() - 1;
                    // 设置当前步骤为上一步
                    setStepNumber(previousStep);
                    // 显示当前步骤的界面
                    showStepPage(previousStep);
                    // 按钮配置
                    this.buttonVisible(this.buttonControl());
                    this.getView().setVisible(true, "operatepanel");
                } else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the map returned by the table-config dialog; only "true" in "res" shows the success
     * message, and anything else, including a non-map value, is silently ignored.
     */
    private void setTableFromReturnData(Object obj) {
        if (obj instanceof Map) {
            Map<String, String> result = (Map) obj;
            boolean success = Boolean.parseBoolean(result.get("res"));
            if (success) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("数据表[%s]创建成功",
                        "FSASyncParamFormPlugin_10", "data-fsa-formplugin", new Object[0]),
                        result.get("tablename")));
            }
        }
    }

    /**
     * Activates the tab for the given 0-based step and, except on the import step, opens that
     * step's form inside the tab whose key equals the form id.
     */
    private void showStepPage(int stepIndex) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        String stepName = STEP_FORM_ID[stepIndex];
        Tab tab = this.getControl("wizard_tabap");
        tab.activeTab(stepName);
        // 如果为最后一步，缓存上个界面选择的是否创建新版本
        if ("fsa_importdata".equals(stepName)) {
            // The import step opens no child form, so the stored config page id still points to
            // the version-choice page from step 3, whose "create_version" flag is kept as a string
            // for startImport.
            IFormView configView = view.getView(this.getConfigPageId());
            IDataModel configDataModel = configView.getModel();
            Boolean createNewVersion = (Boolean) configDataModel.getValue("create_version");
            this.getPageCache().put("create_version", createNewVersion.toString());
            return;
        }

        // 展开子界面
        FormShowParameter fsp = new FormShowParameter();
        // The child is shown in its own tab container at a fixed 700 by 550 size and in add-new
        // status.
        fsp.setFormId(stepName);
        OpenStyle openStyle = fsp.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(stepName);
        StyleCss css = new StyleCss();
        css.setWidth("700");
        css.setHeight("550");
        openStyle.setInlineStyleCss(css);
        fsp.setStatus(OperationStatus.ADDNEW);
        // 第1步传入操作区域显示参数及回显数据
        if (0 == stepIndex) {
            // Passing stepconfig row 0 back as "customEcho" lets the upload page show a file that
            // was already uploaded when the user returns to step 0.
            fsp.setCustomParam("customHiddenOperatePanel", false);
            fsp.setCustomParam("customEcho", model.getValue("stepconfig", 0));
        }

        // Every child receives the data collection and sync parameter ids that the wizard itself
        // was opened with.
        FormShowParameter originFsp = this.getView().getFormShowParameter();
        fsp.setCustomParam("datacollection", originFsp.getCustomParam("datacollection"));
        fsp.setCustomParam("syncparam_id", originFsp.getCustomParam("syncparam_id"));
        // 给个标识明确关闭子界面的动作.
        CloseCallBack callBack = new CloseCallBack(this, stepName);
        fsp.setCloseCallBack(callBack);
        // The new page id is stored before showing the form so that sendStepConfigToEntry can
        // later find this child to read and close it.
        this.setConfigPageId(fsp.getPageId());
        view.showForm(fsp);
    }

    /**
     * 按钮控制
     */
    private void buttonVisible(Map<String, String[]> btnMap) {
        IFormView view = this.getView();
        view.setVisible(true, btnMap.get("show"));
        view.setVisible(false, btnMap.get("hide"));
    }

    @Override
    public void click(EventObject evt) {
        // The model and view are fetched once here and shared by the cases below.
        Control control = (Control) evt.getSource();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        switch (control.getKey()) {
            case "btn_previous":
                previousStep();
                break;
            case "btn_next":
                nextStep();
                break;
            // The back button is hidden before the import starts so the user cannot leave the
            // import step while the task runs.
            case "btnstartimport":
                // 上一步按钮隐藏
                view.setVisible(false, "btn_previous");
                // 开始上传,打开进度条
                startImport(view);
                break;
            // Setting the close flag skips the unfinished-import confirm in beforeClosed, and the
            // background marker stops removeFile there, so the running task keeps its source file
            // while the wizard closes.
            case "btnok":
                // 设置关闭
                this.getView().getPageCache().put("pageCacheCloseFlag", "true");
                this.getView().getPageCache().put("pageCacheRunBackground", "backMark");
                // 关闭界面
                this.getView().close();
                break;
            case "check_data":
                // The entity number comes from the table number via
                // FSACommonConstant.buildEntityName; fields missing on that entity are corrected
                // before the preview report is opened on it.
                String entityNumber = FSACommonConstant.buildEntityName((String) model.getValue("tablenumber"));
                String tableName = (String) model.getValue("tablename");
                FSACorrectFieldUtil.correctFieldIfMissed(entityNumber, tableName);
                FormShowParameter fsp = this.getView().getFormShowParameter();
                Long syncParamId = (Long) fsp.getCustomParam("syncparam_id");
                ReportShowParameter rsp = new ReportShowParameter();
                rsp.setFormId("fsa_dynamicdatapreview");
                rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                rsp.setCustomParam("number", entityNumber);    // 数据表实体编码
                rsp.setCustomParam("rptdatasyncparam", syncParamId);
                // The report is limited to the version shown on the import step rather than the
                // latest version, and data source type "1" is passed as a fixed value.
                rsp.setCustomParam("disable_versions", null);
                rsp.setCustomParam("use_latest_version", Boolean.FALSE);
                rsp.setCustomParam("onlyViewAppointVersion", model.getValue("version"));
                rsp.setCustomParam("datasourcetype", "1");
                rsp.setParentFormId(fsp.getFormId());
                view.showForm(rsp);
                break;
            default:
                break;
        }
    }

    /**
     * Moves back only when the current step's input passes the same checks as moving forward,
     * because sendStepConfigToEntry both validates and closes the child page.
     */
    private void previousStep() {
        int currentStep = getCurrentStep();
        if (sendStepConfigToEntry(currentStep)) {
            int previousStep = currentStep - 1;
            // 设置当前步骤为上一步
            setStepNumber(previousStep);
            // 显示当前步骤的界面
            showStepPage(previousStep);
            // 按钮配置
            this.buttonVisible(this.buttonControl());
        }
    }

    /**
     * Steps forward after the current child's input is checked and saved; on failure a tip is
     * shown and the wizard stays on the same step.
     */
    private void nextStep() {
        int currentStep = getCurrentStep();
        if (sendStepConfigToEntry(currentStep)) {
            int nextStep = currentStep + 1;
            // 设置当前步骤为下一步
            setStepNumber(nextStep);
            // 显示当前步骤的界面
            showStepPage(nextStep);
            // 按钮配置
            this.buttonVisible(this.buttonControl());
        }
    }

    /**
     * 设置当前步骤
     */
    private void setStepNumber(int currentStep) {
        IDataModel model = this.getModel();
        // The field holds the step 1-based, so step 0 is stored as 1; getCurrentStep subtracts one
        // again.
        int number = currentStep + 1;
        model.setValue("stepnumber", number);
    }

    /**
     * 保存至当前步骤的分录值
     */
    private boolean sendStepConfigToEntry(int currentStep) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 如果为最后一步直接返回true
        if (STEP_FORM_ID.length - 1 == currentStep) {
            return true;
        }

        // Looks up the child page opened by the last showStepPage call through the id kept in the
        // page cache.
        IFormView configView = view.getView(this.getConfigPageId());
        IDataModel configDataModel = configView.getModel();

        // 检查并保存值至分录
        boolean checkResult = setDataToEntry(currentStep, configDataModel, configView, model, view);

        // 检查通过后把子页面界面关闭
        if (checkResult) {
            // The child is closed and the close action is pushed to the client only after its data
            // has been saved, so a failed check leaves the page open for correction.
            configView.close();
            view.sendFormAction(configView);
        }

        return checkResult;
    }

    /**
     * 设置值至分录
     */
    private boolean setDataToEntry(int currentStep, IDataModel configDataModel, IFormView configView, IDataModel model,
                                   IFormView view) {
        // Validates the child of the given step and writes its result into the matching stepconfig
        // row; step 1 (the preview) has no case and always passes, as does any other index not
        // listed.
        switch (currentStep) {
            case 0:
                // The upload page leaves its file info JSON in its own page cache; when it is
                // empty, an earlier value in row 0 is kept so revisiting step 0 without uploading
                // again still passes.
                String fileInfoModelJson = configView.getPageCache().get("pageCacheFileInfoModel");

                if (StringUtils.isNotEmpty(fileInfoModelJson)) {
                    model.setValue("stepconfig", fileInfoModelJson, 0);
                } else {
                    String fileStepConfig = (String) model.getValue("stepconfig", 0);
                    if (StringUtils.isNotEmpty(fileStepConfig)) {
                        model.setValue("stepconfig", fileStepConfig, 0);
                    } else {
                        view.showTipNotification(ResManager.loadKDString("请上传文件", "FSAGuideFormPlugin_0"
                                , "data-fsa-formplugin", new Object[0]));
                        return false;
                    }
                }
                break;
            // 第3步保存至第2步中
            case 2:
                // Builds the mapping list row by row and stops at the first invalid row, reporting
                // its 1-based number.
                List<FSAFieldMappingModel> mappingList = new LinkedList<>();
                int totalRow = configDataModel.getEntryRowCount("mapping_entry");
                // Tracks the source columns already used; for example, if rows 1 and 3 both map
                // "amount", add returns false at index 2 and the message names row 3.
                Set<String> fileSrcFieldSet = new HashSet<>(totalRow);
                for (int i = 0; i < totalRow; i++) {
                    String dimType = (String) configDataModel.getValue("dimension_type", i);
                    String paramFieldNumber = (String) configDataModel.getValue("paramfield_number", i);
                    String fileSrcField = (String) configDataModel.getValue("file_srcfield", i);
                    String defaultValue = (String) configDataModel.getValue("default_value", i);

                    // Every dimension except the measure dimension must take a source column or a
                    // default value; a measure row may leave both empty.
                    if (!FSADimensionTypeEnum.MEASURE_DIM.getCodeString().equals(dimType) && StringUtils
                            .isEmpty(fileSrcField) && StringUtils.isEmpty(defaultValue)) {
                        view.showTipNotification(String.format(ResManager.loadKDString("请先选择第%d行需要的字段或填写对应的默认值",
                                "FSAGuideFormPlugin_1", "data-fsa-formplugin", new Object[0]), i + 1));
                        return false;
                    }
                    if (StringUtils.isNotEmpty(fileSrcField) && !fileSrcFieldSet.add(fileSrcField)) {
                        view.showTipNotification(String.format(ResManager.loadKDString("第%d行数据表源字段重复映射",
                                "FSAGuideFormPlugin_2", "data-fsa-formplugin", new Object[0]), i + 1));
                        return false;
                    }

                    FSAFieldMappingModel mappingModel = new FSAFieldMappingModel(dimType, paramFieldNumber,
                            fileSrcField,
                            defaultValue);
                    mappingList.add(mappingModel);
                }

                // The time format from the mapping page is stored with the list as one JSON object
                // in row 1, which startImport parses back into the same model type.
                FSAFieldMappingWithTimePatternModel mappingWithTimePatternModel =
                        new FSAFieldMappingWithTimePatternModel(
                                (String) configDataModel.getValue("timeformat"),
                                mappingList);
                model.setValue("stepconfig", FSAJSONUtils.toJsonString(mappingWithTimePatternModel), 1);
                break;
            // Before a version is chosen, the sync parameter must have a table number whose built
            // entity name exists in metadata; otherwise the table-config dialog opens and the step
            // stays put. If it passes, the chosen version is written to row 2, or the value of
            // FSADataversionUtils.getVersionToDateLong when none was chosen.
            case 3:
                FormShowParameter originFsp = view.getFormShowParameter();
                Long syncParamId = (Long) originFsp.getCustomParam("syncparam_id");
                QFilter idFilter = new QFilter("id", "=", syncParamId);
                DynamicObject syncParamDyn =
                        QueryServiceHelper.queryOne("fsa_syncparam", "tablenumber,number,name",
                                idFilter.toArray());
                String tableNumber = syncParamDyn.getString("tablenumber");
                // Both an empty table number and one whose entity is not registered lead to the
                // same dialog, whose close is handled by setTableFromReturnData.
                if (StringUtils.isEmpty(tableNumber) || (StringUtils.isNotEmpty(tableNumber) &&
                        !MetadataDao.checkNumber(FSACommonConstant.buildEntityName(tableNumber)))) {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("fsa_number_name_config");
                    fsp.setStatus(OperationStatus.ADDNEW);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    fsp.setCustomParam("syncparam_id", syncParamId);
                    fsp.setCustomParam("synParamName", syncParamDyn.getString("name"));
                    fsp.setCustomParam("synParamNum", syncParamDyn.getString("number"));
                    // 设置回调函数
                    CloseCallBack callBack = new CloseCallBack(this, "fsa_number_name_config");
                    fsp.setCloseCallBack(callBack);
                    // Collection name and number are added only when the collection record is
                    // found; the dialog opens either way.
                    Long collectionId = (Long) originFsp.getCustomParam("datacollection");
                    QFilter colIdFilter = new QFilter("id", "=", collectionId);
                    DynamicObject collectionDyn =
                            QueryServiceHelper.queryOne("fsa_data_collection", "number,name",
                                    colIdFilter.toArray());
                    if (collectionDyn != null) {
                        fsp.setCustomParam("collectionName", collectionDyn.getString("name"));
                        fsp.setCustomParam("collectionNum", collectionDyn.getString("number"));
                    }
                    view.showForm(fsp);
                    view.showTipNotification(
                            ResManager.loadKDString("请先创建数据表", "FSAGuideFormPlugin_3", "data-fsa-formplugin",
                                    new Object[0]));
                    return false;
                }
                // 保存页面选择的版本号,默认为当前版本
                String version = (String) configDataModel.getValue("current_version");
                // 如果为空时默认传递当前版本到下一页面
                model.setValue("stepconfig", StringUtils.isEmpty(version) ?
                                String.valueOf(FSADataversionUtils.getVersionToDateLong()) : version,
                        2);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * 获取当前步骤号
     */
    private int getCurrentStep() {
        // The 1-based field value is read as a string; for example "3" gives step index 2, and a
        // value of 0 or below falls back to step 0.
        int step = Integer.parseInt((String) this.getModel().getValue("stepnumber"));

        return step > 0 ? step - 1 : 0;
    }

    /**
     * 是否为第一步
     */
    private boolean isFirstStep() {
        int currentStep = getCurrentStep();

        return currentStep == 0;
    }

    /**
     * 是否为最后一步
     */
    private boolean isEndStep() {
        int currentStep = getCurrentStep();

        // Uses greater-or-equal so any index at or past the last form id counts as the import
        // step.
        return currentStep >= STEP_FORM_ID.length - 1;
    }

    /**
     * 按钮控制
     */
    private Map<String, String[]> buttonControl() {
        // Step 0 is checked first, so with five steps the end set applies only to index 4 and
        // indexes 1 to 3 get the middle set.
        Map<String, String[]> result = new HashMap<>(2);
        String[] showBtn;
        String[] hideBtn;

        if (isFirstStep()) {
            showBtn = FIRST_STEP_SHOW;
            hideBtn = FIRST_STEP_HIDE;
        } else if (isEndStep()) {
            showBtn = END_STEP_SHOW;
            hideBtn = END_STEP_HIDE;
        } else {
            showBtn = MIDDLE_STEP_SHOW;
            hideBtn = MIDDLE_STEP_HIDE;
        }

        result.put("show", showBtn);
        result.put("hide", hideBtn);

        return result;
    }

    /**
     * 设置配置页面的id
     */
    private void setConfigPageId(String pageId) {
        // Kept in the page cache rather than a field so the id survives between separate requests
        // to this plugin.
        this.getPageCache().put("configPageId", pageId);
    }

    /**
     * 获取配置页面的id
     */
    private String getConfigPageId() {
        return this.getPageCache().get("configPageId");
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Only the import tab is handled: it shows the sync parameter and table names and the
        // version from stepconfig row 2, and hides the progress area until startImport shows it.
        String subTabKey = tabSelectEvent.getTabKey();
        if ("fsa_importdata".equals(subTabKey)) {
            IDataModel model = this.getModel();
            IFormView view = this.getView();

            FormShowParameter originFsp = view.getFormShowParameter();
            Long syncParamId = (Long) originFsp.getCustomParam("syncparam_id");
            // Row 2 must have been filled by step 3 before this tab is selected, because its value
            // is converted with toString.
            String version = model.getValue("stepconfig", 2).toString();

            // 显示数据表信息
            DynamicObject syncParamDo = BusinessDataServiceHelper.loadSingle(syncParamId,
                    "fsa_syncparam",
                    "number,name,tablenumber,tablename");
            // The summary fields stay unchanged if the sync parameter record cannot be loaded.
            if (syncParamDo != null) {
                model.setValue("number", syncParamDo.getString("number"));
                model.setValue("name", syncParamDo.getString("name"));
                model.setValue("tablenumber", syncParamDo.getString("tablenumber"));
                model.setValue("tablename", syncParamDo.getString("tablename"));
            }

            // 显示版本信息
            model.setValue("version", version);

            // 隐藏进度条,提示语
            view.setVisible(false, "flexprogressbar", "fleximporttag");
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Each tick polls getCompleteInfo; a result of -1 means the task reported an error, 100 or
        // more means done, and anything else is shown as the current percentage.
        ProgressBar bar = this.getControl("progressbarap");
        Object[] infoArr = getCompleteInfo();
        if (infoArr != null && infoArr.length == 2) {
            String importValueTag = (String) infoArr[0];
            Integer completePercent = (Integer) infoArr[1];
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            // On error the bar stops and "btnok" is disabled, so running in the background is no
            // longer offered.
            if (-1 == completePercent) {
                // 出现错误，提示并不允许按钮
                view.setVisible(false, "fleximporttag");
                bar.stop();
                view.showErrorNotification(ResManager.loadKDString("存在错误数据，已中止。", "FSAImportDataFormPlugin_1",
                        "data-fsa-formplugin", new Object[0]));
                view.setEnable(false, "btnok");
            } else if (completePercent >= 100) {
                // Completion clamps the bar to 100, shows the final count text, locks the ignore
                // options and shows the button that opens the imported data.
                progressEvent.setProgress(100);
                model.setValue("importtagvalue", importValueTag);
                model.setValue("importtag",
                        ResManager.loadKDString("数据上传完成", "FSAImportDataFormPlugin_3", "data-fsa-formplugin",
                                new Object[0]));
                view.setEnable(false, "btnok", "ignoreerr", "ignorenull");
                view.setVisible(true, "check_data");   // 显示查看数据按钮
                bar.stop();
            } else {
                // The count text, such as "40/200", is shown next to the bar while the task is
                // running.
                progressEvent.setProgress(completePercent);
                model.setValue("importtagvalue", importValueTag);
            }
        }
    }

    /**
     * Checks the file has rows, logs a sync task, builds the task meta from the saved step rows
     * and the import options, submits it and starts polling progress.
     */
    private void startImport(IFormView view) {
        IDataModel model = this.getModel();
        FormShowParameter parameter = view.getFormShowParameter();
        String fileInfoModelJson = model.getValue("stepconfig", 0).toString();
        FSAFileInfoModel fileInfoModel =
                FSAJSONUtils.cast(fileInfoModelJson, FSAFileInfoModel.class);
        // An empty file stops here before any task log is created.
        if (fileInfoModel.getDataCount() == 0) {
            view.showTipNotification(
                    ResManager.loadKDString("文件中没有数据。", "FSAImportDataFormPlugin_2", "data-fsa-formplugin",
                            new Object[0]));
            return;
        }

        // The version string from row 2 must parse as a long, since the task meta takes it as a
        // Long.
        Long syncParamId = (Long) parameter.getCustomParam("syncparam_id");
        String version = model.getValue("stepconfig", 2).toString();

        //获取用户选择的版本号选项
        Boolean createVersion = Boolean.parseBoolean(this.getPageCache().get("create_version"));
        //创建一个任务日志
        Long taskId = FSASyncTaskLogHelper.createSyncTask(syncParamId, version,
                FSAWorkTaskTypeEnum.File_Upload_Data_Task);

        // Row 1 holds the JSON saved by setDataToEntry at step 2, read back into the
        // mapping-with-time-pattern model.
        String fieldMappingJson = model.getValue("stepconfig", 1).toString();
        FSAFieldMappingWithTimePatternModel fieldMappingWithTimePatternModel =
                JSON.parseObject(fieldMappingJson, new TypeReference<FSAFieldMappingWithTimePatternModel>() {
                });
        //创建任务参数对象
        FSAWorkTaskMeta meta = new FSAWorkTaskMeta(syncParamId.toString(), taskId, syncParamId,
                FSAWorkTaskTypeEnum.File_Upload_Data_Task,
                Long.valueOf(Long.parseLong(version)), fileInfoModel,
                (Boolean) model.getValue("ignoreerr"),
                (Boolean) model.getValue("ignorenull"),
                fieldMappingWithTimePatternModel,
                (String) model.getValue("tablenumber"),
                createVersion);

        //创建任务实例，所有参数通过上述 meta 对象传递
        IDataAbstractWorkTask task =
                FSAWorkTaskFactory.createFSAWorkTask(FSAWorkTaskTypeEnum.File_Upload_Data_Task.getValue(), meta,
                        true);
        //立即提交任务
        IDataWorkTaskManager.getInstance().submit(task);

        //保存任务 id 到前台 cache，用于显示当前进度
        view.getPageCache().put("pageCacheTaskId", String.valueOf(taskId));

        //启动进度条
        ProgressBar bar = this.getControl("progressbarap");
        // The bar is reset to 0 before starting so onProgress begins from an empty bar.
        bar.setPercent(0);
        bar.start();

        // "btnok" is enabled and shown so the user can close the wizard and leave the task running
        // in the background.
        view.setEnable(true, "btnok");

        //隐藏 开始上传按钮，显示进度条，显示提示语
        view.setVisible(false, "btnstartimport");
        view.setVisible(true, "flexprogressbar", "fleximporttag", "btnok");
    }

    /**
     * Returns the count text and percentage for the task whose id is in the page cache, or null
     * when row 0 holds no file info.
     */
    private Object[] getCompleteInfo() {
        IFormView view = this.getView();
        String fileInfoModelJson = this.getModel().getValue("stepconfig", 0).toString();
        FSAFileInfoModel fileInfoModel =
                FSAJSONUtils.cast(fileInfoModelJson, FSAFileInfoModel.class);
        if (fileInfoModel == null) {
            return null;
        }
        // Before startImport has run, the task id in the page cache is absent, so the key does not
        // match a running task and the empty branch applies.
        String cacheKey = "fsa_" + view.getPageCache().get("pageCacheTaskId");
        String cacheValue = cache.get(cacheKey);

        Object[] infoArr = new Object[2];

        // No cached value yet means the task has not reported, so "0/N" with the file's row count
        // and 0 percent are returned.
        if (StringUtils.isEmpty(cacheValue)) {
            infoArr[0] = "0/" + fileInfoModel.getDataCount();
            infoArr[1] = 0;
        } else {
            infoArr[0] = cacheValue;
            String[] cacheArr = cacheValue.split("/");
            // A done count of "0" in a reported value is treated as an error and returned as -1.
            if ("0".equals(cacheArr[0])) {
                infoArr[1] = -1;
            } else {
                // Integer division of done by total times 100; for example "37/150" gives 3700 /
                // 150 = 24.
                int percent = Integer.parseInt(cacheArr[0]) * 100 / Integer.parseInt(cacheArr[1]);
                infoArr[1] = percent;
            }
        }
        return infoArr;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView view = this.getView();
        // The close flag is set either by "btnok" or after the confirm dialog was shown; the
        // background marker is set only by "btnok".
        String closeFlag = this.getView().getPageCache().get("pageCacheCloseFlag");
        String backMark = this.getView().getPageCache().get("pageCacheRunBackground");
        Object[] infoArr = getCompleteInfo();
        // With no file info in row 0 the wizard closes without the confirm and without removing a
        // file.
        if (infoArr == null || infoArr.length <= 0) {
            return;
        }
        Integer completePercent = (Integer) infoArr[1];
        // Only a task between 1 and 99 percent asks for confirmation; at 0 or on error (-1) or
        // once complete, closing goes straight ahead.
        if (!Boolean.parseBoolean(closeFlag) && completePercent < 100 && completePercent > 0) {
            view.showConfirm(ResManager.loadKDString("导入数据任务尚未完成，现在退出将不会保存已导入的数据，是否继续？",
                            "FSAImportDataFormPlugin_0", "data-fsa-formplugin",
                            new Object[0]), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("callbackClose", this));
            // The flag is set before cancelling so that when confirmCallBack closes the view on
            // Yes, this method lets it through.
            view.getPageCache().put("pageCacheCloseFlag", "true");
            e.setCancel(true);
        } else {
            // The uploaded file is removed unless "btnok" left the task running in the background.
            if (StringUtils.isEmpty(backMark)) {
                removeFile();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent ent) {
        super.confirmCallBack(ent);
        String callBackId = ent.getCallBackId();
        MessageBoxResult boxResult = ent.getResult();
        // Handles the answer to the unfinished-import confirm raised in beforeClosed.
        if ("callbackClose".equalsIgnoreCase(callBackId)) {
            IFormView view = this.getView();
            if (MessageBoxResult.Yes == boxResult) {
                // 停止执行
                String fileInfoModelJson = this.getModel().getValue("stepconfig", 0).toString();
                FSAFileInfoModel fileInfoModel =
                        FSAJSONUtils.cast(fileInfoModelJson, FSAFileInfoModel.class);

                // Writes a stop marker for the file URL with an expiry of 1800, then closes;
                // beforeClosed then lets the close through because the flag is already set.
                cache.put("fsa_stop_" + fileInfoModel.getFileUrl(), "stop", 1800);
                view.close();
            } else {
                // On No, the flag is cleared so a later close attempt asks again.
                view.getPageCache().remove("pageCacheCloseFlag");
            }
        }

    }

    /**
     * 删除临时文件
     */
    private void removeFile() {
        // The file URL comes from the file info JSON in stepconfig row 0.
        String fileInfoModelJson = this.getModel().getValue("stepconfig", 0).toString();
        FSAFileInfoModel fileInfoModel =
                FSAJSONUtils.cast(fileInfoModelJson, FSAFileInfoModel.class);
        // The CSV file reader is used to delete the uploaded file by its URL.
        FSAFileReaderFactory.getFileReader(".csv").removeFile(fileInfoModel.getFileUrl());
    }
}
