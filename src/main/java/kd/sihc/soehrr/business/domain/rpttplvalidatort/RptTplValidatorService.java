/*
 * Reads and maintains report template validation rules stored under soehrr_rpttplverrule, by
 * report configuration, report entries, template ids or rule number. When a template is copied,
 * refreshCopyNumber rewrites the template number inside each cached rule's expression and target
 * value. getExpressionSheetNumbers lists the template numbers that a rule expression refers to.
 * clearValidators marks DELETE every rule whose cell falls in the current selection and then
 * stores the sheet cache on the view. One shared instance is held by the holder class.
 */
package kd.sihc.soehrr.business.domain.rpttplvalidatort;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.common.check.ExpressionSplitor;

public class RptTplValidatorService extends HRBaseServiceHelper implements QueryInitCache {

    /**
     * The JVM creates INSTANCE once, when this holder class is first initialised on the first call
     * to getInstance().
     */
    private static class Instance {
        private static final RptTplValidatorService INSTANCE = new RptTplValidatorService();
    }

    public static RptTplValidatorService getInstance() {
        return Instance.INSTANCE;
    }
    public RptTplValidatorService() {
        super("soehrr_rpttplverrule");
    }

    /**
     * Loads a single rule through the number filter built by HrrQfilterUtils.eqNumber.
     */
    public DynamicObject queryByNumber(String number) {
        return super.loadDynamicObject(HrrQfilterUtils.eqNumber(number));
    }

    @Override
    public List<DynamicObject> queryByRepConfId(long reportConfId, long currentEntryId) {
        // No area-type filter is added here, so all rules of the configuration and entry are
        // returned.
        QFilter[] qFilters = HrrQfilterUtils.eqReportConf(reportConfId, currentEntryId);
        DynamicObject[] repValidators = loadDynamicObjectArray(qFilters);
        return Arrays.asList(repValidators);
    }

    @Override
    public void refreshCopyNumber(List<ReportCacheDto> cacheDtoList, SpreadModelParam spreadModelParam, DynamicObject oldRptTpl, String newRptTplNumber) {
        // Rewrites report references when a template is copied. Example: old T01, new T02,
        // "T01!A1+T01!B2" becomes "T02!A1+T02!B2". Only the whole number followed by '!' is
        // replaced, so "XT01!A1" stays; contains only gates the call.
        for (ReportCacheDto cacheDto : cacheDtoList) {
            if(!(cacheDto instanceof RepValidatorDto)){
                //非校验规则，略过
                continue;
            }
            RepValidatorDto validatorDto = (RepValidatorDto)cacheDto;
            //获取旧的报表编码
            String oldRptTplNumber = oldRptTpl.getString("number");

            String expression = validatorDto.getExpression();
            //如果公式包含旧的报表编码
            if(expression.contains(oldRptTplNumber)){
                //公式内的报表编码更新
                String newExpression = SpreadJsonHelper.replaceSheetReferences(expression, oldRptTplNumber, newRptTplNumber);
                validatorDto.setExpression(newExpression);
            }

            // The target value is checked apart from the expression, so either one can be
            // rewritten on its own.
            String tarValue = validatorDto.getTarvalue();
            if(tarValue.contains(oldRptTplNumber)){
                //公式内的报表编码更新
                String newTarValue = SpreadJsonHelper.replaceSheetReferences(tarValue, oldRptTplNumber, newRptTplNumber);
                validatorDto.setTarvalue(newTarValue);
            }
        }

    }

    @Override
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds) {
        // Loads every rule of the given entries, with no further filter.
        QFilter entryFilter = new QFilter("repentryid", "in", rptEntryIds);

        return loadDynamicObjectArray(entryFilter.toArray());
    }

    public Set<String> getExpressionSheetNumbers(RepValidatorDto validatorDto){
        Set<String> rptTplNumbers = Sets.newHashSetWithExpectedSize(16);
        //获取所有的参数单元格，将所有的报表编码解析出来
        String expression = validatorDto.getExpression();
        // splitItem breaks the expression into its items, and empty items are skipped below.
        List<String> sheetAndCells = ExpressionSplitor.splitItem(expression);
        for (String sheetAndCell : sheetAndCells) {
            if(HRStringUtils.isEmpty(sheetAndCell)){
                continue;
            }
            // The text before the first '!' is the template number, so "T01!A1" gives "T01"; an
            // item without '!' is kept whole after trimming, and the set keeps "T01!A1+T01!B2" to
            // just {T01}.
            String[] sheetCellArr = sheetAndCell.split("!");
            rptTplNumbers.add(sheetCellArr[0].trim());
        }
        return rptTplNumbers;
    }

    public Set<String> getExpressionSheetNumbers(DynamicObject verRule){
        // The stored rule is converted to a dto first, so both overloads share the same parsing.
        RepValidatorDto validatorDto = new RepValidatorDto();
        validatorDto.dyConvert2Dto(verRule);
        return getExpressionSheetNumbers(validatorDto);
    }



    @Override
    public String getCacheClass() {
        return RepValidatorDto.class.getName();
    }

    @Override
    public DynamicObject[] queryByRptTplId(List<Long> rptTplId) {
        return super.loadDynamicObjectArray(new QFilter[]{new QFilter("reportconfid", "in", rptTplId)});
    }

    /**
     * 清除选区绑定的校验规则
     * @param spreadParam   前端入参
     */
    public void clearValidators(SpreadModelParam spreadParam) {
        SpreadSelector delSelector = spreadParam.getSelector();
        //获取缓存对象，sheetParam
        SheetManager sheetManager = spreadParam.getSheetManager();
        // Rules from every sheet held by the manager are checked; matching ones are only marked
        // DELETE and stay in the list, and the marks are then written back with setSheetCache on
        // the view.
        List<RepValidatorDto> verRulesDto = sheetManager.getAllSheetRuleByEntity("soehrr_rpttplverrule");
        for(RepValidatorDto repValidatorDto : verRulesDto){
            Cell cell = repValidatorDto.getCell();
            SpreadSelector cellSelector = cell.toSelector();
            // Each rule's cell is turned into a selector and checked with checkIsInArea against
            // the selection being cleared.
            if(cellSelector.checkIsInArea(delSelector)){
                repValidatorDto.setOperate(OperateEnum.DELETE);
            }
        }

        //设置sheet缓存对象
        sheetManager.setSheetCache(spreadParam.getView());
    }
}
