/*
 * Drives a three-tab wizard on a report-template form. The first tab holds header fields, the
 * second embeds a spreadsheet sample form, and the third shows area settings with a colour legend.
 * changeTab reads the current tab from the page cache and finds the target tab in STEP_MAP. It
 * then asks leaveNowTab whether the current tab's save or sample step succeeded, and only then
 * activates the target and calls arriveActiveTab to set buttons and locking. The sample form's
 * page id is cached under "cache_spreadap_style" by showSamplePage, and getSampleView relies on
 * that entry. Other helpers copy spreadsheet JSON under a new number, build toolbar variables and
 * legend panels, check a number's characters and reload runtime variables into the sheet cache.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.areaconf.RptAreaConfService;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.SampleToolbarGroupsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetSheetNameCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.RepRuntimeVar;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSetToolParam;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.application.report.FillTaskApplicationService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

/**
 * All members are static and the constructor is private, so the class is used only through its
 * static methods.
 */
public final class RptSampleFormHelper {
    private static final Log LOG = LogFactory.getLog(RptSampleFormHelper.class);

    private RptSampleFormHelper() {

    }

    /**
     * Keys have the form "<operateKey>_<current tab>" and values are the tab to activate. For
     * example, "nextstep_firstpage" maps to "secondpage". There is no key for "nextstep" on the
     * third tab or "prevstep" on the first tab, so those moves are ignored by changeTab.
     */
    private static final Map<String, String> STEP_MAP = Maps.newHashMapWithExpectedSize(16);

    static {
        STEP_MAP.put("nextstep_firstpage", "secondpage");
        STEP_MAP.put("nextstep_secondpage", "thirdpage");
        STEP_MAP.put("prevstep_secondpage", "firstpage");
        STEP_MAP.put("prevstep_thirdpage", "secondpage");
    }

    /**
     * The tab only changes when leaveNowTab returns true. Otherwise the view and the cached tab
     * name stay as they were.
     */
    public static void changeTab(String operateKey, SpreadModelParam spreadModelParam, OperateOption option) {
        // 找到需要跳转step
        IFormView view = spreadModelParam.getView();
        // The cache is empty until the first successful move, which is why an empty value is
        // treated as the first tab.
        String nowTab = view.getPageCache().get("cache_tab_name");
        if (HRStringUtils.isEmpty(nowTab)) {
            nowTab = "firstpage";
        }
        // Example: operateKey "prevstep" while on "thirdpage" builds "prevstep_thirdpage", which
        // resolves to "secondpage".
        String stepKey = operateKey + "_" + nowTab;
        String activeTab = STEP_MAP.get(stepKey);
        // An unmapped combination returns before any save runs, so nothing is persisted and the
        // current tab is not left.
        if (HRStringUtils.isEmpty(activeTab)) {
            return;
        }
        // 离开当前tab
        boolean canLeave = leaveNowTab(nowTab, spreadModelParam, operateKey, option);
        if (canLeave) {
            Tab tab = view.getControl("tabap");
            tab.activeTab(activeTab);
            // The cache is updated only after leaving succeeded, so the next changeTab call
            // computes its step from the newly active tab.
            view.getPageCache().put("cache_tab_name", activeTab);
            // 到达目标tab
            arriveActiveTab(activeTab, spreadModelParam);
        }
    }

    /**
     * Sets which toolbar items and fields are visible or enabled for the tab just entered. After
     * the tab-specific part, a read-only form whose status is "B" always shows the submit button.
     */
    public static void arriveActiveTab(String activeTab, SpreadModelParam spreadModelParam) {
        IFormView view = spreadModelParam.getView();
        DynamicObject rptTpl = view.getModel().getDataEntity();
        switch (activeTab) {
            case "firstpage":
                view.setVisible(Boolean.FALSE, "prevstep", "rpt_modify", "bar_save", "legend", "bar_submit");
                Boolean isCopy = (Boolean) view.getFormShowParameter().getCustomParam("iscopy");
                // A template that has already been saved (non-zero id) can no longer change its
                // classification, type or number.
                if (rptTpl.getLong("id") != 0) {
                    view.setEnable(Boolean.FALSE, "reportclassify", "rpttype", "number");
                }
                // For a copy, organisation, control strategy, classification and type are frozen.
                // The number stays editable only when no code rule exists for "soehrr_rpttpl" and
                // the record is still unsaved (id 0).
                if (Objects.nonNull(isCopy) && isCopy) {
                    view.setEnable(Boolean.FALSE, "createorg", "ctrlstrategy", "reportclassify", "rpttype");
                    boolean exist = CodeRuleServiceHelper.isExist("soehrr_rpttpl", rptTpl, null);
                    if (!exist) {
                        view.setEnable(rptTpl.getLong("id") == 0, "number");
                    }
                }
                // In read-only mode, every toolbar item of the embedded spreadsheet is locked.
                if (isView(view)) {
                    // 设置不能编辑
                    SpreadClientInvoker.invokeLockAllToolbarItems(spreadModelParam.getProxy(), spreadModelParam.getSpreadKey(), true);
                }
                break;
            case "secondpage":
                // An empty cache entry means the sample form has not been opened in this page yet,
                // so it is opened now. Otherwise the existing sample view is reused.
                if (HRStringUtils.isEmpty(view.getPageCache().get("cache_spreadap_style"))) {
                    showSamplePage(view);
                    if (rptTpl.getBoolean("islocksample") && !isView(view)) {
                        view.setVisible(Boolean.TRUE, "rpt_modify");
                    }
                } else {
                    boolean isView = isView(view);
                    // An existing sample view gets its sheet locked when the template's sample is
                    // locked or the form is read-only. sendFormAction forwards the sample view's
                    // actions through this form.
                    if (rptTpl.getBoolean("islocksample") || isView) {
                        IFormView sampleView = getSampleView(view);
                        if (Objects.nonNull(sampleView)) {
                            sampleView.invokeOperation("locksheet");
                            view.sendFormAction(sampleView);
                        }
                    }
                    // The "rpt_modify" button, which unlocks the sample, is shown only when the
                    // form is editable and the sample is currently locked.
                    if (!isView && rptTpl.getBoolean("islocksample")) {
                        view.setVisible(Boolean.TRUE, "rpt_modify");
                    }
                }
                view.setVisible(Boolean.TRUE, "prevstep", "nextstep");
                view.setVisible(Boolean.FALSE, "bar_save", "bar_submit", "legend");
                break;
            case "thirdpage":
                view.setVisible(Boolean.FALSE, "nextstep");
                view.setVisible(Boolean.TRUE, "bar_save", "legend");
                // Submit is offered on the third tab only when getAudit reports true for this
                // entity.
                if (HRBaseDataConfigUtil.getAudit(view.getEntityId())) {
                    view.setVisible(Boolean.TRUE, "bar_submit");
                }
                String collectType = rptTpl.getString("collecttype");
                String rptTplType = rptTpl.getString("rpttype");
                // The "containflex" keys match the legend panels built by createFlex. For
                // statistics reports, SUM collection shows the CAL, LOCK and FILL areas, while
                // LIST collection shows the TOTAL_SUMMARY and DYNAMIC_SUMMARY areas.
                if (HRStringUtils.equals(rptTplType, RptTypeEnum.STATISTICS.getType())) {
                    view.setVisible(HRStringUtils.equals(collectType, CollectTypeEnum.SUM.getType())
                            , new String[]{"containflex" + AreaSettingEnum.CAL.getValue(),
                                    "containflex" + AreaSettingEnum.LOCK.getValue(),
                                    "containflex" + AreaSettingEnum.FILL.getValue()});
                    view.setVisible(HRStringUtils.equals(collectType, CollectTypeEnum.LIST.getType())
                            , new String[]{"containflex" + AreaSettingEnum.TOTAL_SUMMARY.getValue(),
                                    "containflex" + AreaSettingEnum.DYNAMIC_SUMMARY.getValue()});
                } else {
                    // For any other report type, every area panel is hidden except
                    // DYNAMIC_SUMMARY.
                    AreaSettingEnum[] areaSettingEnums = AreaSettingEnum.values();
                    Arrays.stream(areaSettingEnums).forEach(areaSettingEnum -> {
                        if (Objects.equals(areaSettingEnum, AreaSettingEnum.DYNAMIC_SUMMARY)) {
                            view.setVisible(Boolean.TRUE, "containflex" + areaSettingEnum.getValue());
                        } else {
                            view.setVisible(Boolean.FALSE, "containflex" + areaSettingEnum.getValue());
                        }
                    });
                }
                break;
            default:
        }
        if (isView(view) && HRStringUtils.equals(rptTpl.getString("status"), "B")) {
            view.setVisible(Boolean.TRUE, "bar_submit");
        }
    }

    /**
     * Runs the save step of the tab being left. It returns false only when an operation ran and
     * failed, or when the second tab first has to initialise formulas. When no operation runs,
     * leaving is allowed.
     */
    public static boolean leaveNowTab(String nowTab, SpreadModelParam spreadParam, String operateKey
            , OperateOption option) {
        IFormView view = spreadParam.getView();
        boolean canLeave = true;
        FormShowParameter formShowParameter = view.getFormShowParameter();
        OperationResult operationResult = null;
        switch (nowTab) {
            case "firstpage":
                OperateOption operateOption = OperateOption.create();
                Boolean isCopy = (Boolean) formShowParameter.getCustomParam("iscopy");
                Boolean isChangeCollect = (Boolean) formShowParameter.getCustomParam("key_change_collecttype");
                // saveBase is "1" when the form is a copy or the collect type was changed, and "0"
                // in every other case.
                operateOption.setVariableValue("saveBase", "0");
                if ((Objects.nonNull(isCopy) && isCopy) || (Objects.nonNull(isChangeCollect) && isChangeCollect)) {
                    operateOption.setVariableValue("saveBase", "1");
                }
                // A read-only form skips saving on the first tab, leaves operationResult null, and
                // is therefore allowed to move on.
                if (!isView(view)) {
                    operationResult = view.invokeOperation("save", operateOption);
                    // After a successful save, the change-collect flag is cleared and re-cached,
                    // so later saves from this tab go back to saveBase "0".
                    if (operationResult.isSuccess() && Objects.nonNull(isChangeCollect) && isChangeCollect) {
                        view.getFormShowParameter().setCustomParam("key_change_collecttype", false);
                        view.cacheFormShowParameter();
                    }
                }
                break;
            case "secondpage":
                view.setVisible(Boolean.FALSE, "rpt_modify");
                view.setEnable(Boolean.FALSE, "reportclassify");
                // Going back from the second tab in read-only mode skips all sample handling and
                // allows the move.
                if (isView(view) && HRStringUtils.equals(operateKey, "prevstep")) {
                    break;
                }
                // The value is unboxed directly, so the "islocksample" field must hold a non-null
                // value here.
                boolean isLockSample = (Boolean) view.getModel().getValue("islocksample");
                IFormView sampleView = getSampleView(view);
                // 表样页面点击下一步跳转第三页
                if (HRStringUtils.equals(operateKey, "nextstep")) {
                    // has_no_formulas defaults to "1" when the caller did not set it. Detail
                    // reports are forced to "0", which skips formula initialisation.
                    String noFormulas = option.getVariableValue("has_no_formulas", "1");
                    String rptType = (String) view.getModel().getValue("rpttype");
                    if (HRStringUtils.equals(rptType, RptTypeEnum.DETAIL.getType())) {
                        noFormulas = "0";
                    }
                    // Unlocked sample with "1": formulas are initialised on the sample view, and
                    // the method returns false at once. The tab does not change in this call, and
                    // the operationResult check below is skipped.
                    if (!isLockSample && HRStringUtils.equals(noFormulas, "1")) {
                        // 未锁定状态初始化表样公式
                        sampleView.invokeOperation(CallBackEnum.SAMPLE_INIT_FORMULAS.getM());
                        view.sendFormAction(sampleView);
                        return false;
                    } else if (!isLockSample && HRStringUtils.equals(noFormulas, "0")) {
                        // 保存 再锁定
                        view.getModel().setValue("islocksample", "1");
                        operationResult = sampleView.invokeOperation(CallBackEnum.GET_SAMPLE_SPREADJSON.getM());
                        view.sendFormAction(sampleView);
                        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "RptSampleFormHelper_2", "sihc-soehrr-business"
                                , new Object[0]));
                    }
                } else {
                    // 表样页面点击上一步跳转第一页
                    operationResult = sampleView.invokeOperation(CallBackEnum.ONLY_SAVE_SAMPLE.getM());
                    view.sendFormAction(sampleView);
                }
                break;
            case "thirdpage":
                // The third tab saves the whole form unless it is read-only.
                if (!isView(view)) {
                    operationResult = view.invokeOperation("save");
                }
                break;
            default:
        }
        if (operationResult != null) {
            canLeave = operationResult.isSuccess();
        }
        return canLeave;
    }

    /**
     * Rewrites the old template number, loaded through the show parameter's primary key, to the
     * current number. This is done in every version entry's sample JSON and in the page's current
     * spreadsheet JSON. Each entry's "json_tag" receives the same value, built from
     * pageNowSpreadJson. The return value is that last built string, or pageNowSpreadJson
     * unchanged when there are no entries.
     */
    public static String copyRptTplHandler(SpreadModelParam spreadParam, String pageNowSpreadJson) {
        IFormView view = spreadParam.getView();
        Object oriRptTplId = ((BaseShowParameter) view.getFormShowParameter()).getPkId();
        DynamicObject rptTpl = view.getModel().getDataEntity(true);
        DynamicObjectCollection versionEntry = rptTpl.getDynamicObjectCollection("entryentity");
        String rptTplNumber = rptTpl.getString("number");
        // The original record is loaded only to read its number, which is the text being replaced.
        DynamicObject oldRptTpl = RptTplService.getInstance().loadSingle(oriRptTplId);
        String newSpreadJsonStr = pageNowSpreadJson;
        for (DynamicObject entry : versionEntry) {
            // 取出表样json进行替换
            String sampleJson = entry.getString("samplejson_tag");
            JSONObject object = SpreadJsonHelper.getSpreadJsonByUncompress(sampleJson);
            SpreadJsonHelper.refreshRptTplNumber(object, rptTplNumber, oldRptTpl.getString("number"));
            entry.set("samplejson_tag", GzipTools.compressJson(object.toJSONString()));
            // pageNowSpreadJson is re-parsed on every pass, so each entry gets an identical result
            // rather than a twice-rewritten one.
            object = SpreadJsonHelper.getSpreadJsonByUncompress(pageNowSpreadJson);
            SpreadJsonHelper.refreshRptTplNumber(object, rptTplNumber, oldRptTpl.getString("number"));
            JSONArray nameStyles = object.getJSONArray("namedStyles");
            // When named styles exist, parent names are refreshed against the sheet named after
            // the new number. The result is also pushed to the client spreadsheet. Without named
            // styles, only the entry is updated.
            if (HRCollUtil.isNotEmpty(nameStyles)) {
                JSONObject tarFirstSheet = SpreadJsonHelper.getSheetDataBySheetName(object, rptTplNumber);
                FillTaskApplicationService.refreshParentName(rptTplNumber, nameStyles, tarFirstSheet);
                newSpreadJsonStr = GzipTools.compressJson(object.toJSONString());
                SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), newSpreadJsonStr);
            } else {
                newSpreadJsonStr = GzipTools.compressJson(object.toJSONString());
            }
            entry.set("json_tag", newSpreadJsonStr);
            view.updateView("entryentity");
            // Resetting the changed flag keeps these programmatic edits from marking the form as
            // modified.
            view.getModel().setDataChanged(false);
        }
        // 拷贝的版本缓存需要修改版本编号
        List<ReportCacheDto> cacheDtoList = spreadParam.getSheetManager().getInvoker().getCacheDtoList();
        RepCacheService.ins().refreshCopyNumber(cacheDtoList, spreadParam, oldRptTpl, rptTplNumber);
        spreadParam.getSheetManager().setSheetCache(view);
        // 重置表名称
        new SetSheetNameCommand(new String[]{rptTplNumber}).invokeMethod(spreadParam);
        // Clearing "iscopy" and re-caching the parameter stops arriveActiveTab and leaveNowTab
        // from treating the form as a copy from now on.
        view.getFormShowParameter().setCustomParam("iscopy", false);
        view.cacheFormShowParameter();
        return newSpreadJsonStr;
    }

    /**
     * Opens the "soehrr_rptsample" form inside the container of the same key. Its page id is
     * cached before showForm, so getSampleView can find the view later.
     */
    public static void showSamplePage(IFormView rptTplView) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_rptsample");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("soehrr_rptsample");
        String pageId = parameter.getPageId();
        rptTplView.getPageCache().put("cache_spreadap_style", pageId);
        DynamicObject rptTpl = rptTplView.getModel().getDataEntity(true);
        DynamicObject currentEntry = RptTplService.getInstance().getCurrentEntry(rptTpl);
        String spreadJson = "";
        // Without a current version entry, a built-in default sample JSON is used. Otherwise the
        // entry's stored sample JSON is used.
        if (currentEntry == null) {
            spreadJson = "base64" + "H4sIAAAAAAAAA6VUXY7TMBC+ysrPZZWWBUHe2LYrKrEUteUJocqNJ62pY0f2pD9b7Ql45B7cgNvAPRjbSbtRu7xQKY09P9/8fDM5sA1YJ41mKeveXPeuX7MO40qZ7WcHdmD5cmBNydKcKwcdtpLLlaIHR3rDlRQDjpylaCuovQZ7zQuZvbOW7xuFRLAc5Qb6XGWVoqPR93wni6oYRZXRjqXdJKlB+qbcf+IOYbjLQE1xr+CYQTAY7hC0CCYTrpfQRMoax/fABdhxWUMTcFY5NMUH6ZClX77SXcny1nArjkYvO8ytAJCOBzaZzR8UgsN5ZpSCDOdJcvPWa6g+ivecAVXrpuDvIJqsrK+o0hT4la8w862YmG285tY8gJ5ZLpXUSxJPUWbrmRmKU1ltm75RVaEvmOEKQmrjPJcZUCoisHMI7xlf+C4eWHL8c7GxB5YbnxzTxhZcXbVf3V65uyLi5MJK9kg/goWcVwo99x+NgEtQwevPz++/f/1gdWJ3UXNrxJ5EymRr36HAakClLkXWBk3W/whzhhggiIn/hVCQYx+UGmkBuzA4aMq2wAV648zUnbQNmyequyEdlr6Ih1raS0IMvcQVmcSqxxUSrRDQaFUK5wc0VkM8P6ulnKbIMWjo7p6cTfSJg3Kcb6/hFZp7sMu4NiOdGxfXobRSo7/7OCUvwU7lQ+jTVgqf7Btf3gr87lPmYVfXUgtfxaN3NxibcgoXV3UCjoBorl3rOxHFMcO2ZqTpw4NnDlF8yWFAfOB5hCi+5HAnaXFtSzQUEseLb1RC27Tu/hn4+GmHaxW1QdZDQqP0F9LgFm1ZBQAA";
        } else {
            spreadJson = currentEntry.getString("samplejson_tag");
        }
        // The JSON is handed over through SoeHrrPageUtils before the form is shown, and the
        // template number travels as the "number" custom parameter.
        SoeHrrPageUtils.setSpreadJsonByPView(rptTplView, spreadJson);
        parameter.setCustomParam("number", rptTplView.getModel().getValue("number"));
        rptTplView.showForm(parameter);
    }

    /**
     * Looks the view up by the cached page id. unLockSampleByRpt treats a null result as "sample
     * not opened yet".
     */
    public static IFormView getSampleView(IFormView rptTplView) {
        String samplePageId = rptTplView.getPageCache().get("cache_spreadap_style");
        return rptTplView.getView(samplePageId);
    }

    /**
     * Opens the sample form when it is missing, runs "rpt_modify" on it, and then marks the
     * template's sample as unlocked ("0").
     */
    public static void unLockSampleByRpt(IFormView rptTplView) {
        IFormView sampleView = getSampleView(rptTplView);
        if (null == sampleView) {
            showSamplePage(rptTplView);
            sampleView = getSampleView(rptTplView);
        }
        sampleView.invokeOperation("rpt_modify");
        rptTplView.sendFormAction(sampleView);
        rptTplView.getModel().setValue("islocksample", "0");
    }

    /**
     * Builds the sample toolbar parameters from the template's collect type, report type and
     * variables. The variables are the common ones (classification 0) followed by those of the
     * template's own classification. The template must have a report classification, because its
     * "iscycrpt" flag is read directly.
     */
    public static SampleToolbarGroupsCommand genSampleToolParam(DynamicObject rptTpl) {
        SpreadSetToolParam spreadSetToolParam = new SpreadSetToolParam();
        spreadSetToolParam.setCollectType(rptTpl.getString("collecttype"));
        DynamicObject reportClassify = rptTpl.getDynamicObject("reportclassify");
        boolean isCycRpt = reportClassify.getBoolean("iscycrpt");
        String rptType = rptTpl.getString("rpttype");
        spreadSetToolParam.setRptType(rptType);
        DynamicObject[] commonVars = RptTplVarService.getInstance().queryByClassify(0L);
        List<DynamicObject> vars = Arrays.stream(commonVars).collect(Collectors.toList());
        if (!isCycRpt) {
            // For a non-cyclic classification, the common variable with this fixed id is dropped
            // before the classification's variables are appended.
            vars.removeIf(va -> va.getLong("id") == 1930583106167799808L);
        }
        // 追加所属报表分类的变量
        DynamicObject[] classifyVars = RptTplVarService.getInstance().queryByClassify((Long) reportClassify.getPkValue());
        vars.addAll(Arrays.asList(classifyVars));
        spreadSetToolParam.setReportVar(vars.toArray(new DynamicObject[0]));
        return new SampleToolbarGroupsCommand(spreadSetToolParam);
    }

    /**
     * Records "legend" in the page cache and adds one panel per configured area to the "legend"
     * container. Nothing is added when the container is missing or no panels were built.
     */
    public static void loadLegend(IFormView view) {
        view.getPageCache().put("legend", "true");
        Container legendFlex = view.getControl("legend");
        List<FlexPanelAp> dynamicFlexs = createDynamicFlex();
        if (legendFlex != null && dynamicFlexs != null && !dynamicFlexs.isEmpty()) {
            List<Map<String, Object>> createControls = dynamicFlexs.stream().map(FlexPanelAp::createControl).collect(Collectors.toList());
            legendFlex.addControls(createControls);
        }
    }

    /**
     * Same as loadLegend, but the panels come from createDynamicFlex4FillTask, which labels
     * TOTAL_SUMMARY differently.
     */
    public static void loadLegend4FillTask(IFormView view) {
        view.getPageCache().put("legend", "true");
        Container legendFlex = view.getControl("legend");
        List<FlexPanelAp> dynamicFlexs = createDynamicFlex4FillTask();
        if (legendFlex != null && dynamicFlexs != null && !dynamicFlexs.isEmpty()) {
            List<Map<String, Object>> createControls = dynamicFlexs.stream().map(FlexPanelAp::createControl).collect(Collectors.toList());
            legendFlex.addControls(createControls);
        }
    }

    /**
     * Decides read-only mode. Without audit, only an open status of VIEW counts as read-only. With
     * audit, the form is editable only while the "status" field is "A", whatever the open status.
     * Example: audit on with status "B" returns true. Audit off with status EDIT returns false.
     */
    public static boolean isView(IFormView view) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        boolean audit = HRBaseDataConfigUtil.getAudit(view.getEntityId());
        if (!audit && formShowParameter.getStatus() != OperationStatus.VIEW) {
            return false;
        }
        if (audit && HRStringUtils.equals((String)view.getModel().getValue("status"), "A")) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when no area configuration exists, which callers check for. Otherwise areas are
     * walked in enum order, skipping CLEAR, SYS_AUTO_NUM and any area without configuration.
     */
    private static List<FlexPanelAp> createDynamicFlex() {
        Map<AreaSettingEnum, RptAreaConf> rptAreaConf = RptAreaConfService.ins().initRptAreaConf();
        if (HRMapUtils.isEmpty(rptAreaConf)) {
            return null;
        }
        List<FlexPanelAp> legendItems = Lists.newArrayListWithExpectedSize(rptAreaConf.size());
        AreaSettingEnum[] areaSettingEnums = AreaSettingEnum.values();
        for (AreaSettingEnum settingEnum : areaSettingEnums) {
            RptAreaConf areaConf = rptAreaConf.get(settingEnum);
            // 清除区和顺延系列号去掉
            if (settingEnum == AreaSettingEnum.CLEAR || AreaSettingEnum.SYS_AUTO_NUM == settingEnum) {
                continue;
            }
            FlexPanelAp legendItem = createFlex(settingEnum, areaConf);
            if (Objects.nonNull(legendItem)) {
                legendItems.add(legendItem);
            }
        }
        return legendItems;
    }

    /**
     * Differs from createDynamicFlex only in building each panel with createFlex4FillTask.
     */
    private static List<FlexPanelAp> createDynamicFlex4FillTask() {
        Map<AreaSettingEnum, RptAreaConf> rptAreaConf = RptAreaConfService.ins().initRptAreaConf();
        if (HRMapUtils.isEmpty(rptAreaConf)) {
            return null;
        }
        List<FlexPanelAp> legendItems = Lists.newArrayListWithExpectedSize(rptAreaConf.size());
        AreaSettingEnum[] areaSettingEnums = AreaSettingEnum.values();
        for (AreaSettingEnum settingEnum : areaSettingEnums) {
            RptAreaConf areaConf = rptAreaConf.get(settingEnum);
            // 清除区和顺延系列号去掉
            if (settingEnum == AreaSettingEnum.CLEAR || AreaSettingEnum.SYS_AUTO_NUM == settingEnum) {
                continue;
            }
            FlexPanelAp legendItem = createFlex4FillTask(settingEnum, areaConf);
            if (Objects.nonNull(legendItem)) {
                legendItems.add(legendItem);
            }
        }
        return legendItems;
    }

    /**
     * Builds one legend item: an outer panel keyed "containflex" plus the area value, holding a
     * 16px square and a label. Both the background and foreground colours of the square come from
     * the area's background colour. Returns null for an unconfigured area.
     */
    private static FlexPanelAp createFlex(AreaSettingEnum settingEnum, RptAreaConf areaConf) {
        if (Objects.isNull(areaConf)) {
            return null;
        }
        FlexPanelAp containFlex = new FlexPanelAp();
        containFlex.setKey("containflex" + settingEnum.getValue());
        containFlex.setGrow(0);
        containFlex.setShrink(0);
        containFlex.setJustifyContent("space-around");
        Margin flexMargin = new Margin();
        flexMargin.setTop("10px");
        flexMargin.setBottom("10px");
        Style flexStyle = new Style();
        flexStyle.setMargin(flexMargin);
        containFlex.setStyle(flexStyle);
        FlexPanelAp colorFlex = new FlexPanelAp();
        colorFlex.setKey("colorflex" + settingEnum.getValue());
        colorFlex.setAlignItems("center");
        colorFlex.setWidth(new LocaleString("16px"));
        colorFlex.setHeight(new LocaleString("16px"));
        colorFlex.setGrow(0);
        colorFlex.setShrink(0);
        colorFlex.setBackColor(areaConf.getBakColor());
        colorFlex.setForeColor(areaConf.getBakColor());
        Margin colorFlexMargin = new Margin();
        colorFlexMargin.setTop("2px");
        Style colorFlexStyle = new Style();
        colorFlexStyle.setMargin(colorFlexMargin);
        colorFlex.setStyle(colorFlexStyle);
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("areanamelabel" + settingEnum.getValue());
        // TOTAL_SUMMARY gets a fixed multilingual label meaning "calculation area or list summary
        // area". Other areas use their configured name.
        if (settingEnum == AreaSettingEnum.TOTAL_SUMMARY) {
            labelAp.setName(new LocaleString(new MultiLangEnumBridge("计算区或罗列汇总区", "RptSampleFormHelper_0",
                    "sihc-soehrr-business").loadKDString()));
        } else {
            labelAp.setName(new LocaleString(areaConf.getName().getLocaleValue()));
        }
        labelAp.setForeColor("#212121");
        labelAp.setFontSize(14);
        Margin margin = new Margin();
        margin.setRight("24px");
        margin.setLeft("8px");
        Style labelStyle = new Style();
        labelStyle.setMargin(margin);
        labelAp.setStyle(labelStyle);
        containFlex.getItems().add(colorFlex);
        containFlex.getItems().add(labelAp);
        return containFlex;
    }

    /**
     * Identical to createFlex except that TOTAL_SUMMARY is labelled only "calculation area".
     */
    private static FlexPanelAp createFlex4FillTask(AreaSettingEnum settingEnum, RptAreaConf areaConf) {
        if (Objects.isNull(areaConf)) {
            return null;
        }
        FlexPanelAp containFlex = new FlexPanelAp();
        containFlex.setKey("containflex" + settingEnum.getValue());
        containFlex.setGrow(0);
        containFlex.setShrink(0);
        containFlex.setJustifyContent("space-around");
        Margin flexMargin = new Margin();
        flexMargin.setTop("10px");
        flexMargin.setBottom("10px");
        Style flexStyle = new Style();
        flexStyle.setMargin(flexMargin);
        containFlex.setStyle(flexStyle);
        FlexPanelAp colorFlex = new FlexPanelAp();
        colorFlex.setKey("colorflex" + settingEnum.getValue());
        colorFlex.setAlignItems("center");
        colorFlex.setWidth(new LocaleString("16px"));
        colorFlex.setHeight(new LocaleString("16px"));
        colorFlex.setGrow(0);
        colorFlex.setShrink(0);
        colorFlex.setBackColor(areaConf.getBakColor());
        colorFlex.setForeColor(areaConf.getBakColor());
        Margin colorFlexMargin = new Margin();
        colorFlexMargin.setTop("2px");
        Style colorFlexStyle = new Style();
        colorFlexStyle.setMargin(colorFlexMargin);
        colorFlex.setStyle(colorFlexStyle);
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("areanamelabel" + settingEnum.getValue());
        if (settingEnum == AreaSettingEnum.TOTAL_SUMMARY) {
            labelAp.setName(new LocaleString(new MultiLangEnumBridge("计算区", "RptSampleFormHelper_4",
                    "sihc-soehrr-business").loadKDString()));
        } else {
            labelAp.setName(new LocaleString(areaConf.getName().getLocaleValue()));
        }
        labelAp.setForeColor("#212121");
        labelAp.setFontSize(14);
        Margin margin = new Margin();
        margin.setRight("24px");
        margin.setLeft("8px");
        Style labelStyle = new Style();
        labelStyle.setMargin(margin);
        labelAp.setStyle(labelStyle);
        containFlex.getItems().add(colorFlex);
        containFlex.getItems().add(labelAp);
        return containFlex;
    }

    /**
     * Returns true when the number contains Chinese or calculator characters, and shows a tip on
     * the "number" field in that case. An empty number also returns true, but without a tip.
     */
    public static boolean validateNumber(String newNumber, IFormView view) {
        if (HRStringUtils.isEmpty(newNumber)) {
            return true;
        }
        boolean hasChinese = SoeHrrPageUtils.hasChinese(newNumber);
        LOG.info("RptSampleFormHelper.validateNumber start newNumber={}", newNumber);
        boolean hasCalculator = SoeHrrPageUtils.hasCalculator(newNumber);
        if (hasCalculator || hasChinese) {
            LOG.info("RptSampleFormHelper.validateNumber end hasCalculator is true");
            FieldTip tip = new FieldTip();
            tip.setFieldKey("number");
            tip.setTip(ResManager.loadKDString("值不能包含中文及特殊字符", "RptSampleFormHelper_3", "sihc-soehrr-business"
                    , new Object[0]));
            // The delete rule ties the tip's removal to the "isChange" action on the "number"
            // field.
            DeleteRule deleteRule =new DeleteRule();
            deleteRule.setAction("isChange");
            deleteRule.setFields(Collections.singletonList("number"));
            tip.setDeleteRule(deleteRule);
            view.showFieldTip(tip);
        }
        LOG.info("RptSampleFormHelper.validateNumber end hasCalculator={}", hasCalculator);
        return hasCalculator || hasChinese;
    }

    /**
     * On the second tab this always shows "rpt_modify", whether locking or unlocking. Submit
     * visibility is then set to true only on the third tab.
     */
    public static void lockOrUnLockPage(SpreadModelParam spreadModelParam, boolean lock, String operateKey) {
        IFormView view = spreadModelParam.getView();
        String nowTab = view.getPageCache().get("cache_tab_name");
        if (HRStringUtils.equals(nowTab, "secondpage")) {
            view.setVisible(Boolean.TRUE, "rpt_modify");
        }
        SpreadClientInvoker.invokeLockAllToolbarItems(spreadModelParam.getProxy(), spreadModelParam.getSpreadKey(), lock);
        spreadModelParam.getView().setVisible(HRStringUtils.equals(nowTab, "thirdpage"), "bar_submit");
    }

    /**
     * Clears the sheet manager's cache, then loads the runtime variables stored for this template
     * id and entry id. When none are stored, they are parsed from the sample. When stored
     * variables are found outside query mode, each is marked OperateEnum.ADD. The list is then
     * cached and written to the view's sheet cache.
     */
    public static void loadVarsByRptTpl(SpreadModelParam spreadModelParam, DynamicObject rptTpl, long entryId, boolean isQuery) {
        List<RepRuntimeVar> runtimeVars = RptTplVarService.getInstance().queryDtoByRepConfId(rptTpl.getLong("id"), entryId);
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        sheetManager.clearAllCache();
        if (HRCollUtil.isEmpty(runtimeVars)) {
            runtimeVars = RptTplVarService.getInstance().parseSampleVar(sheetManager, rptTpl);
        } else if (!isQuery) {
            for (RepRuntimeVar runtimeVar : runtimeVars) {
                runtimeVar.setOperate(OperateEnum.ADD);
            }
        }
        sheetManager.getInvoker().setCacheDtoList(runtimeVars);
        sheetManager.setSheetCache(spreadModelParam.getView());
    }

}
