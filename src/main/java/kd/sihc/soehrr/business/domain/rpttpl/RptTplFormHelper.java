/*
 * Static helpers behind the report template configuration form and its spreadsheet control. They
 * mark selected cell ranges as fill, total, auto-fetch, last-period, calculation and validation
 * areas, clear those areas, and open the formula, auto-fetch and validator child forms. Most area
 * changes follow the same path. Area DTOs are read from the sheet's CacheObjInvoker through
 * RepCacheService and the selection is checked against them. Replaced DTOs are then marked DELETE
 * and new ones are added, the sheet cache is saved on the view, and spread commands go to the
 * client. Child forms get gzip-serialized selectors and cells as custom params, with a close
 * callback to the calling plugin. receiveSampleSpread and setSampleViewFormulas take the spread,
 * variables and formulas back from the sample view.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.ClearAreaCommand;
import kd.sdk.sihc.soehrr.business.spread.command.HideRbForConfigCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SampleToolbarGroupsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetAreaCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetBtnVisCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetFormalCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetToolbarGroupsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.UpdCellsValCommand;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.enums.ExcelFormulaEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.enums.PageTypeEnum;
import kd.sdk.sihc.soehrr.common.report.TipContent;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.AutoAreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepRuntimeVar;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.SpreadSetToolParam;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.application.report.FillTaskApplicationService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAutoAreaService;
import kd.sihc.soehrr.common.check.ExpressionEvaluator;
import kd.sihc.soehrr.common.check.ExpressionSplitor;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

/**
 *  报表方案表单助手类
 */
public final class RptTplFormHelper {

    /**
     * Cache service that most methods here use to read the area DTOs held by a sheet's
     * CacheObjInvoker; a few methods call RepCacheService.ins() directly instead.
     */
    private static final RepCacheService cacheService  = RepCacheService.ins();

    /**
     * Private, so the class is used only through its static methods.
     */
    private RptTplFormHelper() {
    }

    /**
     * 绘制填报区
     *  1.获取当前选择的区域
     *  2.读取当前配置下缓存的其他区域(填报区/数据区/累计区),判断区域数据是否再其他区域
     *  3.再进行配置区域操作
     *  4.保存填报区域,保存界面,保存缓存,
     *
     * @param spreadModelParam 表单助手参数
     */
    public static void drawFillArea(SpreadModelParam spreadModelParam, AreaSettingEnum areaSettingEnum){

        // The invoker on the sheet manager holds the cached area DTOs; the selector is the range
        // the user picked for the new fill or total area.
        SheetManager sheet = spreadModelParam.getSheetManager();
        SpreadSelector fillSpreadSelector = spreadModelParam.getSelector();
        CacheObjInvoker invoker = sheet.getInvoker();

        //公式选择的填报区域优先,因为目前校验了填报区域只能设置一个,因此选择的可能是后端编辑取到的区域,也可能是当前前端选择的区域
        //当前前端选择的区域,要校验
        //如果是要选择的区域,选择的区域中再已有的区域中则可以,不在则不行,需要重新选择
        AreaSettingDto fillOrTotalArea = cacheService.getFillOrTotalArea(invoker);

        //获取当前配置单据数据体的数据
        DynamicObject dataEntity = spreadModelParam.getView().getModel().getDataEntity(true);
        // Collects the ranges to wipe on the client before the new area is drawn; at most the old
        // fill area is added to it.
        List<SpreadSelector> clearAreaList = Lists.newArrayListWithExpectedSize(10);

        // Data areas are read once and used only in the overlap check against the existing fill
        // area.
        List<AreaSettingDto> otherDataAreaList = cacheService.getDataAreaBySetting(invoker);
        //获取当前页面
        IFormView view = spreadModelParam.getView();
        // The overlap check runs only when a fill or total area already exists; with none, any
        // selection goes straight on to the CAL check.
        if (null != fillOrTotalArea){
            SpreadSelector drawFillSelector = fillOrTotalArea.convert2Selector();

            boolean otherIsOnFill = false;
            for (AreaSettingDto dataSettingDto : otherDataAreaList) {
                // CAL areas never block a redraw, because they are checked separately below.
                if (dataSettingDto.getAreaSetting() == AreaSettingEnum.CAL){
                    continue;
                }
                // The test is made against the old fill area's selector, not the new selection.
                // The first non-CAL data area that reports being in it stops the loop, and the new
                // area is then refused before anything is cached or drawn.
                if (dataSettingDto.convert2Selector().checkIsInArea(drawFillSelector)){
                    otherIsOnFill = true;
                    break;
                }
            }

            if (otherIsOnFill){
                view.showTipNotification(
                        String.format(ResManager.loadKDString("%s已设置过其他区域，不允许再次设置，如需设置，请清除当前其他区域。","FillArea_1", "sihc-soehrr-business"), areaSettingEnum.getName().getDescription()));
                return;
            }
        }

        //校验填报区是否包含所有的CAL区
        List<AreaSettingDto> allCalArea = RepCacheService.ins().getAllCalArea(invoker);
        // Every cached CAL area must lie in the new selection. The first one outside it shows a
        // tip and returns before anything is changed, so a fill area is saved only when it covers
        // all of them.
        for (AreaSettingDto  areaSettingDto : allCalArea) {
            if (!areaSettingDto.convert2Selector().checkIsInArea(fillSpreadSelector)){
                view.showTipNotification(
                        String.format(ResManager.loadKDString("设置的填报区应包含所有计算区，请重新选择区域。","FillArea_0", "sihc-soehrr-business"), areaSettingEnum.getName().getDescription()));
                return;
            }
        }


        // The previous fill area is replaced, not kept: its DTO is marked DELETE in the cache and
        // its range is queued for clearing.
        if (null != fillOrTotalArea){
            SpreadSelector drawFillSelector = fillOrTotalArea.convert2Selector();
            clearAreaList.add(drawFillSelector);
            fillOrTotalArea.setOperate(OperateEnum.DELETE);
        }
        //构造区域对象
        AreaSettingDto settingDto = new AreaSettingDto(fillSpreadSelector, dataEntity, areaSettingEnum);

        //保存缓存
        invoker.setCacheDto(settingDto);
        //保存已修改区域缓存
        sheet.setSheetCache(spreadModelParam.getView());

        // Clearing runs before SetAreaCommand, so the old range is wiped first and the new range
        // is drawn afterwards, even where the two overlap.
        if (HRCollUtil.isNotEmpty(clearAreaList)){
            //清除选择区域,并保存界面
            new ClearAreaCommand(clearAreaList).invokeMethod(spreadModelParam);
        }

        //设置区域
        new SetAreaCommand(MapInitHelper.ofMap(sheet.areaConf(areaSettingEnum), Collections.singletonList(fillSpreadSelector))).invokeMethod(spreadModelParam);
        //整理计算公式
        RptTplAreaService.ins().extendCalArea(spreadModelParam);
    }

    /**
     * 自动取数区处理
     * @param autoNumArea 自动取数区(现/累/上一年同时期)
     * @param param 报表助手参数
     */
    public static void drawAutoArea(Map<SpreadSelector, AutoAreaSettingDto> autoNumArea, @NotNull SpreadModelParam param) {
        // A null map does nothing. An empty map skips the sync work and passes empty data on.
        if (Objects.isNull(autoNumArea)){
            return;
        }
        SheetManager sheetData = param.getSheetManager();
        // This values view backs both the point check in the sync loop and the list that is
        // finally cached.
        Collection<AutoAreaSettingDto> values = autoNumArea.values();

        //按分析对象ID把autoNumArea中的报表填报组织和任务期间同步到已设置的自动取数区域
        List<AutoAreaSettingDto> allAutoGetNumAreas = RepCacheService.ins().getAutoGetNumAreas(param.getSheetManager().getInvoker());
        // For each cached auto area, org and period are copied from every incoming entry with the
        // same analyse object id. If several match, the one iterated last wins. A stored area takes
        // the copy as ADD, so the save writes it, unless an incoming area replaces it at its point.
        for (AutoAreaSettingDto cachedAutoArea : allAutoGetNumAreas) {
            for (Map.Entry<SpreadSelector, AutoAreaSettingDto> entry : autoNumArea.entrySet()) {
                AutoAreaSettingDto autoAreaSettingDto=entry.getValue();
                long analyseObjectId = autoAreaSettingDto.getAnalyseObjectId();
                if (analyseObjectId == cachedAutoArea.getAnalyseObjectId()){
                    long fillOrgId = autoAreaSettingDto.getFillOrgId();
                    cachedAutoArea.setFillOrgId(fillOrgId);

                    long datePeriod = autoAreaSettingDto.getDatePeriod();
                    cachedAutoArea.setDatePeriod(datePeriod);
                    if (cachedAutoArea.getOperate() == OperateEnum.QUERY
                            && values.stream().noneMatch(dto -> dto.getAreaPoint().equals(cachedAutoArea.getAreaPoint()))) {
                        cachedAutoArea.setOperate(OperateEnum.ADD);
                    }
                }
            }
        }

        // Copies the incoming DTOs into a new list for the cache.
        List<AutoAreaSettingDto> autoAreaList = new ArrayList<>(values);
        // Keys the DTOs by area point. If two incoming DTOs share a point, the later one in
        // iteration order is kept; for example, two entries at point P leave only the second in
        // dtoMap.
        Map<String, AutoAreaSettingDto> dtoMap = autoAreaList.stream().collect(
                Collectors.toMap(AreaSettingDto::getAreaPoint, res -> res, (k, v) -> v));
        CacheObjInvoker invoker = sheetData.getInvoker();
        // Read again after the sync loop and passed together with dtoMap to updateAutoAreaData.
        List<AutoAreaSettingDto> autoGetNumAreas = cacheService.getAutoGetNumAreas(invoker);
        //更新自动取数配置区域数据
        RptTplAutoAreaService.ins().updateAutoAreaData(param, autoGetNumAreas, dtoMap);
        // The incoming DTOs are added to the cache only after the update step, and then the sheet
        // cache is saved on the view.
        invoker.setCacheDtoList(autoAreaList);
        sheetData.setSheetCache(param.getView());
    }

    /**
     * 取值区(现/累)
     *  1.选择取值区域,获取选择区域的sheetData中对应区域的值
     *  2.当前配置下
     *  3.判断值区域是否符合要求(值区域为单行或单列)
     *  4.把选择值区域保存到临时区域(临时区域为sheetData中一个属性,如果有值代表已经获取到值对象,清除选择后清空)
     *  5.保存单据体缓存(两个区域, 忽略错误,选择区域和值取值区,和具体业务对象)
     *
     * @param areaSetting 区域设置对象
     */
    public static void drawByLastDataArea(SpreadModelParam modelParam, AreaSettingEnum areaSetting) {
        IFormView view = modelParam.getView();
        SpreadSelector spreadSelector = modelParam.getSelector();
        // Only the last-period and same-period-last-year settings are accepted; any other value
        // throws a parameter error instead of showing a tip.
        if (areaSetting != AreaSettingEnum.LAST_GET_NUM && areaSetting != AreaSettingEnum.LYEAR_GET_NUM){
            throw new KDException(BosErrorCode.paramError, String.format(CusExceptionEnum.PARAM_ERROR.getName(), "areaSetting"));
        }
        // Refuses the selection only when both spans are above one. A 3x1 or 1x5 selection passes;
        // a 2x2 selection shows the tip and returns.
        if (spreadSelector.getSpanRow() != 1 && spreadSelector.getSpanCol() != 1){
            String error = String.format(Locale.ROOT, ResManager.loadKDString("请选择单行或单列设为%s。","ReportConfFormHelper_0", "sihc-soehrr-business"),areaSetting.getName().loadKDString());
            view.showTipNotification(error);
            return;
        }
        //获取当前报表sheet对象
        SheetManager sheet = SpreadJsonHelper.getSpreadSheet( view );


        //目标取数区校验
        TipContent check = cacheService.drawDataAreaCheck(modelParam,areaSetting);
        // A failed area check shows its tip and stops before anything is cached.
        if (!check.isSuccess()){
            view.showTipNotification(check.getTip());
            return;
        }

        // Here the sheet is rebuilt from the view through SpreadJsonHelper instead of being taken
        // from modelParam, and the relation DTO is placed on that sheet object.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        /* 此处与合计区不同,上一或者上年同期选则范围是多个,每上一次上年同期都需要对应一个区域编辑 */
        AreaSettingDto settingDto = new AreaSettingDto(spreadSelector, dataEntity, areaSetting);

        //保存缓存
        sheet.setRelationDto(settingDto);
        // The DTO is held as the sheet's relation DTO, not added to the area cache, and the page
        // cache is saved before the tip asks the user for the target range.
        sheet.setSheetCache(view.getPageCache());
        view.showTipNotification(ResManager.loadKDString("请选择目标取值区域。","ReportConfFormHelper_2", "sihc-soehrr-business"));
    }

    /**
     * 绘制合计区域
     * @param spreadModelParam 表单助手参数
     */
    public static void drawByTotalSummaryArea(SpreadModelParam spreadModelParam,AreaSettingEnum areaSetting) {

        // Guard: only TOTAL_SUMMARY is drawn here, and any other value throws.
        if (areaSetting != AreaSettingEnum.TOTAL_SUMMARY){
            throw new KDException(BosErrorCode.paramError, String.format(CusExceptionEnum.PARAM_ERROR.getName(), "areaSetting"));
        }

        SheetManager sheet = spreadModelParam.getSheetManager();
        CacheObjInvoker invoker = sheet.getInvoker();
        IFormView view = spreadModelParam.getView();

        //目标合计区校验
        TipContent check = cacheService.drawDataAreaCheck(spreadModelParam,areaSetting);
        // A failed check returns before any CAL area is marked or the selection is cached.
        if (!check.isSuccess()){
            view.showTipNotification(check.getTip());
            return;
        }

        //此处于计算区不同,计算区一个目标单元格只能一个计算公式,合计公式可以多个,并且合计的公式也是取决于合计区域,而不是目标单元格,因此如果重复了只需要保留最新的即可

        //处理选中区域中存在的计算区域,需要移除
        SpreadSelector totalSummarySelector = spreadModelParam.getSelector();
        List<AreaSettingDto> allCalArea = cacheService.getAllCalArea(invoker);
        // A total area replaces the calculation formulas it covers. Each CAL area lying in the
        // selection is marked DELETE in the cache; CAL areas outside the selection are untouched.
        for (AreaSettingDto calArea : allCalArea) {
            SpreadSelector calSelector = calArea.convert2Selector();
            if (calSelector.checkIsInArea(totalSummarySelector)) {
                calArea.setOperate(OperateEnum.DELETE);
            }
        }

        // Cache first, then client: the new DTO and the DELETE marks are saved before
        // SetAreaCommand draws the range and drawTotalSummaryAreaFormula writes the total
        // formulas.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        AreaSettingDto settingDto = new AreaSettingDto(spreadModelParam.getSelector(), dataEntity, AreaSettingEnum.TOTAL_SUMMARY);
        //保存缓存
        invoker.setCacheDto(settingDto);
        //保存已修改区域缓存
        sheet.setSheetCache(view.getPageCache());

        //设置区域
        new SetAreaCommand(MapInitHelper.ofMap(sheet.areaConf(AreaSettingEnum.TOTAL_SUMMARY), Collections.singletonList(totalSummarySelector))).invokeMethod(spreadModelParam);
        //绘制合计公式
        RptTplAreaService.ins().drawTotalSummaryAreaFormula(spreadModelParam);

    }

    /**
     * 清除区域
     * 清除区域操作
     *  1.校验当前选择的列,找出其中的单元格可清除单元格
     *  2.区域确认,如果有跨区域或者部分清除则需要弹窗确认
     *  3.校验清除的区域是否需要清公式,比如合计区公式,填报区域清除一块则全清\区域清除等
     *  4.构造清除对象,保存到缓存中,根据清除对象的范围和类型,执行清除
     * @param spreadModelParam 表单助手参数
     */
    public static void clearArea(SpreadModelParam spreadModelParam, IFormPlugin plugin, boolean  ensure) {
        // The selection is tested cell by cell against the cached areas.
        SheetManager sheet = spreadModelParam.getSheetManager();
        SpreadSelector spreadSelector = spreadModelParam.getSelector();
        CacheObjInvoker invoker = sheet.getInvoker();
        //获取数据区
        List<AreaSettingDto> dataAreas = cacheService.getDataAreaBySetting(invoker);

        // Only non-CAL data areas count when deciding which area a cleared cell belongs to.
        dataAreas = dataAreas.stream().filter(area -> area.getAreaSetting() != AreaSettingEnum.CAL).collect(Collectors.toList());

        //获取填报同合计区
        AreaSettingDto fillArea = cacheService.getFillOrTotalArea(invoker);
        //需要清除的区域
        Set<AreaSettingDto> clearList = Sets.newHashSetWithExpectedSize(10);
        // Set when any selected cell lies in the fill area but in no data area, which means the
        // fill area itself is being cleared.
        boolean isClearFill = false;
        // With no fill area, nothing is collected, clearList stays empty and the method returns at
        // the tip below. This keeps fillArea non-null for the rest of the method.
        if (Objects.nonNull(fillArea)){
            //获取设置的填报区
            //如果选择的单元格与数据区出现不相交的地方则需要清除填报区
            for (int i = spreadSelector.getStartRow(); i <= spreadSelector.getEndRow(); i++) {
                for (int j = spreadSelector.getStartCol(); j <= spreadSelector.getEndCol(); j++) {
                    // Each cell of the selection is tested alone as a 1x1 selector; for example,
                    // rows 2-3 by columns 1-2 give four checks. The set keeps each area once,
                    // however many cells hit it.
                    SpreadSelector cellSelector = new SpreadSelector(i, j, i, j, 1, 1);
                    List<AreaSettingDto> listInArea = cellSelector.getListInArea(dataAreas);
                    clearList.addAll(listInArea);
                    //如果设置了填报区,并且包含当前单元格,如果该单元格没有其他区域则需要提示并且清除填报区了
                    if (cellSelector.checkIsInArea(fillArea.convert2Selector()) && HRCollUtil.isEmpty(listInArea)){
                        clearList.add(fillArea);
                        isClearFill = true;
                    }
                }
            }
        }

        // Nothing to clear: no data area covers the selection and no selected cell lies only in
        // the fill area.
        if (HRCollUtil.isEmpty(clearList)){
            spreadModelParam.getView().showTipNotification(ResManager.loadKDString("暂无可清除区域。","ReportConfFormHelper_1", "sihc-soehrr-business"));
            return;
        }

        // Clearing the fill area also clears every data area, so the user is asked first when any
        // data areas exist. Passing ensure=true skips the prompt; the CLEAR_AREA confirm callback
        // goes to the plugin.
        if (isClearFill && dataAreas.size() > 0 && !ensure){
            String msg = ResManager.loadKDString("当前存在多种区域，清除后所有区域都将清空，确定要清除吗？","ReportConfFormHelper_3", "sihc-soehrr-business");
            spreadModelParam.getView().showConfirm(msg, MessageBoxOptions.OKCancel,new ConfirmCallBackListener(CallBackEnum.CLEAR_AREA.getM(),plugin));
            return;
        }

        //判断是否是填报区
        AreaSettingEnum strandArea = fillArea.getAreaSetting();

        // Clearing the fill area removes every data area too and wipes the drawing. Otherwise the
        // cleared data areas are redrawn with the main area configuration, since they still lie inside
        // the main area.
        if (isClearFill){
            //把所有的数据区设置为取消
            strandArea = AreaSettingEnum.CLEAR;
            // Adds every non-CAL data area, not only the ones the selection touched.
            clearList.addAll(dataAreas);
        }

        // Ranges to clear or redraw, plus the cells of cleared total areas whose formulas must be
        // reset.
        List<SpreadSelector> selectors = Lists.newArrayListWithExpectedSize(10);
        List<Cell> clearTsFormulas = Lists.newArrayListWithExpectedSize(10);
        // DTOs already marked DELETE are skipped, so a range is not collected twice. Every other
        // DTO has its range collected and is then marked DELETE.
        for (AreaSettingDto clearAreaDto : clearList) {
            if (clearAreaDto.getOperate() == OperateEnum.DELETE){
                continue;
            }
            AreaSettingEnum areaSetting = clearAreaDto.getAreaSetting();
            if (areaSetting == AreaSettingEnum.CAL){
                continue;
            }
            SpreadSelector selector = clearAreaDto.convert2Selector();

            selectors.add(selector);
            //收集合计公式
            if (areaSetting == AreaSettingEnum.TOTAL_SUMMARY){
                // The cells of a cleared total area are collected so that SetFormalCommand below
                // rewrites their formulas.
                List<Cell> clearFormulaCell = selector.toCellList();
                clearTsFormulas.addAll(clearFormulaCell);
            }

            clearAreaDto.setOperate(OperateEnum.DELETE);
        }
        // The DELETE marks are saved before any client command runs.
        sheet.setSheetCache(spreadModelParam.getView());
        // CLEAR wipes the ranges. Otherwise the ranges are redrawn with the fill area's own
        // configuration; for example, clearing a total area inside a fill area paints it back as
        // fill.
        if (strandArea == AreaSettingEnum.CLEAR){
            //执行清除
            new ClearAreaCommand(selectors).invokeMethod(spreadModelParam);
        }else {
            //执行区域操作
            new SetAreaCommand(MapInitHelper.ofMap(sheet.areaConf(strandArea), selectors)).invokeMethod(spreadModelParam);
        }

        // Sent only when a total area was among the cleared ones.
        if (HRCollUtil.isNotEmpty(clearTsFormulas)){
            new SetFormalCommand(clearTsFormulas).invokeMethod(spreadModelParam);
        }

        // Calculation areas are rearranged after every clear, just as after drawing a fill area.
        RptTplAreaService.ins().extendCalArea(spreadModelParam);
    }

    /**
     * 报表配置分录初始化处理
     * @param spreadModelParam 表单助手参数
     */
    public static void initEntrySpreadData(SpreadModelParam spreadModelParam) {
        IFormView rptTplView = spreadModelParam.getView();
        // Loads the stored spread JSON for the current record and builds the view's sheet manager
        // from it before any command is sent.
        DynamicObject dy = rptTplView.getModel().getDataEntity(true);
        //查询当前页面数据
        String spreadJson = RptTplService.getInstance().getCurrentJson(dy);
        //初始化当前页面的sheetData
        SpreadCommandHelper.genSheetManagerByView(rptTplView, spreadJson);
        // The commands are built first and sent later as one batch; genRptTplToolParam, called
        // between, sends its toolbar command on its own.
        HideRbForConfigCommand buttonCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());

        genRptTplToolParam(spreadModelParam);
        SetBtnVisCommand setBtnVisCommand = new SetBtnVisCommand(false);

        List<SpreadCommand> spreadCommands = Lists.newArrayList(buttonCommand, setBtnVisCommand);

        // The client receives the spread JSON before the two batched commands run, and the cache
        // is initialised after both.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadModelParam.getProxy(), spreadModelParam.getSpreadKey(), spreadJson);
        SpreadBatchInvoker.getInstance(spreadModelParam, spreadCommands).call();

        //初始化工作处理
        RepCacheService.ins().customInitReportConfCache(spreadModelParam);
    }

    /**
     * 显示跨表引用公式设置页面
     * @param formulaEnum 公式枚举
     * @param plugin      插件对象
     */
    public static void showFormulaPage(String formulaEnum, IFormPlugin plugin, SpreadModelParam spreadParam,String spreadJson) {
        IFormView sampleView = spreadParam.getView();
        // The record is looked up by number before the checks. An empty number and a missing
        // stored record give the same tip, so the formula page opens only for a saved template.
        String rptNumber = (String)sampleView.getModel().getValue("number");
        DynamicObject rptTpl = RptTplService.getInstance().queryFieldByNumber(rptNumber, false, "reportclassify", "number");

        if (HRStringUtils.isEmpty(rptNumber) || rptTpl == null) {
            sampleView.showTipNotification(ResManager.loadKDString("请先设置报表编码，再设置跨表公式。","RptTplFormHelper_0", "sihc-soehrr-business"));
            return;
        }
        // The classification is taken from the stored record, not from the form model.
        DynamicObject reportClassify = rptTpl.getDynamicObject("reportclassify");
        if (HRObjectUtils.isEmpty(reportClassify)) {
            sampleView.showTipNotification(ResManager.loadKDString("请选择报表分类。","RptTplFormHelper_2", "sihc-soehrr-business"));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_setformula");
        // The child form gets the classification id, the record id and number, the formula enum,
        // and the gzip-serialized cell and selector; soehrr_rpttpl carries this page's id.
        parameter.setCustomParam("reportclassify", reportClassify.getLong("id"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String idStr = rptTpl.getPkValue().toString();
        parameter.setCustomParam("id", idStr);

        // valueOf throws IllegalArgumentException when formulaEnum names no ExcelFormulaEnum
        // constant.
        parameter.setCustomParam("formula", ExcelFormulaEnum.valueOf(formulaEnum));
        parameter.setCustomParam("number", rptTpl.getString("number"));

        //设置Spread对象
        SoeHrrPageUtils.setSpreadJsonByPView(sampleView,spreadJson);
        // The close callback key is the same as the form id, so the plugin's close handler can
        // tell which child form returned.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soehrr_setformula"));

        //设置选择的单元格
        SpreadSelector spreadSelector = spreadParam.getSelector();
        SheetManager sheetData = spreadParam.getSheetManager();
        // Only the top-left cell of the selection is sent as the cell.
        Cell cell = sheetData.getCell(spreadSelector.getStartRow(), spreadSelector.getStartCol());
        parameter.setCustomParam("cell", GzipTools.toByteSerialized(cell));
        parameter.setCustomParam("spread_selector", GzipTools.toByteSerialized(spreadSelector));
        parameter.setCustomParam("soehrr_rpttpl", spreadParam.getView().getPageId());
        spreadParam.getView().showForm(parameter);
    }

    /**
     * 显示自动取数区配置页面
     * @param plugin 插件对象
     */
    public static void showAutoGetNumPage(IFormPlugin plugin, SpreadModelParam spreadParam,String spreadJson) {

        // The selection must pass the auto-fetch area check before the page opens.
        TipContent check = cacheService.drawDataAreaCheck(spreadParam,AreaSettingEnum.SYS_AUTO_NUM);
        if (!check.isSuccess()){
            spreadParam.getView().showTipNotification(check.getTip());
            return;
        }

        IFormView view = spreadParam.getView();
        BillShowParameter parameter = new BillShowParameter();
        //优先使用后端的取值,同时在取数配置页面把选择区域塞进去
        AutoAreaSettingDto autoAreaSettingDto = cacheService.queryAutoAreaBySelector(spreadParam);
        // An auto area already cached at the selection decides what is passed. An ADD area goes as
        // a serialized DTO and a QUERY area as its bill id; for any operate value, only the area's
        // own selector is sent as well.
        if (Objects.nonNull(autoAreaSettingDto)) {
            OperateEnum operate = autoAreaSettingDto.getOperate();
            if (operate == OperateEnum.ADD) {
                parameter.setCustomParam("soehrr_rpttplarea_auto", GzipTools.toByteSerialized(autoAreaSettingDto));
            }else if (operate == OperateEnum.QUERY) {
                //此时只需要传递ID即可(如果选择的区域有修改将不生效)
                parameter.setPkId(autoAreaSettingDto.getId());
            }
            //如果选择了已取的区,选择的区域
            parameter.setCustomParam("spread_selector", GzipTools.toByteSerialized(autoAreaSettingDto.convert2Selector()));
        }else {
            //当前操作对象
            DynamicObject dataEntity = view.getModel().getDataEntity(true);
            //主键ID
            parameter.setCustomParam("reportconfid",dataEntity.getPkValue());
            //主表
            parameter.setCustomParam("repentryid", RptTplService.getInstance().getCurrentEntryId(dataEntity));
            // A new area sends the record id, the current entry id, the selection and all cached
            // auto areas, each serialized on its own.
            parameter.setCustomParam("spread_selector", GzipTools.toByteSerialized(spreadParam.getSelector()));
            List<AutoAreaSettingDto> autoGetNumAreas = RepCacheService.ins().getAutoGetNumAreas(spreadParam.getSheetManager().getInvoker());
            parameter.setCustomParam("alldata_spread_selector",GzipTools.toByteSerialized(autoGetNumAreas));
        }
        parameter.setFormId("soehrr_rpttplarea_auto");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id joins this view's page id and the current user id with an underscore; for
        // example, page P and user 7 give P_7.
        parameter.setPageId(String.format("%s_%s", view.getPageId(), RequestContext.get().getCurrUserId()));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soehrr_rpttplarea_auto"));


        //设置Spread对象
        SoeHrrPageUtils.setSpreadJsonByPView(view,spreadJson);

        // The spread JSON is stored on this view just before the form opens.
        view.showForm(parameter);
    }

    /**
     * 生成报表配置工具栏参数
     * @param spreadParam 表单助手参数
     */
    public static void genRptTplToolParam(SpreadModelParam spreadParam){
        // The toolbar groups depend on the record's collect type and report type; getDataEntity()
        // is called here without the true argument the other methods pass.
        DynamicObject dataEntityObject = spreadParam.getView().getModel().getDataEntity();
        SpreadSetToolParam spreadSetToolParam = new SpreadSetToolParam();
        spreadSetToolParam.setCollectType(dataEntityObject.getString("collecttype"));
        spreadSetToolParam.setRptType(dataEntityObject.getString("rpttype"));
        new SetToolbarGroupsCommand(spreadSetToolParam).invokeMethod(spreadParam);


        //同步到模版页面
        IFormView sampleView = RptSampleFormHelper.getSampleView(spreadParam.getView());
        // The sample view is updated only when it is found; its toolbar command targets the
        // control keyed spreadap.
        if (sampleView != null ) {
            SampleToolbarGroupsCommand sampleToolbarGroupsCommand = RptSampleFormHelper.genSampleToolParam(dataEntityObject);
            sampleToolbarGroupsCommand.invokeMethod(sampleView.getService(IClientViewProxy.class),"spreadap");
        }
    }

    /**
     * 设置同表公式
     *
     * @param spreadParam 表单助手参数
     */
    public static void setSameSheetFormula(SpreadModelParam spreadParam,String formulaEnum) {

        //获取选择的区域
        SpreadSelector  selector = spreadParam.getSelector();
        // Only the top-left cell of the selection is used. Its formula is cleared on the client
        // first, and then its value becomes the formula text of formulaEnum.
        SheetManager sheetManager = spreadParam.getSheetManager();
        Cell cell = sheetManager.getCell(selector.getStartRow(), selector.getStartCol());
        cell.setFormula(null);
        SetFormalCommand command = new SetFormalCommand(Collections.singletonList(cell));
        command.invokeMethod(spreadParam);

        cell.setValue(ExcelFormulaEnum.valueOf(formulaEnum).getFormula());
        // The updated cell is stored on this view's show parameter and the parameter is cached;
        // UpdCellsValCommand then writes the same text to the client cell.
        spreadParam.getView().getFormShowParameter().setCustomParam("cell", GzipTools.toByteSerialized(cell));
        spreadParam.getView().cacheFormShowParameter();
        UpdCellsValCommand cellsValCommand = new UpdCellsValCommand(MapInitHelper.ofMap(cell.toSelector(), ExcelFormulaEnum.valueOf(formulaEnum).getFormula()));
        cellsValCommand.invokeMethod(spreadParam);
    }

    /**
     * 设置数据校验
     */
    public static void showValidatorPage(IFormPlugin plugin, SpreadModelParam spreadParam, String spreadJson) {
        // The number and classification are read from the form model, so unsaved values count
        // here, unlike showFormulaPage, which reads the stored record.
        String rptNumber = (String) spreadParam.getView().getModel().getValue("number");
        DynamicObject reportclassify = (DynamicObject) spreadParam.getView().getModel().getValue("reportclassify");

        if (HRStringUtils.isEmpty(rptNumber)) {
            spreadParam.getView().showTipNotification(ResManager.loadKDString("请先设置报表编码，再设置数据校核。","RptTplFormHelper_3", "sihc-soehrr-business"));
            return;
        }
        if (HRObjectUtils.isEmpty(reportclassify)) {
            spreadParam.getView().showTipNotification(ResManager.loadKDString("请选择报表分类。","RptTplFormHelper_2", "sihc-soehrr-business"));
            return;
        }

        SpreadSelector selector = spreadParam.getSelector();
        // Same one-row-or-one-column rule as for last-period areas: a 4x1 selection passes, a 2x3
        // selection is refused.
        if (!(selector.getSpanCol() == 1 || selector.getSpanRow() == 1)){
            spreadParam.getView().showTipNotification(ResManager.loadKDString("不允许选择多行多列的区域设置数据校核。","RptTplFormHelper_4", "sihc-soehrr-business"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        SheetManager sheetManager = spreadParam.getSheetManager();
        // The point key is startRow:startCol:spanRow:spanCol. For example, row 5, column 2, one
        // row by three columns gives 5:2:1:3, and it must equal RepValidatorDto.getPoint exactly.
        String newPoint =selector.getStartRow()+":"+selector.getStartCol()+":"+selector.getSpanRow()+":"+selector.getSpanCol();

        List<RepValidatorDto> repValidatorDtos =  cacheService.getAllRepValidatorAreas(sheetManager.getInvoker());
        // Existing rules at the same point are passed oldest first by create time; if there are
        // none, the parameter is left unset.
        if(repValidatorDtos!=null&&repValidatorDtos.size()>0){
            List<RepValidatorDto> oldRepValidatorDtos=repValidatorDtos.stream().filter(repValidatorDto ->  newPoint.equals(repValidatorDto.getPoint()))
                    .sorted(Comparator.comparing(RepValidatorDto::getCreatetime)).collect(Collectors.toList());
            if(oldRepValidatorDtos.size()>0){
                parameter.setCustomParam("soehrr_rpttplverrule",GzipTools.toByteSerialized(oldRepValidatorDtos));
            }
        }

        IFormView view = spreadParam.getView();
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        parameter.setCustomParam("id", dataEntity.getPkValue().toString());
        parameter.setCustomParam("number", dataEntity.getString("number"));
        parameter.setCustomParam("reportclassify", reportclassify.getLong("id"));
        parameter.setCustomParam("repentryid", RptTplService.getInstance().getCurrentEntryId(dataEntity));
        parameter.setCustomParam("soehrr_rpttpl", spreadParam.getView().getPageId());
        parameter.setCustomParam("spread_selector", GzipTools.toByteSerialized(spreadParam.getSelector()));
        parameter.setFormId("soehrr_setvalidators");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "soehrr_setvalidators"));
        //设置Spread对象
        SoeHrrPageUtils.setSpreadJsonByPView(view,spreadJson);
        view.showForm(parameter);
    }

    /**
     * 数据校核
     *
     * @param validator   数据校核
     * @param spreadParam 表单助手参数
     */
    public static void setDataValidation(DynamicObject validator, SpreadModelParam spreadParam) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        // The record is reloaded as the current entry entity by its primary key and becomes the
        // owner of every new validator DTO.
        DynamicObject rptTpl = spreadParam.getView().getModel().getDataEntity(true);
        //主表
        rptTpl = RptTplService.getInstance().queryNowEntryEntity(null, (Long) rptTpl.getPkValue());
        SpreadSelector selector = spreadParam.getSelector();

        CacheObjInvoker invoker = sheetManager.getInvoker();
        List<ReportCacheDto> cacheDtoList = invoker.getCacheDtoList();

        // Uses the same point key as showValidatorPage. Every cached validator at exactly this
        // point is marked DELETE first, so the rules from the closed page replace them.
        String newPoint = selector.getStartRow() + ":" + selector.getStartCol() + ":" + selector.getSpanRow() + ":" + selector.getSpanCol();
        for (ReportCacheDto reportCacheDto : cacheDtoList) {
            if (reportCacheDto instanceof RepValidatorDto) {
                RepValidatorDto repValidatorDto = (RepValidatorDto) reportCacheDto;
                if (newPoint.equals(repValidatorDto.getPoint())) {
                    repValidatorDto.setOperate(OperateEnum.DELETE);
                }
            }
        }

        // Rules are flattened from every entry's subentryentity into one list, in entry order.
        List<DynamicObject> subentryentity = validator.getDynamicObjectCollection("entryentity").stream()
                .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("subentryentity").stream()).collect(Collectors.toList());

        if (subentryentity.size() > 0) {
            for (DynamicObject dynamicObject : subentryentity) {
                String tarvalue = dynamicObject.getString("tarvalue");
                // The first rule with an empty target value saves the cache and ends the method.
                // Later rules in the list are then not cached, but the DELETE marks above are
                // kept.
                if (HRStringUtils.isEmpty(tarvalue)) {
                    //重新保存下缓存,因为其他的删除了
                    sheetManager.setSheetCache(spreadParam.getView());
                    //目标值无数据不保存
                    return;
                }
                String point = dynamicObject.getString("point");
                // The expression is point, comparator and target joined together;
                // ExpressionSplitor splits it by the comparator into one expression per cell.
                String srcExpression = point + dynamicObject.getString("comparator") + tarvalue;

                List<String> srcExpressionList = ExpressionSplitor.split(srcExpression, dynamicObject.getString("comparator"));
                for (String expression : srcExpressionList) {
                    //原始点
                    String orgPoint = expression.substring(expression.indexOf("!") + 1, expression.indexOf(dynamicObject.getString("comparator"))) + ":1:1";
                    // The point text is what lies between '!' and the comparator, with ':1:1'
                    // added. For example, S!3:4>=... with comparator >= gives 3:4:1:1, the key of
                    // a single cell at row 3, column 4.
                    SpreadSelector spreadSelector = new SpreadSelector(orgPoint);
                    RepValidatorDto validatorDto = new RepValidatorDto(spreadSelector, rptTpl, dynamicObject);
                    // 表达式是用来执行的，需要得到公式化后的表达式
                    validatorDto.setExpression(expression);
                    // The right side after the first comparator has its row:col references
                    // replaced by positions and is spaced around operators before it is stored as
                    // tarvalue.
                    String allExpression = expression.substring(expression.indexOf(dynamicObject.getString("comparator")) + dynamicObject.getString("comparator").length());
                    tarvalue = replaceWithPoint(allExpression);
                    validatorDto.setTarvalue(addSpacesAroundOperators(tarvalue));
                    // Each per-cell rule is added to the cache as a new DTO.
                    sheetManager.getInvoker().setCacheDto(validatorDto);
                }

            }
        }
        //重新保存下缓存,因为其他的删除了
        sheetManager.setSheetCache(spreadParam.getView());
    }

    /**
     * Pads each of + - * / ( ) with a space on both sides and trims the ends. For example,
     * A1+B2*(3) becomes A1 + B2 *  ( 3 ), with two spaces where two of these characters meet.
     */
    public static String addSpacesAroundOperators(String input) {
        // 在运算符和括号两侧插入空格
        String result = input.replaceAll("([-+*/()])", " $1 ");
        return result.trim();
    }

    /**
     * Each item from splitItem keeps its text up to and including '!', and the row:col after it is
     * replaced by the string ExcelUtils.xy2Pos builds, with the column passed first; for example,
     * S!3:4 becomes S! plus xy2Pos(4, 3).
     */
    public static String replaceWithPoint(String input) {
        List<String> verUnits = ExpressionSplitor.splitItem(input);
        for (String item : verUnits) {
            StringBuilder builder = new StringBuilder();
            builder.append(item, 0, item.indexOf("!") + 1);
            String partCell = item.substring(item.indexOf("!") + 1);
            String[] split = partCell.split(":");
            // split[0] is the row and split[1] the column; an item without ':' or with non-numeric
            // parts throws.
            String pos = ExcelUtils.xy2Pos(Integer.parseInt(split[1]), Integer.parseInt(split[0]));
            builder.append(pos);
            // Each replacement goes through ExpressionEvaluator instead of String.replace, and
            // every later item is applied to the already rewritten input.
            input = ExpressionEvaluator.replaceAllForExpression(input, item, builder.toString());
        }
        return input;
    }

    /**
     * 设置区域
     * @param spreadModelParam 表单助手参数
     */
    public static void setSampleViewFormulas(SpreadModelParam spreadModelParam){
        IFormView rptTplView = spreadModelParam.getView();
        DynamicObject rptTpl = rptTplView.getModel().getDataEntity();

        IFormView sampleView = RptSampleFormHelper.getSampleView(rptTplView);

        // Formulas come gzip-compressed from the sample view as a JSON array of {r, c, f}. Each
        // one sets the cell formula and caches a one-cell CAL area, unless one is cached there.
        String sampleCompressFormulas = (String)sampleView.getFormShowParameter().getCustomParam("formulas");
        String sampleFormulas = GzipTools.uncompressJson(sampleCompressFormulas);

        // Fastjson parses the uncompressed text into one JSONObject per formula.
        List<JSONObject> formulaArray = JSONArray.parseArray(sampleFormulas, JSONObject.class);

        SheetManager sheetManager = spreadModelParam.getSheetManager();

        CacheObjInvoker invoker = sheetManager.getInvoker();

        // All formula cells go into a single SetAreaCommand under the CAL area configuration.
        Map<RptAreaConf, List<SpreadSelector> > commandParam = Maps.newLinkedHashMapWithExpectedSize(1);
        List<SpreadSelector> spreadSelectors = Lists.newArrayListWithExpectedSize(formulaArray.size());
        List<Cell> setCells = Lists.newArrayListWithExpectedSize(formulaArray.size());
        for (JSONObject formula : formulaArray) {
            Integer row = formula.getInteger("r");
            Integer col = formula.getInteger("c");
            String fVal = formula.getString("f");

            // Each cell gets its formula locally, and all of them are sent together by
            // SetFormalCommand after the areas are drawn.
            Cell cell = sheetManager.getCell(row, col);
            cell.setFormula(fVal);
            spreadSelectors.add(cell.toSelector());
            setCells.add(cell);
            //缓存计算区
            AreaSettingDto calSettingDto = new AreaSettingDto(cell.toSelector(), rptTpl, AreaSettingEnum.CAL);
            // The duplicate check compares area points with the CAL areas the cache service
            // returns for this invoker.
            if (cacheService.getAllCalArea(invoker).stream().noneMatch(cal -> cal.getAreaPoint().equals(calSettingDto.getAreaPoint()))) {
                invoker.setCacheDto(calSettingDto);
            }
        }
        commandParam.put(sheetManager.areaConf(AreaSettingEnum.CAL), spreadSelectors);
        //传递缓存区域给修改区域
        new SetAreaCommand(commandParam).invokeMethod(spreadModelParam);
        new SetFormalCommand(setCells).invokeMethod(spreadModelParam);


        // The sheet cache is saved last, after both client commands.
        sheetManager.setSheetCache(rptTplView);

    }

    /**
     * 接收模板页面样表处理
     * @param spreadParam 表单名称助手参数
     */
    public static void receiveSampleSpread(SpreadModelParam spreadParam,String onlySaveSample) {
        IFormView rptTplView = spreadParam.getView();

        IFormView sampleView = RptSampleFormHelper.getSampleView(rptTplView);
        // The spread JSON is read from this view's page store before it is cleared near the end;
        // it is saved in both branches.
        String sampleSpreadCompressJson = SoeHrrPageUtils.getSpreadJsonByPView(rptTplView);

        // Only the value "0" imports the sample, covering the new sheet, variables, lock and
        // formulas; any other value skips straight to clearing the sample caches and saving.
        if (HRStringUtils.equals(onlySaveSample,"0")){
            JSONObject spreadJsonObject = SpreadJsonHelper.getSpreadJsonByUncompress(sampleSpreadCompressJson);
            String varsStr = (String)sampleView.getFormShowParameter().getCustomParam("soehrr_rpttplvar");
            //获取报表表单号
            String sheetNumber = rptTplView.getModel().getDataEntity().getString("number");
            //处理原始sheet表中的样式,将原始配置的样式表保存到报表中,并且补全报表样式,相关代码功能复用FillTaskApplicationService中的相关功能
            //处理说明:
            // 1.处理报表中原来sheet数据中对应的样式集合
            // 2.处理报表的sheet数据,单元格中可能会错乱,
            // 3.处理新根据页面配置生产的sheet数据,处理单元格的样式对应信息
            //4.使用处理后的sheet数据生成新的json信息,替换第一步使用
            //5.更新该数据到主表的spread中
            JSONObject blankSpreadJson = SpreadJsonHelper.getBlankSpreadJson(spreadJsonObject,sheetNumber);
            // With named styles, the numbered sheet's style names are refreshed and the other
            // sheets' cells are remapped before the blank spread is compressed and sent; without
            // them, the blank spread is sent as built.
            JSONArray nameStyles = spreadJsonObject.getJSONArray("namedStyles");
            if (HRCollUtil.isNotEmpty(nameStyles)){
                //原sheet数据
                JSONObject tarFirstSheet = SpreadJsonHelper.getSheetDataBySheetName(spreadJsonObject,sheetNumber);
                Map<String, String> stylesName = FillTaskApplicationService.refreshParentName(sheetNumber, nameStyles, tarFirstSheet);
                //刷新目标的样式
                refreshParentNameByTar(sheetNumber, stylesName, spreadJsonObject.getJSONObject("sheets"));
                String blankSpreadJsonStr = GzipTools.compressJson(blankSpreadJson.toJSONString());
                SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), blankSpreadJsonStr);

            }else {
                String blankSpreadJsonStr = GzipTools.compressJson(blankSpreadJson.toJSONString());
                SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), blankSpreadJsonStr);

            }
            //更新查询的SpreadJson数据
            spreadParam.getSheetManager().addSheet(sheetNumber,sampleSpreadCompressJson);

            // Runtime variables come from the sample view as gzip-serialized bytes and are put
            // into the invoker's cache.
            List<RepRuntimeVar> vars = (List<RepRuntimeVar>)GzipTools.deSerializedBytes(varsStr);
            SheetManager sheetManager = spreadParam.getSheetManager();
            sheetManager.getInvoker().setCacheDtoList(vars);

            // The cache is saved before the sheet is locked and before setSampleViewFormulas runs.
            // That method reads the sample's formulas parameter, which is cleared only further
            // down.
            sheetManager.setSheetCache(rptTplView);

            //锁定Sheet
            SpreadClientInvoker.invokeLockSheetMethod(spreadParam.getProxy(),spreadParam.getSpreadKey(), Collections.singletonList(sheetNumber));
            //把公式重新设置到sample的缓存中去
            setSampleViewFormulas(spreadParam);
        }
        //清空样表的缓存数据
        SoeHrrPageUtils.setSpreadJsonByPView(rptTplView,null);
        // In both branches, the sample view's variable and formula parameters are set to null and
        // the show parameter is cached again.
        sampleView.getFormShowParameter().setCustomParam("soehrr_rpttplvar",null);
        sampleView.getFormShowParameter().setCustomParam("formulas",null);
        sampleView.cacheFormShowParameter();
        // The spread data is saved from the JSON read at the start, and then the entry grid is
        // refreshed.
        RptTplCallBackHandler.saveSpreadData(sampleSpreadCompressJson,spreadParam,null);
        spreadParam.getView().updateView("entryentity");
    }

    /**
     * 根据原样式名称刷新目标形成目标样式名称
     *
     * @param rptTplNumber 报表编码,对应的sheet不处理
     * @param stylesName 原样式名称与目标样式名称的对应关系
     * @param sheets 当前sheet数据
     */
    public static void refreshParentNameByTar(String rptTplNumber, Map<String, String> stylesName,JSONObject sheets){
        // The sheet named rptTplNumber is skipped and every other sheet's data.dataTable cells are
        // remapped; a return inside these lambdas moves on to the next sheet or cell.
        sheets.forEach((sheetName, sheet) -> {
            if (rptTplNumber.equals(sheetName)){
                return;
            }
            //处理原始单元格对应的样式名称
            JSONObject tarSheet = (JSONObject)sheet;
            JSONObject data = tarSheet.getJSONObject("data");
            JSONObject dataTable = data.getJSONObject("dataTable");
            for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                JSONObject rowJsonObject = (JSONObject) rowEntry.getValue();
                rowJsonObject.forEach((key, col) -> {
                    JSONObject colJsonObject = (JSONObject)col;
                    // A style is either an object with parentName or a plain name string, and each
                    // is replaced only when stylesName has it. For example, with s1 mapped to n1,
                    // style s1 becomes n1 and parentName s1 becomes n1, while s2 is left as it is.
                    if (colJsonObject.containsKey("style")) {
                        Object colStyle = colJsonObject.get("style");
                        if (Objects.isNull(colStyle)){
                            return;
                        }
                        if (colStyle instanceof JSONObject && ((JSONObject)colStyle).containsKey("parentName")) {
                            JSONObject styleObj=(JSONObject)colStyle;
                            String parentName = styleObj.getString("parentName");
                            if (stylesName.containsKey(parentName)){
                                styleObj.put("parentName",stylesName.get(parentName));
                            }
                        }else if (colStyle instanceof String){
                            String styleStr = (String) colStyle;
                            if (stylesName.containsKey(styleStr)){
                                colJsonObject.put("style",stylesName.get(styleStr));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 是否显示报表期间
     * @param view 当前页面
     * @param repClassify 报表分类
     */
    public static void isShowPeriodType(IFormView view, DynamicObject repClassify){
        // An empty classification counts as not cyclical.
        boolean isCycRpt=false;
        if (!HRObjectUtils.isEmpty(repClassify)){
            isCycRpt = repClassify.getBoolean("iscycrpt");
        }
        view.setVisible(isCycRpt, "periodtype");
        // For non-cyclical reports the field is hidden and cleared. For cyclical ones it is shown,
        // made mandatory and, when empty, set to CollectTaskConstants.RPT_YEAR_ID.
        if (!isCycRpt) {
            view.getModel().setValue("periodtype", null);
        }else {
            FieldEdit periodTypeField = view.getControl("periodtype");
            periodTypeField.setMustInput(isCycRpt);
            Object periodType = view.getModel().getValue("periodtype");
            if (Objects.isNull(periodType)) {
                view.getModel().setValue("periodtype", CollectTaskConstants.RPT_YEAR_ID);
            }
        }
    }
}
