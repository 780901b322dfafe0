/*
 * Shows report data and, when opened with a data sync task id, tracks that task's progress,
 * handing most form events to FSAReportFormPluginHelper. The first call to barProcessConfig comes
 * from afterCreateNewData and later ones from each progress poll. Each call reads a status
 * snapshot through getStaticStatus, from the distributed cache or else the task record, and a
 * percent through getPercent, which also writes the info text. Once the task ends without error,
 * the version custom parameter is added to an enableVersion list in the page cache. packageData
 * formats every BigDecimal cell to four decimals.
 */
package kd.data.fsa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.disf.cache.DistributeCache;
import kd.data.disf.cache.IDataCacheModule;
import kd.data.disf.enums.FSAStatusEnum;
import kd.data.disf.event.IWorkTaskStatusEvent;
import kd.data.disf.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.data.disf.utils.IDataBeanUtil;
import kd.data.disf.utils.IDataValueUtil;
import kd.data.fsa.utils.FSAJSONUtils;

/**
 * 报表数据查询界面控制类
 */
public class FSAReportDataViewPlugin extends AbstractReportFormPlugin implements ProgresssListener {

    /**
     * FSA模块的分布式缓存，用于读取取数任务的进度快照
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FSA);

    /**
     * Hooks up the paging and filter controls, the toolbar, and this plugin as progress listener,
     * so that each poll of progressbarap calls onProgress.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] fieldKeys = new String[]{"firstpage", "previouspage", "nextpage", "lastpage", "pagerows", "membername_filter"};
        this.addClickListeners(fieldKeys);
        this.addItemClickListeners(new String[]{"toolbarap"});
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    /**
     * 视图加载完成后
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IReportView view = this.getView();
        IDataModel model = this.getModel();

        // The opener passes the task id as a Long; without it the whole progress area is hidden
        // and no status is read.
        Long datasynctaskId = (Long) view.getFormShowParameter().getCustomParam("datasynctask");
        if (datasynctaskId == null) { // 没有取数任务时隐藏进度信息
            view.setVisible(Boolean.FALSE, new String[]{"process_info_flex"});
        } else {
            // A null event makes barProcessConfig set the bar percent directly and start polling
            // only below 100.
            barProcessConfig(view, model, null); // 创建进度条

            IDataSimpleWorkTaskStatisticStatus dataSimpleWorkTaskStatisticStatus = getStaticStatus();
            // With no snapshot or an ended task the buttons stay as they are; barProcessConfig
            // enables them again once the task ends or fails.
            if (dataSimpleWorkTaskStatisticStatus == null || dataSimpleWorkTaskStatisticStatus.isTaskEnd()) {
			} else {// 若取数任务还在执行中, 那么禁用刷新和导出按钮
				view.setEnable(Boolean.FALSE, new String[] { "refresh", "exportexcel" });
			}
		}

		FSAReportFormPluginHelper.afterCreateNewData(view, model);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// The platform export is always cancelled for this key; the helper's script runs only when
		// totalrows is at most 500000, so 500000 rows export and 500001 rows show the tip.
		if ("exportdatatofile".equals(operateKey)) {
			IReportView view = this.getView();
			IDataModel model = this.getModel();
			args.setCancel(true);
			int totalRows = (int) model.getValue("totalrows");
			if (totalRows> 500000) {
				view.showTipNotification(ResManager.loadKDString("数据量较大，请您减小查询范围", "FSAReportDataViewPlugin_1", "data-fsa-formplugin", new Object[0]));
			} else {
				FSAReportFormPluginHelper.execScript(view, model);
			}


		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		IReportView view = this.getView();
		IDataModel model = this.getModel();
		FormOperate formOperate = (FormOperate) args.getSource();
		String key = formOperate.getOperateKey();
		FSAReportFormPluginHelper.afterDoOperation(view, model, key);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		IReportView view = this.getView();
		IDataModel model = this.getModel();
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		FSAReportFormPluginHelper.closedCallBack(view, model,actionId,returnData);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		IReportView view = this.getView();
		IDataModel model = this.getModel();
		return FSAReportFormPluginHelper.verifyQuery(view, model,queryParam);
	}

	/**
	 * 进度条监听加载
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// Each poll reads the status again, and the event carries the progress instead of
		// setPercent.
		barProcessConfig(getView(), getModel(), progressEvent);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IReportView view = this.getView();
		IDataModel model = this.getModel();
		FSAReportFormPluginHelper.propertyChanged(view, model,e.getProperty().getName());
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		IDataModel model = this.getModel();
		IReportView view = this.getView();
		FSAReportFormPluginHelper.click(this, view, model, key);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Only the reset item is handled; it clears the query filter, and other items do nothing
		// here.
		if ("reset".equals(evt.getItemKey())) {
			FSAReportFormPluginHelper.cleanQueryFilter(this.getModel());
			return;
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		// The default packaging runs first, and only BigDecimal cells get their display text
		// replaced afterwards.
		super.packageData(e);
		String key = ((ReportColumn) e.getSource()).getFieldKey();

		Object value = e.getRowData().get(key);
		if (value instanceof BigDecimal) {
			BigDecimal bigDecimalVal = (BigDecimal) value;
			// Non-zero values get grouping and four decimals, HALF_UP, so 1234.56785 shows as
			// "1,234.5679". Zero shows blank unless its scale is large enough for toString to give
			// "0E-10", which shows as "0.0000"; a zero of scale 2 prints "0.00" and stays blank.
			if (bigDecimalVal.compareTo(BigDecimal.ZERO) != 0 || bigDecimalVal.toString().startsWith("0E-")) {
				String format = "#,##0.0000";
				DecimalFormat decimalFormat = new DecimalFormat(format);
				decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
				String formatValue = decimalFormat.format(bigDecimalVal);
				e.setFormatValue(formatValue);
			} else {
				e.setFormatValue("");
			}
		}
	}

	/**
	 * 进度条配置
	 */
	private void barProcessConfig(IReportView view, IDataModel model, ProgressEvent progressEvent) {
        ProgressBar progressBar = this.getControl("progressbarap");
		IDataSimpleWorkTaskStatisticStatus dataSimpleWorkTaskStatisticStatus = getStaticStatus();
		double percent = getPercent(dataSimpleWorkTaskStatisticStatus);
		// A negative percent means no task record, no fetch yet or a failure, so the not-fetched
		// label replaces all progress controls.
		if (0 > percent) {
			view.setVisible(Boolean.TRUE, new String[] { "unfetch" });
			view.setVisible(Boolean.FALSE, new String[] { "synctaskprogress", "progressbarap", "completepercent",  "percentchar" , "info"});
			progressBar.stop();
		} else {
			view.setVisible(Boolean.FALSE, new String[] { "unfetch" });
			view.setVisible(Boolean.TRUE, new String[] { "synctaskprogress", "progressbarap", "completepercent",  "percentchar" , "info"});
			// The cast truncates, so 99.7 becomes 99.
			int percentIntValue = (int) percent;
			if (progressEvent == null) {
				progressBar.setPercent(percentIntValue);
				if (percent < 100)
					progressBar.start();
			} else {
				if (dataSimpleWorkTaskStatisticStatus != null) {
					// While polling, a full count from a task that has not ended is shown as 99,
					// so the bar only reaches 100 once isTaskEnd is true.
					if (!dataSimpleWorkTaskStatisticStatus.isTaskEnd() && percentIntValue == 100)
						percentIntValue = 99;
				}
				progressEvent.setProgress(percentIntValue);
			}
			model.setValue("completepercent", percentIntValue);
		}

		// This runs even when the percent was negative, so a failed task still stops the bar and
		// enables the buttons again.
		if (dataSimpleWorkTaskStatisticStatus != null) {
			/*任务结束或异常时停止进度条*/
			if (dataSimpleWorkTaskStatisticStatus.isTaskEnd() || dataSimpleWorkTaskStatisticStatus.isWithError()) {
				progressBar.stop();
				view.setEnable(Boolean.TRUE, new String[] { "refresh", "exportexcel" });
				String versionStr = (String) view.getFormShowParameter().getCustomParam("version");
				Long version = StringUtils.isNotEmpty(versionStr) ? Long.parseLong(versionStr) : null;
				if (version != null && !dataSimpleWorkTaskStatisticStatus.isWithError() && dataSimpleWorkTaskStatisticStatus.isTaskEnd()) {
					IPageCache pageCache = this.getPageCache();
					String enableVersionListStr = pageCache.get("enableVersion");
					// The page cache holds the versions as a JSON list of Long; a new version goes
					// to the front only once, so [5,3] with version 7 becomes [7,5,3], while
					// version 5 leaves it as it is.
					List<Long> versionList = StringUtils.isNotEmpty(enableVersionListStr)
							? JSONObject.parseObject(enableVersionListStr, new TypeReference<List<Long>>() {
							})
							: null;
					if (versionList == null)
						versionList = new ArrayList<Long>(1);
					if (!versionList.contains(version)) {
						versionList.add(0, version);
						pageCache.put("enableVersion", FSAJSONUtils.toJsonString(versionList));
					}
				}
			}
		}
	}

	/**
	 * 获取静态状态 取缓存还是取数据库
	 */
	@SuppressWarnings("unused")
	public IDataSimpleWorkTaskStatisticStatus getStaticStatus() {
		// Without a task id there is no snapshot, and barProcessConfig then relies on getPercent
		// alone.
		Long datasynctaskId = (Long) getView().getFormShowParameter().getCustomParam("datasynctask");
		if (datasynctaskId == null)
			return null;
		// The cache key joins the prefix and the id, so task 1001 is read from "FSA|1001".
		String staticstatus_info_tag = cache.get("FSA|" + datasynctaskId);
		IDataSimpleWorkTaskStatisticStatus dataSimpleWorkTaskStatisticStatus = null;
		// An empty cache entry falls back to the snapshot string stored on the task record, and a
		// deleted record leaves the result null.
		if (StringUtils.isEmpty(staticstatus_info_tag)) { // 若缓存中不存在, 从数据库中查询
			DynamicObject rptDataSyncTask = BusinessDataReader.loadSingle(datasynctaskId,
					EntityMetadataCache.getDataEntityType("fsa_rptdata_synctask"));
			if (rptDataSyncTask != null) // 任务可能已不存在
				staticstatus_info_tag = rptDataSyncTask.getString("staticstatus_info_tag");
		}
		if (StringUtils.isNotEmpty(staticstatus_info_tag)) {
			// The cast holds only when the class named in the snapshot implements the statistic
			// status interface.
			dataSimpleWorkTaskStatisticStatus = (IDataSimpleWorkTaskStatisticStatus) getCachedWorkTaskStatusEvent(staticstatus_info_tag);
		}
		return dataSimpleWorkTaskStatisticStatus;
	}

	/**
	 * 由缓存串还原任务状态事件，数组首元素为实现类名
	 */
	public IWorkTaskStatusEvent getCachedWorkTaskStatusEvent(String cacheStatusStr) {
		// The class named by the first element is built through a constructor that takes the whole
		// array, class name included; a null or empty array gives null.
		JSONArray jsonArray = IDataValueUtil.toJSONArray(cacheStatusStr);
		if (jsonArray != null && !jsonArray.isEmpty()) {
			return (IWorkTaskStatusEvent) IDataBeanUtil.getClassNewInstance(IDataBeanUtil.getClassByName(String.valueOf(jsonArray.get(0))),
					new Object[]{jsonArray});
		}
		return null;
	}

	/**
	 * 获取完成进度
	 */
	public double getPercent(IDataSimpleWorkTaskStatisticStatus dataSimpleWorkTaskStatisticStatus) {
		// Each call queries the task's status and version, and as a side effect writes the info
		// field whenever a snapshot is present.
		IDataModel data = this.getModel();
		Long datasynctaskId = (Long) getView().getFormShowParameter().getCustomParam("datasynctask");

		QFilter qFilter = new QFilter("id", "=", datasynctaskId);
		DynamicObject taskDbj = QueryServiceHelper.queryOne("fsa_rptdata_synctask","status,version",qFilter.toArray());
		if (taskDbj == null)
			return -1;
		String status = taskDbj.getString("status");

		if (dataSimpleWorkTaskStatisticStatus != null) {
			int[] taskStatisticsPoints = dataSimpleWorkTaskStatisticStatus.getTaskStatisticsPoints();
			// With two points and a total of zero no ratio exists, so SUCCESS gives 100,
			// PROCESSING gives 0 and FAILURE gives -1; any other status falls through to the
			// division.
			if (taskStatisticsPoints.length == 2 && taskStatisticsPoints[1] == 0) {
				if (FSAStatusEnum.SUCCESS.getCodeString().equals(status)) { // 成功的时候特殊处理
					return 100;
				} else if (FSAStatusEnum.PROCESSING.getCodeString().equals(status))
					return 0;
				else if (FSAStatusEnum.FAILURE.getCodeString().equals(status)) { // 失败的时候特殊处理
					return -1;
				}
			}
			long[] taskProcRecStatistics = dataSimpleWorkTaskStatisticStatus.getTaskProcRecStatistics();
			// The first point is the count done and the second the total, so 250 of 1000 gives
			// 25.0.
			double percent = ((double) taskStatisticsPoints[0] / (double) taskStatisticsPoints[1]) * 100;
			boolean taskEnd = dataSimpleWorkTaskStatisticStatus.isTaskEnd();
			long taskExecutionTime = dataSimpleWorkTaskStatisticStatus.getTaskExecutionTime();
			// The exact bit comparison means only a ratio of exactly 100 counts here, as does an
			// ended task. Rates are count times 1000 divided by execution time, so 5000 records
			// read over 2500 give 2000, and a zero time shows 0 instead of dividing.
			if (taskEnd || Double.doubleToLongBits(percent) == Double.doubleToLongBits(100)) {
				data.setValue("info",
						(dataSimpleWorkTaskStatisticStatus.getStatusMessage() == null ? ""
								: dataSimpleWorkTaskStatisticStatus.getStatusMessage())
								+ String.format(ResManager.loadKDString("剩余：%s, 已读取：%s, 实际总数：%s, 成功合并写入：%s, 已忽略：%s, 层级补齐：%s, 读取速率：%s(条/秒), 写入速率:%s(条/秒)",
										"FSARptDataSyncTaskFormPlugin_8", "data-fsa-formplugin", new Object[0]), // 格式化
										(taskStatisticsPoints[1] - taskStatisticsPoints[0]), taskProcRecStatistics[0],
										taskStatisticsPoints[1], taskProcRecStatistics[1], taskProcRecStatistics[2],
										taskProcRecStatistics[4],
										taskExecutionTime == 0 ? 0 : (taskStatisticsPoints[0] * 1000L / taskExecutionTime),
										taskExecutionTime == 0 ? 0 : (taskProcRecStatistics[1] * 1000L / taskExecutionTime)));
			} else if (Double.doubleToLongBits(percent) == Double.doubleToLongBits(0)) {
				// Exactly zero shows the initializing text followed by any status message.
				data.setValue("info",
						ResManager.loadKDString("任务正在初始化", "FSARptDataSyncTaskFormPlugin_9", "data-fsa-formplugin")
						+ (dataSimpleWorkTaskStatisticStatus.getStatusMessage() == null ? ""
								: dataSimpleWorkTaskStatisticStatus.getStatusMessage()));
			} else if (0 < percent && percent < 100) {
				// Between 0 and 100 the statistics are shown without the status message.
				data.setValue("info",
						String.format(ResManager.loadKDString("剩余：%s, 已读取：%s, 实际总数：%s, 成功合并写入：%s, 已忽略：%s, 层级补齐：%s, 读取速率：%s(条/秒), 写入速率:%s(条/秒)",
								"FSARptDataSyncTaskFormPlugin_8", "data-fsa-formplugin", new Object[0]), // 格式化
								(taskStatisticsPoints[1] - taskStatisticsPoints[0]), taskProcRecStatistics[0],
								taskStatisticsPoints[1], taskProcRecStatistics[1], taskProcRecStatistics[2],
								taskProcRecStatistics[4],
								taskExecutionTime == 0 ? 0 : (taskStatisticsPoints[0] * 1000L / taskExecutionTime),
								taskExecutionTime == 0 ? 0 : (taskProcRecStatistics[1] * 1000L / taskExecutionTime)));
			} else {
				// Negative ratios, ratios above 100, and NaN from 0/0 all land here, since every
				// comparison above fails for them.
				data.setValue("info",
						dataSimpleWorkTaskStatisticStatus.getStatusMessage() == null ? ""
								: dataSimpleWorkTaskStatisticStatus.getStatusMessage());
			}
			return percent;
		}
		// Without a snapshot an empty version means nothing has been fetched, which
		// barProcessConfig shows as not fetched.
		if (StringUtils.isEmpty((String) taskDbj.get("version")))
			return -1; // 没有版本号，视为尚未取数
		if (FSAStatusEnum.SUCCESS.getCodeString().equals(status))
			return 100;
		else if (FSAStatusEnum.FAILURE.getCodeString().equals(status)) {
			return -1;
		} else
			return 0;
	}
}
