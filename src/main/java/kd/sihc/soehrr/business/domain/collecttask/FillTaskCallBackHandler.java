/*
 * Handles callbacks from the spreadsheet (Spread) control on the fill-task form. Each callback
 * name is mapped to a static handler that receives the Gzip-compressed spread JSON, the spread
 * model parameter (view, sheet manager) and the form plugin. Handlers read the form's data entity
 * or reload the fill task by its id, and then do one of several jobs: save, verify and submit,
 * reject, split into reports, move between sheets, mark cells that failed checks, or import
 * summary-report data. The static map and the service fields are filled once during class
 * initialization. invokeMethod is the single entry point, reached through the ins() singleton.
 * Handlers also share state through the view's model, its page cache and the SheetManager cache,
 * so the order of writes to these matters.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.BorderHlStyleCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetActiveSheetCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.filltask.BorderStyleRecordDto;
import kd.sdk.sihc.soehrr.common.report.CallBackFunction;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soebs.business.common.utils.AttachmentTransferUtils;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.application.report.ReportVerApplicationService;
import kd.sihc.soehrr.business.application.report.ReportVerParam;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.report.ReportQueryService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;
import kd.sihc.soehrr.common.enums.CommentTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 填报前后台交互处理类
 */
public final class FillTaskCallBackHandler {
    /**
     * The constructor is private, so the only instance is the one built lazily by the Instance
     * holder and returned by ins().
     */
    private FillTaskCallBackHandler() {

    }

    private static Log LOG = LogFactory.getLog(FillTaskCallBackHandler.class);

    /**
     * Keys are the getM() strings of CallBackEnum and values are handler method references. The
     * map is written only in the static block below and afterwards only read by invokeMethod. Nine
     * entries are registered, which fits within the expected size of 16.
     */
    private static final Map<String, CallBackFunction<String, SpreadModelParam, IFormPlugin>> CALLBACK_SERVICE = Maps.newHashMapWithExpectedSize(16);

    /**
     * Services are resolved once, when the class loads, and every callback shares them; none of
     * them is re-resolved per request.
     */
    private static final ReportQueryService reportQueryService = ServiceFactory.getService(ReportQueryService.class);
    private static final FillTaskQueryService fillTaskQueryService = ServiceFactory.getService(FillTaskQueryService.class);
    private static final FillTaskCheckStyleService fillTaskCheckStyleService = ServiceFactory.getService(FillTaskCheckStyleService.class);
    private static final SummaryReportQueryHelper SUMMARYREPORTQUERYHELPER = ServiceFactory.getService(SummaryReportQueryHelper.class);
    private static final RptTplQueryService RPTTPLQUERYSERVICE = ServiceFactory.getService(RptTplQueryService.class);
    private static final ReportService REPORTSERVICE = ServiceFactory.getService(ReportService.class);


    static {

        // HashMap.put replaces an existing entry, so if two enum constants returned the same
        // getM() string, the later registration would silently win.
        CALLBACK_SERVICE.put(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>) FillTaskCallBackHandler::saveSpreadData);
        CALLBACK_SERVICE.put(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>) FillTaskCallBackHandler::saveAndSubmit);
        CALLBACK_SERVICE.put(CallBackEnum.NEXT_STEP.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>) FillTaskCallBackHandler::nextStep);
        CALLBACK_SERVICE.put(CallBackEnum.PREVIOUS_STEP.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>) FillTaskCallBackHandler::previousStep);
        CALLBACK_SERVICE.put(CallBackEnum.FILLTASK_AUDIT_REPORT.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>) FillTaskCallBackHandler::fillTaskReport);
        CALLBACK_SERVICE.put(CallBackEnum.FILLTASK_CHECK_CELL.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>) FillTaskCallBackHandler::fillTaskCheckCell);
        CALLBACK_SERVICE.put(CallBackEnum.AFTER_GETJSON_TOREPULSE.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>) FillTaskCallBackHandler::afterGetJsonToRepulse);
        CALLBACK_SERVICE.put(CallBackEnum.FILLTASK_IMPORT_DATA.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>) FillTaskCallBackHandler::fillTaskImportData);
        CALLBACK_SERVICE.put(CallBackEnum.FILL_CHECKRULE_BUTTON.getM(),
                (CallBackFunction<String, SpreadModelParam, IFormPlugin>) FillTaskCallBackHandler::fillCheckRuleButton);

    }

    /**
     * The incoming JSON is written onto the in-memory fill task before checkTask runs, so the
     * check sees the sheet content as currently edited rather than the last saved content; nothing
     * is persisted here.
     */
    private static void fillCheckRuleButton(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        IFormView view = spreadModelParam.getView();
        DynamicObject fillTask = view.getModel().getDataEntity(true);
        fillTask.set("trepcontent_tag", spreadJson);
        // 直接进行校核
        ReportVerResult reportVerResult = ReportVerApplicationService.checkTask(fillTask, spreadModelParam);
        // 获取json
        String uncompressJson = GzipTools.uncompressJson(spreadJson);
        // Feature.OrderedField keeps the JSON keys in document order, which matters because
        // drawButtonTipBorders derives sheet order from this object.
        JSONObject spreadJsonObject =
                JSON.parseObject(uncompressJson, Feature.OrderedField);
        // 按钮表标注
        drawButtonTipBorders(reportVerResult, spreadJsonObject, fillTask.getLong("id"), spreadModelParam);
        // Border marks are drawn first in every case; only then does the result choose between a
        // success toast (no errors) and the modal result list.
        if (reportVerResult.getErrors().size() == 0) {
            view.showSuccessNotification(ResManager.loadKDString("校核通过。", "FillTaskPlugin_1",
                    "sihc-soehrr-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("soehrr_validatorresults");
        // The result is serialized to Base64 so that the modal results form can rebuild the whole
        // ReportVerResult from a string custom parameter.
        formShowParameter.setCustomParam("checkresult", SerializationUtils.serializeToBase64(reportVerResult));
        view.showForm(formShowParameter);
    }

    /**
     * Dispatches by callback name. An unregistered name throws KDBizException before any handler
     * runs. The handler receives args as its first parameter, and every registered handler treats
     * it as the compressed spread JSON.
     */
    public void invokeMethod(String methodName, String args, SpreadModelParam spreadModelParam, IFormPlugin plugin) {

        CallBackFunction<String, SpreadModelParam, IFormPlugin> function = CALLBACK_SERVICE.get(methodName);

        if (Objects.isNull(function)) {

            //方法不存在
            throw new KDBizException(CusExceptionEnum.CALLBACK_ERROR.getName());

        }
        function.accept(args, spreadModelParam, plugin);
    }

    /**
     * The save flow: tag manual comments, write the JSON to the matching field, save the reloaded
     * fill task, copy attachments per report template, save dependency data, and finally report
     * failure or refresh the view.
     */
    protected static void saveSpreadData(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        IFormView view = spreadParam.getView();
        // 处理手动注释信息，保存json串
        DynamicObject data = view.getModel().getDataEntity(true);
        LOG.info("view data id :{}, json :{} ,content : {}", data.getLong("id"), spreadJson, data);
        // Only the id is taken from the view's entity; the record that gets saved is a fresh query
        // result. The view copy is updated separately through setValue.
        DynamicObject dataEntity = fillTaskQueryService.queryFillTaskWhenCallBack(data.getLong("id"));
        LOG.info("dataEntity id :{} ,content {}", dataEntity.getLong("id"), dataEntity);
        Object customParam = view.getFormShowParameter().getCustomParam("from");
        // Trace mode holds only when the "from" custom parameter is exactly the string "trace"; a
        // null or any other value means normal filling.
        boolean isTraceInfo = !Objects.isNull(customParam) && "trace".equals(customParam);
        // The comment prefix depends on the mode: trace mode tags manual comments with the publish
        // prefix, and filling mode tags them with the filling prefix.
        spreadJson = AnnotationHelper.handManualComments(spreadJson,
                isTraceInfo ? CommentTypeEnum.PUBLISH.getPrefix().getLocaleValue() : CommentTypeEnum.FILLING.getPrefix().getLocaleValue());
        LOG.info("handManualComments json :{} ", spreadJson);
        // 通过isTraceInfo从来源调用页面存进对应字段中
        String jsonField = isTraceInfo ? "reportcontent_tag" : "trepcontent_tag";
        // Both the entity to be saved and the view model get the tagged JSON, so the view shows
        // the saved content after updateView.
        dataEntity.set(jsonField, spreadJson);
        view.getModel().setValue(jsonField, spreadJson);
        // An empty save result counts as failure (checked below). Attachment transfer and
        // dependency saving still run even when the save failed.
        Object obj = FillTaskService.ins().saveOne(dataEntity);
        LOG.info("FillTaskService.ins().saveOne obj :{} ", obj);
        // 附件迁移
        DynamicObject[] rptTplByFillTask = reportQueryService.getRptTplByFillTasks(dataEntity.getLong("id"));
        for (DynamicObject rptTpl : rptTplByFillTask) {
            String tplName = rptTpl.getDynamicObject("rpttpl").getString("name");
            List<Map<String, Object>> attachments =
                    AttachmentServiceHelper.getAttachments("soehrr_filltask", dataEntity.getLong("id"),
                            "attachmentpanelap");
            // 过滤属于当前报表模板的附件数据
            List<Map<String, Object>> singleAttachments = Lists.newArrayListWithCapacity(10);
            for (Map<String, Object> attachment : attachments) {
                if (tplName.equals(attachment.get("description"))) {
                    singleAttachments.add(attachment);
                }
            }
            if (!singleAttachments.isEmpty()) {
                AttachmentTransferUtils.attachmentTransfer("soehrr_report", rptTpl.getLong("id"),
                        "attachmentpanelap", singleAttachments);
            }
        }
        // Dependency data is saved before the outcome of saveOne is checked, so it runs regardless
        // of whether the save succeeded.
        FillTaskService.ins().saveDependencyData(spreadParam);
        boolean saveFailed = HRObjectUtils.isEmpty(obj);
        if (saveFailed) {
            view.showErrorNotification(CusExceptionEnum.SAVE_ERROR.getName());
        } else {
            view.updateView();
        }
    }

    /**
     * Save-then-verify flow. Unlike saveSpreadData it always writes trepcontent_tag and skips
     * attachment transfer. The comment prefix is the publish prefix when billstatus is "C" and the
     * filling prefix otherwise. Submission is decided in showConfirm.
     */
    protected static void saveAndSubmit(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        LOG.info("FillTaskCallBackHandler check task 1 at {}", System.currentTimeMillis());
        IFormView view = spreadParam.getView();
        DynamicObject data = view.getModel().getDataEntity(true);
        DynamicObject dataEntity = fillTaskQueryService.queryFillTaskWhenCallBack(data.getLong("id"));
        LOG.info("FillTaskCallBackHandler check task 2 at {}", System.currentTimeMillis());
        String billStatus = dataEntity.getString("billstatus");
        spreadJson = AnnotationHelper.handManualComments(spreadJson, HRStringUtils.equals("C", billStatus) ?
                CommentTypeEnum.PUBLISH.getPrefix().getLocaleValue() :
                CommentTypeEnum.FILLING.getPrefix().getLocaleValue());
        LOG.info("FillTaskCallBackHandler check task 3 at {}", System.currentTimeMillis());
        dataEntity.set("trepcontent_tag", spreadJson);
        view.getModel().setValue("trepcontent_tag", spreadJson);
        Object obj = FillTaskService.ins().saveOne(dataEntity);
        LOG.info("FillTaskCallBackHandler check task 4 at {}", System.currentTimeMillis());
        LOG.info("FillTaskService.ins().saveOne obj :{} ", obj);
        FillTaskService.ins().saveDependencyData(spreadParam);
        LOG.info("FillTaskCallBackHandler check task 5 at {}", System.currentTimeMillis());
        boolean saveFailed = HRObjectUtils.isEmpty(obj);
        if (saveFailed) {
            view.showErrorNotification(CusExceptionEnum.SAVE_ERROR.getName());
        } else {
            // The fill task is reloaded after a successful save, and the just-sent JSON is put on
            // it again, so verification runs on the persisted record together with exactly the
            // content that was submitted.
            DynamicObject newFillTask = fillTaskQueryService.queryFillTaskWhenCallBack(data.getLong("id"));
            LOG.info("FillTaskCallBackHandler check task 6 at {}", System.currentTimeMillis());
            newFillTask.set("trepcontent_tag", spreadJson);
            showConfirm(newFillTask, spreadParam, plugin);
        }
    }

    /**
     * Verifies the fill task, then branches on isValid. On 1 (warnings) it asks the user to
     * confirm, and the answer goes back to the plugin under the callback id
     * "submit_confirm_callback". On 0 (errors) it opens the modal result list without submitting.
     * Any other value runs the "submit" operation immediately.
     */
    private static void showConfirm(DynamicObject fillTask, SpreadModelParam spreadParam, IFormPlugin plugin) {
        long now = System.currentTimeMillis();
        ReportVerResult reportVerResult = ReportVerApplicationService.checkTask(fillTask, spreadParam);
        LOG.info("FillTaskCallBackHandler check task used {}", System.currentTimeMillis() - now);
        IFormView view = spreadParam.getView();
        int valid = reportVerResult.isValid();
        // 1：存在警告，0：存在错误，其余：校验通过
        if (valid == 1) {
            ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener("submit_confirm_callback", plugin);
            view.showConfirm(ResManager.loadKDString("表中存在校验未通过的数据，请确认是否上报？", "FillTaskListPlugin_1",
                    "sihc-soehrr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
        } else if (valid == 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("soehrr_validatorresults");
            formShowParameter.setCustomParam("checkresult", SerializationUtils.serializeToBase64(reportVerResult));
            view.showForm(formShowParameter);
            LOG.info("FillTaskCallBackHandler check task 7 at {}", System.currentTimeMillis());
        } else {
            view.invokeOperation("submit");
        }
    }

    /**
     * Rejection flow. It tags manual comments with the publish prefix, writes the result to
     * reportcontent_tag, and opens the message-send page in a new main tab with the serialized
     * fill task and the rejection parameters.
     */
    private static void afterGetJsonToRepulse(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // 获取表单
        IFormView view = spreadModelParam.getView();
        DynamicObject data = view.getModel().getDataEntity(true);
        // 填报任务id
        long fillTaskId = data.getLong("id");
        // 获取填报任务的数据
        DynamicObject fillTask = fillTaskQueryService.queryFillTask(data.getLong("id"));
        // 创建表单窗口
        FormShowParameter showParameter = new FormShowParameter();
        // 表单id
        showParameter.setFormId("soehrr_msgsendview");
        // 控制重复
        showParameter.setPageId("soehrr_msgsendview" + fillTaskId + RequestContext.get().getGlobalSessionId());
        // 打开方式为主界面标签页
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        spreadJson = AnnotationHelper.handManualComments(spreadJson, CommentTypeEnum.PUBLISH.getPrefix().getLocaleValue());
        // This must happen before the fill task is serialized into the custom parameter below;
        // otherwise the opened page would receive the older reportcontent_tag.
        fillTask.set("reportcontent_tag", spreadJson);
        view.getModel().setValue("reportcontent_tag", spreadJson);
        // 回写回调
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "repulsebox"));
        // 传参数填报任务
        showParameter.setCustomParam("filltask", SerializationUtils.serializeToBase64(fillTask));
        // 传填报任务id
        showParameter.setCustomParam("id", fillTaskId);
        // 操作类型：驳回
        showParameter.setCustomParam("parameteroptype", "repulse");
        // 页面路由
        showParameter.setCustomParam("page", "repulseDetails");
        // Any non-null value of fillTaskTraceList on the current form is forwarded as the boolean
        // true.
        if (Objects.nonNull(view.getFormShowParameter().getCustomParam("fillTaskTraceList"))) {
            showParameter.setCustomParam("fillTaskTraceList", true);
        }
        // 显示表单
        view.showForm(showParameter);
    }

    /**
     * Passes the fill task id and the raw, still compressed JSON to splitSpreadJson2Rpt. It goes
     * through ReportService.ins() rather than the REPORTSERVICE field.
     */
    private static void fillTaskReport(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        DynamicObject fillTask = spreadModelParam.getView().getModel().getDataEntity(true);
        ReportService.ins().splitSpreadJson2Rpt(fillTask.getLong("id"), spreadJson);
    }

    /**
     * Moves to the sheet after the selected one. Sheets are ordered by their "index" property, and
     * both the sheetcombo field and the Spread control are updated. Example: S1(0), S2(1), S3(2)
     * with S2 selected gives i=1 and index=2, which is the last sheet, so S3 becomes active, next
     * is disabled and previous is enabled. Empty JSON, no selected sheet, or a selected name that
     * is not found changes nothing.
     */
    protected static void nextStep(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        IFormView view = spreadParam.getView();
        if (HRStringUtils.isEmpty(spreadJson)) {
            return;
        }
        JSONObject spreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(spreadJson);
        JSONObject sheets = SpreadJsonHelper.getSheets(spreadJsonObject);
        String sheetName = SpreadJsonHelper.getSelectedSheetName(spreadJsonObject);
        if (StringUtils.isEmpty(sheetName)) {
            return;
        }
        // getIntValue yields 0 for a sheet without an "index" property, and the stream sort is
        // stable, so such sheets keep their keySet order among the zero-index sheets.
        List<String> keyNameList = sheets.keySet().stream()
                .sorted(Comparator.comparingInt(key -> sheets.getJSONObject(key).getIntValue("index")))
                .collect(Collectors.toList());
        for (int i = 0; i < keyNameList.size(); i++) {
            if (sheetName.equals(keyNameList.get(i))) {
                if (i == keyNameList.size() - 1) {
                    // The selected sheet is already the last one, so only the next button is
                    // disabled and the active sheet stays as it is.
                    view.setEnable(Boolean.FALSE, new String[] { "filltasknextstep" });
                } else {
                    int index = i + 1;
                    // 给单据视图赋值
                    String activeSheetName = keyNameList.get(index);
                    // The form field and the Spread control are set together so that the combo box
                    // and the displayed sheet stay in step.
                    view.getModel().setValue("sheetcombo", activeSheetName);
                    // 给Spread设置活动sheet页
                    SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
                    setActiveSheetCommand.invokeMethod(spreadParam);

                    if (index == keyNameList.size() - 1) {
                        view.setEnable(Boolean.FALSE, new String[] { "filltasknextstep" });
                        view.setEnable(Boolean.TRUE, new String[] { "filltaskpreviousstep" });
                    } else {
                        view.setEnable(Boolean.TRUE, new String[] { "filltasknextstep" });
                        view.setEnable(Boolean.TRUE, new String[] { "filltaskpreviousstep" });
                    }
                }
            }
        }
    }

    /**
     * Mirror of nextStep that moves to the preceding sheet in "index" order. Example: S1, S2, S3
     * with S2 selected gives i=1 and index=0, so S1 becomes active, previous is disabled and next
     * is enabled. When the first sheet is selected, only the previous button is disabled.
     */
    protected static void previousStep(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        IFormView view = spreadParam.getView();
        if (HRStringUtils.isEmpty(spreadJson)) {
            return;
        }
        JSONObject spreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(spreadJson);
        JSONObject sheets = SpreadJsonHelper.getSheets(spreadJsonObject);
        String sheetName = SpreadJsonHelper.getSelectedSheetName(spreadJsonObject);
        if (StringUtils.isEmpty(sheetName)) {
            return;
        }
        List<String> keyNameList = sheets.keySet().stream()
                .sorted(Comparator.comparingInt(key -> sheets.getJSONObject(key).getIntValue("index")))
                .collect(Collectors.toList());
        for (int i = 0; i < keyNameList.size(); i++) {
            if (sheetName.equals(keyNameList.get(i))) {
                if (i == 0) {
                    view.setEnable(Boolean.FALSE, new String[] { "filltaskpreviousstep" });
                } else {
                    int index = i - 1;
                    // 给单据视图赋值
                    String activeSheetName = keyNameList.get(index);
                    view.getModel().setValue("sheetcombo", activeSheetName);
                    // 给Spread设置活动sheet页
                    SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
                    setActiveSheetCommand.invokeMethod(spreadParam);
                    if (index == 0) {
                        view.setEnable(Boolean.FALSE, new String[] { "filltaskpreviousstep" });
                        view.setEnable(Boolean.TRUE, new String[] { "filltasknextstep" });
                    } else if (index == keyNameList.size() - 1) {
                        view.setEnable(Boolean.TRUE, new String[] { "filltaskpreviousstep" });
                        view.setEnable(Boolean.FALSE, new String[] { "filltasknextstep" });
                    } else {
                        view.setEnable(Boolean.TRUE, new String[] { "filltaskpreviousstep" });
                        view.setEnable(Boolean.TRUE, new String[] { "filltasknextstep" });
                    }
                }
            }
        }
    }

    /**
     * 填报单元格校验处理
     */
    protected static void fillTaskCheckCell(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        IFormView view = spreadParam.getView();
        // The page-cache key is the ReportVerParam class name followed by the page id. When
        // nothing is cached under it, the method returns without checking.
        String verCache = ReportVerParam.class.getName() + view.getPageId();
        String verParamStr = view.getPageCache().get(verCache);
        if (HRStringUtils.isEmpty(verParamStr)) {
            return;
        }
        Long fillTaskId = (Long) view.getModel().getDataEntity().getPkValue();
        // The cached string is decoded back into the list of verification parameters that
        // checkCell evaluates against the current JSON.
        List<ReportVerParam> reportVerParams = GzipTools.deSerializedBytes(verParamStr);
        // 获取json信息
        String uncompressJson = GzipTools.uncompressJson(spreadJson);
        JSONObject spreadJsonObject =
                JSON.parseObject(uncompressJson, Feature.OrderedField);
        // 单元格校核
        List<ReportVerResult> reportVerResults =
                ReportVerApplicationService.checkCell(reportVerParams, spreadParam, spreadJsonObject);
        LOG.info("FillTaskCallBackHandler.fillTaskCheckCell reportVerResult={},fillTaskId={}", reportVerResults, fillTaskId);
        drawCellTipBorders(reportVerResults, spreadJsonObject, fillTaskId, spreadParam);
        // The cache entry is removed only after drawing succeeds, so each cached parameter list
        // drives one check. If checking throws, the entry stays.
        view.getPageCache().remove(verCache);
    }

    /**
     * 单元格校核标注
     */
    public static void drawCellTipBorders(List<ReportVerResult> reportVerResults, JSONObject spreadJsonObject,
                                          long fillTaskId, SpreadModelParam spreadParam) {
        // 将校验不通过的定位点位加入spread控件
        List<Pair<RptAreaConf, List<List<Cell>>>> clearList = Lists.newArrayListWithCapacity(10);
        for (ReportVerResult reportVerResult : reportVerResults) {
            ReportVerParam reportVerParam = reportVerResult.getInputParam();
            String allSheetNames = reportVerParam.getAllSheetNames();
            // allSheetNames is a comma-separated list in sheet order; for example "S1,S2" becomes
            // [S1, S2]. The position of a name in this list is what locates the sheet.
            List<String> orderSheetNames = Arrays.stream(allSheetNames.split(",")).collect(Collectors.toList());
            // The parsed workbook is attached to each parameter before recording, so the style
            // service works on the same JSON that was checked.
            reportVerParam.setSpreadJsonObject(spreadJsonObject);
            // 是否存在校验信息
            List<Map<String, String>> errors = reportVerResult.getErrors();
            if (HRCollUtil.isNotEmpty(errors)) {
                fillTaskCheckStyleService.recordBorderStyleAndDrawTip(reportVerParam, spreadParam, fillTaskId, orderSheetNames, reportVerResult, clearList);
            }
        }
        // 获取之前控件所有的已标注的校验数据
        List<BorderStyleRecordDto> hasBorderStyles = fillTaskCheckStyleService.getAllBorderRecordInManager(spreadParam);
        for (ReportVerResult reportVerResult : reportVerResults) {
            ReportVerParam reportVerParam = reportVerResult.getInputParam();
            String allSheetNames = reportVerParam.getAllSheetNames();
            List<String> orderSheetNames = Arrays.stream(allSheetNames.split(",")).collect(Collectors.toList());
            List<Map<String, Object>> success = reportVerResult.getSuccess();
            if (HRCollUtil.isNotEmpty(success)) {
                List<Map<String, Object>> successList = reportVerResult.getSuccess();
                for (BorderStyleRecordDto hasBorderStyle : hasBorderStyles) {
                    fillTaskCheckStyleService.reductionHighlightCell(successList, hasBorderStyle, orderSheetNames, clearList, hasBorderStyles);
                }
            }
        }
        // 更新& set 缓存
        spreadParam.getSheetManager().setSheetCache(spreadParam.getView());
        LOG.info("FillTaskCallBackHandler.drawCellTipBorders clearList={}", clearList);
        for (Pair<RptAreaConf, List<List<Cell>>> rptAreaConfListPair : clearList) {
            new BorderHlStyleCommand(rptAreaConfListPair).invokeMethod(spreadParam);
        }
    }

    /**
     * 按钮校核标注
     */
    public static void drawButtonTipBorders(ReportVerResult reportVerResult, JSONObject spreadJsonObject,
                                            long fillTaskId, SpreadModelParam spreadParam) {
        List<Pair<RptAreaConf, List<List<Cell>>>> clearList = Lists.newArrayListWithCapacity(10);
        List<String> orderSheetNames = SpreadJsonHelper.getOrderSheetNames(spreadJsonObject);
        List<Map<String, String>> errors = reportVerResult.getErrors();
        if (HRCollUtil.isNotEmpty(errors)) {
            for (Map<String, String> error : errors) {
                fillTaskCheckStyleService.recordBorderStyleByError(spreadParam, fillTaskId, error,
                        clearList, orderSheetNames, spreadJsonObject);
            }
        }
        LOG.info("FillTaskCallBackHandler.drawButtonTipBorders clearList={}", clearList);
        for (Pair<RptAreaConf, List<List<Cell>>> rptAreaConfListPair : clearList) {
            new BorderHlStyleCommand(rptAreaConfListPair).invokeMethod(spreadParam);
        }
    }

    /**
     * Imports summary-report data into the fill task. Sheet names are passed as template numbers
     * to find sheets that have an import data type. The summary report comes from the
     * soehrr_sumreports custom parameter. Fill-area points are updated from the summary and
     * persisted, the data, validations, rows, spans and rowCount of matching sheets are copied
     * from the summary workbook, and the recompressed JSON goes to the view. Any missing
     * prerequisite ends the method after a log line, with nothing changed.
     */
    protected static void fillTaskImportData(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        IFormView view = spreadParam.getView();

        if (HRStringUtils.isEmpty(spreadJson)) {
            LOG.info("spreadJson is empty");
            return;
        }
        DynamicObject data = view.getModel().getDataEntity(true);
        long fillTaskId = data.getLong("id");
        String uncompressJson = GzipTools.uncompressJson(spreadJson);
        JSONObject spreadJsonObject = JSONObject.parseObject(uncompressJson);
        JSONObject sheets = (JSONObject) spreadJsonObject.get("sheets");
        String sheetName = SpreadJsonHelper.getSelectedSheetName(spreadJsonObject);
        if (StringUtils.isEmpty(sheetName)) {
            LOG.info("sheetName is empty");
            return;
        }
        // Sheet names sorted by their "index" property are what get looked up as template numbers.
        List<String> keyNameList = sheets.keySet().stream()
                .sorted(Comparator.comparingInt(key -> sheets.getJSONObject(key).getIntValue("index")))
                .collect(Collectors.toList());
        Map<String, String> queryImportDataNameByNumber = RPTTPLQUERYSERVICE.queryImportDataTypeByNumber(keyNameList);
        if (queryImportDataNameByNumber.isEmpty()) {
            LOG.info("queryImportDataNameByNumber is empty");
            return;
        }
        // Only the keys returned by the import-type query are candidates for replacement; all
        // other sheets keep their content.
        List<String> needUpdateSheetNames = Lists.newArrayList(queryImportDataNameByNumber.keySet());
        Long sumReportsId = (Long) view.getFormShowParameter().getCustomParam("soehrr_sumreports");
        // A zero id is treated the same as an absent parameter.
        if (sumReportsId == null || sumReportsId == 0L) {
            LOG.info("sumReportsId is empty");
            return;
        }
        DynamicObject sumReports = SUMMARYREPORTQUERYHELPER.querySumReportsById(sumReportsId);
        if (HRObjectUtils.isEmpty(sumReports)) {
            LOG.info("sumReports is empty");
            return;
        }
        // The map goes from sheet name to the new area point taken from the summary report.
        Map<String, String> fillAreaBySum = SumReportHelper.getFillAreaBySum(sumReports);
        // 设置最新的点位
        SheetManager sheetManager = spreadParam.getSheetManager();
        // 循环map
        for (Map.Entry<String, String> entry : fillAreaBySum.entrySet()) {
            String activeSheetName = entry.getKey();
            String newAreaPoint = entry.getValue();
            CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
            AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
            // Sheets whose cached invoker has no fill or total area are skipped, so only sheets
            // with such an area get a new point.
            if (Objects.isNull(fillOrTotalArea)) {
                continue;
            }
            fillOrTotalArea.setAreaPoint(newAreaPoint);
            // The sheet cache is written back to the view after each area change.
            sheetManager.setSheetCache(spreadParam.getView());
        }
        // 更新分录信息
        List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
        // Runs over every data table manager, not only the ones changed above. For each one with a
        // fill or total area it persists that area's point for this fill task, keyed by template
        // entry id and template number.
        dataTableManagers.stream().map(dataTableManager -> RepCacheService.ins().getFillOrTotalArea(dataTableManager.getInvoker()))
                .filter(Objects::nonNull)
                .forEach(fillOrTotalArea -> {
                    String rptTplNumber = fillOrTotalArea.getRptTplNumber();
                    long rptTplEntryId = fillOrTotalArea.getRepEntryId();
                    String areaPoint = fillOrTotalArea.getAreaPoint();
                    REPORTSERVICE.updateFillAreaWhenFillTask(areaPoint, fillTaskId, rptTplEntryId, rptTplNumber);
                });


        // 获取汇总数据
        String sumContent = sumReports.getString("trepcontent_tag");
        JSONObject sumSpreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(sumContent);
        JSONObject sumSheets = SpreadJsonHelper.getSheets(sumSpreadJsonObject);
        // For each sheet to update, the summary workbook is scanned for a sheet with the same
        // name; sheets missing from the summary are left untouched.
        for (String updateSheetName : needUpdateSheetNames) {
            for (Map.Entry<String, Object> entry : sumSheets.entrySet()) {
                String key = entry.getKey();
                if (updateSheetName.equals(key)) {
                    JSONObject value = (JSONObject) entry.getValue();
                    // oldJsonObject belongs to spreadJsonObject, so these puts change the workbook
                    // in place. Keys of the sheet other than the five copied ones stay as they
                    // were in the fill task.
                    JSONObject oldJsonObject = sheets.getJSONObject(key);
                    oldJsonObject.put("data", value.get("data"));
                    oldJsonObject.put("validations", value.get("validations"));
                    oldJsonObject.put("rows", value.get("rows"));
                    oldJsonObject.put("spans", value.get("spans"));
                    oldJsonObject.put("rowCount", value.get("rowCount"));
                    // Comments are removed only when the sheet's import type equals the DETAIL
                    // type; other types keep the fill task's comments.
                    if (RptTypeEnum.DETAIL.getType().equals(queryImportDataNameByNumber.get(key))) {
                        // 明细表需要清除comments
                        oldJsonObject.remove(AnnotationHelper.COMMENTS);
                    }
                }
            }
        }
        // The result is compressed again and set on the view model. The variable retrieval below
        // stores it on the fill task (updateOne).
        String newJson = GzipTools.compressJson(JSON.toJSONString(spreadJsonObject));
        view.getModel().setValue("trepcontent_tag", newJson);
        // 处理数据提取配置
        ReportApplicationService.dataRetrival4VariableRetrive(view.getModel().getDataEntity());
        // The view is refreshed only after the data-retrieval step has run against the model's
        // data entity.
        view.updateView();
    }

    /**
     * Holder idiom: INSTANCE is created when ins() first touches this class, and JVM class
     * initialization makes that happen exactly once.
     */
    private static class Instance {

        private static final FillTaskCallBackHandler INSTANCE = new FillTaskCallBackHandler();
    }

    public static FillTaskCallBackHandler ins() {

        return Instance.INSTANCE;
    }
}
