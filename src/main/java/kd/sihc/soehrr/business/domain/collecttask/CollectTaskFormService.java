/*
 * Drives the data-collection task edit form. It fills defaults from the current user's position
 * and permissions, then builds and rebuilds the "taskfillobjs" entry: one row per report template,
 * each with its fill units, period type, belonging period and data date range. It opens the
 * pickers for reports, fill units and batch settings, and applies what those dialogs return in
 * their close-callback handlers. Property-change handlers move dates into the fill year and keep
 * rows consistent. Page-cache keys such as "isChanging", "changed", "clear", "flag",
 * "changeSource" and "selectedRow" carry state between calls, mostly to let a handler skip once
 * after the code itself changes a field.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import org.apache.commons.lang3.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sihc.soebs.business.application.external.AuthorityExternalService;
import kd.sihc.soebs.business.application.external.SihcEmpPosOrgRelService;
import kd.sihc.soebs.business.application.external.SihcIHSPMService;
import kd.sihc.soebs.business.domain.appointeditor.AppointExternalService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;
import kd.sihc.soehrr.common.utils.SoehrrCommonUtils;

/**
 * 数据采集任务表单服务
 *
 */
public class CollectTaskFormService implements CollectTaskConstants {

    private static final Log LOG = LogFactory.getLog(CollectTaskFormService.class);
    /**
     * Entity helpers for the person-user relation, report templates and admin orgs. Each one
     * queries or loads rows of its entity with QFilter conditions.
     */
    private static final HRBaseServiceHelper HRPI_PERSON_USER_HELPER = new HRBaseServiceHelper("hrpi_personuserrel");
    private static final HRBaseServiceHelper RPT_TPL_HELPER = new HRBaseServiceHelper("soehrr_rpttpl");
    private static final HRBaseServiceHelper ADMINORG_HELPER = HRBaseServiceHelper.create("haos_adminorghr");
    private static final ReportQueryService REPORT_QUERY_SERVICE = ServiceFactory.getService(ReportQueryService.class);
    /**
     * Query service for fill-unit plans. getConfigExeUnit uses it to find the units configured for
     * a publishing unit and report classification.
     */
    private final FillUnitPalnQueryService FILL_UNIT_PALAN_QUERY_SERVICE = ServiceFactory.getService(FillUnitPalnQueryService.class);
    private static final RptTplQueryService RPT_TPL_QUERY_SERVICE = ServiceFactory.getService(RptTplQueryService.class);
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = ServiceFactory.getService(FillTaskQueryService.class);

    /**
     * 查询组织
     */
    public DynamicObject getCompanyByCurrentUserId() {
        // The current user is resolved to a person through the person-user relation. The method
        // returns null when no relation row exists, or when the person has no main-position
        // record.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject personInfo = HRPI_PERSON_USER_HELPER.queryOne("id,person", new QFilter("user", "=", currUserId).toArray());
        if (HRObjectUtils.isEmpty(personInfo)) {
            return null;
        }
        DynamicObject[] empposorgrel = SihcEmpPosOrgRelService.getInstance().queryMainPosByPersons(Collections.singletonList(personInfo.getLong("person")));
        if (HRArrayUtils.isEmpty(empposorgrel)) {
            return null;
        }
        // Only the first main-position record is returned, so with several records the result
        // follows the order the service returns them in.
        return empposorgrel[0];
    }

    /**
     * 根据当前用户主任职公司及行政组织权限设置默认发布单位
     */
    public void initBelowOrg(IFormView view) {
        // Nothing is set unless the person lookup reports success and its "data" entry is a map.
        // The person id is then read from that map's "person" key.
        Map<String, Object> personModelMap = SihcIHSPMService.getPersonModelId();
        LOG.info("CollectTaskFormService.initBelowOrg success: {}", personModelMap.get("success"));
        if ((Boolean)personModelMap.get("success")) {
            Object data = personModelMap.get("data");
            if (!(data instanceof Map)) {
                return;
            }
            Long personId = (Long)((Map)data).get("person");
            LOG.info("CollectTaskFormService.initBelowOrg personId: {}", personId);
            // The primary employment relation supplies "company_id". When the map is null the
            // condition below fails and the publishing unit stays unset.
            Map<String, Object> primaryEmpPosOrgRelMap = AppointExternalService.queryPrimaryEmpposorgrel(personId);
            LOG.info("CollectTaskFormService.initBelowOrg company_id: {}", null != primaryEmpPosOrgRelMap ? primaryEmpPosOrgRelMap.get("company_id") : "");
            String appId = view.getFormShowParameter().getAppId();
            // 查询当前用户在发布单位字段上的行政组织权限
            Object[] params = new Object[]{RequestContext.get().getCurrUserId(), appId, view.getFormShowParameter().getFormId(), "47150e89000000ac", "disunit", new HashMap<>()};
            AuthorizedOrgResult authorizedAdminOrgs = AuthorityExternalService.getUserAdminOrgsF7(params);
            LOG.info("CollectTaskFormService.initBelowOrg authorizedAdminOrgs -> {}", authorizedAdminOrgs);
            List<Long> userAdminOrgIdList = authorizedAdminOrgs.getHasPermOrgs();
            // The company becomes the default publishing unit only if the user has permission on
            // all orgs, or the permitted list contains it. For example, company 1001 with
            // permitted ids [1001, 1002] sets disunit to 1001. With [1002] and no all-org
            // permission, disunit is left unchanged.
            if (null != primaryEmpPosOrgRelMap && (userAdminOrgIdList.contains(Long.parseLong(primaryEmpPosOrgRelMap.get("company_id").toString()))
                || authorizedAdminOrgs.isHasAllOrgPerm())) {
                view.getModel().setValue("disunit", primaryEmpPosOrgRelMap.get("company_id"));
            }
        }
    }

    /**
     * 开始时间早于今天时重置为当前时间，截止时间早于今天时清空
     */
    public void setDate(IDataModel dataModel) {
        try {
            // Each value is formatted and re-parsed as yyyy-MM-dd, so the comparisons work at day
            // precision. A start time earlier today therefore does not count as past.
            Date nowDate = DateUtils.parseDate(DateUtils.getDate(new Date()), DatePattern.YYYY_MM_DD);
            Date startTime = DateUtils.parseDate(DateUtils.getDate((Date)dataModel.getValue("starttime")), DatePattern.YYYY_MM_DD);
            Date endTime = DateUtils.parseDate(DateUtils.getDate((Date)dataModel.getValue("endtime")), DatePattern.YYYY_MM_DD);
            // A start day before today is replaced by the current moment, and an end day before
            // today is cleared. Any formatting or parsing failure is logged and stops the
            // remaining adjustments.
            if (nowDate.after(startTime)) {
                dataModel.setValue("starttime", new Date());
            }
            if (nowDate.after(endTime)) {
                dataModel.setValue("endtime", null);
            }
        } catch (Exception e) {
            LOG.error("Edit CollectTask BindData Parse Date Fail", e);
        }
    }

    /**
     * 控制结束日期不能选择小于开始日期
     */
    public void endTimeHandler(IFormView view) {
        IDataModel dataModel = view.getModel();
        DateTimeEdit endTime = (DateTimeEdit)view.getControl("endtime");
        if (null != dataModel.getValue("starttime")) {
            try {
                // substring(0, 10) keeps the yyyy-MM-dd part of the formatted start, and midnight
                // is appended. A start on some day at 14:00 makes that same day at 00:00:00 the
                // earliest selectable end.
                endTime.setMinDate(DateUtils.parseDate(DateUtils.getDate((Date)dataModel.getValue("starttime")).substring(0, 10) + " 00:00:00", DatePattern.YYYY_MM_DD_HH_MM_SS));
            } catch (Exception e) {
                LOG.error("endTimeHandler Parse Date Fail", e);
            }
        } else {
            try {
                // With no start time, the earliest selectable end is midnight of today.
                endTime.setMinDate(DateUtils.parseDate(DateUtils.getDate(new Date()).substring(0, 10) + " 00:00:00", DatePattern.YYYY_MM_DD_HH_MM_SS));
            } catch (Exception e) {
                LOG.error("endTimeHandler Parse Date Fail", e);
            }
        }
    }

    /**
     * 设置非周期报表字段的可见性
     *
     * @param view FormView
     */
    public void setFieldVisable(IFormView view) {
        IDataModel dataModel = view.getModel();
        DynamicObject rptClass = (DynamicObject)dataModel.getValue("reportclassify");
        // The period fields are hidden only when a classification is chosen and it is marked
        // non-cyclic. They are not made visible here; fillTaskSetting does that for cyclic
        // classifications.
        if (!HRObjectUtils.isEmpty(rptClass)) {
            boolean isCycrpt = rptClass.getBoolean("iscycrpt");
            if (!HRObjectUtils.isEmpty(isCycrpt) && !isCycrpt) {
                view.setVisible(false, new String[]{"periodtype", "belongperiod"});
            }
        }
    }

    /**
     * 设置年份选项
     *
     * @param view FormView
     */
    public void setYearComboItems(IFormView view) {
        ComboEdit year = (ComboEdit)view.getControl("year");
        // The options come from getBelongYear: the two previous years and the current year.
        year.setComboItems(getBelongYear());
    }

    /**
     * 绑定父级方案附件
     *
     * @param view FormView
     * @param task 父级方案
     */
    public void bindParentAttachment(IFormView view, DynamicObject task) {
        AttachmentPanel attachmentPanel = (AttachmentPanel)view.getControl("attachmentpanelap");
        // The attachments are read from the record whose id is the task's "solution" value. An id
        // of 0 means there is no parent solution, and nothing is bound.
        if (!Objects.isNull(task) && task.containsProperty("solution")) {
            Long solutionId = task.getLong("solution");
            if (solutionId.equals(0L)) {
                return;
            }
            List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments("soehrr_collecttask", solutionId, "attachmentpanelap", false);
            String pkID = view.getModel().getDataEntity().getPkValue().toString();
            if (!attachmentDatas.isEmpty()) {
                for (Map<String, Object> attachmentMap : attachmentDatas) {
                    // Each attachment is marked with visible "1001". lastModified is turned from a
                    // Timestamp into epoch milliseconds, and the download URL is replaced by the
                    // storage path that getPathfromDownloadUrl extracts.
                    attachmentMap.put("visible", "1001");
                    Timestamp lastModified = (Timestamp)attachmentMap.get("lastModified");
                    attachmentMap.put("lastModified", lastModified.getTime());
                    attachmentMap.put("url", getPathfromDownloadUrl(String.valueOf(attachmentMap.get("url"))));
                }
                // The list is pushed to the client's panel property only when it has entries. The
                // panel binding and the upload against this record's primary key run even for an
                // empty list.
                ClientViewProxy cvp = (ClientViewProxy)view.getService(IClientViewProxy.class);
                cvp.setFieldProperty("attachmentpanelap", "v", attachmentDatas);
            }
            attachmentPanel.bindData(attachmentDatas);
            AttachmentServiceHelper.upload("soehrr_collecttask", pkID, "attachmentpanelap", attachmentDatas);
        }
    }

    /**
     * 附件中获取数据完整路径
     *
     * @param urlString url
     * @return 文件路径，解析失败时为null
     */
    public String getPathfromDownloadUrl(String urlString) {
        try {
            // The URL is decoded twice. The first decode reads the whole URL; the second decodes
            // the value after "path=", which is encoded again inside it. The result is then
            // normalised by FilePathUtil for the "attach" category.
            String url = URLDecoder.decode(urlString, "UTF-8");
            String path = StringUtils.substringAfter(url, "path=");
            path = URLDecoder.decode(path, "UTF-8");
            return FilePathUtil.dealPath(path, "attach");
        } catch (Exception exception) {
            // On any failure the method logs without the exception and returns null, so the caller
            // stores a null url for that attachment.
            LOG.error("CollectTaskFormService.getPathfromDownloadUrl error");
        }
        return null;
    }

    /**
     * 根据填报任务选择不同配置项
     *
     * @param taskId 填报任务ID
     * @param view   FormView
     */
    public void taskConfig(Long taskId, IFormView view) {
        IDataModel dataModel = view.getModel();
        // The entry is emptied first, so new rows start at index 0. This matches
        // setTaskFillObjsValue, which writes to row index tag.
        DynamicObject[] reports = REPORT_QUERY_SERVICE.queryReportByFillTask(taskId);
        List<DynamicObject> cofigExeUnit = getCofigExeUnit(view);
        int tag = 0;
        dataModel.deleteEntryData("taskfillobjs");
        // The rows are filled between beginInit and endInit, so the values are set in the model's
        // init mode. Then the grid is refreshed once.
        dataModel.beginInit();
        // At most 100 reports are copied; any beyond the hundredth are dropped without a message.
        for (; tag < Math.min(reports.length, 100); tag++) {
            int newEntryRow = dataModel.createNewEntryRow("taskfillobjs");
            DynamicObject report = reports[tag];
            setTaskFillObjsValue(report, tag, dataModel);
            if (cofigExeUnit.size() > 0) {
                // The configured execution units are appended straight to the new row's
                // "fillunits" collection on the data entity. Every row gets the same list.
                DynamicObjectCollection dynamicObjectCollection = dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").get(newEntryRow).getDynamicObjectCollection("fillunits");
                cofigExeUnit.forEach(dynamicObject -> {
                    DynamicObject fillUnit = dynamicObjectCollection.addNew();
                    fillUnit.set("fbasedataid", dynamicObject);
                });
            }
        }
        dataModel.endInit();
        view.updateView("taskfillobjs");
    }

    /**
     * 根据已保存的数据采集任务回填配置项
     *
     * @param object 数据采集任务
     * @param view   FormView
     */
    public void taskConfigSaved(DynamicObject object, IFormView view) {
        IDataModel dataModel = view.getModel();
        DynamicObjectCollection collection = object.getDynamicObjectCollection("taskfillobjs");
        dataModel.deleteEntryData("taskfillobjs");
        // Same rebuild as taskConfig, but from a saved task's entry and without init mode. The
        // "fillunits" collection is copied as a whole through setValue. At most 100 rows are
        // copied.
        for (int tag = 0; tag < Math.min(collection.size(), 100); tag++) {
            dataModel.createNewEntryRow("taskfillobjs");
            DynamicObject report = collection.get(tag);
            setTaskFillObjsValue(report, tag, dataModel);
            dataModel.setValue("fillunits", report.get("fillunits"), tag);
        }
        view.updateView("taskfillobjs");
    }

    /**
     * 填报任务关联出的数据采集方案复用设置值
     *
     * @param dataModel   dataModel
     * @param collectTask 数据采集方案
     * @param task        填报任务
     */
    public void setTaskIssueValue(IDataModel dataModel, DynamicObject collectTask, DynamicObject task) {
        Date nowDate = new Date();
        // Classification, year and description come from the collect task; publishing unit and
        // name come from the fill task; the start is set to now.
        dataModel.setValue("reportclassify", collectTask.get("reportclassify"));
        dataModel.setValue("disunit", task.get("exeunit"));
        dataModel.setValue("year", collectTask.get("year"));
        dataModel.setValue("name", task.get("name"));
        dataModel.setValue("starttime", nowDate);
        Date endDate = (Date)collectTask.get("endtime");
        Date todayStart = getMinDate(nowDate, "start");
        // The copied end is kept only if it falls after today's 00:00:00; otherwise it is cleared.
        // For example, an end of yesterday at 18:00 is before today's midnight, so it is cleared.
        if (todayStart.before(endDate)) {
            dataModel.setValue("endtime", collectTask.get("endtime"));
        } else {
            dataModel.setValue("endtime", null);
        }
        dataModel.setValue("desc", collectTask.get("desc").toString());
        // Task source 0 marks the record as coming from a data collection task, the same value
        // setHatchSolutionValue writes.
        dataModel.setValue("tasksource", 0);
    }

    /**
     * 填报任务创建数据采集任务复用上级数据采集方案
     *
     * @param task      填报任务
     * @param view      FormView
     * @param startDate 结束时间可选的最小日期
     */
    public void setHatchSolutionValue(DynamicObject task, IFormView view, Date startDate) {
        IDataModel dataModel = view.getModel();
        Date nowDate = new Date();
        DateTimeEdit endTime = (DateTimeEdit)view.getControl("endtime");
        Long hatchSolutionId = task.getLong("hatchsolution");
        // The parent solution is found through the fill task's "hatchsolution" id. If it does not
        // exist, the method changes nothing.
        DynamicObject hatchTask = CollectTaskQueryService.getByTaskId(hatchSolutionId);  //父级方案
        if (!HRObjectUtils.isEmpty(hatchTask)) {
            dataModel.setValue("org", hatchTask.get("org"));
            dataModel.setValue("reportclassify", hatchTask.get("reportclassify"));
            dataModel.setValue("disunit", hatchTask.get("disunit"));
            dataModel.setValue("year", hatchTask.get("year"));
            //沿用父级方案的字段不允许修改
            view.setEnable(Boolean.FALSE, new String[]{"reportclassify", "disunit", "year"});
            dataModel.setValue("name", hatchTask.get("name"));
            dataModel.setValue("starttime", nowDate);
            dataModel.setValue("endtime", hatchTask.get("endtime"));
            // The caller's startDate becomes the earliest selectable end date.
            endTime.setMinDate(startDate);
            dataModel.setValue("desc", hatchTask.get("desc").toString());
            dataModel.setValue("tasksource", 0); //任务来源：数据采集任务

            // Attachments come from the parent view's entity, which must exist. Its
            // "hatchsolution" value names the solution whose attachments are shown.
            DynamicObject dataEntity = view.getParentView().getModel().getDataEntity();
            AttachmentPanel attachmentPanel = (AttachmentPanel)view.getControl("attachmentpanelap");
            if (!Objects.isNull(dataEntity) && dataEntity.containsProperty("solution")) {
                long solutionId = dataEntity.getLong("hatchsolution");
                // An id of 0 returns here. This also skips clearing and refilling the entry below,
                // so the entry keeps its previous rows.
                if (solutionId == 0) {
                    return;
                }
                List<Map<String, Object>> attachmentDatas = AttachmentServiceHelper.getAttachments("soehrr_collecttask", solutionId, "attachmentpanelap");
                if (!attachmentDatas.isEmpty()) {
                    for (Map<String, Object> attachmentMap : attachmentDatas) {
                        attachmentMap.put("visible", "1001");
                    }
                    ClientViewProxy cvp = (ClientViewProxy)view.getService(IClientViewProxy.class);
                    cvp.setFieldProperty("attachmentpanelap", "v", attachmentDatas);
                }
                attachmentPanel.bindData(attachmentDatas);
            }
            // The entry rows are cleared on the data entity before taskConfigSaved rebuilds them
            // from the parent solution's rows.
            dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").clear();
            taskConfigSaved(hatchTask, view);
        }
    }

    /**
     * 添加填报单位选择时只显示当前版本的数据
     *
     * @param beforeF7SelectEvent BeforeF7SelectEvent
     * @param plugin              IFormPlugin
     * @param view                IFormView
     */
    public void setFillUnitsShowParameter(BeforeF7SelectEvent beforeF7SelectEvent, IFormPlugin plugin, IFormView view) {
        setFillUnitsShowParameter(beforeF7SelectEvent, plugin, view, "soehrr_collecttask");
    }


    /**
     * 添加填报单位选择时只显示当前版本的数据
     *
     * @param beforeF7SelectEvent BeforeF7SelectEvent
     * @param plugin              IFormPlugin
     * @param view                IFormView
     * @param entityNumber        实体名
     */
    public void setFillUnitsShowParameter(BeforeF7SelectEvent beforeF7SelectEvent, IFormPlugin plugin, IFormView view, String entityNumber) {
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // 设置列表基础资料界面样式
        formShowParameter.setFormId("bos_listf7");
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fillunits"));
        RequestContext.get().getCurrUserId();
        // Only current-version records are offered, sorted by sortcode ascending.
        beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(new QFilter("iscurrentversion", "=", "1")));
        formShowParameter.setCaption(ResManager.loadKDString("填报单位", "CollectTaskFormService_3", "sihc-soehrr-business"));
        formShowParameter.getListFilterParameter().setOrderBy("sortcode asc");

        // The edited entry row index is kept in the page cache. fillUnitsCloseCallBackHandler
        // reads it back to know which row receives the chosen units.
        view.getPageCache().put("selectedRow", String.valueOf(beforeF7SelectEvent.getRow()));
    }


    /**
     * 添加报表弹窗
     *
     * @param plugin plugin
     * @param view   FormView
     */
    public void openAddReportF7(IFormPlugin plugin, IFormView view) {
        IDataModel dataModel = view.getModel();
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("soehrr_rpttpl", true);
        showListForm.setFormId("hrcs_querylistf7");
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        showListForm.setCloseCallBack(new CloseCallBack(plugin, "addreport"));

        // A classification must already be chosen, because its id is read without a null check.
        DynamicObject reportclassify = (DynamicObject)dataModel.getValue("reportclassify");
        DynamicObjectCollection taskFillobjEntry = dataModel.getEntryEntity("taskfillobjs");
        // Templates already present in the entry are excluded through their rpttpl ids.
        List<Long> rptIds = taskFillobjEntry.stream().map(dynamicObject -> dynamicObject.getLong("rpttpl_id")).collect(Collectors.toList());
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("soehrr_rpttpl", dataModel.getDataEntity(true).getLong("org.id"));
        // The candidates are published, enabled templates of the chosen classification that the
        // form's org may use as base data, minus those already added.
        QFilter qFilter = new QFilter("reportclassify", "=", reportclassify.getLong("id"))
            .and("id", "not in", rptIds)
            .and(HrrQfilterUtils.isPublish())
            .and("enable", "=", "1")
            .and(baseDataFilter);
        // The same filter is run once here so an empty result can show a tip instead of opening an
        // empty picker. The dialog then reuses that filter and sorts by modification time, newest
        // first.
        DynamicObject[] reportInfo = RPT_TPL_HELPER.query(qFilter.toArray());
        if (reportInfo.length < 1) {
            view.showTipNotification(ResManager.loadKDString("暂无可选择的报表。", "CollectTaskFormService_0", "sihc-soehrr-business"));
            return;
        }
        showListForm.getListFilterParameter().setFilter(qFilter);
        showListForm.getListFilterParameter().setOrderBy("modifytime desc");
        view.showForm(showListForm);
    }

    /**
     * 填报单位弹窗
     *
     * @param plugin       plugin
     * @param view         FormView
     * @param entityNumber 实体名
     */
    public void openReportUnit(IFormPlugin plugin, IFormView view, String entityNumber) {
        // Fill-unit picker over admin orgs, opened modally with callback key "reportUnit".
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("haos_adminorghr", true);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setCloseCallBack(new CloseCallBack(plugin, "reportUnit"));
        listShowParameter.setCaption(ResManager.loadKDString("填报单位", "CollectTaskFormService_3", "sihc-soehrr-business"));
        // The data-permission service returns the fill-unit dimension values this user may see for
        // the given entity number.
        DimValueResult result = (DimValueResult)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService",
                "getEntityDimValue", new Object[]{RequestContext.get().getCurrUserId(), "soehrr", entityNumber, "47150e89000000ac", "fillunits"});
        // Without full permission, the list is limited to the permitted org ids. Both branches
        // keep only current-version records, and the enabled filter below applies to both.
        if (!result.isAll()) {
            Set<String> hasPermOrgs = result.getDimValueIds();
            List<Long> ids = hasPermOrgs.stream().map(Long::parseLong).collect(Collectors.toList());
            QFilter Qfilter = new QFilter("id", "in", ids).and("iscurrentversion", "=", "1");
            listShowParameter.getListFilterParameter().getQFilters().add(Qfilter);
        } else {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("iscurrentversion", "=", "1"));
        }
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        listShowParameter.getListFilterParameter().setOrderBy("sortcode asc");
        listShowParameter.setShowUsed(true);
        view.showForm(listShowParameter);
    }

    public void openReportUnit(IFormPlugin plugin, IFormView view) {
        // Overload that uses this form's entity number for the permission lookup.
        openReportUnit(plugin, view, "soehrr_collecttask");
    }

    /**
     * 打开批量设置面板
     *
     * @param plugin plugin
     * @param view   FormView
     */
    public void openBatchSetting(IFormPlugin plugin, IFormView view) {
        IDataModel dataModel = view.getModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soehrr_batchsetting");
        // The batch settings form is opened modally in add-new mode, with callback key
        // "batchsetting".
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "batchsetting"));
        EntryGrid taskfillobjs = (EntryGrid)view.getControl("taskfillobjs");
        DynamicObject rptClass = (DynamicObject)dataModel.getValue("reportclassify");
        // A classification must be chosen, because its flag is read directly.
        boolean isCycrpt = rptClass.getBoolean("iscycrpt");
        if (isCycrpt) {
            int[] selectRows = taskfillobjs.getSelectRows();
            List<DynamicObject> selectedRows = Lists.newArrayListWithExpectedSize(selectRows.length);
            for (int selectRow : selectRows) {
                selectedRows.add((DynamicObject)dataModel.getValue("periodtype", selectRow));
            }
            // Selected rows are grouped by period type id to tell the dialog whether they share
            // one period. Rows with types 5 and 5 form one group, which sends samePeriod "true"
            // plus periodtype 5. Types 5 and 7 form two groups, which sends "false".
            Map<Long, List<DynamicObject>> periodTypeGroups = selectedRows.stream().collect(Collectors.groupingBy(dy -> dy.getLong("id")));
            if (periodTypeGroups.size() > 1) {
                formShowParameter.setCustomParam("samePeriod", "false");
            } else {
                formShowParameter.setCustomParam("samePeriod", "true");
                DynamicObject periodType = (DynamicObject)dataModel.getValue("periodtype", selectRows[0]);
                formShowParameter.setCustomParam("periodtype", periodType.getLong("id"));
            }
            // The year and the period information are passed only for cyclic classifications. The
            // iscycrpt flag itself is always passed.
            formShowParameter.setCustomParam("year", dataModel.getValue("year"));
        }
        formShowParameter.setCustomParam("iscycrpt", isCycrpt);
        view.showForm(formShowParameter);
    }

    /**
     * 汇总分录中的填报单位，写入执行单位
     */
    public Set<Long> filterFillUnit(IDataModel dataModel) {
        DynamicObjectCollection taskSettingEntry = dataModel.getEntryEntity("taskfillobjs");
        List<DynamicObject> invokeUnits = new ArrayList<>();
        Set<Long> invokeUnitIds = new HashSet<>();
        // Every fill unit across all rows is gathered. The id set removes repeats, and the list
        // keeps the objects to copy from.
        for (DynamicObject dynamicObject : taskSettingEntry) {
            DynamicObjectCollection fillUnits = dynamicObject.getDynamicObjectCollection("fillunits");
            for (DynamicObject fillUnit : fillUnits) {
                invokeUnits.add(fillUnit);
                invokeUnitIds.add(fillUnit.getLong("fbasedataid_id"));
            }
        }
        // When the same unit appears in several rows, the first occurrence is kept as the source
        // of its base data.
        Map<Long, DynamicObject> idInfoMap = invokeUnits.stream().collect(Collectors.toMap(fillUnit -> fillUnit.getLong("fbasedataid_id"), fillUnit -> fillUnit, (k1, k2) -> k1));
        DynamicObjectCollection exeUnits = (DynamicObjectCollection)dataModel.getValue("exeunits");
        // The execution units are rebuilt from scratch: one new row per distinct unit id, in the
        // iteration order of the id set rather than entry order.
        exeUnits.clear();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        invokeUnitIds.forEach(unitId -> {
            DynamicObject exeUnit = exeUnits.addNew();
            exeUnit.set("fbasedataid", idInfoMap.get(unitId).getDynamicObject("fbasedataid"));
            collection.add(exeUnit);
        });
        // The returned set holds the distinct fill-unit ids. It is empty when no row has fill
        // units, and in that case exeunits is left cleared.
        if (collection.isEmpty()) {
            return invokeUnitIds;
        }
        dataModel.setValue("exeunits", collection);
        return invokeUnitIds;
    }

    /**
     * 获取配置好的填报单位
     *
     * @param entityNumber 实体名
     */
    public List<DynamicObject> getConfigExeUnit(IFormView view, String entityNumber) {
        IDataModel dataModel = view.getModel();
        DynamicObject disunit = (DynamicObject)dataModel.getValue("disunit");
        DynamicObject reportclassify = (DynamicObject)dataModel.getValue("reportclassify");
        List<DynamicObject> list = new ArrayList<>(10);
        // Without a publishing unit or classification there is no plan to look up, so an empty
        // list is returned.
        if (HRObjectUtils.isEmpty(disunit) || HRObjectUtils.isEmpty(reportclassify)) {
            return list;
        }
        DimValueResult result = (DimValueResult)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService",
                "getEntityDimValue", new Object[]{RequestContext.get().getCurrUserId(), "soehrr", entityNumber, "47150e89000000ac", "fillunits"});
        Set<String> hasPermOrgs = result.getDimValueIds();
        List<Long> userAdminOrgIdList = hasPermOrgs.stream().map(Long::parseLong).collect(Collectors.toList());
        // Plans are matched by publishing unit id and classification id. Their "entryentity" rows
        // are flattened into the "exeunit" objects they reference.
        DynamicObject[] dynamicObjects = FILL_UNIT_PALAN_QUERY_SERVICE.queryFillUnitPlanByRptcls(disunit.getLong("id"), reportclassify.getLong("id"));
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            List<DynamicObject> planExeUnits = Arrays.stream(dynamicObjects).flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream())
                    .map(dynamicObject -> dynamicObject.getDynamicObject("exeunit")).collect(Collectors.toList());
            // Without full data permission only the units whose id the permission list contains are
            // kept (none when it is empty). Units repeated across plans are kept as repeats.
            if (!result.isAll()) {
                List<DynamicObject> exeUnitList = planExeUnits.stream().filter(dynamicObject -> userAdminOrgIdList.contains(dynamicObject.getLong("id"))).collect(Collectors.toList());
                list.addAll(exeUnitList);
            } else {
                list.addAll(planExeUnits);
            }
        }
        return list;
    }

    /**
     * 获取配置好的填报单位
     *
     * @param view FormView
     */
    public List<DynamicObject> getCofigExeUnit(IFormView view) {
        // Overload that uses this form's entity number for the permission lookup.
        return getConfigExeUnit(view, "soehrr_collecttask");
    }

    /**
     * 批量设置弹窗回调，设置填报单位
     *
     * @param closedCallBackEvent closedCallBackEvent
     * @param view                FormView
     */
    public void batchReportUnitSettingHandler(ClosedCallBackEvent closedCallBackEvent, IFormView view) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        // A null result means the dialog closed without a selection, so nothing changes.
        if (null == returnData) {
            return;
        }
        // Trims the selection to 1000 entries in place before it is applied.
        checkFillUnitsSize(view, returnData);
        EntryGrid taskFillObjs = (EntryGrid)view.getControl("taskfillobjs");
        int[] selectRows = taskFillObjs.getSelectRows();
        for (int selectRow : selectRows) {
            // Each selected grid row's fill units are replaced by the chosen units, set by primary
            // key. An empty selection leaves all rows unchanged.
            if (!returnData.isEmpty()) {
                DynamicObjectCollection fillUnits = (DynamicObjectCollection)view.getModel().getValue("fillunits", selectRow);
                fillUnits.clear();
                for (ListSelectedRow selectedRow : returnData) {
                    DynamicObject unit = fillUnits.addNew();
                    unit.set("fbasedataid_id", selectedRow.getPrimaryKeyValue());
                    unit.set("fbasedataid", selectedRow.getPrimaryKeyValue());
                }
            }
        }
        view.updateView("taskfillobjs");
    }

    /**
     * 批量设置弹窗回调，设置填报单位、所属期间及数据起止时间
     *
     * @param closedCallBackEvent closedCallBackEvent
     * @param view                FormView
     */
    public void batchTaskSettingCallBackHandler(ClosedCallBackEvent closedCallBackEvent, IFormView view) {
        IDataModel dataModel = view.getModel();
        // The returned map carries "datastarttime", "dataendtime", "belongperiod" and "fillorg". A
        // null map means the dialog was closed without confirming.
        Map<String, Object> data = (Map<String, Object>)closedCallBackEvent.getReturnData();
        if (null == data) {
            return;
        }
        Object dateStartTime = data.get("datastarttime");
        Object dateEndTime = data.get("dataendtime");
        Object belongPeriod = data.get("belongperiod");
        EntryGrid taskfillobjs = (EntryGrid)view.getControl("taskfillobjs");
        int[] selectRows = taskfillobjs.getSelectRows();
        DynamicObject rptClass = (DynamicObject)dataModel.getValue("reportclassify");
        boolean isCycrpt = rptClass.getBoolean("iscycrpt");
        // When either date is missing, "changeSource" is set to "batchsetting". This makes
        // belongPeriodChangeHandler return once instead of writing the period's dates. The key is
        // removed again at the end of this method.
        if (HRObjectUtils.isEmpty(dateStartTime) || HRObjectUtils.isEmpty(dateEndTime)) {
            view.getPageCache().put("changeSource", "batchsetting");
        }
        for (int selectRow : selectRows) {
            // Fill units of a row are replaced only when "fillorg" has entries. Both the id and
            // the base-data object are copied from each returned row.
            if (((DynamicObjectCollection)data.get("fillorg")).size() > 0) {
                DynamicObjectCollection fillOrgList = (DynamicObjectCollection)data.get("fillorg");
                DynamicObjectCollection fillUnits = (DynamicObjectCollection)dataModel.getValue("fillunits", selectRow);
                fillUnits.clear();
                for (DynamicObject org : fillOrgList) {
                    DynamicObject unit = fillUnits.addNew();
                    unit.set("fbasedataid_id", org.getLong("fbasedataid_id"));
                    unit.set("fbasedataid", org.getDynamicObject("fbasedataid"));
                }
            }
            if (null != belongPeriod) {
                dataModel.setValue("belongperiod", ((DynamicObject)belongPeriod).getLong("id"), selectRow);
            }
            // Each given date is moved into the fill year, and checkTime then clears the row's end
            // if it falls before its start.
            setBatchTaskSettingDate(dateStartTime, "datastarttime", selectRow, view);
            setBatchTaskSettingDate(dateEndTime, "dataendtime", selectRow, view);
            checkTime(selectRow, view);
        }
        view.updateView("taskfillobjs");
        // The execution units are recomputed from the updated fill units after the grid refresh.
        filterFillUnit(dataModel);
        // For cyclic classifications, the belonging-period cells of yearly rows are locked again
        // after the rows were changed.
        if (isCycrpt) {
            disableBelongPeriod(view);
        }
        view.getPageCache().remove("changeSource");
    }

    /**
     * 请选择填报单位弹窗回调，设置填报单位
     *
     * @param closedCallBackEvent closedCallBackEvent
     * @param view                FormView
     */
    public void fillUnitsCloseCallBackHandler(ClosedCallBackEvent closedCallBackEvent, IFormView view) {
        IDataModel dataModel = view.getModel();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (null == returnData) {
            return;
        }
        // The row index was stored by setFillUnitsShowParameter when the picker opened. Without
        // it, parseInt fails.
        int selectedRow = Integer.parseInt(view.getPageCache().get("selectedRow"));
        checkFillUnitsSize(view, returnData);
        List<Long> orgIds = returnData.stream().map(listSelectedRow -> (Long)listSelectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        // The selected orgs are loaded in one query and then put back into the order the user
        // selected them in. Each key is compared with each loaded org by value, because the Long
        // is unboxed against the long id.
        DynamicObject[] orgs = ADMINORG_HELPER.loadDynamicObjectArray(new QFilter("id", "in", orgIds).toArray());

        List<DynamicObject> sortedOrgList = new ArrayList<>();

        for (ListSelectedRow returnDatum : returnData) {
            for (DynamicObject org : orgs) {
                if ((Long)(returnDatum.getPrimaryKeyValue()) == org.getLong("id")) {
                    sortedOrgList.add(org);
                }
            }
        }
        // The chosen orgs replace that row's fill units directly on the data entity, and the grid
        // is refreshed afterwards.
        DynamicObjectCollection fillUnits = (DynamicObjectCollection)(dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").get(selectedRow)).get("fillunits");
        fillUnits.clear();
        for (DynamicObject obj : sortedOrgList) {
            DynamicObject dynamicObject = fillUnits.addNew();
            dynamicObject.set("fbasedataid", obj);
        }
        view.updateView("taskfillobjs");

        // On the cyclic collect task form, the execution units are not recomputed.
        if (!HRStringUtils.equals(view.getEntityId(), "soehrr_cyccollecttask")) {
            //根据分录中的填报单位重新汇总执行单位
            filterFillUnit(dataModel);
        }

    }

    /**
     * 添加报表弹窗回调，新增任务配置分录
     *
     * @param closedCallBackEvent closedCallBackEvent
     * @param view                FormView
     */
    public void addReportCloseCallBackHandler(ClosedCallBackEvent closedCallBackEvent, IFormView view) {
        IDataModel dataModel = view.getModel();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        DynamicObjectCollection taskFillObjEntry = dataModel.getEntryEntity("taskfillobjs");

        // The entry is read before this check, but nothing is changed when the dialog returns no
        // selection.
        if (null == returnData) {
            return;
        }
        // Trims the selection so existing rows plus new ones stay at or below 100.
        checkReportsSize(taskFillObjEntry, returnData, view);
        List<Long> tplIds = returnData.stream().map(data -> (Long)data.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] rptTpl = RPT_TPL_QUERY_SERVICE.queryRptTpl(tplIds);
        DynamicObject rptClass = (DynamicObject)dataModel.getValue("reportclassify");
        boolean isCycrpt = rptClass.getBoolean("iscycrpt");
        // Templates are indexed by id, keeping the first when an id repeats, so each selected key
        // finds its template.
        Map<Long, DynamicObject> rptPeriodTypeMap = Arrays.stream(rptTpl).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject, (k1, k2) -> k1));

        // The classification decides whether new rows take each template's own period type or a
        // fixed yearly period.
        if (isCycrpt) {
            cycrptReportHandler(rptTpl, taskFillObjEntry, returnData, rptPeriodTypeMap, view);
        } else {
            unCycrptReportHandler(taskFillObjEntry, returnData, rptPeriodTypeMap, dataModel);
        }
    }

    /**
     * 非周期报表处理
     *
     * @param taskFillObjEntry  taskFillObjEntry
     * @param returnData        returnData
     * @param rptPeriodTypeMap  rptPeriodTypeMap
     * @param dataModel         dataModel
     */
    private void unCycrptReportHandler(DynamicObjectCollection taskFillObjEntry, ListSelectedRowCollection returnData, Map<Long, DynamicObject> rptPeriodTypeMap, IDataModel dataModel) {
        int size = taskFillObjEntry.size();
        // New rows follow the existing ones, at index tag + size. With 3 rows already present and
        // 2 templates chosen, the values go to rows 3 and 4.
        for (int tag = 0; tag < returnData.size(); tag++) {
            ListSelectedRow listSelectedRow = returnData.get(tag);
            Long primaryKeyValue = (Long)listSelectedRow.getPrimaryKeyValue();
            dataModel.createNewEntryRow("taskfillobjs");
            dataModel.setValue("rpttpl", primaryKeyValue, tag + size);
            // Rows of a non-cyclic classification always get the yearly period type and the fixed
            // yearly belonging period.
            dataModel.setValue("periodtype", RPT_YEAR_ID, tag + size);
            dataModel.setValue("belongperiod", BELONG_PERIOD_YEAR_ID, tag + size);
            DynamicObject rptTpl = rptPeriodTypeMap.get(primaryKeyValue);
            // repentryid is the id of the template's newest version entry, as returned by
            // RptTplService.
            DynamicObject newVersionEntry = RptTplService.getInstance().getNewVersionEntry(rptTpl);
            dataModel.setValue("repentryid", newVersionEntry.getLong("id"), tag + size);
        }
    }

    /**
     * 周期报表处理，新增分录行的周期类型取自报表模板
     *
     * @param rptTpl            rptTpl
     * @param taskFillObjEntry  taskFillObjEntry
     * @param returnData        returnData
     * @param rptPeriodTypeMap  rptPeriodTypeMap
     * @param view              FormView
     */
    private void cycrptReportHandler(DynamicObject[] rptTpl, DynamicObjectCollection taskFillObjEntry, ListSelectedRowCollection returnData, Map<Long, DynamicObject> rptPeriodTypeMap, IFormView view) {
        IDataModel dataModel = view.getModel();
        long belongPeriodId = 0L;
        // The belonging period for yearly rows is looked up once, from the first yearly template's
        // period type. It stays 0 when no chosen template is yearly.
        List<DynamicObject> yearRpt = Arrays.stream(rptTpl).filter(dynamicObject -> RPT_YEAR_ID.equals(dynamicObject.getDynamicObject("periodtype").getLong("id"))).collect(Collectors.toList());
        if (!yearRpt.isEmpty()) {
            DynamicObject belongPeriod = RPT_TPL_QUERY_SERVICE.queryBelongPeriod(yearRpt.get(0).getLong("periodtype_id"));
            belongPeriodId = belongPeriod.getLong("id");
        }
        int size = taskFillObjEntry.size();
        for (int tag = 0; tag < returnData.size(); tag++) {
            int index = tag + size;
            ListSelectedRow listSelectedRow = returnData.get(tag);
            Long primaryKeyValue = (Long)listSelectedRow.getPrimaryKeyValue();
            dataModel.createNewEntryRow("taskfillobjs");
            DynamicObject rpt = rptPeriodTypeMap.get(primaryKeyValue);

            DynamicObject newVersionEntry = RptTplService.getInstance().getNewVersionEntry(rpt);
            dataModel.setValue("repentryid", newVersionEntry.getLong("id"), index);

            dataModel.setValue("rpttpl", primaryKeyValue, index);
            long periodTypeId = rpt.getLong("periodtype_id");
            dataModel.setValue("periodtype", periodTypeId, index);
            // 周期按年的直接赋值，周期按其他的设为空值
            if (RPT_YEAR_ID.equals(periodTypeId)) {
                dataModel.setValue("belongperiod", belongPeriodId, index);
                setInitTimeValue(index, dataModel);
            } else {
                dataModel.setValue("belongperiod", "", index);
                dataModel.setValue("datastarttime", "", index);
                dataModel.setValue("dataendtime", "", index);
            }
        }
        // Yearly rows have their belonging-period cell locked once all rows are added.
        disableBelongPeriod(view);
    }

    /**
     * 处理报表数量上限
     *
     * @param taskFillObjEntry taskFillObjEntry
     * @param returnData       returnData
     */
    private void checkReportsSize(DynamicObjectCollection taskFillObjEntry, ListSelectedRowCollection returnData, IFormView view) {
        int entrySize = taskFillObjEntry.size();
        int total = returnData.size() + entrySize;
        // Extra selections are dropped from the end. With 95 rows and 8 chosen, the total is 103,
        // so 3 must go: selection indices 5 to 7 are removed and 5 are kept. The caller's
        // collection is changed in place.
        if (total > 100) {
            ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
            int needRemoveTotal = total - 100;
            for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                needRemoveList.add(returnData.get(i));
            }
            returnData.removeAll(needRemoveList);
            view.showTipNotification(ResManager.loadKDString("最多可选择100条数据。", "CollectTaskFormService_4", "sihc-soehrr-business"));
        }
    }

    /**
     * 处理数量上限
     *
     * @param returnData returnData
     */
    public void checkFillUnitsSize(IFormView view, ListSelectedRowCollection returnData) {
        int total = returnData.size();
        // Same trimming with a limit of 1000 selections. Choosing 1005 drops the last 5 and shows
        // a tip.
        if (total > 1000) {
            ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
            int needRemoveTotal = total - 1000;
            for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                needRemoveList.add(returnData.get(i));
            }
            returnData.removeAll(needRemoveList);
            view.showTipNotification(ResManager.loadKDString("最多可选择1000条数据。", "CollectTaskFormService_2", "sihc-soehrr-business"));
        }
    }

    private void setBatchTaskSettingDate(Object dataTime, String dateField, int selectRow, IFormView view) {
        IDataModel dataModel = view.getModel();
        // A null date from the dialog leaves the row's field as it is.
        if (null == dataTime) {
            return;
        }
        // "isChanging" is set around the write so that modifyTime or checkTime, if triggered by
        // it, returns once instead of re-adjusting the value.
        view.getPageCache().put("isChanging", "true");
        String strTime = DateUtils.getDate((Date)dataTime);
        // substring(4) keeps the "-MM-dd" part after the picked year, which is joined to the fill
        // year. checkLeapMonth then fixes a February 28th or 29th for that year.
        String newDate = getFillYear(dataModel) + strTime.substring(4);
        newDate = checkLeapMonth(newDate, view.getModel());
        dataModel.setValue(dateField, newDate, selectRow);
        view.getPageCache().remove("isChanging");
    }

    /**
     * 获取填报年份，若无填报年份则默认当前系统年份
     *
     * @param dataModel dataModel
     * @return 填报年份
     */
    public String getFillYear(IDataModel dataModel) {
        // An unset year falls back to the current system year as four digits. Otherwise the year
        // value's string form is used.
        if (null == dataModel.getValue("year")) {
            return new SimpleDateFormat("yyyy").format(new Date());
        } else {
            return String.valueOf(dataModel.getValue("year"));
        }
    }

    /**
     * 获取fromat后的date
     *
     * @param date date
     * @param type 时间格式
     * @return Date
     */
    public Date getMinDate(Date date, String type) {
        // The day is formatted as yyyy-MM-dd, then rebuilt at 00:00:00 for type "start" and at
        // 23:59:59 for any other type. The result is null if parsing fails.
        String dateString = new SimpleDateFormat(DatePattern.YYYY_MM_DD.getValue()).format(date);
        if (HRStringUtils.equals(type, "start")) {
            return getParseDate(dateString + " 00:00:00", DatePattern.YYYY_MM_DD_HH_MM_SS);
        }
        return getParseDate(dateString + " 23:59:59", DatePattern.YYYY_MM_DD_HH_MM_SS);
    }

    /**
     * 年份一起变的时间设置（起始时间、截止时间）
     *
     * @param key  key
     * @param row  row
     * @param view FormView
     */
    public void modifyTime(String key, int row, IFormView view) {
        IDataModel dataModel = view.getModel();
        String fillYear = getFillYear(dataModel);
        // The flag is consumed, so only the first change after a code-driven write is skipped.
        if (!HRObjectUtils.isEmpty(view.getPageCache().get("isChanging"))) {
            view.getPageCache().remove("isChanging");
            return;
        }
        Date date = null;
        // An empty date is left empty rather than being moved into the fill year.
        if (HRObjectUtils.isEmpty(dataModel.getValue(key, row))) {
            return;
        }
        Date dateValue = (Date)dataModel.getValue(key, row);
        // The date keeps its month and day but takes the fill year. A start is pinned to 00:00:00
        // and an end to 23:59:59, so the data range covers whole days.
        if ("datastarttime".equals(key)) {
            date = dateParse(fillYear, dateValue, " 00:00:00");
        } else if ("dataendtime".equals(key)) {
            date = dateParse(fillYear, dateValue, " 23:59:59");
        }
        dataModel.setValue(key, date, row);
        // After rewriting, the row is checked so that an end earlier than the start is cleared.
        checkTime(row, view);
    }

    /**
     * 报表分类切换处理
     *
     * @param args       args
     * @param view       FormView
     * @param plugin     plugin
     */
    public void reportClassifyChangeHandler(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        IDataModel dataModel = view.getModel();
        IPageCache pageCache = view.getPageCache();
        // The "clear" flag marks the change caused by the revert below. That second change event
        // is swallowed, and the flag is removed.
        if (!HRObjectUtils.isEmpty(pageCache.get("clear"))) {
            pageCache.remove("clear");
            return;
        }
        DynamicObject newValue = (DynamicObject)args.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject)args.getChangeSet()[0].getOldValue();
        // When a chosen classification is replaced, its id is stored under "oldClass" first, so it
        // can be restored.
        if (null != oldValue && newValue != oldValue) {
            pageCache.put("oldClass", String.valueOf(oldValue.getLong("id")));
            // Emptying the classification is undone by restoring the stored old id.
            if (HRObjectUtils.isEmpty(newValue)) {
                pageCache.put("clear", "cancel");
                dataModel.setValue("reportclassify", Long.parseLong(pageCache.get("oldClass")));
                return;
            }
            // A "cancel" flag in the page cache is consumed and ends the handling without a
            // confirmation.
            if ("cancel".equals(pageCache.get("flag"))) {
                pageCache.remove("flag");
                return;
            }
            // Replacing a classification asks for confirmation. The answer arrives at the plugin
            // under key "changeReportClass".
            view.showConfirm(ResManager.loadKDString("报表分类切换，将替换任务配置的报表，是否确认切换？", "CollectTaskPlugin_11", "sihc-soehrr-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeReportClass", plugin));
        } else if (null == oldValue) {
            // On the first choice, with no old value, the entry is filled at once from the new
            // classification.
            DynamicObject reportclassify = (DynamicObject)dataModel.getValue("reportclassify");
            fillTaskSetting(reportclassify, view);
        }
    }

    /**
     * 根据报表分类过滤出对应的报表
     *
     * @param reportClass 报表分类
     * @param view        FormView
     */
    public void fillTaskSetting(DynamicObject reportClass, IFormView view) {
        IDataModel dataModel = view.getModel();
        // Templates of the classification that the form's org may use are loaded, then sorted by
        // number as strings. For example, "R10" sorts before "R2".
        DynamicObject[] reportInfo = RPT_TPL_QUERY_SERVICE.queryRptTplByClass(reportClass.getLong("id"), dataModel.getDataEntity(true).getLong("org.id"));
        List<DynamicObject> reportInfoList = Arrays.stream(reportInfo).sorted(Comparator.comparing(dy -> dy.getString("number"), Comparator.naturalOrder())).collect(Collectors.toList());
        boolean isCycrpt = reportClass.getBoolean("iscycrpt");
        // The cyclic flag is cached as "true" or "false" for belongPeriodChangeHandler to read
        // later.
        view.getPageCache().put("iscycrpt", String.valueOf(isCycrpt));
        RptTplService rptTplService = RptTplService.getInstance();
        if (isCycrpt) {
            view.setVisible(true, new String[]{"periodtype", "belongperiod"});
            // As in cycrptReportHandler, one belonging period is looked up from the first yearly
            // template and shared by all yearly rows.
            Long belongPeriodId = 0L;
            List<DynamicObject> yearRpt = reportInfoList.stream().filter(dynamicObject -> RPT_YEAR_ID.equals(dynamicObject.getDynamicObject("periodtype").getLong("id"))).collect(Collectors.toList());
            if (!yearRpt.isEmpty()) {
                DynamicObject belongPeriod = RPT_TPL_QUERY_SERVICE.queryBelongPeriod(yearRpt.get(0).getLong("periodtype_id"));
                belongPeriodId = belongPeriod.getLong("id");
            }
            List<DynamicObject> cofigExeUnit = getCofigExeUnit(view);
            // Values are written to row index tag, while createNewEntryRow appends. The method
            // therefore expects an empty entry to start with. At most 100 templates are used.
            for (int tag = 0; tag < Math.min(reportInfoList.size(), 100); tag++) {
                int newEntryRow = dataModel.createNewEntryRow("taskfillobjs");
                DynamicObject rptTpl = reportInfoList.get(tag);
                DynamicObject newVersionEntry = rptTplService.getNewVersionEntry(rptTpl);

                dataModel.setValue("rpttpl", reportInfoList.get(tag).getLong("id"), tag);
                dataModel.setValue("repentryid", newVersionEntry.getLong("id"), tag);

                dataModel.setValue("periodtype", reportInfoList.get(tag).getLong("periodtype_id"), tag);
                // Configured execution units become every new row's fill units. An empty
                // configuration leaves the rows without units.
                if (!cofigExeUnit.isEmpty()) {
                    DynamicObjectCollection dynamicObjectCollection = dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").get(newEntryRow).getDynamicObjectCollection("fillunits");
                    cofigExeUnit.forEach(dynamicObject -> {
                        DynamicObject fillUnit = dynamicObjectCollection.addNew();
                        fillUnit.set("fbasedataid", dynamicObject);
                    });
                }
                // Yearly rows get the shared belonging period and the full fill-year range. Other
                // rows have belonging period and dates cleared.
                if (RPT_YEAR_ID.equals(reportInfoList.get(tag).getDynamicObject("periodtype").getLong("id"))) {
                    dataModel.setValue("belongperiod", belongPeriodId, tag);
                    setInitTimeValue(tag, dataModel);
                } else {
                    dataModel.setValue("belongperiod", "", tag);
                    dataModel.setValue("datastarttime", "", tag);
                    dataModel.setValue("dataendtime", "", tag);
                }
            }
            view.updateView("taskfillobjs");
            disableBelongPeriod(view);
        } else {
            view.setVisible(false, new String[]{"periodtype", "belongperiod"});
            List<DynamicObject> cofigExeUnit = getCofigExeUnit(view);
            // For non-cyclic classifications, every row gets the yearly period type and the fixed
            // yearly belonging period, and the period columns are hidden.
            for (int tag = 0; tag < Math.min(reportInfoList.size(), 100); tag++) {
                int newEntryRow = dataModel.createNewEntryRow("taskfillobjs");
                DynamicObject rptTpl = reportInfoList.get(tag);
                DynamicObject newVersionEntry = rptTplService.getNewVersionEntry(rptTpl);

                dataModel.setValue("rpttpl", reportInfoList.get(tag).getLong("id"), tag);
                dataModel.setValue("repentryid", newVersionEntry.getLong("id"), tag);

                dataModel.setValue("periodtype", RPT_YEAR_ID, tag);
                dataModel.setValue("belongperiod", BELONG_PERIOD_YEAR_ID, tag);
                if (!cofigExeUnit.isEmpty()) {
                    DynamicObjectCollection dynamicObjectCollection = dataModel.getDataEntity(true).getDynamicObjectCollection("taskfillobjs").get(newEntryRow).getDynamicObjectCollection("fillunits");
                    cofigExeUnit.forEach(dynamicObject -> {
                        DynamicObject fillUnit = dynamicObjectCollection.addNew();
                        fillUnit.set("fbasedataid", dynamicObject);
                    });
                }
            }
            view.updateView("taskfillobjs");
        }
    }

    /**
     * 选择所属期间产生联动效果
     *
     * @param args     args
     * @param rowIndex rowIndex
     * @param view     FormView
     */
    public void belongPeriodChangeHandler(PropertyChangedArgs args, int rowIndex, IFormView view) {
        IDataModel dataModel = view.getModel();
        IPageCache pageCache = view.getPageCache();
        // A change caused by the batch settings callback is skipped once, and its marker is
        // consumed.
        if ("batchsetting".equals(pageCache.get("changeSource"))) {
            pageCache.remove("changeSource");
            return;
        }
        String isCycrpt = pageCache.get("iscycrpt");
        // Non-cyclic forms skip date linking only when the cache holds "false". A missing key does
        // not skip.
        if (!HRStringUtils.isEmpty(isCycrpt) && "false".equals(isCycrpt)) {
            return;
        }
        DynamicObject newValue = (DynamicObject)args.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject)args.getChangeSet()[0].getOldValue();
        // An emptied belonging period is restored to its previous value in that row.
        if (HRObjectUtils.isEmpty(newValue)) {
            dataModel.setValue("belongperiod", oldValue, rowIndex);
            return;
        }
        belongPeriodChangeDateSetter(rowIndex, pageCache, newValue, dataModel);
    }

    /**
     * 年份切换联动截至时间起始时间变
     *
     * @param view FormView
     */
    public void yearChangeHandler(IFormView view) {
        IDataModel dataModel = view.getModel();
        DynamicObjectCollection taskEntry = dataModel.getEntryEntity("taskfillobjs");
        // Each row's data dates are moved into the fill year. The new values are written straight
        // onto the row objects, not through the model's setValue, and the grid is refreshed
        // afterwards.
        for (DynamicObject info : taskEntry) {
            Date dataStartTime = info.getDate("datastarttime");
            Date dataEndTime = info.getDate("dataendtime");
            String fillYear = getFillYear(dataModel);
            if (!HRObjectUtils.isEmpty(dataStartTime)) {
                // The start uses getDate's date format, and its year is replaced through
                // substring(4) after the February adjustment.
                String strStartTime = checkLeapMonth(DateUtils.getDate(dataStartTime), dataModel);
                info.set("datastarttime", getParseDate(fillYear + strStartTime.substring(4)));
            }
            if (!HRObjectUtils.isEmpty(dataEndTime)) {
                // The end keeps its time of day, so the last day stays inside the data range.
                String strEndTime = checkLeapMonth(DateUtils.dateToString(dataEndTime, DatePattern.YYYY_MM_DD_HH_MM_SS), dataModel);
                info.set("dataendtime", getParseDate(fillYear + strEndTime.substring(4)));
            }
        }
        view.updateView("taskfillobjs");
        // Yearly rows have their belonging-period cells locked again after the refresh.
        disableBelongPeriod(view);
    }

    /**
     * 发布单位切换处理
     *
     * @param args       args
     * @param view       FormView
     * @param plugin     plugin
     */
    public void disUnitChangeHanlder(PropertyChangedArgs args, IFormView view, IFormPlugin plugin) {
        IPageCache pageCache = view.getPageCache();
        IDataModel dataModel = view.getModel();
        String tipMessage = ResManager.loadKDString("值不能为空", "CollectTaskFormService_5", "sihc-soehrr-business");
        // The field tip marks the publishing unit as failing validation when it is empty, and as
        // passing otherwise.
        view.showFieldTip(getFieldTip(tipMessage, "disunit", !HRObjectUtils.isEmpty(dataModel.getValue("disunit"))));
        DynamicObject newValue = (DynamicObject)args.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject)args.getChangeSet()[0].getOldValue();

        // Clearing the publishing unit is undone by restoring the old value, with a tip.
        if (HRObjectUtils.isEmpty(newValue)) {
            dataModel.setValue("disunit", oldValue);
            view.showTipNotification(ResManager.loadKDString("发布单位不允许清空。", "CollectTaskFormService_6", "sihc-soehrr-business"));
            return;
        }
        DynamicObjectCollection taskSettingEntry = dataModel.getEntryEntity("taskfillobjs");
        // The distinct fill-unit objects across all rows decide whether changing the publishing
        // unit needs a confirmation.
        Set<DynamicObject> invokeUnits = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dynamicObject : taskSettingEntry) {
            DynamicObjectCollection fillUnits = dynamicObject.getDynamicObjectCollection("fillunits");
            for (DynamicObject fillUnit : fillUnits) {
                invokeUnits.add(fillUnit.getDynamicObject("fbasedataid"));
            }
        }
        if (!invokeUnits.isEmpty()) {
            // When rows already have fill units: a pending "cancel" flag is consumed and ends the
            // handling, and a first-time value with no old unit returns without asking.
            if (null != oldValue && newValue != oldValue) {
                if ("cancel".equals(pageCache.get("flag"))) {
                    pageCache.remove("flag");
                    return;
                }
            } else if (null == oldValue) {
                return;
            }
            // The old unit id is kept under "oldUnit" before the confirmation. The answer returns
            // to the plugin under "changeDisUnit".
            pageCache.put("oldUnit", String.valueOf(oldValue.getLong("id")));
            view.showConfirm(ResManager.loadKDString("发布单位切换，将替换任务配置的填报单位，是否确认切换？", "CollectTaskFormService_7", "sihc-soehrr-business"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeDisUnit", plugin));
        } else {
            // When no row has fill units yet, each row's units are replaced by the units
            // configured for the new publishing unit. Rows are left empty if none are configured.
            List<DynamicObject> cofigExeUnit = getCofigExeUnit(view);
            DynamicObjectCollection taskFillObjEntry = dataModel.getEntryEntity("taskfillobjs");
            if (!cofigExeUnit.isEmpty()) {
                for (DynamicObject dynamicObject : taskFillObjEntry) {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("fillunits");
                    dynamicObjectCollection.clear();
                    cofigExeUnit.forEach(fillUnitObj -> {
                        DynamicObject fillUnit = dynamicObjectCollection.addNew();
                        fillUnit.set("fbasedataid", fillUnitObj);
                    });
                }
            }
            view.updateView("taskfillobjs");
        }
    }

    /**
     * 截止时间切换处理，将截止时间设为所选当天的结束时间
     *
     * @param args     args
     * @param view     FormView
     */
    public void endTimeChangeHandler(PropertyChangedArgs args, IFormView view) {
        IPageCache pageCache = view.getPageCache();
        IDataModel dataModel = view.getModel();
        // The "changed" flag marks the change caused by the write below. That change is skipped
        // once, and the flag is consumed.
        if (!HRObjectUtils.isEmpty(pageCache.get("changed"))) {
            pageCache.remove("changed");
            return;
        }
        Date newValue = (Date)args.getChangeSet()[0].getNewValue();
        Date nowDate = getParseDate(DateUtils.getDate(new Date()), DatePattern.YYYY_MM_DD);
        Date newDate = getParseDate(DateUtils.getDate(newValue), DatePattern.YYYY_MM_DD);
        // If the chosen end is today, it is first set to the current moment, with the flag raised
        // so the nested change returns.
        if (nowDate.equals(newDate)) {
            pageCache.put("changed", "true");
            dataModel.setValue("endtime", new Date());
        }
        // Any non-empty end is then moved to the end of its day by add235959. That method uses
        // LocalTime.MAX, so the stored time is 23:59:59.999.
        if (Objects.nonNull(dataModel.getValue("endtime"))) {
            dataModel.setValue("endtime", add235959((Date)dataModel.getValue("endtime")));
        }
    }

    /**
     * 23：59：59
     *
     * @param date date
     *
     */
    public static Date add235959(Date date) {
        // 1. Date到LocalDateTime
        LocalDateTime localDateTime = date.toInstant()
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime();

        // 2. 获取当天的结束时间：23:59:59
        LocalTime endOfDay = LocalTime.MAX;

        // 3. 获取当天时间+23:59:59
        LocalDateTime endOfDate = localDateTime.with(endOfDay);

        // 4. LocalDateTime到Date
        return Date.from(endOfDate.atZone(ZoneId.systemDefault()).toInstant());
    }

    private void belongPeriodChangeDateSetter(int rowIndex, IPageCache pageCache, DynamicObject newValue, IDataModel dataModel) {
        // "isChanging" is set while the two dates are written, so the triggered date handlers
        // skip.
        pageCache.put("isChanging", "true");
        Date startDate = newValue.getDate("startdate");
        String strStartDate = checkLeapMonth(DateUtils.getDate(startDate), dataModel);
        Date endDate = newValue.getDate("enddate");
        String strEndDate = checkLeapMonth(DateUtils.getDate(endDate), dataModel);
        String fillYear = getFillYear(dataModel);
        // The period's month and day are kept and given the fill year. A period starting on 1
        // April is stored as the fill year followed by "-04-01". The fields receive these values
        // as strings.
        dataModel.setValue("datastarttime", fillYear + strStartDate.substring(4), rowIndex);
        dataModel.setValue("dataendtime", fillYear + strEndDate.substring(4), rowIndex);
        pageCache.remove("isChanging");
    }

    /**
     * 拼接时间字符串并解析成日期
     *
     * @param fillYear   填报年份字符串
     * @param dateValue  原始时间
     * @param timeString 时分秒部分字符串
     */
    private Date dateParse(String fillYear, Date dateValue, String timeString) {
        // The fill year, the value's month-day part and the given time of day are joined into one
        // string, then parsed. The result is null if parsing fails.
        return getParseDate(fillYear + DateUtils.getDate(dateValue).substring(4) + timeString, DatePattern.YY_MM_DD_HH_MM_SS);
    }

    /**
     * 检查分录中数据截止日不能早于数据开始日
     *
     * @param row  当前行索引
     * @param view FormView
     */
    public void checkTime(int row, IFormView view) {
        IDataModel dataModel = view.getModel();
        // The skip flag is consumed here. This lets the change event from a code-driven write pass
        // without a second check.
        if (!HRObjectUtils.isEmpty(view.getPageCache().get("isChanging"))) {
            view.getPageCache().remove("isChanging");
            return;
        }
        Date startTime = (Date)dataModel.getValue("datastarttime", row);
        Date endTime = (Date)dataModel.getValue("dataendtime", row);
        // The row is checked only when both dates are set and the start is strictly after the end.
        if (!HRObjectUtils.isEmpty(startTime) && !HRObjectUtils.isEmpty(endTime) && startTime.after(endTime)) {
            // The message shows a 1-based row number, so row index 2 appears as row 3.
            view.showTipNotification(String.format(ResManager.loadKDString("分录第%s行：数据截止日期不能早于数据开始日期，请重新选择。", "CollectTaskFormService_1", "sihc-soehrr-business"), row + 1));
            // The flag is set before clearing the end, so the check triggered by that clearing
            // returns at once.
            view.getPageCache().put("isChanging", "true");
            dataModel.setValue("dataendtime", null, row);
        }
    }

    /**
     * 数据检查
     *
     * @param args   args
     * @param taskId taskId
     * @param view   FormView
     * @return boolean flag
     */
    public boolean dataVerify(BeforeDoOperationEventArgs args, Long taskId, IFormView view) {
        // With no fill task id, nothing is checked and the method returns false.
        if (taskId != null) {
            DynamicObject fillTaskInfo = FILL_TASK_QUERY_SERVICE.queryFillTask(taskId);
            long hatchSolution = fillTaskInfo.getLong("hatchsolution");
            String pkValue = view.getModel().getDataEntity().getPkValue().toString();
            // A new record (primary key "0") is rejected when the fill task already has a collect
            // solution.
            if (hatchSolution != 0 && pkValue.equals("0")) {
                view.showTipNotification(ResManager.loadKDString("数据采集任务已存在。", "CollectTaskPlugin_26", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return true;
            }
            String taskStatus = fillTaskInfo.getString("taskstatus");
            // Task statuses "D", "F" and "B" and any bill status other than "A" each cancel the
            // operation with a message. true tells the caller the operation was cancelled.
            if (taskStatus.equals("D")) {
                view.showErrorNotification(ResManager.loadKDString("填报任务已终止，不允许下发任务。", "CollectTaskPlugin_0", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return true;
            }
            if (taskStatus.equals("F")) {
                view.showErrorNotification(ResManager.loadKDString("填报任务已完成，不允许下发任务。", "CollectTaskPlugin_27", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return true;
            }
            if (taskStatus.equals("B")) {
                view.showErrorNotification(ResManager.loadKDString("填报任务已上报，不允许下发任务。", "CollectTaskPlugin_33", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return true;
            }
            String billStatus = fillTaskInfo.getString("billstatus");
            if (!HRStringUtils.equals(billStatus, "A")) {
                view.showErrorNotification(ResManager.loadKDString("填报任务已上报，不允许下发任务。", "CollectTaskPlugin_33", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Each row's distinct fill units must include the publishing unit plus at least one other
     * unit. With publishing unit 10: [10] gives the second message, [20] gives the first, and [10,
     * 20] passes. The first failing row cancels the operation.
     */
    public void fillUnitCheck(BeforeDoOperationEventArgs args, Long taskId, IFormView view) {
        IDataModel dataModel = view.getModel();
        // The checks run only when a fill task id is given and a publishing unit is set.
        if (taskId != null) {
            DynamicObjectCollection taskSettingEntry = dataModel.getEntryEntity("taskfillobjs");
            DynamicObject disUnit = (DynamicObject)dataModel.getValue("disunit");
            if (disUnit != null) {
                Long disUnitId = disUnit.getLong("id");
                for (DynamicObject dynamicObject : taskSettingEntry) {
                    DynamicObjectCollection fillUnits = dynamicObject.getDynamicObjectCollection("fillunits");
                    List<Long> fillUnitIds = fillUnits.stream().map(unit -> unit.getLong("fbasedataid.id")).distinct().collect(Collectors.toList());
                    if (!fillUnitIds.contains(disUnitId)) {
                        view.showTipNotification(ResManager.loadKDString("下发任务时填报单位需选择当前发布单位本级。", "CollectTaskFormService_8", "sihc-soehrr-business"));
                        args.setCancel(true);
                        return;
                    }
                    if (fillUnitIds.size() == 1 && fillUnitIds.contains(disUnitId)) {
                        view.showTipNotification(ResManager.loadKDString("请添加其他填报单位。", "CollectTaskFormService_9", "sihc-soehrr-business"));
                        args.setCancel(true);
                        return;
                    }
                }

            }

        }
    }

    /**
     * 禁用所属期间单元格
     *
     * @param view FormView
     */
    public void disableBelongPeriod(IFormView view) {
        IDataModel dataModel = view.getModel();
        DynamicObjectCollection taskEntry = dataModel.getEntryEntity("taskfillobjs");
        for (int i = 0; i < taskEntry.size(); i++) {
            // Only rows with the yearly period type are locked. Other rows are not re-enabled
            // here.
            if (RPT_YEAR_ID.equals(taskEntry.get(i).getDynamicObject("periodtype").getLong("id"))) {
                view.setEnable(false, i, new String[]{"belongperiod"});
            }
        }
    }

    /**
     * 封装转化方法，异常时记录日志并返回null
     *
     * @param dateString  字符串时间
     * @param datePattern 字符串时间格式
     *
     */
    public Date getParseDate(String dateString, DatePattern datePattern) {
        try {
            // Parse failures are logged and turned into null. A caller that stores the result
            // therefore clears the field.
            return DateUtils.parseDate(dateString, datePattern);
        } catch (ParseException e) {
            LOG.error("ParseDate error", e);
            return null;
        }
    }

    /**
     * 封装转化方法，异常时记录日志并返回null
     *
     * @param dateString 字符串时间
     *
     */
    public Date getParseDate(String dateString) {
        try {
            // Same wrapper using DateUtils' default pattern. It is used when the string may carry
            // a time of day.
            return DateUtils.parseDate(dateString);
        } catch (ParseException e) {
            LOG.error("ParseDate error", e);
            return null;
        }
    }

    /**
     * 为了起始时间和截至时间有默认值，选择按年时手动设置
     *
     * @param index     index
     * @param dataModel dataModel
     */
    public void setInitTimeValue(int index, IDataModel dataModel) {
        String fillYear = getFillYear(dataModel);
        // The range covers the whole fill year, from January 1st at 00:00:00 to December 31st at
        // 23:59:59.
        String startTimeString = fillYear + "-01-01 00:00:00";
        String endTimeString = fillYear + "-12-31 23:59:59";
        dataModel.setValue("datastarttime", getParseDate(startTimeString, DatePattern.YYYY_MM_DD_HH_MM_SS), index);
        dataModel.setValue("dataendtime", getParseDate(endTimeString, DatePattern.YYYY_MM_DD_HH_MM_SS), index);
    }

    /**
     * 获取FieldTip
     *
     * @param tips     提示文案
     * @param fieldKey 字段key
     * @param flag     是否通过校验
     * @return FieldTip
     */
    public FieldTip getFieldTip(String tips, String fieldKey, boolean flag) {
        // A warning card is attached to the given field. The delete rule names action "isChange"
        // on the "name" field.
        FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Warning, FieldTip.FieldTipsTypes.backCard, fieldKey, tips);
        DeleteRule deleteRule = new DeleteRule();
        deleteRule.setAction("isChange");
        deleteRule.setFields(Collections.singletonList("name"));
        // 设置是否通过校验
        tip.setSuccess(flag);
        tip.setDeleteRule(deleteRule);
        return tip;
    }

    public String checkLeapMonth(String date, IDataModel dataModel) {
        // Overload that takes the fill year from the form, falling back to the current year.
        String fillYear = getFillYear(dataModel);
        return checkLeapMonth(date, fillYear);
    }

    /**
     * 将2月28日或29日按填报年份是否闰年调整为当年2月的最后一天
     *
     * @param date 解析日期模式后的日期字符串
     * @return 校验结果
     */
    public String checkLeapMonth(String date, String fillYear) {
        // Reads the string as yyyy-MM-dd, with the month at positions 5-6 and the day at 8-9. Only
        // February 28th or 29th is rewritten, to the last day of February in the fill year. For
        // example, "2023-02-28" with fill year "2024" gives "2023-02-29", and "2024-02-29" with
        // "2025" gives "2024-02-28". The year prefix itself is left alone, because callers replace
        // it afterwards. Anything after the day digits, such as a time of day, is kept. A
        // non-numeric fill year makes parseInt throw.
        if ("02".equals(date.substring(5, 7)) && ("28".equals(date.substring(8, 10)) || "29".equals(date.substring(8, 10)))) {
            // An empty fill year falls back to the current system year before parsing.
            if (HRStringUtils.isEmpty(fillYear)) {
                fillYear = new SimpleDateFormat("yyyy").format(new Date());
            }
            int year = Integer.parseInt(fillYear);
            if (SoehrrCommonUtils.isLeapYear(year)) {
                // Only the character at index 9 is replaced. Index 8 already holds '2', so "28"
                // becomes "29" or the other way round.
                return date.substring(0, 9) + "9" + date.substring(10);
            } else {
                return date.substring(0, 9) + "8" + date.substring(10);
            }

        }
        return date;
    }

    /**
     * Copies one source row into entry row tag by ids and values. The source row must have rpttpl,
     * periodtype and belongperiod objects set.
     */
    private void setTaskFillObjsValue(DynamicObject report, int tag, IDataModel dataModel) {
        DynamicObject rptTpl = report.getDynamicObject("rpttpl");
        dataModel.setValue("rpttpl", rptTpl.getLong("id"), tag);
        dataModel.setValue("periodtype", report.getDynamicObject("periodtype").getLong("id"), tag);
        dataModel.setValue("belongperiod", report.getDynamicObject("belongperiod").getLong("id"), tag);
        dataModel.setValue("datastarttime", report.get("datastarttime"), tag);
        dataModel.setValue("dataendtime", report.get("dataendtime"), tag);
        dataModel.setValue("repentryid", report.getLong("repentryid"), tag);
    }

    /**
     * 获取年份分录
     *
     * @return 年份分录
     */
    private List<ComboItem> getBelongYear() {
        // Three options in ascending order, from two years before the current year up to the
        // current year. For example, with a current year of 2025 they are 2023, 2024 and 2025.
        int year = Integer.parseInt(new SimpleDateFormat("yyyy").format(new Date()));
        List<ComboItem> yearList = Lists.newArrayListWithExpectedSize(year);
        for (int i = year - 2; i < year + 1; i++) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(String.valueOf(i)));
            comboItem.setValue(String.valueOf(i));
            yearList.add(comboItem);
        }
        return yearList;
    }
}
