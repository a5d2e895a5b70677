/*
 * Turns stored rows into report cache objects and lets each implementing service supply its own
 * queries and the name of the cache object class. The default methods fetch `DynamicObject` rows
 * through the abstract query methods. They then pass the rows to `convertCacheDto`, which creates
 * one instance of the `getCacheClass` type per row and fills it from that row.
 * `getRptTplCacheByFillTask` adds a post-processing step chosen by the exact runtime class of the
 * implementation. For `RptTplValidatorService` it attaches template names to each validation rule.
 * For `RptTplAreaService` it overrides the coordinates of fill and dynamic-summary areas with the
 * fill area of the report row.
 */
package kd.sihc.soehrr.business.domain.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;

public interface QueryInitCache {

    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * logger.
     */
    Log LOG = LogFactory.getLog(QueryInitCache.class);

    /**
     * 转换缓存
     *
     * @param dynamicObjects 动态对象集合
     * @return {@link List< ReportCacheDto>}
     */
    default List<ReportCacheDto> convertCacheDto(List<DynamicObject> dynamicObjects) {
        // Produces one DTO per input row, in input order. `getCacheClass` must name a
        // `ReportCacheDto` subtype with an accessible no-argument constructor. Lookup and
        // instantiation failures are logged and rethrown as `KDBizException`. A class that is not
        // a `ReportCacheDto` fails the cast with `ClassCastException`, which is not among the
        // caught types.
        List<ReportCacheDto> cacheDtos = Lists.newArrayListWithExpectedSize(dynamicObjects.size());
        try {
            for (DynamicObject dy : dynamicObjects) {
                // The class is resolved again for every row, so `getCacheClass` must return the
                // same name on each call.
                Class<?> clazz = Class.forName(this.getCacheClass());
                ReportCacheDto cacheDto = (ReportCacheDto) clazz.newInstance();
                cacheDto.dyConvert2Dto(dy);
                cacheDtos.add(cacheDto);
            }
            return cacheDtos;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
            LOG.error("QueryInitCache.getReportCacheData has error", ex);
            throw new KDBizException(CusExceptionEnum.DATA_ERROR.getName());
        }
    }

    /**
     * 获取报表初始化缓存
     *
     * @param reportConfId   报表配置id
     * @param currentEntryId 当前条目id
     * @return {@link List< ?extends ReportCacheDto>}
     */
    default List<? extends ReportCacheDto> getReportCacheData(final long reportConfId, final long currentEntryId) {
        List<DynamicObject> dynamicObjects = this.queryByRepConfId(reportConfId, currentEntryId);
        // An empty query result returns an empty list without touching `getCacheClass`.
        if (HRCollUtil.isEmpty(dynamicObjects)) {
            return Collections.emptyList();
        }
        return this.convertCacheDto(dynamicObjects);
    }

    /**
     * 按填表任务获取报表模板缓存
     *
     * @param fillTaskId 填表任务Id
     * @return {@link List<?extends ReportCacheDto>}
     */
    default List<? extends ReportCacheDto> getRptTplCacheByFillTask(long fillTaskId) {
        DynamicObject[] reports = ReportService.ins().queryTplByFillTask(fillTaskId);
        // A fill task with no templates yields an empty list and no further queries.
        if (HRArrayUtils.isEmpty(reports)) {
            return Collections.emptyList();
        }
        // 从填表任务下拉取到的报表条目ID集合
        List<Long> rptEntryIds = Arrays.stream(reports).map(report -> report.getLong("repentryid"))
            .collect(Collectors.toList());
        // The repentryid values collected above are the keys for `loadByRptEntryIds` through
        // `queryRptTplConfByEntryIds`.
        LOG.info("QueryInitCache.getRptTplCacheByFillTask fillTaskId = {} , rptEntryIds= {} ", fillTaskId, rptEntryIds);
        // 获取当前类的全类名
        String canonicalName = this.getClass().getCanonicalName();
        List<ReportCacheDto> cacheDtos = this.queryRptTplConfByEntryIds(rptEntryIds);
        // `getClass` gives the exact runtime class, so a subclass of either service matches
        // neither branch and gets the converted DTOs unchanged.
        if (HRStringUtils.equals(canonicalName, RptTplValidatorService.class.getCanonicalName())) {
            List<String> rptTplNumbers = Lists.newArrayListWithExpectedSize(16);
            Map<Long, Set<String>> ruleMapRptNumber = Maps.newHashMapWithExpectedSize(cacheDtos.size());
            // 校验表达式--> 报表模板编码
            for (ReportCacheDto cacheDto : cacheDtos) {
                // This branch relies on the cache class of the validator service being a
                // `RepValidatorDto`. Any other type fails this cast.
                RepValidatorDto verRuleDto = (RepValidatorDto) cacheDto;
                Set<String> splitSheetNumbers =
                    RptTplValidatorService.getInstance().getExpressionSheetNumbers(verRuleDto);
                ruleMapRptNumber.put(cacheDto.getId(), splitSheetNumbers);
                rptTplNumbers.addAll(splitSheetNumbers);
            }
            // Several rules can reference the same sheet number, so numbers are de-duplicated
            // before the single template lookup.
            List<String> paramNumbers = rptTplNumbers.stream().distinct().collect(Collectors.toList());
            // 获取模板编码 --> 名称
            DynamicObject[] rptTpls = RptTplService.getInstance().queryFieldByNumbers(paramNumbers);
            // `Collectors.toMap` throws `IllegalStateException` if two returned templates share a
            // number.
            Map<String, String> numberMapName =
                Arrays.stream(rptTpls).collect(Collectors.toMap(rt -> rt.getString("number"), rt -> rt.getString("name")));

            // 赋值校验表达式名称中的报表模板名称
            for (ReportCacheDto cacheDto : cacheDtos) {
                RepValidatorDto verRuleDto = (RepValidatorDto) cacheDto;
                // 由其报表编码与校验表达式中一致
                Set<String> ruleHasRptNumbers = ruleMapRptNumber.get(verRuleDto.getId());
                Map<String, String> expNumberMapName = Maps.newHashMapWithExpectedSize(ruleHasRptNumbers.size());
                for (String ruleHasRptNumber : ruleHasRptNumbers) {
                    String rptTplName = numberMapName.get(ruleHasRptNumber);
                    // Only numbers that resolve to a non-empty name are kept. Example: a rule
                    // referencing sheets A and B, where only A exists as a template, gets `{A:
                    // name of A}`.
                    if (HRStringUtils.isNotEmpty(rptTplName)) {
                        expNumberMapName.put(ruleHasRptNumber, rptTplName);
                    }
                }
                verRuleDto.setNumberMapNames(expNumberMapName);
            }
        } else if (HRStringUtils.equals(canonicalName, RptTplAreaService.class.getCanonicalName())) {
            // 报表的填充区域 覆盖 填充/动态汇总区域的区域坐标
            // 做一个entryId --> 报表 的map
            Map<Long, DynamicObject> entryIdMapReport =
                Arrays.stream(reports).collect(Collectors.toMap(report -> report.getLong("repentryid"), report -> report));
            // Only fill and dynamic-summary areas are overridden. Other area kinds keep the
            // coordinates they were converted with.
            List<ReportCacheDto> fillAreas = cacheDtos.stream().filter(dto -> {
                AreaSettingDto areaSettingDto = (AreaSettingDto) dto;
                AreaSettingEnum areaSetting = areaSettingDto.getAreaSetting();
                return areaSetting == AreaSettingEnum.FILL || areaSetting == AreaSettingEnum.DYNAMIC_SUMMARY;
            }).collect(Collectors.toList());
            for (ReportCacheDto cacheDto : fillAreas) {
                AreaSettingDto areaSettingDto = (AreaSettingDto) cacheDto;
                long repEntryId = areaSettingDto.getRepEntryId();
                DynamicObject report = entryIdMapReport.get(repEntryId);
                // Areas whose report entry is not among the fill task's reports are left as
                // configured.
                if (HRObjectUtils.isEmpty(report)) {
                    continue;
                }
                String reportFillArea = report.getString("fillarea");
                // An empty fill area on the report keeps the area's own coordinates.
                if (HRStringUtils.isNotEmpty(reportFillArea)) {
                    areaSettingDto.setAreaPoint(reportFillArea);
                }
            }
        }
        // The DTOs are modified in place, and this is the same list `queryRptTplConfByEntryIds`
        // built.
        return cacheDtos;
    }

    /**
     * 按条目id集合批量获取RptTplEntity缓存
     *
     * @param rptEntryIds 报表条目ID集合
     * @return {@link List< ReportCacheDto>}
     */
    default List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> rptEntryIds) {
        DynamicObject[] dynamicObjects = loadByRptEntryIds(rptEntryIds);
        // `loadByRptEntryIds` must return a non-null array. An empty array produces an empty list.
        return this.convertCacheDto(Arrays.asList(dynamicObjects.clone()));
    }

    /**
     * Supplies the raw rows for `queryRptTplConfByEntryIds`, keyed by report entry id.
     */
    DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds);

    /**
     * 按报表配置id查询
     *
     * @param reportConfId   报表配置id
     * @param currentEntryId 当前条目id
     * @return {@link List< DynamicObject>}
     */
    List<DynamicObject> queryByRepConfId(final long reportConfId, final long currentEntryId);

    /**
     * 得到缓存类
     *
     * @return {@link String}
     */
    String getCacheClass();

    /**
     * Supplies the rows for `getRptTplAllConfData`; the result must not be null because it is
     * wrapped with `Arrays.asList`.
     */
    DynamicObject[] queryByRptTplId(List<Long> rptTplIds);

    /**
     * Same conversion path as `getReportCacheData`, but selected by template ids instead of a
     * report configuration.
     */
    default List<? extends ReportCacheDto> getRptTplAllConfData(final List<Long> rptTplIds) {
        List<DynamicObject> dynamicObjects = Arrays.asList(queryByRptTplId(rptTplIds));
        if (HRCollUtil.isEmpty(dynamicObjects)) {
            return Collections.emptyList();
        }
        return this.convertCacheDto(dynamicObjects);
    }

    /**
     * Has no default here, and none of the default methods above call it.
     */
    void refreshCopyNumber(List<ReportCacheDto> cacheDtos, SpreadModelParam spreadModelParam,
                           DynamicObject dynamicObject, String copyNumber);
}
