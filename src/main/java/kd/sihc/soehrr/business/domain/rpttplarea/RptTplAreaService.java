/*
 * Reads and maintains the special areas of report template entries, stored in the
 * soehrr_rpttplarea entity and in the sheet's report cache. Query methods build QFilter conditions
 * on entry, template and area type, and return raw records or AreaSettingDto objects. The sheet
 * methods read area DTOs through RepCacheService from the SheetManager's CacheObjInvoker. They
 * mark replaced areas with OperateEnum.DELETE, turn DTOs into SpreadSelector ranges and send
 * SetAreaCommand, ClearAreaCommand or SetFormalCommand to the SpreadModelParam. Several of them
 * call setSheetCache with the view afterwards so the cache keeps the changes.
 */
package kd.sihc.soehrr.business.domain.rpttplarea;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.ClearAreaCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetAreaCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetFormalCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.ExcelFormulaEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.report.invoker.ReportCacheInvoker;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

/**
 * Bound to the soehrr_rpttplarea entity; it also serves QueryInitCache, which asks for raw records
 * and for the DTO class name.
 */
public class RptTplAreaService extends HRBaseServiceHelper implements QueryInitCache {

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first ins() call, and class
     * initialization makes that thread-safe.
     */
    private static class Instance {
        private static final RptTplAreaService INSTANCE = new RptTplAreaService();
    }

    public static RptTplAreaService ins() {
        return Instance.INSTANCE;
    }

    /**
     * Public, so callers can create instances besides the shared one; each binds to the same
     * entity.
     */
    public RptTplAreaService() {
        super("soehrr_rpttplarea");
    }

    /**
     * 以数据模式查询
     * @param rptEntryIds 报表模板子实体ids
     * @return dys
     */
    @Override
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds) {
        return loadDynamicObjectArray(new QFilter("repentryid", "in", rptEntryIds).toArray());
    }

    /**
     * Unlike loadByRptTplEntryIds, the area type condition is added even when the enum list is
     * empty, which gives an "in" over no values.
     */
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds, List<AreaSettingEnum> areaSettingEnums) {
        QFilter entryIdsFilter = new QFilter("repentryid", "in", rptEntryIds);
        // Area types are stored as the string form of each enum's value, so the numbers are
        // converted before filtering.
        List<String> areaTypes = areaSettingEnums.stream().map(ase -> String.valueOf(ase.getValue())).collect(Collectors.toList());
        // The return value of and() is not used, so combining the two conditions depends on and()
        // changing entryIdsFilter itself.
        entryIdsFilter.and(new QFilter("areatype", "in", areaTypes));
        return loadDynamicObjectArray(entryIdsFilter.toArray());
    }

    @Override
    public List<DynamicObject> queryByRepConfId(long reportConfId, long currentEntryId) {
        // Auto-number areas are left out of what is loaded for the report configuration and
        // current entry.
        QFilter[] qFilters = HrrQfilterUtils.eqReportConf(reportConfId, currentEntryId);
        List<QFilter> filterList = Lists.newArrayList(Arrays.asList(qFilters));
        filterList.add(new QFilter("areatype", "!=", String.valueOf(AreaSettingEnum.SYS_AUTO_NUM.getValue())));
        DynamicObject[] areas = loadDynamicObjectArray(filterList.toArray(new QFilter[0]));
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove elements.
        return Arrays.asList(areas);
    }

    @Override
    public String getCacheClass() {
        // Names AreaSettingDto as the DTO class for cached area records.
        return AreaSettingDto.class.getName();
    }

    /**
     * 将所有的计算区域绘制到sheet
     * @param spreadModelParam spread参数
     */
    public void extendCalArea(SpreadModelParam spreadModelParam) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        List<AreaSettingDto> allCalArea = RepCacheService.ins().getAllCalArea(invoker);
        // When the cache holds no calculation areas, no command is sent; the sheet cache is not
        // saved here either way.
        if (HRCollUtil.isNotEmpty(allCalArea)) {
            List<SpreadSelector> calAreas = Lists.newArrayListWithExpectedSize(10);
            for (AreaSettingDto areaSettingDto : allCalArea) {
                SpreadSelector selector = areaSettingDto.convert2Selector();
                calAreas.add(selector);
            }
            // All calculation ranges go to the sheet in one command, keyed by the CAL area
            // configuration.
            new SetAreaCommand(MapInitHelper.ofMap(sheetManager.areaConf(AreaSettingEnum.CAL), calAreas))
                    .invokeMethod(spreadModelParam);
        }
    }

    /**
     * 清除所有合计 并扩展
     *
     * @param spreadParam spread参数
     * @param newValue 汇总方式
     */
    public void clearTotalSummaryArea(SpreadModelParam spreadParam, Object newValue) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        //所有合计区域
        List<AreaSettingDto> totalSummaries =
                RepCacheService.ins().getExistAreaByType(invoker, AreaSettingEnum.TOTAL_SUMMARY);
        List<SpreadSelector> selectors = Lists.newArrayListWithExpectedSize(10);
        List<Cell> clearCells = Lists.newArrayListWithExpectedSize(10);
        for (AreaSettingDto totalSummary : totalSummaries) {
            // Areas already marked DELETE are skipped, so a repeated call does not convert the
            // same range twice.
            if (totalSummary.getOperate() == OperateEnum.DELETE) {
                continue;
            }
            totalSummary.setOperate(OperateEnum.DELETE);
            SpreadSelector selector = totalSummary.convert2Selector();
            selectors.add(selector);
            List<Cell> cells = selector.toCellList();
            clearCells.addAll(cells);
        }
        // The DELETE marks are saved to the sheet cache before the fill or total area is rebuilt.
        // newValue passes through String.valueOf, so null becomes "null", matches neither collect
        // type, and the rebuilt area gets a null setting.
        sheetManager.setSheetCache(spreadParam.getView());

        // 将原填报或合计区域按汇总方式重新设置
        updateFillToDynamicArea(spreadParam, String.valueOf(newValue));

        // 将原合计区域设置为动态汇总区域
        new SetAreaCommand(
                MapInitHelper.ofMap(sheetManager.areaConf(AreaSettingEnum.DYNAMIC_SUMMARY), selectors)).invokeMethod(spreadParam);

        // 将区域的公式清除
        if (HRCollUtil.isNotEmpty(clearCells)) {
            // Only the cells of the total areas converted in this call are sent, and nothing is
            // sent when there were none.
            new SetFormalCommand(clearCells).invokeMethod(spreadParam);
        }
    }

    /**
     * 将原来填报区域或者合计区域扩展至动态汇总
     *
     * @param spreadModelParam spread参数
     * @param newCollectType 汇总方式
     */
    public void updateFillToDynamicArea(SpreadModelParam spreadModelParam, String newCollectType) {
        CacheObjInvoker invoker = spreadModelParam.getSheetManager().getInvoker();
        // 存在填报或合计
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);
        // With no fill or total area in the cache, the method returns without changing the cache.
        if (Objects.isNull(fillOrTotalArea)) {
            return;
        }
        // The old DTO stays in the cache, marked DELETE, and a new DTO over the same range is
        // added below.
        fillOrTotalArea.setOperate(OperateEnum.DELETE);
        // 设置成填报或动态汇总
        AreaSettingEnum newSettingEnum = null;
        // SUM makes the range a fill area and LIST a dynamic summary area; any other value leaves
        // newSettingEnum null.
        if (HRStringUtils.equals(newCollectType, CollectTypeEnum.SUM.getType())) {
            newSettingEnum = AreaSettingEnum.FILL;
        } else if (HRStringUtils.equals(newCollectType, CollectTypeEnum.LIST.getType())) {
            newSettingEnum = AreaSettingEnum.DYNAMIC_SUMMARY;
        }
        IFormView view = spreadModelParam.getView();
        // In copy mode the template comes straight from the form's data entity; otherwise it is
        // queried by the form's primary key, which is cast to Long.
        Boolean isCopy = (Boolean)view.getFormShowParameter().getCustomParam("iscopy");
        DynamicObject rptTpl;
        if (Objects.nonNull(isCopy) && isCopy) {
            rptTpl = view.getModel().getDataEntity(true);
        } else {
            Object pkValue = spreadModelParam.getView().getModel().getDataEntity(true).getPkValue();
            rptTpl = RptTplService.getInstance().queryNowEntryEntity(null, (Long)pkValue);
        }
        AreaSettingDto newAreaDto = new AreaSettingDto(fillOrTotalArea.convert2Selector(), rptTpl, newSettingEnum);
        //更新缓存
        invoker.setCacheDto(newAreaDto);
        // Saves the added DTO together with the DELETE mark.
        spreadModelParam.getSheetManager().setSheetCache(spreadModelParam.getView());
    }

    /**
     * 填充合计区域公式
     *
     * @param spreadModelParam spread参数
     */
    public void drawTotalSummaryAreaFormula(SpreadModelParam spreadModelParam) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        // There is no null check here, so a fill or total area must exist in the cache.
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);
        SpreadSelector fillSelector = fillOrTotalArea.convert2Selector();
        // 合计区域信息
        SpreadSelector totalSummarySelector = spreadModelParam.getSelector();

        // If totalSummaryDirect returns -1, both rows stay 0 and every formula sums one row-0
        // cell.
        int startRow = 0;
        int endRow = 0;
        // 合计在报表头还是报表底
        int direct = totalSummaryDirect(invoker, totalSummarySelector);

        // 合计在表头
        if (direct == 1) {
            // Header case: with a fill area on rows 2 to 10 and the total selector on row 2, the
            // sum covers rows 3 to 10.
            startRow = totalSummarySelector.getStartRow() + 1;
            endRow = fillSelector.getEndRow();
            // 在表尾
        } else if (direct == 0) {
            // Footer case: with a fill area on rows 2 to 10 and the total selector on row 10, the
            // sum covers rows 2 to 9.
            startRow = fillSelector.getStartRow();
            endRow = totalSummarySelector.getStartRow() - 1;
        }
        // 将公式都放到报表头或报表底
        List<Cell> formulaCells = Lists.newArrayListWithExpectedSize(totalSummarySelector.getSpanCol());
        // One formula per column of the total selector, always placed in its first row.
        for (int col = totalSummarySelector.getStartCol(); col <= totalSummarySelector.getEndCol(); col++) {
            Cell formulaCell = new Cell(totalSummarySelector.getStartRow(), col);
            String formula = ExcelFormulaEnum.SUM.getFormula();
            StringBuilder formulaBuilder = new StringBuilder(100);
            // Drops the last character of the enum's SUM formula, then appends the column's
            // start:end range and a closing parenthesis.
            String preFormula = formula.substring(0, formula.length() - 1);
            formulaBuilder.append(preFormula);
            formulaBuilder.append(ExcelUtils.xy2Pos(col, startRow));
            formulaBuilder.append(":");
            formulaBuilder.append(ExcelUtils.xy2Pos(col, endRow));
            formulaBuilder.append(")");
            formulaCell.setFormula(formulaBuilder.toString());
            // 设置报表内容缓存
            Cell sheetManagerCell = sheetManager.getCell(totalSummarySelector.getStartRow(), col);
            sheetManagerCell.setFormula(formulaBuilder.toString());
            formulaCells.add(formulaCell);
        }
        sheetManager.setSheetCache(spreadModelParam.getView());
        // 填充公式
        new SetFormalCommand(formulaCells).invokeMethod(spreadModelParam);
    }

    /**
     * 合计在报表头还是表尾
     * @param invoker cacheDto
     * @param totalSummarySelector 合计选择器
     */
    public int totalSummaryDirect(CacheObjInvoker invoker, SpreadSelector totalSummarySelector) {
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invoker);
        SpreadSelector fillSelector = fillOrTotalArea.convert2Selector();
        // Start rows are checked first, so a selector that matches both start and end gives 1.
        if (fillSelector.getStartRow() == totalSummarySelector.getStartRow()) {
            // 在报表头
            return 1;
        }
        if (fillSelector.getEndRow() == totalSummarySelector.getEndRow()) {
            // 在表尾
            return 0;
        }

        // -1 means the total area touches neither the first nor the last row of the fill area.
        return -1;
    }

    /**
     * 获取所有存在特殊区域的id 和 对应的类型
     * @param rptTplEntryIds 子实体ids
     * @param areaSettingEnums 包含的类型
     * @return List<AreaSettingDto>
     */
    public List<AreaSettingDto> loadByRptTplEntryIds(Collection<Long> rptTplEntryIds, List<AreaSettingEnum> areaSettingEnums) {
        // Returns DTOs, not records; each record is converted with dyConvert2Dto.
        QFilter rptEntryFilter = new QFilter("repentryid", "in", rptTplEntryIds);
        List<String> areaTypes = areaSettingEnums.stream().map(areaSetting -> String.valueOf(areaSetting.getValue())).collect(Collectors.toList());
        // An empty type list adds no type condition, so every area type of those entries is
        // loaded.
        if (HRCollUtil.isNotEmpty(areaTypes)) {
            rptEntryFilter.and(new QFilter("areatype", "in", areaTypes));
        }
        DynamicObject[] areas = loadDynamicObjectArray(rptEntryFilter.toArray());
        List<AreaSettingDto> result = Lists.newArrayListWithExpectedSize(areas.length);
        for (DynamicObject area : areas) {
            AreaSettingDto areaSettingDto = new AreaSettingDto();
            areaSettingDto.dyConvert2Dto(area);
            result.add(areaSettingDto);
        }
        return result;
    }

    /**
     * 获取缓存中匹配报表模板id/报表模板实体id并且类型为特定类型的特殊区域信息。
     * @param cacheInvoker cacheInvoker
     * @param rptTplPkValue 报表模板id
     * @param rptEntryId 报表模板实体行id
     * @param enums 特定类型
     * @return List<AreaSettingDto>信息
     */
    public List<AreaSettingDto> getAreaByEntryAndType(ReportCacheInvoker cacheInvoker, long rptTplPkValue,
                                                     Long rptEntryId, AreaSettingEnum enums) {
        // Filters the cached areas of the given type in memory; rptEntryId is unboxed, so it must
        // not be null.
        List<AreaSettingDto> existAreaByType = RepCacheService.ins().getExistAreaByType(cacheInvoker, enums);
        List<AreaSettingDto> result = Lists.newArrayListWithExpectedSize(10);
        for (AreaSettingDto areaSettingDto : existAreaByType) {
            if (areaSettingDto.getReportId() == rptTplPkValue && areaSettingDto.getRepEntryId() == rptEntryId.longValue()) {
                result.add(areaSettingDto);
            }
        }
        return result;
    }

    /**
     * 通过报表模板查询当前的所有配置的特殊区域
     * @param rptTplIds rptTplIds
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] queryByRptTplId(List<Long> rptTplIds) {
        // Matches on reportconfid, which holds the report template id.
        return super.loadDynamicObjectArray(new QFilter[]{new QFilter("reportconfid", "in", rptTplIds)});
    }

    @Override
    public void refreshCopyNumber(List<ReportCacheDto> cacheDtoList, SpreadModelParam spreadModelParam, DynamicObject oldRptTpl, String newRptTplNumber) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        // 更新公式
        List<Cell> updateFormulas = Lists.newArrayListWithExpectedSize(10);
        // Only calculation-area DTOs are handled; other cache entries in the list are ignored.
        for (ReportCacheDto cacheDto : cacheDtoList) {
            if (cacheDto instanceof AreaSettingDto) {
                AreaSettingDto areaSettingDto = (AreaSettingDto)cacheDto;
                if (areaSettingDto.getAreaSetting() != AreaSettingEnum.CAL) {
                    continue;
                }
                // Read again for each calculation area; the number is the text searched for in
                // formulas.
                String oldRptTplNumber = oldRptTpl.getString("number");
                SpreadSelector selector = areaSettingDto.convert2Selector();
                // Only the area's top-left cell is checked, so formulas in other cells of a
                // multi-cell area are not updated here.
                Cell cell = sheetManager.getCell(selector.getStartRow(), selector.getStartCol());
                String formula = cell.getFormula();
                // 判断是否含有公式字段并更新
                if (!HRStringUtils.isEmpty(formula) && formula.contains(oldRptTplNumber)) {
                    // Only whole sheet-qualified references such as OLD!A1 change, both numbers taken
                    // literally.
                    String newFormula = SpreadJsonHelper.replaceSheetReferences(formula, oldRptTplNumber, newRptTplNumber);
                    // The cached cell is changed in place and then sent to the sheet, but
                    // setSheetCache is not called in this method.
                    cell.setFormula(newFormula);
                    updateFormulas.add(cell);
                }
            }
        }
        // No command is sent when no formula contained the old number.
        if (HRCollUtil.isNotEmpty(updateFormulas)) {
            new SetFormalCommand(updateFormulas).invokeMethod(spreadModelParam);
        }
    }

    /**
     * 将已经存在的某种区域进行清除, 合计区域清除会扩展为汇总区域
     * @param spreadParam spread参数
     * @param areaSetting 区域名称
     */
    public void clearAreaByType(SpreadModelParam spreadParam, AreaSettingEnum areaSetting) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        List<AreaSettingDto> existAreaByTypes =
                RepCacheService.ins().getExistAreaByType(sheetManager.getInvoker(), areaSetting);
        // Nothing is changed when the cache holds no area of this type.
        if (HRCollUtil.isEmpty(existAreaByTypes)) {
            return;
        }
        // 过滤出填报或合计区域等其他区域
        List<SpreadSelector> fillSelectors = Lists.newArrayListWithExpectedSize(10);
        // 直接清除的区域
        List<SpreadSelector> clearSelectors = Lists.newArrayListWithExpectedSize(10);
        // getFillOrTotalArea is called without a null check, so once matching areas exist it must
        // return an area.
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(sheetManager.getInvoker());
        for (AreaSettingDto existArea : existAreaByTypes) {
            existArea.setOperate(OperateEnum.DELETE);
            SpreadSelector selector = existArea.convert2Selector();
            // Every matching area is marked DELETE. Areas inside the fill or total range are set
            // back to that area's own type; areas outside it are cleared.
            if (selector.checkIsInArea(fillOrTotalArea.convert2Selector())) {
                fillSelectors.add(selector);
            } else {
                clearSelectors.add(selector);
            }
        }
        if (HRCollUtil.isNotEmpty(clearSelectors)) {
            new ClearAreaCommand(clearSelectors).invokeMethod(spreadParam);
        }
        // The command uses the fill or total area's configuration, so a cleared total range inside
        // a dynamic summary area becomes dynamic summary again.
        if (HRCollUtil.isNotEmpty(fillSelectors)) {
            new SetAreaCommand(MapInitHelper.ofMap(sheetManager.areaConf(fillOrTotalArea.getAreaSetting())
                , fillSelectors)).invokeMethod(spreadParam);
        }
        // 更新缓存
        sheetManager.setSheetCache(spreadParam.getView());
    }
}
