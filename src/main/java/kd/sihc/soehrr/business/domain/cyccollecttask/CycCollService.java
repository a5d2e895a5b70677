/*
 * Backs the periodic collection task form (entity soehrr_cyccollecttask). It reacts to changes of
 * the report classification, fills the task configuration entry with report templates, handles the
 * results of the report, fill-unit and batch-date dialogs, and builds the distribute-date tabs for
 * each period type. Work that depends on the period type goes through a static map from
 * CycleCollectTaskEnum to date handlers. The period types come from the templates in the
 * taskfillobjs entry. The page-cache keys "clear", "oldClass" and "flag" let
 * reportClassifyChangeHandler tell real user changes apart from its own revert and from a
 * cancelled confirm.
 */
package kd.sihc.soehrr.business.domain.cyccollecttask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.AbstractDateHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.HalfYearEntryHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.MonthEntryHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.QuarterEntryHandler;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.YearEntryHandler;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.enums.CycleCollectTaskEnum;

/**
 * Because the constructor binds the base helper to soehrr_cyccollecttask, the inherited query and
 * queryOne calls below read periodic collection tasks.
 */
public class CycCollService extends HRBaseServiceHelper {

	private static final Log LOG = LogFactory.getLog(CycCollService.class);

	private RptTplQueryService rptTplQueryService = ServiceFactory.getService(RptTplQueryService.class);
	private CollectTaskFormService collectTaskFormService = ServiceFactory.getService(CollectTaskFormService.class);
	/**
	 * Loads the organisations chosen in the fill-unit dialog, so that full objects can be stored
	 * in the fillunits multi-basedata field.
	 */
	private HRBaseServiceHelper adminOrgHelper = HRBaseServiceHelper.create("haos_adminorghr");


	//定期收集任务日期维护处理类
	private static final Map<CycleCollectTaskEnum, AbstractDateHandler> ENTRY_DATE_HANDLERS = Maps.newHashMapWithExpectedSize(4);

	static {
		// Holds one handler for each of the four period types. initDistributeDateEntry and
		// setShowEntryToDisDate use the looked-up handler without a null check, so this map must
		// cover every period type a report template can carry.
		ENTRY_DATE_HANDLERS.put(CycleCollectTaskEnum.MONTH, new MonthEntryHandler());
		ENTRY_DATE_HANDLERS.put(CycleCollectTaskEnum.QUARTER, new QuarterEntryHandler());
		ENTRY_DATE_HANDLERS.put(CycleCollectTaskEnum.HALF_YEAR, new HalfYearEntryHandler());
		ENTRY_DATE_HANDLERS.put(CycleCollectTaskEnum.YEAR, new YearEntryHandler());
	}

	public CycCollService() {
		super("soehrr_cyccollecttask");
	}

	/**
	 * 报表分类切换的处理方法
	 * @param args
	 * @param view
	 * @param plugin
	 */
	public void reportClassifyChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
		IDataModel dataModel = view.getModel();
		IPageCache pageCache = view.getPageCache();

		//判断是清空数据，还是取消状态
		if(!HRObjectUtils.isEmpty(pageCache.get("clear"))) {
			// A "clear" marker means this change came from the revert at the setValue below, which
			// fires the property-changed event again. That re-entry is consumed here, once, and
			// ignored.
			pageCache.remove("clear");
			return;
		}

		//报表分类改变了，记录切换前的报表分类
		DynamicObject newValue = (DynamicObject) args.getChangeSet()[0].getNewValue();
		DynamicObject oldValue = (DynamicObject) args.getChangeSet()[0].getOldValue();
		if(null !=  oldValue &&  newValue != oldValue){
			// newValue != oldValue compares references. The old classification id is kept in the
			// cache so it can be restored later.
			pageCache.put("oldClass",String.valueOf(oldValue.getLong("id")));

			//如果切换成空了，就恢复为原来的报表分类
			if(HRObjectUtils.isEmpty(newValue)){
				// The marker must be set before setValue, because setValue re-enters this handler
				// straight away and must hit the early return above.
				pageCache.put("clear","cancel");
				dataModel.setValue("reportclassify",Long.parseLong(pageCache.get("oldClass")));
				return;
			}

			// A "cancel" flag makes this single change pass without a prompt. The flag is removed,
			// so the next change prompts again.
			if("cancel".equals(pageCache.get("flag"))){
				pageCache.remove("flag");
				return;
			}

			// Only asks for confirmation. The template replacement happens in the plugin's
			// "changeReportClass" confirm callback, not here.
			view.showConfirm(ResManager.loadKDString("切换报表分类，将替换任务配置的报表，是否确认切换？",
					"CollectTaskPlugin_11","sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("changeReportClass",plugin));
		} else if (null == oldValue) {
			// There was no previous classification, so default templates are filled in directly,
			// without a prompt.
			DynamicObject reportClassify = (DynamicObject) dataModel.getValue("reportclassify");
			setDefaultRptTpl(reportClassify, view);
		}
	}

	/**
	 * Appends new taskfillobjs rows rather than clearing the entry. Templates for the
	 * classification and the task's org are sorted by modifytime, newest first, and at most five
	 * are added.
	 */
	public void setDefaultRptTpl(DynamicObject newRptClassify, IFormView view) {
		IDataModel dataModel = view.getModel();
		DynamicObject cycCollectTask = dataModel.getDataEntity();
		long orgId = cycCollectTask.getLong("org.id");
		DynamicObject[] rptTpls = rptTplQueryService.queryRptTplByClass(newRptClassify.getLong("id"), orgId);

		//将数据按照报表的更新时间倒序排列
		List<DynamicObject> sortRptTpls = Arrays.stream(rptTpls).sorted(Comparator.comparing(dy -> dy.getDate("modifytime"), Comparator.reverseOrder())).collect(Collectors.toList());

		//设置任务配置信息 - 任务配置(taskfillobjs)分录，填报对象字段改变
		List<DynamicObject> configExeUnits = collectTaskFormService.getConfigExeUnit(view,"soehrr_cyccollecttask");
		// Math.min caps the new rows at five. With 8 templates, rows are created for sorted
		// indexes 0 to 4. With 2 templates, only two rows are created. With none, no rows are
		// added.
		for (int index = 0; index < Math.min(sortRptTpls.size(), 5); index++) {
			int newEntryRow = dataModel.createNewEntryRow("taskfillobjs");

			DynamicObject rptTpl = sortRptTpls.get(index);
			dataModel.setValue("rpttpl", rptTpl,newEntryRow);

			if (HRCollUtil.isNotEmpty(configExeUnits)) {
				// The index returned by createNewEntryRow picks the same row from the data entity,
				// so that its fillunits can be filled directly with the configured execution
				// units.
				DynamicObject taskFillObjEntry = dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").get(newEntryRow);
				DynamicObjectCollection fillUnits = taskFillObjEntry.getDynamicObjectCollection("fillunits");

				configExeUnits.forEach(dynamicObject -> {
					DynamicObject fillUnit = fillUnits.addNew();
					fillUnit.set("fbasedataid", dynamicObject);
				});
			}

		}
		//初始化派发日期分录
		initDistributeDateEntry(view);
		// initDistributeDateEntry reads the rpttpl values just set to find the period types, so it
		// has to run after the rows are filled.
		view.updateView("taskfillobjs");
	}

	/**
	 * 设置可选执行单位
	 * @param view
	 */
	public void openBatchSetHrOrg(IFormPlugin plugin, IFormView view){
		collectTaskFormService.openReportUnit(plugin,view, "soehrr_cyccollecttask");
	}

	/**
	 * 弹框回来报表本地化处理
	 * @param ccbe
	 * @param view
	 */
	public void addReportCloseCallBackHandler(ClosedCallBackEvent ccbe,IFormView view){
		IDataModel dataModel = view.getModel();
		// The dialog returns the selected rows. Each primary key is a report template id, cast to
		// Long below.
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) ccbe.getReturnData();
		DynamicObjectCollection taskFillObjEntry = dataModel.getEntryEntity("taskfillobjs");

		if(null == returnData){
			return;
		}

		// checkReportsSize may shrink returnData in place, so the loop below only sees the rows
		// that were kept.
		checkReportsSize(taskFillObjEntry, returnData, view);

		// The entry size is taken before any rows are appended, so tag + size is the index of each
		// new row. With 3 existing rows and 2 selected, the values go to rows 3 and 4.
		int size = taskFillObjEntry.size();
		for (int tag = 0; tag < returnData.size(); tag++) {
			int index = tag + size;

			ListSelectedRow listSelectedRow =  returnData.get(tag);
			Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
			dataModel.createNewEntryRow("taskfillobjs");
			dataModel.setValue("rpttpl",primaryKeyValue,index);
		}

		view.updateView("taskfillobjs");
	}

	/**
	 * Limits the entry to 100 rows in total by dropping the last selections. For example, 95 rows
	 * plus 10 selected gives a total of 105, so 5 must go: indexes 5 to 9 are removed and the
	 * first 5 selections are kept.
	 */
	private void checkReportsSize(DynamicObjectCollection taskFillObjEntry, ListSelectedRowCollection returnData, IFormView view) {

		int entrySize = taskFillObjEntry.size();
		int total = returnData.size() + entrySize;

		int maxSize = 100;
		if (total > maxSize) {
			ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
			int needRemoveTotal = total - maxSize;
			for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
				needRemoveList.add(returnData.get(i));
			}
			returnData.removeAll(needRemoveList);

			//提示用户超过100条数据
			view.showTipNotification(ResManager.loadKDString("最多可选择100条数据。", "CollectTaskFormService_4", "sihc-soehrr-business"));
		}
	}

	/**
	 * 初始化周期收集任务的派发日期分录
	 * @param view
	 */
	public void initDistributeDateEntry(IFormView view) {
		DynamicObject cycCollectTask = view.getModel().getDataEntity(true);
		// An empty configuration gives an empty set. The whole date area is then hidden and the
		// loop below does nothing.
		Set<Long> taskAllPeriodTypes = this.getTaskAllPeriodTypes(cycCollectTask);
		if (HRCollUtil.isNotEmpty(taskAllPeriodTypes)) {
			view.setVisible(Boolean.TRUE, "distributedateflex");

			//先将所有的tab都隐藏掉
			for (CycleCollectTaskEnum taskEnum : CycleCollectTaskEnum.values()) {
				// All tabs are hidden first, so that only the tabs for period types still present
				// are shown again in the loop below.
				view.setVisible(Boolean.FALSE, taskEnum.getTabKey());
			}
		} else {
			view.setVisible(Boolean.FALSE, "distributedateflex");
		}

		long pkId = cycCollectTask.getLong("id");
		for (Long taskPeriodType : taskAllPeriodTypes) {
			//获取指定类型的枚举实例
			CycleCollectTaskEnum taskEnum = CycleCollectTaskEnum.getByPeriodType(taskPeriodType);
			view.setVisible(Boolean.TRUE, taskEnum.getTabKey());

			AbstractDateHandler dateHandler = ENTRY_DATE_HANDLERS.get(taskEnum);
			// An id of 0 means the task has not been saved yet. In that case the handler builds
			// fresh default rows; otherwise it copies the saved distribute dates into the shown
			// entry.
			if (pkId == 0L) {
				dateHandler.initViewEntry(view);
			} else {
				dateHandler.setDisDateToShowEntry(view);
			}
		}

		// The model is marked unchanged, so that these programmatic entry edits do not count as
		// user edits.
		view.getModel().setDataChanged(false);
	}

	/**
	 * 周期收集任务 - 批量维护
	 * @param plugin
	 * @param view
	 */
	public void openBatchSetDateEntry(IFormPlugin plugin, IFormView view) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("soehrr_cycbatchsetting");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, "batchsettingdate"));

		Tab tab = view.getControl("tabap");
		String currentTab = tab.getCurrentTab();
		// The tab that is currently open decides the period type passed to the modal dialog.
		// batchSetDateHandler later finds the same tab again through the "batchsettingdate"
		// callback.
		CycleCollectTaskEnum taskEnum = CycleCollectTaskEnum.getByTab(currentTab);

		parameter.setCustomParam("periodtype", taskEnum.getPeriodTypeId());
		view.showForm(parameter);
	}

	public void batchSetDateHandler(ClosedCallBackEvent ccbe, IFormView view) {
		Object returnData = ccbe.getReturnData();
		if (HRObjectUtils.isEmpty(returnData)) {
			return;
		}
		// The dialog returns a map of setting names to integer values. An empty result means the
		// dialog was closed without confirming.
		Map<String, Integer> returnMap = (Map<String, Integer>) returnData;
		Tab tab = view.getControl("tabap");
		String currentTab = tab.getCurrentTab();
		CycleCollectTaskEnum taskEnum = CycleCollectTaskEnum.getByTab(currentTab);
		EntryGrid entryGrid = view.getControl(taskEnum.getEntryName());
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObject[] entryDyData = entryGrid.getEntryData().getDataEntitys();

		for (int selectRow : selectRows) {
			// Each selected index is used both for the grid's data array and as the model row
			// index for setSettingDateToEntry. Rows that are not selected stay unchanged.
			DynamicObject entryDyDatum = entryDyData[selectRow];
			AbstractDateHandler dateHandler = ENTRY_DATE_HANDLERS.get(taskEnum);
			if (null != dateHandler) {
				String userMonthDayFormat = dateHandler.getUserMonthDayFormat();
				dateHandler.setSettingDateToEntry(view.getModel(), selectRow, returnMap, entryDyDatum, userMonthDayFormat);
			}
		}

		view.updateView(taskEnum.getEntryName());
	}

	/**
	 * Returns the rows selected in the grid of the currently open date tab.
	 */
	public int[] getDateTabSelectRows(IFormView view) {
		Tab tab = view.getControl("tabap");
		String currentTab = tab.getCurrentTab();
		CycleCollectTaskEnum taskEnum = CycleCollectTaskEnum.getByTab(currentTab);
		EntryGrid entryGrid = view.getControl(taskEnum.getEntryName());


		return entryGrid.getSelectRows();
	}

	/**
	 * 根据周期类型获取派发日期处理类
	 * @param periodTypeId 周期类型id
	 * @return 派发日期处理类
	 */
	public AbstractDateHandler getHandlerByPeriodTypeId(long periodTypeId) {
		CycleCollectTaskEnum taskEnum = CycleCollectTaskEnum.getByPeriodType(periodTypeId);
		AbstractDateHandler dateHandler = ENTRY_DATE_HANDLERS.get(taskEnum);
		// Unlike the internal callers, this method turns a missing handler into a KDException with
		// a parameter error.
		if (null == dateHandler) {
			throw new KDException(BosErrorCode.paramError, String.format(CusExceptionEnum.CALLBACK_ERROR.getName(), "AbstractDateHandler"));
		}
		return dateHandler;
	}

	/**
	 * 填报单位回调处理
	 * @param ccbe
	 * @param view
	 */
	public void fillUnitsCloseCallBackHandler(ClosedCallBackEvent ccbe,IFormView view) {
		IDataModel dataModel = view.getModel();
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) ccbe.getReturnData();

		if(null == returnData) {
			return;
		}

		// The size check runs before any ids are read, so it can act on the selection before it is
		// applied.
		collectTaskFormService.checkFillUnitsSize(view, returnData);

		List<Long> orgIds = (List) returnData.stream().map(
				obj -> (Long)obj.getPrimaryKeyValue()
		).collect(Collectors.toList());

		// 组织按选择顺序排列
		DynamicObject[] orgs = adminOrgHelper.loadDynamicObjectArray(new QFilter("id","in",orgIds).toArray());
		// loadDynamicObjectArray does not keep the order of the ids. The nested loop rebuilds the
		// selection order, and any selected id with no loaded org is left out.
		List<DynamicObject> sortedOrgList = Lists.newArrayListWithExpectedSize(returnData.size());
		for (ListSelectedRow returnDatum : returnData) {
			for (DynamicObject org : orgs) {
				if ((long)returnDatum.getPrimaryKeyValue() == org.getLong("id")) {
					sortedOrgList.add(org);
				}
			}
		}

		// 表格
		EntryGrid entryGrid = view.getControl("taskfillobjs");
		int[] selectRows = entryGrid.getSelectRows();

		// 设置选中行的执行单位
		DynamicObjectCollection fillObjects = dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs");
		for (int selectRow : selectRows) {
			DynamicObjectCollection fillUnits = fillObjects.get(selectRow).getDynamicObjectCollection("fillunits");
			// Each selected configuration row has its existing units cleared and then gets the
			// same ordered list of orgs.
			fillUnits.clear();

			for (DynamicObject obj : sortedOrgList) {
				DynamicObject dynamicObject = fillUnits.addNew();
				dynamicObject.set("fbasedataid", obj);
			};
		}

		view.updateView("taskfillobjs");
	}
	/**
	 * 根据收集任务信息获取他所有的周期类型
	 * @param cycCollectTask
	 * @return
	 */
	public Set<Long> getTaskAllPeriodTypes(DynamicObject cycCollectTask) {
		//获取任务配置中的报表模板
		List<DynamicObject> rptTpls = Lists.newArrayListWithExpectedSize(10);
		// Takes the rpttpl of every configuration row and maps it to its periodtype id. Collecting
		// into a set removes duplicates: templates that are monthly, monthly and yearly give two
		// ids.
		DynamicObjectCollection taskConfEntry = cycCollectTask.getDynamicObjectCollection("taskfillobjs");
		for (DynamicObject taskConf : taskConfEntry) {
			rptTpls.add(taskConf.getDynamicObject("rpttpl"));
		}
		List<DynamicObject> periodTypes = rptTpls.stream().map(rt -> rt.getDynamicObject("periodtype")).collect(Collectors.toList());
		return periodTypes.stream().map(pt -> pt.getLong("id")).collect(Collectors.toSet());
	}

	/**
	 * 将显示分录的数据放到派发日期明细中
	 * @param cycCollectTask
	 */
	public void setShowEntryToDisDate(DynamicObject cycCollectTask) {
		DynamicObjectCollection entryEntity = cycCollectTask.getDynamicObjectCollection("entryentity");

		// 移除本年份的派发日期数据，再复制最新的派发日期数据
		int nowYear = HRDateTimeUtils.getYear(new Date());
		// Only rows for the current calendar year, taken from the server clock, are removed and
		// rebuilt. Distribute dates for other years are kept.
		entryEntity.removeIf(entry -> entry.getInt("belongyear") == nowYear);

		Set<Long> periodTypeIds = getTaskAllPeriodTypes(cycCollectTask);
		for (Long periodTypeId : periodTypeIds) {
			CycleCollectTaskEnum taskEnum = CycleCollectTaskEnum.getByPeriodType(periodTypeId);
			DynamicObjectCollection datePeriodEntry = cycCollectTask.getDynamicObjectCollection(taskEnum.getEntryName());
			AbstractDateHandler dateHandler = ENTRY_DATE_HANDLERS.get(taskEnum);
			// Each period handler copies its own shown entry into entryentity, so the result has
			// one set of rows for each period type in use.
			dateHandler.setShowEntryToDisDate(datePeriodEntry, entryEntity);
		}
	}

	/**
	 * 根据派发单位和报表分类，查找符合条件的周期收集任务
	 * @param disUnitId 派发单位id
	 * @param repClassifyId 报表分类
	 * @return 周期收集任务
	 */
	public DynamicObject queryByUnitAndClassify(long disUnitId, long repClassifyId) {
		QFilter qFilter = new QFilter("disunit", "=", disUnitId);
		qFilter.and(new QFilter("reportclassify", "=", repClassifyId));
		// Only tasks whose enable value is "1" or "10" match. queryOne returns a single task for
		// the unit and classification pair.
		qFilter.and(new QFilter("enable", "in", Lists.newArrayList("1", "10")));
		return queryOne(qFilter.toArray());
	}

	/**
	 * 提交消息发送页面时，将数据传递过去
	 * @param view
	 */
	public void openMsgShowForm(IFormView view) {
		IDataModel dataModel = view.getModel();
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The page id combines the form id, the task's primary key, the global session id and
		// "enable", so each task gets its own page within a session.
		formShowParameter.setFormId("soehrr_msgsendview_inh");
		//设置页面标识，来控制页面标签名称
		formShowParameter.setPageId("soehrr_msgsendview_inh"+dataModel.getDataEntity().getPkValue()+ RequestContext.get().getGlobalSessionId()+"enable");
		formShowParameter.setCustomParam("id",dataModel.getDataEntity().getPkValue());
		formShowParameter.setCustomParam("parameteroptype","enable");

		view.showForm(formShowParameter);
	}

	/**
	 * 隐藏或显示启用按钮
	 * @param view
	 */
	public void showDisAndEnable(IFormView view) {
		IDataModel dataModel = view.getModel();
		Long pkId = (Long) dataModel.getValue("id");

		// A new task (id 0) hides the enable button. A saved task shows it unless enable is "1";
		// in that case the visibility is left as it is.
		if (pkId == 0L) {
			view.setVisible(Boolean.FALSE, "bar_enable");
		} else {
			String enable = (String)dataModel.getValue("enable");
			if (!"1".equals(enable)) {
				view.setVisible(Boolean.TRUE, "bar_enable");
			}
		}
	}

	/**
	 * 通过报表模板ids查询已启用的任务
	 * @param rptTplIds
	 * @return
	 */
	public DynamicObject[] queryEnableByRptTplIds(List<Long> rptTplIds) {
		// Matches tasks that have any configuration row pointing at one of the given templates and
		// that pass the shared enabled filter.
		QFilter[] qFilters = new QFilter[]{
				new QFilter("taskfillobjs.rpttpl", "in", rptTplIds),
				HrrQfilterUtils.enable()
		};
		return this.query(qFilters);
	}

}
