/*
 * Keeps a report template's configuration (runtime variables, area settings, auto-fetch areas and
 * validation rules) in a sheet's cache and answers questions about it. A static registry maps
 * entity names to QueryInitCache handlers, and loading, copy renumbering and the bulk queries loop
 * over every handler and join their results. initReportConfCache has to run first: it clears the
 * invoker's cache, fills it from the template's current entry, and gives the SheetManager its area
 * config and page cache. The other methods read that cache through CacheObjInvoker to find areas,
 * validators and runtime variables, and to check a newly drawn area against existing ones,
 * reporting problems as TipContent.
 */
package kd.sihc.soehrr.business.domain.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.areaconf.RptAreaConfService;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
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
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAutoAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;

/**
 * 报表缓存服务
 */
public class RepCacheService {

    /**
     * Holder class for the singleton: INSTANCE is built the first time ins() touches this class,
     * and JVM class initialization makes that construction happen once.
     */
    private static class Instance {

        private static final RepCacheService INSTANCE = new RepCacheService();
    }

    public static RepCacheService ins() {
        return Instance.INSTANCE;
    }

    /**
     * Registry keyed by entity name. It is a HashMap, so the order in which handlers run, and so
     * the order of their results in every joined list, is not specified. It is static, so any
     * entry changed here applies to every later caller.
     */
    private static final Map<String, QueryInitCache> QUERY_CACHE_HANDLERS = Maps.newHashMapWithExpectedSize(16);

    static {
        // 报表运行参数
        QUERY_CACHE_HANDLERS.put("soehrr_rpttplvar", RptTplVarService.getInstance());
        // 报表区域配置
        QUERY_CACHE_HANDLERS.put(RptTplAreaService.ins().getEntityName(), RptTplAreaService.ins());
        // 报表区域配置-自动获取
        QUERY_CACHE_HANDLERS.put(RptTplAutoAreaService.ins().getEntityName(), RptTplAutoAreaService.ins());
        // 报表验证规则
        QUERY_CACHE_HANDLERS.put(RptTplValidatorService.getInstance().getEntityName(), RptTplValidatorService.getInstance());
    }

    public void customInitReportConfCache(SpreadModelParam spreadModelParam) {
        Map<String, QueryInitCache> customServiceMap = Maps.newHashMapWithExpectedSize(16);
        if (!HRMapUtils.isEmpty(customServiceMap)) {
            for (Map.Entry<String, QueryInitCache> initCacheEntry : customServiceMap.entrySet()) {
                // 允许覆盖
                QUERY_CACHE_HANDLERS.put(initCacheEntry.getKey(), initCacheEntry.getValue());
            }
        }
        // Loading itself is the same as the plain path; only the registry may differ.
        initReportConfCache(spreadModelParam);
    }

    /**
     * 1. 初始化缓存数据
     * 2. 初始化配置区域
     */
    public void initReportConfCache(SpreadModelParam spreadModelParam) {

        SheetManager sheetManager = spreadModelParam.getSheetManager();
        IFormView view = spreadModelParam.getView();

        // With no SheetManager there is nowhere to put the cache, so nothing is loaded and the
        // copy-mode form edits below are skipped too.
        if (null == sheetManager) {
            return;
        }

        // Starts from the form's own entity. In copy mode this is replaced by the source template,
        // so configuration is read from the source.
        DynamicObject rptTpl = view.getModel().getDataEntity(true);

        //复制场景下要默认查询出源数据的区域配置
        BaseShowParameter formShowParameter = (BaseShowParameter)view.getFormShowParameter();
        Object isCopy = formShowParameter.getCustomParam("iscopy");
        // The flag is true only when the custom param is present and is a true Boolean; if it is
        // absent, the form is not a copy.
        boolean copyFlag = Objects.nonNull(isCopy) && (boolean)isCopy;
        if (copyFlag){
            Object pkId = formShowParameter.getPkId();
            // In copy mode the show parameter's primary key is the source template's id, so that
            // record is loaded for its name, control strategy and configuration.
            rptTpl = RptTplService.getInstance().loadSingle(pkId);
            // The new name is the source name with the localized "-复制" suffix added, through the
            // "%s" pattern.
            String copyName = String.format(Locale.ROOT, ResManager.loadKDString("%s-复制", "RepCacheService_0", "sihc-soehrr-business", new Object[0]),
                rptTpl.getString("name"));
            view.getModel().setValue("name", copyName);
            // A copy is never marked as system preset, whatever the source was.
            view.getModel().setValue("issyspreset", false);
            view.getModel().setValue("ctrlstrategy", rptTpl.get("ctrlstrategy"));
            // Called after the setValue calls, so these programmatic edits are not counted as user
            // changes on the form.
            view.getModel().setDataChanged(false);
            //只保留当前编辑且非新版本的分录
            DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
            // Keeps only rows with isnowedit true and isnewversion false. For example, a row with
            // isnowedit true and isnewversion true is removed.
            entryEntity.removeIf(entry -> !entry.getBoolean("isnowedit") || entry.getBoolean("isnewversion"));
            // The entry grid is refreshed so the client shows the pruned rows.
            view.updateView("entryentity");
        }


        // Clearing comes before setting, so configuration from an earlier load cannot mix with the
        // freshly queried list.
        CacheObjInvoker invoker = sheetManager.getInvoker();
        // 1. 清理缓存
        invoker.clearCache();
        // 2. 初始化模板配置缓存
        List<ReportCacheDto> reportDepends = queryAndRefreshRptTplConfs(rptTpl, copyFlag);
        invoker.setCacheDtoList(reportDepends);

        // 3. 初始化区域配置
        Map<AreaSettingEnum, RptAreaConf> areaConfMap = RptAreaConfService.ins().initRptAreaConf();
        sheetManager.setRptAreaConfMapping(areaConfMap);

        // The sheet manager keeps the view's page cache alongside the invoker cache.
        sheetManager.setSheetCache(view.getPageCache());
    }

    /**
     * Pure delegation: each registered handler decides which DTOs in reportDepends to renumber
     * from the old template to newRptTplNumber.
     */
    public void refreshCopyNumber(List<ReportCacheDto> reportDepends, SpreadModelParam spreadModelParam, DynamicObject oldRptTpl, String newRptTplNumber){
        for (Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            QueryInitCache queryInitCache = initCacheEntry.getValue();

            queryInitCache.refreshCopyNumber(reportDepends, spreadModelParam, oldRptTpl, newRptTplNumber);

        }
    }

    /**
     * 查询模板当前分录的配置，复制场景下将配置重置为新增
     */
    public List<ReportCacheDto> queryAndRefreshRptTplConfs(DynamicObject rptTpl, boolean copyFlag) {
        // Results from all handlers are joined in registry iteration order.
        List<ReportCacheDto> result = Lists.newArrayListWithExpectedSize(10);
        long rptTplId = rptTpl.getLong("id");
        DynamicObject queryRptTpl = RptTplService.getInstance().queryNowEntryEntity("json_tag", rptTplId);
        // The current entry is worked out from the template re-queried with only json_tag. Its id
        // selects which version's configuration gets loaded.
        long currentEntryId = RptTplService.getInstance().getCurrentEntryId(queryRptTpl);
        for (Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            QueryInitCache queryInitCache = initCacheEntry.getValue();

            // This test does not change between iterations. If the template id or the current
            // entry id is 0, every handler is skipped and an empty list comes back, so the cache
            // starts empty.
            if (rptTplId == 0 || currentEntryId == 0) {
                continue;
            }

            // Handlers return lists of their own DTO subtypes, so the unchecked cast to the common
            // base type is needed to join them.
            List<ReportCacheDto> reportDepends = (List<ReportCacheDto>) queryInitCache.getReportCacheData(rptTplId, currentEntryId);
            if (copyFlag){
                // In copy mode the ids and the report and entry links are zeroed and the operate
                // is set to ADD. The copied configuration is then recorded as new rows for the new
                // template rather than as rows of the source.
                for (ReportCacheDto reportDepend : reportDepends) {
                    reportDepend.setReportId(0L);
                    reportDepend.setRepEntryId(0L);
                    reportDepend.setOperate(OperateEnum.ADD);
                    reportDepend.setId(0L);
                }
            }
            result.addAll(reportDepends);
        }

        return result;
    }

    /**
     * 查询模板的所有配置信息
     *
     * @return 配置信息
     */
    public List<ReportCacheDto> queryAllRptTplConfs(DynamicObject[] rptTplList) {

        // The template ids are gathered once and passed together to every handler, so each handler
        // answers for all templates in a single call. An empty array gives an empty id list.
        List<Long> rptTplIds = Arrays.stream(rptTplList)
                .map(rp -> rp.getLong("id"))
                .collect(Collectors.toList());

        List<ReportCacheDto> result = Lists.newArrayListWithExpectedSize(10);

        for (Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            QueryInitCache queryInitCache = initCacheEntry.getValue();

            // As in the per-entry query, each handler's typed list is cast to the common base type
            // before joining.
            List<ReportCacheDto> reportDepends = (List<ReportCacheDto>) queryInitCache.getRptTplAllConfData(rptTplIds);
            result.addAll(reportDepends);
        }

        return result;
    }

    public boolean cellHasRuntimeVar(SheetManager sheetManager, Cell cell) {

        // All cached runtime variables are fetched whatever their operate, which is why deleted
        // ones are skipped below.
        List<RepRuntimeVar> allRuntimeVars = sheetManager.getInvoker().getAllByEntityId("soehrr_rpttplvar");

        for (RepRuntimeVar cacheRuntimeVar : allRuntimeVars) {
            OperateEnum varOperate = cacheRuntimeVar.getOperate();
            if (varOperate == OperateEnum.DELETE) {
                // 删除则跳过
                continue;
            }

            // A Cell is built from the variable's point, so the match depends on Cell.equals
            // comparing row and column.
            Cell compareCell = new Cell();
            compareCell.setRowAndCol(cacheRuntimeVar.getPoint());

            if (cell.equals(compareCell)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 根据运行时的数据状态获取区域设置
     */
    public List<AreaSettingDto> getQueryAreaBySetting(CacheObjInvoker invoker, AreaSettingEnum areaSetting) {
        // The enum is matched by getValue() rather than by identity. Only records the invoker
        // returns from query for the manual area entity are looked at, not auto-fetch areas.
        List<AreaSettingDto> queryAreas = invoker.query("soehrr_rpttplarea");
        return queryAreas.stream().filter(
                area -> area.getAreaSetting().getValue() == areaSetting.getValue()).collect(Collectors.toList());
    }

    /**
     * 根据运行时的数据状态获取增量的区域设置
     */
    public List<AreaSettingDto> getAddAreaBySetting(CacheObjInvoker invoker, AreaSettingEnum areaSetting) {
        // The same filter as above, applied to the records the invoker reports as added.
        List<AreaSettingDto> addAreas = invoker.getAdd("soehrr_rpttplarea");
        return addAreas.stream().filter(
                area -> area.getAreaSetting().getValue() == areaSetting.getValue()).collect(Collectors.toList());
    }


    /**
     * 获取数据区域设置
     */
    public List<AreaSettingDto> getDataAreaBySetting(CacheObjInvoker invoker) {
        // Data areas are every enabled manual or auto area except the two main kinds, FILL and
        // DYNAMIC_SUMMARY, so main areas never count as overlapping data areas.
        List<AreaSettingDto> allAreas = getAllEnableAreas(invoker);
        return allAreas.stream().filter(area ->
                area.getAreaSetting().getValue() != AreaSettingEnum.FILL.getValue()
                        && area.getAreaSetting().getValue() != AreaSettingEnum.DYNAMIC_SUMMARY.getValue()
        ).collect(Collectors.toList());
    }

    /**
     * 获取所有区域设置包含增量
     */
    public List<AreaSettingDto> getAllEnableAreas(CacheObjInvoker invoker) {
        List<AreaSettingDto> allAreas = Lists.newArrayListWithExpectedSize(10);
        List<AreaSettingDto> dataAreas = invoker.getAllByEntityId("soehrr_rpttplarea");
        // Auto-fetch areas are merged with manual ones so both take part in the overlap checks.
        List<AreaSettingDto> autoGetAreas = invoker.getAllByEntityId("soehrr_rpttplarea_auto");
        allAreas.addAll(dataAreas);
        allAreas.addAll(autoGetAreas);

        // Only ADD and QUERY records are kept; DELETE and any other operate are dropped.
        return allAreas.stream()
                .filter(area -> Lists.newArrayList(OperateEnum.ADD, OperateEnum.QUERY).contains(area.getOperate()))
                .collect(Collectors.toList());
    }

    /**
     * 主区域的区域设置数据
     *
     * @param invoker 报表缓存
     * @return 主区域设置dto
     */
    public AreaSettingDto getFillOrTotalArea(CacheObjInvoker invoker) {
        // FILL wins: DYNAMIC_SUMMARY is looked up only when no FILL area exists, and null means
        // neither exists. Queried records come before added ones, so get(0) prefers a queried
        // area.
        List<AreaSettingDto> fillOrTotalArea = getExistAreaByType(invoker, AreaSettingEnum.FILL);
        if (HRCollUtil.isEmpty(fillOrTotalArea)) {
            fillOrTotalArea = getExistAreaByType(invoker, AreaSettingEnum.DYNAMIC_SUMMARY);
            if (HRCollUtil.isEmpty(fillOrTotalArea)) {
                return null;
            }
        }
        return fillOrTotalArea.get(0);
    }

    /**
     * Queried records first, then added ones, with no de-duplication and no extra operate filter.
     */
    public List<AreaSettingDto> getExistAreaByType(CacheObjInvoker invoker, AreaSettingEnum settingEnum) {
        List<AreaSettingDto> queryAreas = getQueryAreaBySetting(invoker, settingEnum);
        List<AreaSettingDto> addAreas = getAddAreaBySetting(invoker, settingEnum);
        List<AreaSettingDto> result = Lists.newArrayListWithExpectedSize(10);
        result.addAll(queryAreas);
        result.addAll(addAreas);

        return result;
    }

    /**
     * 画数据区域检查
     *
     * @param modelParam    模型参数
     * @param drawAreaEnum  画的区域枚举
     * @return              校验结果
     */
    public TipContent drawDataAreaCheck(SpreadModelParam modelParam, AreaSettingEnum drawAreaEnum) {
        SheetManager sheetManager = modelParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();

        SpreadSelector spreadSelector = modelParam.getSelector();

        // A null selection list is treated as a single selection.
        if (spreadSelector.getSelections() != null && spreadSelector.getSelections().size() > 1) {
            return new TipContent(false, ResManager.loadKDString("仅支持单区域操作，请勿多次选取。", "ReportConfFormHelper_5", "sihc-soehrr-business", new Object[0]));

        }
        //主区域存在校验
        TipContent fillCheck = this.checkFillArea(modelParam, drawAreaEnum);
        if (!fillCheck.isSuccess()) {
            return fillCheck;
        }

        //获取所有的数据（非填报、汇总）区域
        List<AreaSettingDto> dataAreas = getDataAreaBySetting(invoker);
        //最后校验是否存在交叉行
        if (AreaSettingEnum.SYS_AUTO_NUM == drawAreaEnum) {
            return checkSysGetNum(spreadSelector, dataAreas, invoker);
        }
        if (AreaSettingEnum.TOTAL_SUMMARY == drawAreaEnum) {
            return checkTotalSummary(spreadSelector, dataAreas, invoker);
        }
        // Every other area type goes through the strict rule: no overlap at all with any data
        // area.
        return drawOnOtherArea(spreadSelector, dataAreas, invoker, drawAreaEnum);
    }

    /**
     * A total summary must touch the main area's first or last row (per the message), span one
     * row, be the only one, and overlap only CAL areas.
     */
    private TipContent checkTotalSummary(SpreadSelector spreadSelector, List<AreaSettingDto> dataAreas, CacheObjInvoker invoker) {
        AreaSettingDto fillOrTotalArea = getFillOrTotalArea(invoker);
        SpreadSelector dsSelector = fillOrTotalArea.convert2Selector();
        // Adjacency is judged by SpreadSelector.isRowAdjacent against the main area's bounds,
        // which come from its stored setting.
        if (!dsSelector.isRowAdjacent(spreadSelector)) {
            //汇总区是首行或者末行
            return new TipContent(false, ResManager.loadKDString("请将罗列汇总区设置在填报区内的首行或尾行。", "SettingArea_6", "sihc-soehrr-business", new Object[0]));
        }
        if (spreadSelector.getSpanRow() > 1) {
            //需要检查是否单行
            return new TipContent(false, ResManager.loadKDString("请设置单行罗列汇总区。", "SettingArea_0", "sihc-soehrr-business", new Object[0]));
        }
        //需要检查是否存在
        for (AreaSettingDto dataArea : dataAreas) {
            SpreadSelector dataSelected = dataArea.convert2Selector();
            // This runs before the overlap test for each area, so any existing TOTAL_SUMMARY
            // rejects the new one, wherever it lies.
            if (dataArea.getAreaSetting() == AreaSettingEnum.TOTAL_SUMMARY) {
                return new TipContent(false, ResManager.loadKDString("已存在罗列汇总区，请勿重复设置。", "SettingArea_2", "sihc-soehrr-business", new Object[0]));
            }
            if (spreadSelector.checkIsIntersectArea(dataSelected) && dataArea.getAreaSetting() != AreaSettingEnum.CAL) {
                return TipContent.error(getHadOtherDataArea(fillOrTotalArea, AreaSettingEnum.TOTAL_SUMMARY));
            }
        }
        return TipContent.success();
    }

    /**
     * The selection may not overlap any area of another type. Against an existing SYS_AUTO_NUM
     * area it may lie inside it, equal it, or be apart from it, but may not cross it. Example: the
     * existing area spans rows 1-3, cols 1-3; a selection of rows 2-4, cols 2-4 intersects it
     * without lying inside it, so the check fails.
     */
    private TipContent checkSysGetNum(SpreadSelector spreadSelector, List<AreaSettingDto> dataAreas, CacheObjInvoker invoker) {
        AreaSettingDto fillOrTotalArea = getFillOrTotalArea(invoker);
        boolean isHad = false;
        for (AreaSettingDto dataArea : dataAreas) {
            SpreadSelector dataSelected = dataArea.convert2Selector();
            if (dataArea.getAreaSetting() != AreaSettingEnum.SYS_AUTO_NUM && spreadSelector.checkIsIntersectArea(dataSelected)) {
                isHad = true;
                break;
            }
            // 可以包含，可以相等不能交叉
            if (dataArea.getAreaSetting() == AreaSettingEnum.SYS_AUTO_NUM && !spreadSelector.checkIsInArea(
                    dataSelected) && !spreadSelector.equals(dataSelected) && spreadSelector.checkIsIntersectArea(
                    dataSelected)) {
                isHad = true;
                break;
            }
        }
        if (isHad) {
            return TipContent.error(getHadOtherDataArea(fillOrTotalArea, AreaSettingEnum.SYS_AUTO_NUM));
        }
        return TipContent.success();
    }

    /**
     * Even areas of the same type as drawAreaEnum block the selection here if they intersect it.
     */
    private TipContent drawOnOtherArea(SpreadSelector spreadSelector, List<AreaSettingDto> dataAreas, CacheObjInvoker invoker, AreaSettingEnum drawAreaEnum) {
        AreaSettingDto fillOrTotalArea = getFillOrTotalArea(invoker);
        for (AreaSettingDto dataArea : dataAreas) {
            SpreadSelector dataSelected = dataArea.convert2Selector();
            if (spreadSelector.checkIsIntersectArea(dataSelected)) {
                return new TipContent(false, getHadOtherDataArea(fillOrTotalArea, drawAreaEnum));
            }
        }
        return TipContent.success();
    }

    /**
     * 获取填报区已有其他数据区域的提示内容
     *
     * @param fillOrTotalArea 填报区域或者动态汇总区
     * @param settingEnum 要设置的区域类型
     * @return      提示内容
     */
    private String getHadOtherDataArea(AreaSettingDto fillOrTotalArea, AreaSettingEnum settingEnum) {
        // Fills the message with the main area's type name first and the requested type second,
        // both localized descriptions.
        return String.format(
                ResManager.loadKDString("请在未设置过其他区域的%1$s内设置%2$s。", "SettingArea_5", "sihc-soehrr-business", new Object[0]),
                fillOrTotalArea.getAreaSetting().getName().getDescription(),
                settingEnum.getName().getDescription());
    }

    /**
     * 校验主区域是否存在，且选取的区域在主区域内
     * @param modelParam 模型参数
     * @param areaSettingEnum 区域设置枚举
     * @return 校验结果
     */
    private TipContent checkFillArea(SpreadModelParam modelParam, AreaSettingEnum areaSettingEnum) {
        SpreadSelector spreadSelector = modelParam.getSelector();
        SheetManager sheetManager = modelParam.getSheetManager();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        AreaSettingDto fillArea = getFillOrTotalArea(invoker);
        // With no main area, the message names FILL when the template's collecttype equals the SUM
        // type, otherwise DYNAMIC_SUMMARY, telling the user which main area to draw first.
        if (null == fillArea) {
            DynamicObject rptTpl = modelParam.getView().getModel().getDataEntity();
            String fillName = HRStringUtils.equals(rptTpl.getString("collecttype"), CollectTypeEnum.SUM.getType())
                    ? AreaSettingEnum.FILL.getName().getDescription()
                    : AreaSettingEnum.DYNAMIC_SUMMARY.getName().getDescription();
            return new TipContent(false, String.format(ResManager.loadKDString("请在%1$s内设置%2$s。", "SettingArea_4", "sihc-soehrr-business", new Object[0]),
                    fillName, areaSettingEnum.getName().getDescription()));
        }
        SpreadSelector fillSelector = fillArea.convert2Selector();
        // The whole selection has to lie inside the main area; partial overlap fails.
        if (!spreadSelector.checkIsInArea(fillSelector)) {
            return new TipContent(false, String.format(ResManager.loadKDString("请在%1$s内设置%2$s。", "SettingArea_4", "sihc-soehrr-business", new Object[0]),
                    fillArea.getAreaSetting().getName().getDescription(),areaSettingEnum.getName().getDescription()));
        }
        // Success carries an empty message, so callers only look at isSuccess.
        return new TipContent(true, "");
    }

    /**
     * 根据用户选取的区域找到其区域设置
     * @param param 参数
     * @return 区域设置
     */
    public AutoAreaSettingDto queryAutoAreaBySelector(SpreadModelParam param) {
        SheetManager sheetManager = param.getSheetManager();
        List<AutoAreaSettingDto> autoGetNumAreas = getAutoGetNumAreas(sheetManager.getInvoker());
        SpreadSelector selector = param.getSelector();
        // Returns the first auto area, in getAutoGetNumAreas order, that equals the selection or
        // contains it. Null means the selection lies in no auto area.
        for (AutoAreaSettingDto autoGetNumArea : autoGetNumAreas) {
            String areaPoint = autoGetNumArea.getAreaPoint();
            //解析point字符串,生成区域
            SpreadSelector autoArea = new SpreadSelector(areaPoint);
            if (autoArea.equals(selector) || selector.checkIsInArea(autoArea)) {
                return autoGetNumArea;
            }
        }
        return null;
    }

    /**
     * 获取未删除的自动获取区域设置
     */
    public List<AutoAreaSettingDto> getAutoGetNumAreas(CacheObjInvoker cacheObjInvoker) {
        // Added records come before queried ones in the result, and DELETE records are removed
        // from both.
        List<AutoAreaSettingDto> adds = cacheObjInvoker.getAdd("soehrr_rpttplarea_auto");
        List<AutoAreaSettingDto> queries = cacheObjInvoker.query("soehrr_rpttplarea_auto");
        List<AutoAreaSettingDto> autoAdds = adds.stream().filter(ad -> ad.getOperate() != OperateEnum.DELETE).collect(Collectors.toList());
        List<AutoAreaSettingDto> autoQueries = queries.stream().filter(qr -> qr.getOperate() != OperateEnum.DELETE).collect(Collectors.toList());
        autoAdds.addAll(autoQueries);
        return autoAdds;
    }

    /**
     * 根据用户选取的区域找到其校验规则
     * @param param 参数
     * @return 校验规则
     */
    public RepValidatorDto queryRepValidatorBySelector(SpreadModelParam param) {
        SheetManager sheetManager = param.getSheetManager();
        List<RepValidatorDto> repValidatorDtos = getAllRepValidatorAreas(sheetManager.getInvoker());
        //选中的区域
        SpreadSelector selector = param.getSelector();
        // Selected cells become "row:col" keys in row-major order. A validator matches only when
        // the cell in its expression is written in that same form.
        List<String> cellStrs = this.getAllCell(selector).stream().map(cell -> cell.getRow() + ":" + cell.getCol()).collect(Collectors.toList());
        List<RepValidatorDto> repValidatorLists = Lists.newArrayListWithExpectedSize(10);
        for (RepValidatorDto repValidatorDto : repValidatorDtos) {
            String point = repValidatorDto.getPoint();
            //校验规则设置的区域
            SpreadSelector validatorArea = new SpreadSelector(point);
            // The cell reference is the text after the first "!" and before the first occurrence
            // of the comparator. With no "!", indexOf gives -1, so the text starts at index 0.
            String cellStr = repValidatorDto.getExpression().substring(repValidatorDto.getExpression().indexOf("!") + 1, repValidatorDto.getExpression().indexOf(repValidatorDto.getComparator()));
            //选中的单元格只有一个就去处理
            if (cellStrs.size() == 1 && cellStrs.contains(cellStr)) {
                return repValidatorDto;
            }
            //选中的非单元格,找到服务设置的表达式存在的区域后再比较
            if (validatorArea.equals(selector) && cellStrs.contains(cellStr)) {
                repValidatorLists.add(repValidatorDto);
            }
        }
        //把选中的区域包含所有的验证规则才认为其时由区域验证产生的
        if (repValidatorLists.size() == selector.getSpanCol() * selector.getSpanRow()) {
            return repValidatorLists.get(0);
        }
        return null;
    }

    /**
     * 获取未删除的校验规则
     */
    public List<RepValidatorDto> getAllRepValidatorAreas(CacheObjInvoker cacheObjInvoker) {
        // Added records come first, then queried ones, with DELETE removed from both lists.
        List<RepValidatorDto> adds = cacheObjInvoker.getAdd("soehrr_rpttplverrule");
        List<RepValidatorDto> queries = cacheObjInvoker.query("soehrr_rpttplverrule");
        List<RepValidatorDto> validatorAdds = adds.stream().filter(ad -> ad.getOperate() != OperateEnum.DELETE).collect(Collectors.toList());
        List<RepValidatorDto> validatorQueries = queries.stream().filter(qr -> qr.getOperate() != OperateEnum.DELETE).collect(Collectors.toList());
        validatorAdds.addAll(validatorQueries);
        return validatorAdds;
    }

    /**
     * 返回区域内所有单元格的集合
     */
    public List<Cell> getAllCell(SpreadSelector selector) {
        // Capacity is the span product; rows and columns are walked inclusive of start and end
        // bounds.
        int initSize = selector.getSpanCol() * selector.getSpanRow();
        List<Cell> cellList = new ArrayList<>(initSize);
        // Row-major order: rows 2-3 by cols 1-2 give (2,1), (2,2), (3,1), (3,2).
        for(int rowIndex = selector.getStartRow(); rowIndex <= selector.getEndRow(); ++rowIndex) {
            for(int colIndex = selector.getStartCol(); colIndex <= selector.getEndCol(); ++colIndex) {
                Cell cell = new Cell().setRowAndCol(rowIndex, colIndex);
                cellList.add(cell);
            }
        }
        return cellList;
    }

    /**
     * Same result as getExistAreaByType with CAL: queried CAL areas followed by added ones.
     */
    public List<AreaSettingDto> getAllCalArea(CacheObjInvoker invoker) {
        List<AreaSettingDto> queryCalAreas = getQueryAreaBySetting(invoker, AreaSettingEnum.CAL);
        List<AreaSettingDto> addCalAreas = getAddAreaBySetting(invoker, AreaSettingEnum.CAL);
        List<AreaSettingDto> result = Lists.newArrayListWithExpectedSize(10);
        result.addAll(queryCalAreas);
        result.addAll(addCalAreas);

        return result;
    }

    // 是否存在任意配置
    public boolean hasAnyRptConf(CacheObjInvoker invoker) {
        List<ReportCacheDto> cacheDtoList = invoker.getCacheDtoList();
        for (ReportCacheDto cacheDto : cacheDtoList) {

            // Area settings count only when they are not CAL and not deleted, so a sheet with only
            // CAL areas reports no configuration.
            if (cacheDto instanceof AreaSettingDto) {
                AreaSettingDto areaSettingDto = (AreaSettingDto)cacheDto;
                if (areaSettingDto.getAreaSetting() != AreaSettingEnum.CAL
                        && areaSettingDto.getOperate() != OperateEnum.DELETE) {
                    return true;
                }
            } else if (cacheDto instanceof RepRuntimeVar) {
                // Runtime variables never count as configuration.
                continue;
            }  else {
                // Any other DTO type, such as a validation rule, counts whatever its operate, and
                // the method returns at the first such match.
                return true;
            }

        }
        return false;
    }

    public List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> rptEntryIds) {

        List<ReportCacheDto> result = Lists.newArrayListWithExpectedSize(10);

        // Each handler looks up its own configuration for the given entry ids, and the lists are
        // joined in registry order.
        for (Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            QueryInitCache queryInitCache = initCacheEntry.getValue();
             List<ReportCacheDto> reportCacheDtos = queryInitCache.queryRptTplConfByEntryIds(rptEntryIds);
             result.addAll(reportCacheDtos);
        }

        return result;
    }
}
