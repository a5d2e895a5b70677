/*
 * Routes spreadsheet callbacks from a report-template form to handler methods chosen by callback
 * name. The static block fills a map from each CallBackEnum method name to a static handler, and
 * invokeMethod looks up that name and passes on the argument string, the SpreadModelParam (view,
 * sheet manager, current selection) and the plugin. Most handlers hand off to form helpers; the
 * others change the sheet manager's cache, send spread commands and then write the cache back to
 * the page. Some callbacks run in two steps: dataCheck asks the spread for its JSON and names
 * DATA_CHECK_INCLUDE_JSON as the reply, which this map routes to dataCheckIncludeJson.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.BorderHlStyleCommand;
import kd.sdk.sihc.soehrr.business.spread.command.ClearAreaCommand;
import kd.sdk.sihc.soehrr.business.spread.command.GetSpreadJsonCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetAreaCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetFormalCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.CallBackFunction;
import kd.sdk.sihc.soehrr.common.report.TipContent;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepRuntimeVar;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;

import org.apache.commons.lang3.tuple.Pair;

public final class RptTplCallBackHandler {
    private static final Log LOG = LogFactory.getLog(RptTplCallBackHandler.class);

    /**
     * Private so that the only instance is the one held by Instance and returned by ins().
     */
    private RptTplCallBackHandler() {
    }

    /**
     * Keys are the getM() strings of CallBackEnum; entries are added only in the static block
     * below and read in invokeMethod, so any callback name not registered here makes invokeMethod
     * throw.
     */
    private static final Map<String, CallBackFunction<String, SpreadModelParam, IFormPlugin>> CALLBACK_SERVICE =
            Maps.newHashMapWithExpectedSize(16);

    static {
        CALLBACK_SERVICE.put(CallBackEnum.SAVE_SPREAD_DATA.getM(), RptTplCallBackHandler::saveSpreadData);
        CALLBACK_SERVICE.put(CallBackEnum.SYS_GETNUM_JSON.getM(), RptTplCallBackHandler::sysGetNumJson);
        CALLBACK_SERVICE.put(CallBackEnum.LAST_PERIOD_NUM_AREA.getM(), RptTplCallBackHandler::lastPeriodNumArea);
        CALLBACK_SERVICE.put(CallBackEnum.LAST_YEAR_NUM_AREA.getM(), RptTplCallBackHandler::lastYearNumArea);
        CALLBACK_SERVICE.put(CallBackEnum.LOCK_AREA.getM(), RptTplCallBackHandler::lockArea);
        // The clear-all callback is keyed by GET_FORMULA_4CLREAR, so the string passed to
        // clearAllRptData arrives under that name.
        CALLBACK_SERVICE.put(CallBackEnum.GET_FORMULA_4CLREAR.getM(), RptTplCallBackHandler::clearAllRptData);
        CALLBACK_SERVICE.put(CallBackEnum.GET_FORMULA.getM(), RptTplCallBackHandler::getFormula);
        CALLBACK_SERVICE.put(CallBackEnum.FILL_AREA.getM(), RptTplCallBackHandler::fillArea);
        CALLBACK_SERVICE.put(CallBackEnum.CLEAR_AREA.getM(), RptTplCallBackHandler::clearArea);
        CALLBACK_SERVICE.put(CallBackEnum.DYNAMIC_LIST_AREA.getM(), RptTplCallBackHandler::dynamicSummaryArea);
        CALLBACK_SERVICE.put(CallBackEnum.LIST_SUMMARY_AREA.getM(), RptTplCallBackHandler::totalSummary);
        CALLBACK_SERVICE.put(CallBackEnum.DATA_CHECK.getM(), RptTplCallBackHandler::dataCheck);
        CALLBACK_SERVICE.put(CallBackEnum.DEL_DATA_CHECK.getM(), RptTplCallBackHandler::delDataCheck);
        CALLBACK_SERVICE.put(CallBackEnum.DATA_CHECK_INCLUDE_JSON.getM(), RptTplCallBackHandler::dataCheckIncludeJson);
        CALLBACK_SERVICE.put(CallBackEnum.LAST_GETNUM_GETJSON.getM(), RptTplCallBackHandler::lastGetNumGetJson);
    }


    /**
     * Only checks and asks the user; the rules are not removed here. If any verification rule's
     * cell lies in the selected area, a confirm box is shown whose callback id is DEL_DATA_CHECK,
     * so the user's answer comes back to the plugin under that id; otherwise only a tip is shown.
     */
    private static void delDataCheck(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        SpreadSelector delSelector = spreadModelParam.getSelector();

        List<RepValidatorDto> verRulesDto = sheetManager.getAllSheetRuleByEntity("soehrr_rpttplverrule");
        boolean hasDelDto = false;
        for (RepValidatorDto repValidatorDto : verRulesDto) {
            Cell cell = repValidatorDto.getCell();
            SpreadSelector cellSelector = cell.toSelector();
            // One match is enough to ask for confirmation, so the scan stops at the first rule
            // inside the selection.
            if (cellSelector.checkIsInArea(delSelector)) {
                hasDelDto = true;
                break;
            }
        }
        IFormView rptTplView = spreadModelParam.getView();
        if (hasDelDto) {
            String msg = ResManager.loadKDString("所选区域全部校核规则将被删除，是否确定清空？", "RptTplCallBackHandler_0", "sihc-soehrr-formplugin");
            rptTplView.showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CallBackEnum.DEL_DATA_CHECK.getM(), plugin));
        } else {
            rptTplView.showTipNotification(ResManager.loadKDString("暂无可清除的校核规则。", "RptTplCallBackHandler_1", "sihc-soehrr-business"));
        }
    }

    /**
     * Marks the current selection as a locked area. When drawDataAreaCheck rejects the selection,
     * its tip is shown and neither the cache nor the sheet is changed.
     */
    private static void lockArea(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        IFormView view = spreadModelParam.getView();
        SpreadSelector spreadSelector = spreadModelParam.getSelector();
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        TipContent check = RepCacheService.ins().drawDataAreaCheck(spreadModelParam, AreaSettingEnum.LOCK);
        if (!check.isSuccess()) {
            view.showTipNotification(check.getTip());
            return;
        }
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        AreaSettingDto lockArea = new AreaSettingDto(spreadSelector, dataEntity, AreaSettingEnum.LOCK);

        // The new lock setting goes into the invoker and the sheet cache is written to the page
        // cache before the area is drawn, so the cache already holds the area when the sheet shows
        // it.
        CacheObjInvoker invoker = sheetManager.getInvoker();
        invoker.setCacheDto(lockArea);
        sheetManager.setSheetCache(view.getPageCache());

        // The command gets a map from the LOCK area style to a one-element list holding the
        // selected area.
        new SetAreaCommand(
                MapInitHelper.ofMap(sheetManager.areaConf(AreaSettingEnum.LOCK), Collections.singletonList(spreadSelector)))
                .invokeMethod(spreadModelParam);
    }

    /**
     * Refreshes the highlight borders for a "get data" area that the current selection falls in.
     * If no highlight is cached yet, the selection style is parsed from the spread JSON and cached
     * first. Only LAST_GET_NUM, SYS_AUTO_NUM and LYEAR_GET_NUM settings are considered.
     */
    private static void lastGetNumGetJson(String spreadJson, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        // refresh highlight area
        List<List<Cell>> highlightArea = sheetManager.getHighlightArea();
        if (HRCollUtil.isEmpty(highlightArea)) {
            sheetManager.parseSelectStyle(spreadJson);
            sheetManager.setSheetCache(spreadModelParam.getView());
        }

        // update release get data area
        List<AreaSettingDto> cacheDtoList = RepCacheService.ins().getDataAreaBySetting(sheetManager.getInvoker());
        cacheDtoList = cacheDtoList.stream()
                .filter(e -> Lists.newArrayList(AreaSettingEnum.LAST_GET_NUM,
                                AreaSettingEnum.SYS_AUTO_NUM, AreaSettingEnum.LYEAR_GET_NUM)
                        .contains(e.getAreaSetting()))
                .collect(Collectors.toList());
        SpreadSelector selector = spreadModelParam.getSelector();
        for (AreaSettingDto settingDto : cacheDtoList) {
            SpreadSelector tarSelector = settingDto.convert2Selector();
            // The argument order matters: the test is run on the current selection with each
            // setting's area as the argument.
            if (!selector.checkIsInArea(tarSelector)) {
                continue;
            }

            RptAreaConf areaConf = sheetManager.areaConf(settingDto.getAreaSetting());
            // At most two commands are built per area: one to clear the old borders and one to
            // draw the new ones.
            List<Pair<RptAreaConf, List<List<Cell>>>> borderCommands = Lists.newArrayListWithExpectedSize(2);
            // Read again because the lines above may have just parsed and cached a highlight area.
            List<List<Cell>> existHighlightArea = sheetManager.getHighlightArea();

            // clear border
            if (HRCollUtil.isNotEmpty(existHighlightArea)) {
                // The CLEAR entry is added first, and commands run in list order, so the old
                // borders are removed before the new ones are drawn.
                borderCommands.add(Pair.of(sheetManager.areaConf(AreaSettingEnum.CLEAR), existHighlightArea));
            }
            // A system auto-number area highlights its own cells; the last-period and last-year
            // kinds highlight the area named by otherAreaPoint instead.
            if (settingDto.getAreaSetting() == AreaSettingEnum.SYS_AUTO_NUM) {
                List<List<Cell>> highlightList = sheetManager.parseHighlightArea(tarSelector);
                borderCommands.add(Pair.of(areaConf, highlightList));
            } else {
                // set border
                String otherAreaPoint = settingDto.getOtherAreaPoint();
                // When otherAreaPoint is empty, only the clearing command (if any) runs and no new
                // border is drawn.
                if (HRStringUtils.isNotEmpty(otherAreaPoint)) {
                    SpreadSelector otherSelector = new SpreadSelector(otherAreaPoint);
                    List<List<Cell>> highlightList = sheetManager.parseHighlightArea(otherSelector);
                    borderCommands.add(Pair.of(areaConf, highlightList));
                }
            }

            for (Pair<RptAreaConf, List<List<Cell>>> borderCommand : borderCommands) {
                BorderHlStyleCommand command = new BorderHlStyleCommand(borderCommand);
                command.invokeMethod(spreadModelParam);
            }

            // Saves the changed sheet state to the view after the borders are drawn.
            sheetManager.setSheetCache(spreadModelParam.getView());

            // Only the first matching area is handled, even if several of the filtered settings
            // contain the selection.
            break;
        }
    }

    /**
     * First step of the data check: the spread is asked for its JSON and told to reply with
     * DATA_CHECK_INCLUDE_JSON, which brings the JSON back through invokeMethod to
     * dataCheckIncludeJson.
     */
    private static void dataCheck(String args, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // data check
        GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.DATA_CHECK_INCLUDE_JSON.getM());
        spreadJsonCommand.invokeMethod(spreadParam);
    }

    /**
     * Second step of the data check: args holds the spread JSON returned by the spread, which is
     * passed to the validator page.
     */
    private static void dataCheckIncludeJson(String args, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.showValidatorPage(plugin, spreadParam, args);
    }

    private static void clearArea(String args, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.clearArea(spreadParam, plugin, false);
    }

    /**
     * The string argument carries the formulas sent back by the spread; they are handed on to
     * update the sheet's formulas.
     */
    private static void getFormula(String formulas, SpreadModelParam spreadParam, IFormPlugin plugin) {
        FormulaFormHelper.updateSheetFormula(spreadParam, formulas);
    }

    /**
     * Fill areas and dynamic summary areas share drawFillArea and differ only in the area setting
     * passed.
     */
    private static void fillArea(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.drawFillArea(spreadParam, AreaSettingEnum.FILL);
    }

    /**
     * Last-period and last-year areas share drawByLastDataArea and differ only in the area setting
     * passed.
     */
    private static void lastPeriodNumArea(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.drawByLastDataArea(spreadParam, AreaSettingEnum.LAST_GET_NUM);
    }

    private static void lastYearNumArea(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.drawByLastDataArea(spreadParam, AreaSettingEnum.LYEAR_GET_NUM);
    }

    private static void dynamicSummaryArea(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.drawFillArea(spreadParam, AreaSettingEnum.DYNAMIC_SUMMARY);
    }

    private static void totalSummary(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.drawByTotalSummaryArea(spreadParam, AreaSettingEnum.TOTAL_SUMMARY);
    }

    /**
     * 清空模板全部设置
     * 1. 获取缓存
     * 2. 区分区域设置缓存与变量缓存
     * 3. 修改缓存删除标识
     * 4. 清空区域
     * 5. 清除变量
     * 6. 重置表格公式
     * 7. 更新缓存
     */
    public static void clearAllRptData(String formulas, SpreadModelParam spreadParam, IFormPlugin plugin) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        List<ReportCacheDto> cacheDtoList = invoker.getCacheDtoList();
        List<SpreadSelector> clearAreaList = Lists.newArrayListWithExpectedSize(10);
        List<RepRuntimeVar> vars = Lists.newArrayListWithExpectedSize(10);
        List<Cell> formulaList = Lists.newArrayListWithExpectedSize(10);
        // Entries already marked DELETE are skipped, so running the clear again does not clear
        // their areas or variables a second time.
        for (ReportCacheDto cacheDto : cacheDtoList) {
            if (cacheDto.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            if (cacheDto instanceof AreaSettingDto) {
                AreaSettingDto areaSettingDto = (AreaSettingDto) cacheDto;
                SpreadSelector selector = areaSettingDto.convert2Selector();
                // A CAL area adds only one cell to the formula list, at its start row and end
                // column; for example an area over rows 3 to 5 and columns 2 to 4 adds the cell at
                // row 3, column 4.
                if (areaSettingDto.getAreaSetting() == AreaSettingEnum.CAL) {
                    formulaList.add(new Cell().setRowAndCol(selector.getStartRow(), selector.getEndCol()));
                } else if (areaSettingDto.getAreaSetting() == AreaSettingEnum.TOTAL_SUMMARY) {
                    List<Cell> cells = selector.toCellList();
                    formulaList.addAll(cells);
                }
                // Every area setting is cleared on the sheet, whatever its kind; only CAL and
                // TOTAL_SUMMARY also add cells to the formula list.
                clearAreaList.add(selector);
            } else if (cacheDto instanceof RepRuntimeVar) {
                vars.add((RepRuntimeVar) cacheDto);
            }
            // Every entry not already deleted is marked DELETE here, including entries that are
            // neither area settings nor runtime variables.
            cacheDto.setOperate(OperateEnum.DELETE);
        }
        // Order: clear the areas on the sheet, clear the variables, set the formulas on the
        // collected cells, then write the cache so the page keeps the DELETE marks.
        new ClearAreaCommand(clearAreaList).invokeMethod(spreadParam);
        RptTplVarService.getInstance().clearAllVarsForSpread(vars, spreadParam);
        new SetFormalCommand(formulaList).invokeMethod(spreadParam);
        sheetManager.setSheetCache(spreadParam.getView());
    }

    private static void sysGetNumJson(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.showAutoGetNumPage(plugin, spreadParam, spreadJson);
    }

    /**
     * A name with no registered handler, including null (HashMap.get returns null for it), throws
     * a KDBizException with the CALLBACK_ERROR text instead of being ignored.
     */
    public void invokeMethod(String methodName, String args, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        CallBackFunction<String, SpreadModelParam, IFormPlugin> function = CALLBACK_SERVICE.get(methodName);
        if (Objects.isNull(function)) {
            throw new KDBizException(CusExceptionEnum.CALLBACK_ERROR.getName());
        }
        function.accept(args, spreadModelParam, plugin);
    }

    /**
     * Saves the spread JSON into the template's entry rows and persists the template. A null
     * plugin means a sample save: the JSON goes to samplejson_tag and related data is not updated.
     * Otherwise the JSON goes to the field named by the json control's tag field key.
     */
    public static void saveSpreadData(String spreadJson, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // The custom parameter is absent unless the form was opened with it, so a null value means
        // no copy handling.
        Boolean isCopy = (Boolean) spreadParam.getView().getFormShowParameter().getCustomParam("iscopy");
        // When the form was opened as a copy, the JSON is first reworked by copyRptTplHandler and
        // the result is what gets saved.
        if (Objects.nonNull(isCopy) && isCopy) {
            spreadJson = RptSampleFormHelper.copyRptTplHandler(spreadParam, spreadJson);
        }
        boolean saveSample = false;
        if (Objects.isNull(plugin)) {
            saveSample = true;
        }

        IFormView view = spreadParam.getView();
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        long rptTplId = dataEntity.getLong("id");
        LargeTextEdit jsonControl = (LargeTextEdit) view.getControl("json");
        String tagFieldKey = jsonControl.getTagFieldKey();
        // The stored template is loaded by the control's tag field key and the form's id; when
        // nothing is found, the form's own data entity is used.
        DynamicObject queryRptTpl = RptTplService.getInstance().queryNowEntryEntity(tagFieldKey, rptTplId);
        // a brand new report template
        if (HRObjectUtils.isEmpty(queryRptTpl)) {
            queryRptTpl = dataEntity;
        }
        DynamicObjectCollection entryEntity = queryRptTpl.getDynamicObjectCollection("entryentity");
        // With no entry rows, one new row is created and flagged as the one being edited
        // (isnowedit 1, isnewversion 0).
        if (HRCollUtil.isEmpty(entryEntity)) {
            DynamicObject newEntry = new DynamicObject(entryEntity.getDynamicObjectType());
            newEntry.set("isnewversion", 0);
            newEntry.set("isnowedit", 1);
            if (saveSample) {
                newEntry.set("samplejson_tag", spreadJson);
            } else {
                newEntry.set(tagFieldKey, spreadJson);
            }
            entryEntity.add(newEntry);
        } else {
            boolean hasCurrent = false;
            // The loop does not stop at the first match, so every row flagged isnowedit receives
            // the JSON.
            for (DynamicObject entry : entryEntity) {
                boolean isCurrent = entry.getBoolean("isnowedit");
                if (isCurrent) {
                    if (saveSample) {
                        entry.set("samplejson_tag", spreadJson);
                    } else {
                        entry.set(jsonControl.getTagFieldKey(), spreadJson);
                    }
                    hasCurrent = true;
                }
            }
            // If no row is flagged as being edited, the first row is flagged as the current one
            // and receives the JSON, and a warning with its id is logged.
            if (!hasCurrent) {
                DynamicObject firstEntry = entryEntity.get(0);
                LOG.warn("RptTplCallBackHandler.saveSpreadData not has current , entry = {}", firstEntry.getString("id"));
                firstEntry.set("isnewversion", 0);
                firstEntry.set("isnowedit", 1);
                if (saveSample) {
                    firstEntry.set("samplejson_tag", spreadJson);
                } else {
                    firstEntry.set(jsonControl.getTagFieldKey(), spreadJson);
                }
            }
        }
        RptTplService.getInstance().saveOne(queryRptTpl);
        if (!saveSample) {
            // Related data is updated only for normal saves, after the template has been saved.
            RptTplService.getInstance().updRelationData(spreadParam, queryRptTpl, null);
        }
    }

    /**
     * Holder class: INSTANCE is created when Instance is first initialized, which happens on the
     * first call to ins().
     */
    private static class Instance {
        private static final RptTplCallBackHandler INSTANCE = new RptTplCallBackHandler();
    }

    public static RptTplCallBackHandler ins() {
        return RptTplCallBackHandler.Instance.INSTANCE;
    }
}
