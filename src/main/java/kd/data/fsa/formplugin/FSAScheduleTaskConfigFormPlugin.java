/*
 * Backs a form that configures a recurring task and mirrors it into the platform scheduler. The
 * user picks a repeat mode and ticks hour, day, weekday and month checkboxes. propertyChanged
 * turns these into a cron string in "plan" and a text in "txtdesc" through
 * FSAScheduleHelper.scheduleCron. It then rebuilds the "schtasktime" entry of expected fire times,
 * each holding "schtasktimesub" rows for the required dimensions of the chosen "fsa_syncparam"
 * task. Optional batch-parameter JSON fills those rows with members by substituting date
 * placeholders per fire time. On save the checkboxes collapse into comma lists and an "sch_job"
 * and an "sch_schedule" record are written; afterBindData expands the stored lists and cron hours
 * back into checkboxes when the form reopens.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.fsa.common.enums.FSAFilterModeEnum;
import kd.data.fsa.formplugin.util.FSAMemberF7Util;
import kd.data.fsa.olap.OlapServerDimMemberMetaInfo;
import kd.data.fsa.utils.FSABcmDataProvider;
import kd.data.fsa.utils.schedule.FSAScheduleHelper;

/**
 * 计划任务配置单
 */
public class FSAScheduleTaskConfigFormPlugin extends AbstractFormPlugin {

    /**
     * Month flag fields of the "sch_schedule" record; month m maps to index m-1, so buildSchDyo
     * turns a "months" value of "1,12" into "ckjan" and "ckdec".
     */
    private static final String[] CKMONTH = {
            "ckjan",
            "ckfeb",
            "ckmar",
            "ckapr",
            "ckmay",
            "ckjun",
            "ckjul",
            "ckaug",
            "cksep",
            "ckoct",
            "cknov",
            "ckdec"
    };

    /**
     * Weekday flag fields of the schedule record, starting at Sunday, indexed by the 1-based
     * "weeks" values minus one.
     */
    private static final String[] CKWEEK = {
            "cksun",
            "ckmon",
            "cktues",
            "ckwed",
            "ckthur",
            "ckfri",
            "cksat"
    };

    /**
     * Day flag fields for days 1 to 31 only. A 32nd day checkbox exists on the form but has no
     * slot here, which is why buildSchDyo skips the whole day list when it holds "32".
     */
    private static final String[] CKDATE = {
            "ckone",
            "cktwo",
            "ckthree",
            "ckfour",
            "ckfive",
            "cksix",
            "ckseven",
            "ckeight",
            "cknine",
            "ckten",
            "ckeleven",
            "cktwelve",
            "ckthirteen",
            "ckfourteen",
            "ckfifteen",
            "cksixteen",
            "ckseventeen",
            "ckeighteen",
            "cknineteen",
            "cktwenty",
            "cktwentyone",
            "cktwentytwo",
            "cktwentythree",
            "cktwentyfour",
            "cktwentyfive",
            "cktwentysix",
            "cktwentyseven",
            "cktwentyeight",
            "cktwentynine",
            "ckthirty",
            "ckthirtyone"
    };

    /**
     * Keeps "combdorw" in step with the active page of "tabapdateweek": the week page sets "w" and
     * any other page sets "d". The value change then reaches the "combdorw" branch of
     * propertyChanged, which toggles the by-week panel and rebuilds the cron and fire times.
     */
    @Override
    public void initialize() {
        super.initialize();
        Tab tab = this.getControl("tabapdateweek");
        tab.addTabSelectListener(tabSelectEvent -> {
            String key = tabSelectEvent.getTabKey();
            if ("tabweekpage".equals(key)) {
                this.getModel().setValue("combdorw", "w");
            }
            else {
                this.getModel().setValue("combdorw", "d");
            }
        });
    }

    /**
     * Runs for a freshly created data model. Only in add mode does it default the start time to
     * now and apply the repeat-mode layout, which also seeds "repeatmode" with "n" when it is
     * empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 设置灰色
        setTxtDescColor(view);
        FormShowParameter showParams = view.getFormShowParameter();
        OperationStatus status = showParams.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            model.setValue("starttime", new Date());
            adjustByRepeatMode(view, model);
        }
    }

    /**
     * Sets the "fc" style entry of the "txtdesc" control to a light grey, so the generated
     * schedule description reads as derived text.
     */
    private void setTxtDescColor(IFormView view) {
        Map<String, Object> cssMap = new HashMap<>();
        cssMap.put("fc", "#CCCCCC");
        view.updateControlMetadata("txtdesc", cssMap);
    }

    /**
     * Restores the checkbox and panel state from the stored fields when a saved record is bound.
     * It is the reverse of updateCheckedDate plus updateCronInfo on save.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 设置灰色
        setTxtDescColor(view);
        FormShowParameter showParams = view.getFormShowParameter();
        OperationStatus status = showParams.getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            // 编辑状态，来源单据号不可编辑
            view.setEnable(Boolean.FALSE, "number");
        }
        // "enable" is held as a numeric string and mirrored into the integer "enablebox"; a null
        // or non-numeric value makes parseInt throw.
        String enable = (String)model.getValue("enable");
        model.setValue("enablebox", Integer.parseInt(enable));
        // The restore writes are made between beginInit and endInit, as initialisation of the
        // model rather than user edits. This stops them from going through the change handling
        // that would rebuild the cron and the fire-time rows.
        model.beginInit();
        adjustByRepeatMode(view, model);
        adjustByCron(model);
        adjustByDays(model);
        adjustByMonths(model);
        adjustByWeeks(model);
        // A stored week-based choice reopens the week tab, so the visible page matches "combdorw".
        String dayOrWeek = (String)model.getValue("combdorw");
        if ("w".equals(dayOrWeek)) {
            Tab tab = this.getControl("tabapdateweek");
            tab.activeTab("tabweekpage");
        }
        // "comno" and "comweek" are shared storage for an nth-weekday choice. Month mode shows
        // them through the "byweek" pair of controls and year mode through the "bymonth" pair.
        // propertyChanged copies edits of either pair back into these two fields.
        String comNo = (String)model.getValue("comno");
        String comWeek = (String)model.getValue("comweek");
        String repeatMode = (String)model.getValue("repeatmode");
        if ("m".equals(repeatMode) && StringUtils.isNotEmpty(comNo)
                && StringUtils.isNotEmpty(comWeek)) {
            model.setValue("comnobyweek", comNo);
            model.setValue("comweekbyweek", comWeek);
        }
        else if ("y".equals(repeatMode)) {
            view.setVisible(Boolean.TRUE, "comnobymonth", "comweekbymonth");
            model.setValue("comnobymonth", comNo);
            model.setValue("comweekbymonth", comWeek);
        }
        model.endInit();
        // The tab is refreshed after endInit so the restored values appear. Clearing the changed
        // flag keeps the restore from counting as an unsaved edit.
        view.updateView("tabschedule");
        model.setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners cover the task picker text, the batch parameter field and the member
        // field in the sub-entry; item clicks come from the main toolbar.
        this.addClickListeners("tasktext", "batchparam", "dimmember");
        this.addItemClickListeners("tbmain");
    }

    /**
     * Dispatches clicks on the three fields registered in registerListener; each opens a dialog
     * whose answer returns through confirmCallBack or closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (key) {
            case "tasktext":
                // Switching task discards batch parameters, so the user confirms first when a
                // batch JSON is present; "callbackTaskClick" reopens the picker in
                // confirmCallBack.
                String paramJson = (String)model.getValue("batchparamjson_tag", 0);
                if (StringUtils.isNotEmpty(paramJson)) {
                    view.showConfirm(ResManager.loadKDString("切换任务后会清空批量必填参数的配置内容，请确认是否继续切换。", "FSAScheduleTaskConfigFormPlugin_10", "data-fsa-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("callbackTaskClick", this));
                }
                else {
                    showTaskSelect(view);
                }
                break;
            case "batchparam":
                // Batch parameters need fire times to apply to, and at least one
                // required-dimension row under the current fire time. Otherwise only a tip is
                // shown.
                int cnt = model.getEntryRowCount("schtasktime");
                if (cnt <= 0) {
                    view.showTipNotification(ResManager.loadKDString("请先配置执行时间。", "FSAScheduleTaskConfigFormPlugin_2", "data-fsa-formplugin"));
                }
                else {
                    cnt = model.getEntryRowCount("schtasktimesub");
                    if (cnt <= 0) {
                        view.showTipNotification(ResManager.loadKDString("没有每次必填参数，无需配置。", "FSAScheduleTaskConfigFormPlugin_3", "data-fsa-formplugin"));
                    }
                    else {
                        showBatchCreateParam(view, model);
                    }
                }
                break;
            case "dimmember":
                // Opens the member picker for the current sub-entry row; the task id must parse as
                // a long. The choice comes back as "closeCallbackSelectMember".
                FSAMemberF7Util.memberF7(this, model.getEntryCurrentRowIndex("schtasktimesub"), model,
                        Long.parseLong((String)model.getValue("taskid", 0)));
                break;
            default:
                break;
        }
    }

    /**
     * 展示自定义配置任务
     * @param view IFormView
     */
    private void showTaskSelect(IFormView view) {
        // Opens a modal single-select lookup over "fsa_syncparam" records with source type
        // "bcmParamSource", enabled flag '1' and a table number other than a single space. The
        // picked row returns to closedCallBack under "closeCallbackTaskText", bound by this
        // plugin's class name.
        ListShowParameter listShowParameter = new ListShowParameter();
        ListFilterParameter filterParam = listShowParameter.getListFilterParameter();
        filterParam.getQFilters().add(new QFilter("datasrctype", "=", "bcmParamSource")
                // 启用
                .and("enable", "=", '1')
                .and("tablenumber", "!=", ' '));
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setBillFormId("fsa_syncparam");
        listShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "closeCallbackTaskText"));
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        view.showForm(listShowParameter);
    }

    /**
     * 展示批量创建参数值界面
     * @param view IFormView
     * @param model IDataModel
     */
    private void showBatchCreateParam(IFormView view, IDataModel model) {
        // Opens the batch-parameter dialog and passes the task id, the timing settings and any
        // existing batch JSON as custom parameters. Both times use the "yyyy-MM-dd HH:mm:ss"
        // pattern, and the end time is sent only when set. The result returns as
        // "closeCallbackBatchParam".
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fsa_batchcreateparam");
        // 设置传递参数
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        parameter.setCustomParam("syncparam_id", model.getValue("taskid", 0));
        parameter.setCustomParam("starttime", sdf.format((Date)model.getValue("starttime")));
        Date endTime = (Date)model.getValue("endtime");
        if (endTime != null) {
            parameter.setCustomParam("endtime", sdf.format(endTime));
        }
        parameter.setCustomParam("repeatmode", model.getValue("repeatmode"));
        parameter.setCustomParam("cyclenum", model.getValue("cyclenum"));
        parameter.setCustomParam("batchparamjson_tag", model.getValue("batchparamjson_tag", 0));
        parameter.setCloseCallBack(new CloseCallBack(this, "closeCallbackBatchParam"));
        view.showForm(parameter);
    }

    /**
     * Only a Yes answer to the task-switch confirmation reopens the lookup. The batch data is
     * cleared later, when the new "taskid" value reaches propertyChanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IFormView view = this.getView();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes == messageBoxResult
                && "callbackTaskClick".equalsIgnoreCase(actionId)) {
            showTaskSelect(view);
        }
    }

    /**
     * Receives results of the three dialogs opened by this form, keyed by the action id given to
     * each CloseCallBack.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        IDataModel model = this.getModel();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (key) {
            case "closeCallbackTaskText":
                // Only the first selected row is used, since the lookup is single-select. Writing
                // "taskid" triggers the "taskid" branch of propertyChanged, which clears batch
                // parameters and rebuilds the required-dimension rows.
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
                if (selectedRows == null || selectedRows.isEmpty()) {
                    return;
                }
                model.setValue("tasktext", selectedRows.get(0).getName(), 0);
                model.setValue("taskid", selectedRows.get(0).getPrimaryKeyValue(), 0);
                break;
            case "closeCallbackSelectMember":
                // A null result means the picker was closed without a choice, and the row is left
                // unchanged.
                Set<OlapServerDimMemberMetaInfo> resultSet = (Set<OlapServerDimMemberMetaInfo>)returnData;
                if (resultSet == null) {
                    return;
                }
                // Each member is stored as an array of name, number, id and long number in the
                // hidden JSON field. The names, joined by commas, form the visible text.
                List<Object[]> memberJsonList = new ArrayList<>(resultSet.size());
                List<String> memberNameList = new ArrayList<>(resultSet.size());
                for (OlapServerDimMemberMetaInfo info : resultSet) {
                    String name = info.getName();
                    Object[] memberArr = new Object[]{name, info.getNumber(),
                            info.getId(), info.getLongNumber()};
                    memberJsonList.add(memberArr);
                    memberNameList.add(name);
                }
                int curIdx = model.getEntryCurrentRowIndex("schtasktimesub");
                model.setValue("memberjson_tag", JSON.toJSONString(memberJsonList), curIdx);
                String dimMem = String.join(",", memberNameList);
                // Text over 100 characters is cut to its first 96 plus "...", so the stored
                // display value is at most 99 characters long.
                dimMem = dimMem.length() > 100 ? dimMem.substring(0, 96) + "..." : dimMem;
                model.setValue("dimmember", dimMem, curIdx);
                break;
            case "closeCallbackBatchParam":
                // An empty return keeps the previous batch JSON. A non-empty one is written to row
                // 0 and reaches the "batchparamjson_tag" branch of propertyChanged, which refills
                // members for every fire time.
                String paramJson = (String)returnData;
                if (StringUtils.isNotEmpty(paramJson)) {
                    model.setValue("batchparamjson_tag", paramJson, 0);
                    model.setValue("batchparam", ResManager.loadKDString("已填写", "FSAScheduleTaskConfigFormPlugin_0", "data-fsa-formplugin"), 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * On "save", validation runs first and cancels the operation on failure. Otherwise the
     * checkbox lists are collapsed before building records, because buildSchDyo reads "days",
     * "weeks" and "months". The job is saved before the schedule, since the schedule entry links
     * to the job id, and the schedule id is kept in "schid" for later edits.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if ("save".equals(operateKey)) {
            if (!checkData(view, model)) {
                args.setCancel(true);
                return;
            }
            // 更新有日、月、周选择控件的选中数据
            updateCheckedDate(model);
            DynamicObject jobDyo = buildJobDyo(view, model);
            String jobId = FSAScheduleHelper.saveOrUpdate(jobDyo);
            DynamicObject schDyo = buildSchDyo(view, model, jobId);
            String schId = FSAScheduleHelper.saveOrUpdate(schDyo);
            model.setValue("schid", schId);
        }
    }

    /**
     * Returns false, with a tip, on a start not before the end time or on a missing task. Sub-rows
     * without members only produce a warning and never block the save.
     */
    private boolean checkData(IFormView view, IDataModel model) {
        // 开始时间应该小于失效时间
        Date startTime = (Date)model.getValue("starttime");
        Date endTime = (Date)model.getValue("endtime");
        // The end time is optional; when present, equal start and end also fail, because compareTo
        // returning 0 is rejected.
        if (endTime != null && startTime.compareTo(endTime) >= 0) {
            view.showTipNotification(ResManager.loadKDString("开始时间不能晚于失效时间。", "FSAScheduleTaskConfigFormPlugin_8", "data-fsa-formplugin"));
            return false;
        }
        String taskId = (String)model.getValue("taskid");
        if (StringUtils.isEmpty(taskId)) {
            view.showTipNotification(ResManager.loadKDString("请完善执行任务信息。", "FSAScheduleTaskConfigFormPlugin_9", "data-fsa-formplugin"));
            return false;
        }
        // 检查执行时间子分录是否配置了维度成员参数，如果没有配置弹窗提示
        int schTaskTimeCnt = model.getEntryRowCount("schtasktime");
        if (schTaskTimeCnt > 0) {
            Set<Integer> missingMemberRows = new LinkedHashSet<>(schTaskTimeCnt);
            outside:
            for (int i = 0; i < schTaskTimeCnt; i++) {
                model.setEntryCurrentRowIndex("schtasktime", i);
                DynamicObjectCollection memberEnt = model.getEntryEntity("schtasktimesub");
                if (memberEnt != null && !memberEnt.isEmpty()) {
                    for (DynamicObject memberDyo : memberEnt) {
                        if (StringUtils.isEmpty(memberDyo.getString("memberjson_tag"))) {
                            missingMemberRows.add(i + 1);
                            continue outside;
                        }
                    }
                }
            }
            // 恢复焦点
            model.setEntryCurrentRowIndex("schtasktime", 0);
            if (!missingMemberRows.isEmpty()) {
                view.showMessage(String.format(ResManager.loadKDString("第%s行预计执行时间存在维度没有选择成员，后续该预计执行时间将无法进行正常取数，请及时完善。", "FSAScheduleTaskConfigFormPlugin_1", "data-fsa-formplugin"), JSON.toJSONString(missingMemberRows)));
            }
        }
        String repeatMode = (String)model.getValue("repeatmode");
        // "n" mode forces the stored plan to "n".
        if ("n".equals(repeatMode)) {
            model.setValue("plan", "n");
        }
        return true;
    }

    /**
     * In add mode a new "sch_job" is created; otherwise the job is found through the first entry
     * row of the saved schedule named by "schid". Fields are then overwritten in both cases.
     */
    private DynamicObject buildJobDyo(IFormView view, IDataModel model) {
        FormShowParameter showParams = view.getFormShowParameter();
        DynamicObject jobDyo;
        OperationStatus status = showParams.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            jobDyo = BusinessDataServiceHelper.newDynamicObject("sch_job");
        }
        else {
            String schId = (String)model.getValue("schid");
            DynamicObject schDyo = BusinessDataServiceHelper.loadSingleFromCache(schId, "sch_schedule");
            DynamicObjectCollection entry = schDyo.getDynamicObjectCollection("entryentity");
            Object jobId = entry.get(0).get("jobnumber_id");
            jobDyo = BusinessDataServiceHelper.loadSingle(jobId, "sch_job");
        }
        Object configNum = model.getValue("number");
        // The job number is the normalised config number with "_SKDP_S" turned into "_SKDJ_S".
        // Config number "abc" gives job "fsa_abc_SKDJ_S", while the schedule gets
        // "fsa_abc_SKDP_S".
        String number = addNumberPrefixAndSuffix((String)configNum);
        number = number.replaceAll("_SKDP_S", "_SKDJ_S");
        jobDyo.set("number", number);
        jobDyo.set("name", model.getValue("name"));
        jobDyo.set("jobtype", "BIZ");
        jobDyo.set("taskclassname_id", "23LUOZ1C6OVR");
        // The config number reaches the job twice: in the JSON "params" map and as the single
        // mandatory row of the parameter entry.
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("schTaskConfigNumber", configNum);
        jobDyo.set("params", JSON.toJSONString(paramMap));
        jobDyo.set("classname", "kd.data.fsa.formplugin.task.FSAScheduleDefineConfigTask");
        jobDyo.set("status", model.getValue("enable"));
        jobDyo.set("runmode", "0");
        jobDyo.set("timeout", "0");
        jobDyo.set("retrytime", "0");
        jobDyo.set("strategy", "1");
        jobDyo.set("runconcurrent", "1");
        jobDyo.set("canstop", "0");
        jobDyo.set("runbyuser_id", 13466739L);
        // Clearing the entry first keeps exactly one parameter row when an existing job is
        // updated.
        DynamicObjectCollection entry = jobDyo.getDynamicObjectCollection("entryentity");
        entry.clear();
        DynamicObject entryDyo = new DynamicObject(entry.getDynamicObjectType());
        entryDyo.set("paramname", "schTaskConfigNumber");
        entryDyo.set("must", "1");
        entryDyo.set("paramtype", "0");
        entryDyo.set("paramvalue", configNum);
        entry.add(entryDyo);
        return jobDyo;
    }

    /**
     * Loads or creates the "sch_schedule" record the same way as buildJobDyo, then copies timing,
     * notification and recurrence settings from the form.
     */
    private DynamicObject buildSchDyo(IFormView view, IDataModel model, String jobId) {
        FormShowParameter showParams = view.getFormShowParameter();
        DynamicObject schDyo;
        OperationStatus status = showParams.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            schDyo = BusinessDataServiceHelper.newDynamicObject("sch_schedule");
        }
        else {
            String schId = (String)model.getValue("schid");
            schDyo = BusinessDataServiceHelper.loadSingle(schId, "sch_schedule");
        }
        String number = addNumberPrefixAndSuffix((String)model.getValue("number"));
        schDyo.set("number", number);
        schDyo.set("name", model.getValue("name"));
        schDyo.set("starttime", model.getValue("starttime"));
        schDyo.set("endtime", model.getValue("endtime"));
        schDyo.set("txthost", FSAScheduleHelper.getHostIpAddress());
        schDyo.set("status", model.getValue("enable"));
        // The job link entry is replaced only when a job id is given, leaving exactly one row that
        // points to it.
        if (jobId != null) {
            schDyo.set("job_id", jobId);
            DynamicObjectCollection entry = schDyo.getDynamicObjectCollection("entryentity");
            entry.clear();
            DynamicObject entryDyo = new DynamicObject(entry.getDynamicObjectType());
            entryDyo.set("jobnumber_id", jobId);
            entry.add(entryDyo);
        }
        // 设置提醒
        schDyo.set("sfailnotify", model.getValue("sfailnotify"));
        schDyo.set("ssuccessnotify", model.getValue("ssuccessnotify"));
        schDyo.set("stimeout", model.getValue("stimeout"));
        schDyo.set("snotifytype", model.getValue("snotifytype"));
        schDyo.set("msgreceiver_id", model.getValue("msgreceiver_id"));
        schDyo.set("smsgcontent", model.getValue("smsgcontent"));

        schDyo.set("txtdesc", model.getValue("txtdesc"));
        String repeatMode = (String)model.getValue("repeatmode");
        // Quarter mode is stored in the schedule record as "def"; the other modes keep their code.
        schDyo.set("repeatmode", "q".equals(repeatMode) ? "def" : repeatMode);
        schDyo.set("cyclenum", model.getValue("cyclenum"));
        // Only element 1 of the array returned by the helper for the current plan is stored.
        schDyo.set("plan", FSAScheduleHelper.setCycleNumSingleAndGetIdx((String)model.getValue("plan"))[1]);
        schDyo.set("combdorw", model.getValue("combdorw"));
        schDyo.set("ckbyweek", model.getValue("ckbyweek")); // 是否按周
        schDyo.set("comno", model.getValue("comno"));
        schDyo.set("comweek", model.getValue("comweek"));
        String days = (String)model.getValue("days");
        String weeks = (String)model.getValue("weeks");
        String months = (String)model.getValue("months");
        // 先清除已有的日、周、月标记，取消勾选的不再保留
        Stream.of(CKDATE, CKWEEK, CKMONTH).flatMap(Arrays::stream).forEach(ck -> schDyo.set(ck, "0"));
        // "32" can appear as a substring only when day 32 itself is listed, since values are
        // comma-separated. In that case no day flag is set at all.
        if (StringUtils.isNotEmpty(days) && !days.contains("32")) {
            String[] dayArr = days.split(",");
            for (String day : dayArr) {
                schDyo.set(CKDATE[Integer.parseInt(day) - 1], "1");
            }
        }
        if (StringUtils.isNotEmpty(weeks)) {
            String[] weekArr = weeks.split(",");
            // Values are 1-based: "1,3,5" sets CKWEEK[0], [2] and [4], that is "cksun", "cktues"
            // and "ckthur".
            for (String week : weekArr) {
                schDyo.set(CKWEEK[Integer.parseInt(week) - 1], "1");
            }
        }
        if (StringUtils.isNotEmpty(months)) {
            String[] monthArr = months.split(",");
            // Example: months "3,6" set "ckmar" and "ckjun".
            for (String month : monthArr) {
                schDyo.set(CKMONTH[Integer.parseInt(month) - 1], "1");
            }
        }
        return schDyo;
    }

    /**
     * Normalises a config number to start with "fsa_" and end with "_SKDP_S" and is idempotent.
     * "abc" becomes "fsa_abc_SKDP_S", "fsa_x_SKDP" becomes "fsa_x_SKDP_S", and an already complete
     * number is returned unchanged. A null number throws.
     */
    private String addNumberPrefixAndSuffix(String number) {
        if (!number.startsWith("fsa_")) {
            number = "fsa_" + number;
        }
        if (!number.endsWith("_SKDP_S")) {
            if (number.endsWith("_SKDP")) {
                number = number + "_S";
            }
            else {
                number = number + "_SKDP_S";
            }
        }
        return number;
    }

    /**
     * Collapses the checkboxes of the current mode into one comma list and clears the other two
     * lists. Week mode reads week1 to week7. Month and quarter modes read day1 to day32 only when
     * "combdorw" is "d". Year mode reads mon1 to mon12, and any other case leaves all three lists
     * null.
     */
    private void updateCheckedDate(IDataModel model) {
        String repeatMode = (String)model.getValue("repeatmode");
        if ("w".equals(repeatMode)) {
            StringBuilder weekBuilder = new StringBuilder();
            for (int w = 1; w < 8; w++) {
                String weekKey = "week" + w;
                boolean checked = (boolean)model.getValue(weekKey);
                if (checked) {
                    // A trailing comma is appended after each value and cut off below. With week1
                    // and week3 ticked the result is "1,3"; with none ticked the field becomes
                    // null instead of an empty string.
                    weekBuilder.append(w).append(',');
                }
            }
            model.setValue("days", null);
            model.setValue("months", null);
            model.setValue("weeks",
                    weekBuilder.length() > 0 ? weekBuilder.substring(0, weekBuilder.length() - 1) : null);
        }
        else if (("m".equals(repeatMode) || "q".equals(repeatMode))
                && "d".equals(model.getValue("combdorw"))) {
            StringBuilder dayBuilder = new StringBuilder();
            for (int d = 1; d < 33; d++) {
                String dayKey = "day" + d;
                boolean checked = (boolean)model.getValue(dayKey);
                if (checked) {
                    dayBuilder.append(d).append(',');
                }
            }
            model.setValue("days",
                    dayBuilder.length() > 0 ? dayBuilder.substring(0, dayBuilder.length() - 1) : null);
            model.setValue("months", null);
            model.setValue("weeks", null);
        }
        else if ("y".equals(repeatMode)) {
            StringBuilder monthBuilder = new StringBuilder();
            for (int m = 1; m < 13; m++) {
                String monthKey = "mon" + m;
                boolean checked = (boolean)model.getValue(monthKey);
                if (checked) {
                    monthBuilder.append(m).append(',');
                }
            }
            model.setValue("days", null);
            model.setValue("months",
                    monthBuilder.length() > 0 ? monthBuilder.substring(0, monthBuilder.length() - 1) : null);
            model.setValue("weeks", null);
        }
        else {
            model.setValue("days", null);
            model.setValue("months", null);
            model.setValue("weeks", null);
        }
    }

    /**
     * Central change handler. Each branch may set changeCronFlag; when the flag is set at the end,
     * the cron and text are recomputed and the fire-time entry is rebuilt from scratch, discarding
     * member choices.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is read, for both the new and the old value.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Read after the change, so in the "repeatmode" branch this already holds the new mode.
        String repeatMode = (String)model.getValue("repeatmode");
        boolean changeCronFlag = false;
        switch (propertyName) {
            case "repeatmode":
                adjustByRepeatMode(view, model);
                changeCronFlag = true;
                break;
            case "combdorw":
                adjustByDayOrWeek(view, model);
                changeCronFlag = true;
                break;
            case "starttime":
            case "endtime":
                changeCronFlag = true;
                break;
            case "days":
            case "weeks":
            case "months":
                // 保存时由复选框汇总写入，不重算执行时间，已选的成员保留
                return;
            case "plan":
                // Only custom mode treats "plan" as user input. An invalid cron is reverted to the
                // old value and nothing is rebuilt. In other modes "plan" is written by
                // updateCronInfo and causes no rebuild here.
                if ("def".equals(repeatMode)) {
                    // 前端校验cron的正确性
                    if (!FSAScheduleHelper.checkCron((String)model.getValue("plan"))) {
                        view.showTipNotification(ResManager.loadKDString("\"cron表达式\"设置错误，请修改。", "FSAScheduleTaskConfigFormPlugin_7", "data-fsa-formplugin"));
                        model.setValue("plan", oldValue);
                        return;
                    }
                    changeCronFlag = true;
                }
                break;
            case "cyclenum":
                // Modes that fix or ignore the cycle number skip the rebuild. Hours cap at 23,
                // days at 31 and months at 12. Entering 40 in hour mode shows a tip and writes 23.
                // That write comes back through this branch, passes the cap and rebuilds. Minute
                // mode has no cap.
                if ("n".equals(repeatMode) || "w".equals(repeatMode) || "q".equals(repeatMode)
                        || "y".equals(repeatMode) || "def".equals(repeatMode)) {
                    break;
                }
                else if ("h".equals(repeatMode) && (int)newValue > 23) {
                    view.showTipNotification(ResManager.loadKDString("周期为小时，最多只能每23小时重复。", "FSAScheduleTaskConfigFormPlugin_4", "data-fsa-formplugin"));
                    model.setValue("cyclenum", 23);
                    return;
                }
                else if ("d".equals(repeatMode) && (int)newValue > 31) {
                    view.showTipNotification(ResManager.loadKDString("周期为天，最多只能每31天重复。", "FSAScheduleTaskConfigFormPlugin_5", "data-fsa-formplugin"));
                    model.setValue("cyclenum", 31);
                    return;
                }
                else if ("m".equals(repeatMode) && (int)newValue > 12) {
                    view.showTipNotification(ResManager.loadKDString("周期为月，最多只能每12月重复。", "FSAScheduleTaskConfigFormPlugin_6", "data-fsa-formplugin"));
                    model.setValue("cyclenum", 12);
                    return;
                }
                else {
                    changeCronFlag = true;
                    break;
                }
            case "tasktext":
                // The task text cannot be cleared by editing; an empty value is replaced by the
                // previous text.
                if (StringUtils.isEmpty((String)newValue)) {
                    model.setValue("tasktext", oldValue);
                }
                return;
            case "taskid":
                // The page-cache mark is set before the batch fields are cleared. It tells the
                // "batchparamjson_tag" branch to skip one member refill, since the sub-rows are
                // rebuilt from the new task right after.
                String paramJson = (String)model.getValue("batchparamjson_tag", 0);
                if (StringUtils.isNotEmpty(paramJson)) {
                    view.getPageCache().put("pageCacheParamJsonMark", "true");
                    model.setValue("batchparam", null, 0);
                    model.setValue("batchparamjson_tag", null, 0);
                }
                updateSchTaskTimeSubByTaskId(view, model);
                break;
            case "dimmember":
                // 维度成员选项被删除，同时更新当前的维度成员隐藏域
                if (StringUtils.isEmpty((String)newValue)) {
                    model.setValue("memberjson_tag", null, model.getEntryCurrentRowIndex("schtasktimesub"));
                }
                break;
            case "batchparamjson_tag":
                // The mark is consumed once and then removed, so later batch JSON changes refill
                // members again.
                if (StringUtils.isNotEmpty(view.getPageCache().get("pageCacheParamJsonMark"))) {
                    view.getPageCache().remove("pageCacheParamJsonMark");
                    return;
                }
                updateSchTaskTimeSubByParamJson(view, model);
                break;
            case "batchparam":
                // Clearing the visible batch text also clears the JSON. That routes through the
                // "batchparamjson_tag" branch, which falls back to plain rows from the task.
                if (StringUtils.isEmpty((String)newValue)) {
                    model.setValue("batchparamjson_tag", null, 0);
                }
                break;
            default:
                break;
        }
        // Syncs either nth-weekday control pair into "comno" and "comweek". For "comnobyweek" the
        // first replace leaves the name unchanged, so "comno" gets its value. The second replace
        // yields "comweekbyweek", so "comweek" takes the partner value. The rebuild flag is
        // overwritten and is set only when both parts are filled.
        if (propertyName.startsWith("comnoby") || propertyName.startsWith("comweekby")) {
            model.setValue("comno", model.getValue(propertyName.replace("comweek", "comno")));
            model.setValue("comweek", model.getValue(propertyName.replace("comno", "comweek")));
            String comNo = (String)model.getValue("comno");
            String comWeek = (String)model.getValue("comweek");
            // In year mode the by-week flag follows whether both parts are filled; month mode
            // relies on "combdorw" instead.
            if (propertyName.endsWith("bymonth")) {
                model.setValue("ckbyweek", StringUtils.isNotEmpty(comNo) && StringUtils.isNotEmpty(comWeek));
            }
            changeCronFlag = StringUtils.isNotEmpty(comNo) && StringUtils.isNotEmpty(comWeek);
        }
        // "day" and "week" cover day1 to day32 and week1 to week7.
        if (propertyName.startsWith("day") || propertyName.startsWith("week")
                || propertyName.startsWith("ckhour_")) {
            changeCronFlag = true;
        }
        // Catches mon1 to mon12 ("months" already returned). The nth-weekday controls for year
        // mode are shown only while at least one month is ticked.
        if (propertyName.startsWith("mon")) {
            boolean isMonth = false;
            for (int m = 1; m < 13; m++) {
                String monKey = "mon" + m;
                boolean checked = (boolean)model.getValue(monKey);
                if (checked) {
                    isMonth = true;
                    break;
                }
            }
            view.setVisible(isMonth, "comnobymonth", "comweekbymonth");
            changeCronFlag = true;
        }
        if (changeCronFlag) {
            updateCronInfo(model);
            updateSchTaskTimeEntry(view, model);
        }
    }

    /**
     * Rebuilds the fire-time entry. The old rows are deleted, then the helper is asked for dates
     * from the adjusted start to the end time, with 100 and the cycle number as arguments. When no
     * date comes back the entry simply stays empty.
     */
    private void updateSchTaskTimeEntry(IFormView view, IDataModel model) {
        model.deleteEntryData("schtasktime");
        view.updateView("schtasktimesub");
        String cron = (String)model.getValue("plan");
        Date endTime = (Date)model.getValue("endtime");
        Calendar startTime = FSAScheduleHelper.getStartTime((Date)model.getValue("starttime"));
        List<Date> dates = FSAScheduleHelper.computeFireTimesDate(cron,
                startTime.getTime(), endTime, 100, (Integer)model.getValue("cyclenum"));
        if (!dates.isEmpty()) {
            AbstractFormDataModel abstractModel = (AbstractFormDataModel)model;
            // 添加新行的相关行名称及值
            abstractModel.beginInit();
            // All dates are written as rows in one batch inside beginInit and endInit; the view
            // refresh below is needed for them to appear.
            TableValueSetter tvs = new TableValueSetter();
            tvs.addField("schtime");
            for (Date date : dates) {
                tvs.addRow(new Object[]{date});
            }
            abstractModel.batchCreateNewEntryRow("schtasktime", tvs);
            abstractModel.endInit();
            // 必须要刷新view
            view.updateView("schtasktime");
            // New rows start without required-dimension rows, so these are rebuilt from the task.
            // When batch JSON exists, members are then derived again for each new date.
            updateSchTaskTimeSubByTaskId(view, model);
            // 已经修改了执行时间，就要联动了批量必填参数变化
            String paramJson = (String)model.getValue("batchparamjson_tag", 0);
            if (StringUtils.isNotEmpty(paramJson)) {
                updateSchTaskTimeSubByParamJson(view, model);
            }
        }
    }

    /**
     * 更新执行时间子分录中的必填参数
     * @param view IFormView
     * @param model IDataModel
     */
    private void updateSchTaskTimeSubByTaskId(IFormView view, IDataModel model) {
        // Replaces the sub-rows of every fire time with one row per required dimension of the
        // selected task. Dimension name, number and source number come from the task's "dimentry"
        // rows whose filter mode equals the required code. Nothing happens without fire times or a
        // task id.
        int schTaskTimeCnt = model.getEntryRowCount("schtasktime");
        if (schTaskTimeCnt > 0) {
            String id = (String)model.getValue("taskid", 0);
            if (StringUtils.isEmpty(id)) {
                return;
            }
            // 自定义分析任务，需要选择该任务下的必填参数成员
            DynamicObject syncParamDyo = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id), "fsa_syncparam");
            DynamicObjectCollection dimEntryCol = syncParamDyo.getDynamicObjectCollection("dimentry");
            List<DynamicObject> requiredDimList = new ArrayList<>(4);
            for (DynamicObject dim : dimEntryCol) {
                if (FSAFilterModeEnum.REQUIRED.getCodeString().equals(dim.getString("filtermode"))) {
                    requiredDimList.add(dim);
                }
            }
            // Rows are visited from last to first, so row 0 is left current when the loop ends.
            // Rebuilt sub-rows carry no member JSON.
            for (int i = schTaskTimeCnt - 1; i >= 0; i--) {
                model.setEntryCurrentRowIndex("schtasktime", i);
                model.deleteEntryData("schtasktimesub");
                if (!requiredDimList.isEmpty()) {
                    AbstractFormDataModel abstractModel = (AbstractFormDataModel)model;
                    // 添加新行的相关行名称及值
                    abstractModel.beginInit();
                    TableValueSetter tvs = new TableValueSetter();
                    tvs.addField("dimname");
                    tvs.addField("dimnumber");
                    tvs.addField("srcnumber");
                    for (DynamicObject dim : requiredDimList) {
                        tvs.addRow(new Object[]{dim.getString("dimname"), dim.getString("dimnumber"), dim.getString("olddimnumber")});
                    }
                    abstractModel.batchCreateNewEntryRow("schtasktimesub", tvs);
                    abstractModel.endInit();
                    view.updateView("schtasktimesub");
                }
            }
        }
    }

    /**
     * 更新执行时间子分录中的必填参数及成员——不使用批量新增行，使用批量赋值
     * @param view IFormView
     * @param model IDataModel
     */
    private void updateSchTaskTimeSubByParamJson(IFormView view, IDataModel model) {
        // Fills the member fields of every existing sub-row from the batch JSON instead of
        // creating rows. An empty JSON falls back to plain rows from the task, which drops derived
        // members.
        String paramJson = (String)model.getValue("batchparamjson_tag", 0);
        String repeatMode = (String)model.getValue("repeatmode");
        // 如果取消则要使用原来的成员配置还原数据
        if (StringUtils.isEmpty(paramJson)) {
            updateSchTaskTimeSubByTaskId(view, model);
            return;
        }
        // 使用必填参数配置刷新执行时间子分录的选择成员的隐藏字段、显示成员名称字段
        // 必填参数配置的数据结果(格式如下)：{"dateoffset":0,"financemodel":["{yyyy}-{mm}"],"firmdpt":["kdtest0"]}
        Map<String, Object> paramMap = JSON.parseObject(paramJson, new TypeReference<Map<String, Object>>() {});
        // 获取全局偏差时间，用来和将要补丁的必填参数匹配
        Integer dateOffset = (Integer)paramMap.get("dateoffset");
        // 查询所有必填维度对应的数据
        int cnt = model.getEntryRowCount("schtasktimesub");
        Map<String, Map<String, OlapServerDimMemberMetaInfo>> dimMemberMap = new HashMap<>(cnt);
        Map<String, Long> idMap = FSAMemberF7Util.getModuleIdAndViewId(Long.parseLong((String)model.getValue("taskid", 0)));
        Long moduleId = idMap.get("moduleId");
        Long viewId = idMap.get("OrgView");
        List<Object[]> memberJsonList = new ArrayList<>(8);
        List<String> memberNameList = new ArrayList<>(8);
        // Members of each dimension are loaded once through its source number and keyed by
        // dimension number, so every fire time reuses them.
        for (int i = 0; i < cnt; i++) {
            String dimSrcNumber = (String)model.getValue("srcnumber", i);
            String dimNumber = (String)model.getValue("dimnumber", i);
            Map<String, OlapServerDimMemberMetaInfo> memberMap = FSABcmDataProvider.loadDimensionMembers(
                    moduleId, viewId, dimSrcNumber, null, null, true);
            dimMemberMap.put(dimNumber, memberMap);
        }
        // 对每一行预计执行时间进行处理
        int schTaskTimeCnt = model.getEntryRowCount("schtasktime");
        for (int i = schTaskTimeCnt - 1; i >= 0; i--) {
            model.setEntryCurrentRowIndex("schtasktime", i);
            Date schTime = (Date)model.getValue("schtime", i);
            // Placeholders are resolved against the fire time moved by the offset in units of the
            // repeat mode.
            Calendar cal = getOffsetDate(dateOffset, schTime, repeatMode);
            // 第i行预计执行数据覆盖清空
            for (int j = 0; j < cnt; j++) {
                memberJsonList.clear();
                memberNameList.clear();
                String dimNumber = (String)model.getValue("dimnumber", j);
                JSONArray jsonArray = (JSONArray)paramMap.get(dimNumber);
                // 目前只支持选成员，如果未来扩展为层级，就请处理层级
                Object[] paramArr = jsonArray.toArray();
                // 一般这里是1-2个参数
                Set<String> paramSet = patchParam(cal, ((String)(StringUtils.isNotEmpty((String)paramArr[0])
                        ? paramArr[0] + (StringUtils.isNotEmpty((String)paramArr[1]) ? "," + paramArr[1] : "")
                        : paramArr[1])).split(","));
                // 根据参数匹配维度成员
                Map<String, OlapServerDimMemberMetaInfo> memberMap = dimMemberMap.get(dimNumber);
                for (OlapServerDimMemberMetaInfo info : memberMap.values()) {
                    String name = info.getName();
                    String number = info.getNumber();
                    // 名称和编码都校验
                    if (paramSet.contains(name.toLowerCase(Locale.ENGLISH))
                            || paramSet.contains(number.toLowerCase(Locale.ENGLISH))) {
                        Object[] memberArr = new Object[]{name, number, info.getId(), info.getLongNumber()};
                        memberJsonList.add(memberArr);
                        memberNameList.add(name);
                    }
                }
                // 更新成员的显示字段、隐藏域
                model.setValue("memberjson_tag", JSON.toJSONString(memberJsonList), j);
                String dimMem = String.join(",", memberNameList);
                dimMem = dimMem.length() > 100 ? dimMem.substring(0, 96) + "..." : dimMem;
                model.setValue("dimmember", dimMem, j);
            }
        }
    }

    /**
     * Shifts the fire time by dateOffset units of the repeat mode. Quarter mode moves by three
     * months, so an offset of -1 moves a May fire time to February. Custom mode adds the offset to
     * each of year, month, day, hour, minute and second. Zero, "n" and unknown modes return the
     * time unchanged.
     */
    public Calendar getOffsetDate(Integer dateOffset, Date schTime, String repeatMode) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(schTime);
        if (dateOffset == 0) {
            return cal;
        }
        // 周期单位 mi-分钟，h-小时，d-天，w-周，m-月，q-季度，y-年，def-自定义
        switch (repeatMode) {
            case "mi":
                cal.add(Calendar.MINUTE, dateOffset);
                break;
            case "h":
                cal.add(Calendar.HOUR_OF_DAY, dateOffset);
                break;
            case "d":
                cal.add(Calendar.DATE, dateOffset);
                break;
            case "w":
                // Calendar.add on WEEK_OF_MONTH moves by whole weeks, the same as adding seven
                // days each.
                cal.add(Calendar.WEEK_OF_MONTH, dateOffset);
                break;
            case "m":
                cal.add(Calendar.MONTH, dateOffset);
                break;
            case "q":
                cal.add(Calendar.MONTH, dateOffset * 3);
                break;
            case "y":
                cal.add(Calendar.YEAR, dateOffset);
                break;
            case "def":
                cal.add(Calendar.YEAR, dateOffset);
                cal.add(Calendar.MONTH, dateOffset);
                cal.add(Calendar.DATE, dateOffset);
                cal.add(Calendar.HOUR_OF_DAY, dateOffset);
                cal.add(Calendar.MINUTE, dateOffset);
                cal.add(Calendar.SECOND, dateOffset);
                break;
            default:
                break;
        }
        return cal;
    }

    /**
     * Resolves date placeholders in each pattern twice, zero-padded and plain, and returns both
     * forms. For a fire time in March, "{mm}" yields both "03" and "3", so member names in either
     * style can match. A pattern without placeholders adds one entry, since both forms are equal.
     */
    private Set<String> patchParam(Calendar cal, String... dimStr) {
        // Maps the zero-based Calendar month to its quarter: index 7, August, gives 3.
        int[] monthQuarterArr = {1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4};
        Set<String> result = new HashSet<>(dimStr.length);
        for (String str : dimStr) {
            // 补丁
            String paddedParam = str.toLowerCase(Locale.ENGLISH)
                    .replaceAll("\\{yyyy}", String.valueOf(cal.get(Calendar.YEAR)))
                    .replaceAll("\\{qq}", String.format("%02d", monthQuarterArr[cal.get(Calendar.MONTH)]))
                    .replaceAll("\\{mm}", String.format("%02d", cal.get(Calendar.MONTH) + 1))
                    .replaceAll("\\{dd}", String.format("%02d", cal.get(Calendar.DATE)))
                    .replaceAll("\\{hh}", String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)))
                    .replaceAll("\\{mi}", String.format("%02d", cal.get(Calendar.MINUTE)))
                    .replaceAll("\\{ss}", String.format("%02d", cal.get(Calendar.SECOND)));
            result.add(paddedParam);
            String plainParam = str.toLowerCase(Locale.ENGLISH)
                    .replaceAll("\\{yyyy}", String.valueOf(cal.get(Calendar.YEAR)))
                    .replaceAll("\\{qq}", String.valueOf(monthQuarterArr[cal.get(Calendar.MONTH)]))
                    .replaceAll("\\{mm}", String.valueOf(cal.get(Calendar.MONTH) + 1))
                    .replaceAll("\\{dd}", String.valueOf(cal.get(Calendar.DATE)))
                    .replaceAll("\\{hh}", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
                    .replaceAll("\\{mi}", String.valueOf(cal.get(Calendar.MINUTE)))
                    .replaceAll("\\{ss}", String.valueOf(cal.get(Calendar.SECOND)));
            result.add(plainParam);
        }
        return result;
    }

    /**
     * Gathers every checkbox group, the by-week choice, nth-weekday parts and day-or-week mode,
     * and asks the helper for a cron structure and description. The description always replaces
     * "txtdesc".
     */
    private void updateCronInfo(IDataModel model) {
        String repeatMode = (String)model.getValue("repeatmode");
        int cycleNum = (int)model.getValue("cyclenum");
        Date startTime = (Date)model.getValue("starttime");
        // 定时时间就是小时
        List<Integer> hourList = new ArrayList<>(8);
        for (int h = 0; h < 24; h++) {
            // Hour checkboxes are named with two digits, "ckhour_00" to "ckhour_23"; the ticked
            // hours become plain integers.
            String hourKey = "ckhour_" + String.format("%02d", h);
            boolean checked = (boolean)model.getValue(hourKey);
            if (checked) {
                hourList.add(h);
            }
        }
        int[] hour = hourList.stream().mapToInt(Integer::intValue).toArray();
        List<Integer> weekList = new ArrayList<>(4);
        for (int w = 1; w < 8; w++) {
            String weekKey = "week" + w;
            boolean checked = (boolean)model.getValue(weekKey);
            if (checked) {
                weekList.add(w);
            }
        }
        int[] weekday = weekList.stream().mapToInt(Integer::intValue).toArray();
        List<Integer> dayList = new ArrayList<>(8);
        for (int d = 1; d < 33; d++) {
            String dayKey = "day" + d;
            boolean checked = (boolean)model.getValue(dayKey);
            if (checked) {
                dayList.add(d);
            }
        }
        int[] day = dayList.stream().mapToInt(Integer::intValue).toArray();
        boolean weekFlag = (boolean)model.getValue("ckbyweek");
        String comNo = (String)model.getValue("comno");
        String comWeek = (String)model.getValue("comweek");
        List<Integer> monList = new ArrayList<>(6);
        for (int m = 1; m < 13; m++) {
            String monKey = "mon" + m;
            boolean checked = (boolean)model.getValue(monKey);
            if (checked) {
                monList.add(m);
            }
        }
        int[] month = monList.stream().mapToInt(Integer::intValue).toArray();
        String dayOrWeek = (String)model.getValue("combdorw");
        String cronStr = (String)model.getValue("plan");
        // Quarter mode ignores the month checkboxes and always passes the quarter's first months:
        // 1, 4, 7 and 10.
        if ("q".equals(repeatMode)) {
            month = new int[]{1,4,7,10};
        }
        Map<String, Object> resultMap = FSAScheduleHelper.scheduleCron(repeatMode, startTime, cycleNum, hour,
                weekday, day, weekFlag, comNo, comWeek, month, dayOrWeek, cronStr);
        model.setValue("txtdesc", resultMap.get("txtdesc"));
        CronStruct cron = (CronStruct)resultMap.get("plan");
        // In custom mode the typed cron is kept. Other modes overwrite "plan" with the generated
        // cron, or clear it when none was produced.
        if (!"def".equals(repeatMode)) {
            if (cron != null) {
                model.setValue("plan", cron.toString());
            }
            else {
                model.setValue("plan", null);
            }
        }
    }

    /**
     * Hides every recurrence panel, then shows those the mode uses. Week, quarter and year modes
     * force the cycle number to 1, matching propertyChanged, which skips cycle checks for them.
     * Month mode also shows the by-week panel when "combdorw" is "w", and year mode when
     * "ckbyweek" is ticked.
     */
    private void adjustByRepeatMode(IFormView view, IDataModel model) {
        String repeatMode = (String)model.getValue("repeatmode");
        view.setVisible(Boolean.FALSE,
                "flexpworday", "flexpmonths", "flexpweek", "flexpbyweek", "flexphour", "plan", "cyclenum");
        if (StringUtils.isEmpty(repeatMode)) {
            // 初始化
            model.setValue("repeatmode", "n");
            return;
        }
        // 周期单位 mi-分钟，h-小时，d-天，w-周，m-月，q-季度，y-年，def-自定义
        switch (repeatMode) {
            case "mi":
            case "d":
                view.setVisible(Boolean.TRUE, "flexphour", "cyclenum");
                break;
            case "h":
                view.setVisible(Boolean.TRUE, "cyclenum");
                break;
            case "w":
                model.setValue("cyclenum", 1);
                view.setVisible(Boolean.TRUE, "flexpweek", "flexphour");
                break;
            case "m":
                view.setVisible(Boolean.TRUE, "flexpworday", "flexphour", "cyclenum");
                adjustByDayOrWeek(view, model);
                break;
            case "q":
                model.setValue("cyclenum", 1);
                view.setVisible(Boolean.TRUE, "flexpworday", "flexphour");
                break;
            case "y":
                model.setValue("cyclenum", 1);
                view.setVisible(Boolean.TRUE, "flexpmonths", "flexphour");
                adjustByWeek(view, model);
                break;
            case "def":
                view.setVisible(Boolean.TRUE, "plan");
                break;
            default:
                break;
        }
    }

    private void adjustByDayOrWeek(IFormView view, IDataModel model) {
        String byDayOrWeek = (String)model.getValue("combdorw");
        view.setVisible("w".equals(byDayOrWeek), "flexpbyweek");
    }

    private void adjustByWeek(IFormView view, IDataModel model) {
        view.setVisible((Boolean)model.getValue("ckbyweek"), "flexpbyweek");
    }

    /**
     * Re-ticks the hour checkboxes from the third space-separated field of the stored cron, which
     * must have at least six fields. "0 0 8,18 * * ?" ticks "ckhour_08" and "ckhour_18", while "*"
     * leaves all unticked. Only plain comma-separated numbers are expected there; parseInt throws
     * on ranges or steps.
     */
    private void adjustByCron(IDataModel model) {
        for (int h = 0; h < 24; h++) {
            String hourKey = "ckhour_" + String.format("%02d", h);
            model.setValue(hourKey, "0");
        }
        String cron = (String)model.getValue("plan");
        if (StringUtils.isNotEmpty(cron)) {
            String[] cronFields = cron.split(" ");
            if (cronFields.length >= 6) {
                String hourCron = cronFields[2];
                if (StringUtils.isNotEmpty(hourCron) && !"*".equals(hourCron)) {
                    String[] hours = hourCron.split(",");
                    for (String h : hours) {
                        String hourKey = "ckhour_" + String.format("%02d", Integer.parseInt(h));
                        model.setValue(hourKey, "1");
                    }
                }
            }
        }
    }

    /**
     * Unticks day1 to day32, then ticks each day in the stored list: "1,15" ticks day1 and day15.
     */
    private void adjustByDays(IDataModel model) {
        for (int d = 1; d < 33; d++) {
            model.setValue("day" + d, "0");
        }
        String days = (String)model.getValue("days");
        if (StringUtils.isNotEmpty(days)) {
            String[] dayArr = days.split(",");
            for (String d : dayArr) {
                model.setValue("day" + d, "1");
            }
        }
    }

    /**
     * Same restore for mon1 to mon12 from "months": "2,11" ticks mon2 and mon11.
     */
    private void adjustByMonths(IDataModel model) {
        for (int m = 1; m < 13; m++) {
            model.setValue("mon" + m, "0");
        }
        String months = (String)model.getValue("months");
        if (StringUtils.isNotEmpty(months)) {
            String[] monthArr = months.split(",");
            for (String m : monthArr) {
                model.setValue("mon" + m, "1");
            }
        }
    }

    /**
     * Same restore for week1 to week7 from "weeks", using the 1-based numbering that
     * updateCheckedDate writes.
     */
    private void adjustByWeeks(IDataModel model) {
        for (int w = 1; w < 8; w++) {
            model.setValue("week" + w, "0");
        }
        String weeks = (String)model.getValue("weeks");
        if (StringUtils.isNotEmpty(weeks)) {
            String[] weekArr = weeks.split(",");
            for (String w : weekArr) {
                model.setValue("week" + w, "1");
            }
        }
    }
}
