/*
 * Reacts to cell edits posted from the fill-task spreadsheet and queues a backend check only for
 * edited cells that some validation rule refers to on the active sheet. It first gets a map from
 * cell keys to the sheet numbers named beside them in rule expressions, either rebuilt from the
 * rules or read back from the page cache. Each matching edit is appended as a ReportVerParam to a
 * gzip-serialized list kept in the page cache under a per-page key. If at least one cell was
 * queued, a single spreadsheet JSON command carrying the cell-check callback value is invoked. The
 * event is cancelled whatever happens.
 */
package kd.sihc.soehrr.business.listener.filltask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.GetSpreadJsonCommand;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.application.report.ReportVerParam;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.common.check.ExpressionSplitor;

/**
 * 填报任务-更新单元格事件
 */
public class FillTaskUpdCellListener implements NotifyListener {

    private static final Log LOG = LogFactory.getLog(FillTaskUpdCellListener.class);

    /**
     * While this page-cache entry is non-empty, getAllSheetCells returns the stored map and does
     * not read the rule list it is given.
     */
    private static final String VER_RULE_KEY = "ruleMapCellVerCacheKey";

    /**
     * Supplies both the form view and the sheet manager used on every notification.
     */
    private SpreadModelParam spreadModelParam;

    public FillTaskUpdCellListener(SpreadModelParam spreadParam) {
        this.spreadModelParam = spreadParam;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        IFormView fillTaskView = spreadModelParam.getView();
        String entityId = fillTaskView.getEntityId();
        SpreadPostDataInfo param = (SpreadPostDataInfo) event.getParam();
        List<LinkedHashMap<String, Object>> values = param.getValues();

        String sheetName = FillTaskHelper.getActiveSheetName(fillTaskView);
        List<String> orderSheetNames = FillTaskHelper.getOrderSheetNames(fillTaskView);
        // Rules are loaded on every notification, even when getAllSheetCells goes on to answer
        // from the page cache.
        List<RepValidatorDto> allSheetsVerRules = spreadModelParam.getSheetManager().getAllSheetRuleByEntity("soehrr_rpttplverrule");
        // key cell,value sheetnumbers
        Map<String, List<String>> sheetNumberMapCells = getAllSheetCells(allSheetsVerRules, fillTaskView);
        boolean doCheck = false;
        for (LinkedHashMap<String, Object> linkedHashMap : values) {
            Integer r = (Integer)linkedHashMap.get("r");
            Integer c = (Integer)linkedHashMap.get("c");
            // The lookup key is row and column joined by a colon, so r=3, c=5 gives "3:5". It only
            // hits when a rule item's text after "!" is written in that same form.
            List<String> needCheckSheets = sheetNumberMapCells.get(r + ":" + c);
            Object v = linkedHashMap.get("v");

            LOG.info("FillTaskUpdCellListener.doNotify sheetName={},r = {},c = {},v = {}",sheetName,r,c,v);

            //可能存在变更了单元格的值但在校验规则公式中不存在的从头到尾都不需要后端进行校验的case,如此减少后台执行单元格校验的次数
            if(HRCollUtil.isEmpty(needCheckSheets) || !needCheckSheets.contains(sheetName)){
                continue;
            }

            doCheck = true;
            // The ordered sheet names travel as one comma-joined string, for example "S1,S2".
            ReportVerParam reportVerParam = new ReportVerParam(sheetName,String.join(",",orderSheetNames),r,c,v);
            IPageCache pageCache = fillTaskView.getPageCache();
            // Appending the page id gives each open page its own queue of pending checks.
            String cacheKey = ReportVerParam.class.getName() + fillTaskView.getPageId();
            String verParamStr = pageCache.get(cacheKey);
            // The stored list is deserialized, extended and written back, so entries build up
            // across notifications. Nothing here removes them.
            if(HRStringUtils.isNotEmpty(verParamStr)){
                List<ReportVerParam> clickVerParams = (List<ReportVerParam>)GzipTools.deSerializedBytes(verParamStr);
                clickVerParams.add(reportVerParam);
                pageCache.put(cacheKey, GzipTools.toByteSerialized(clickVerParams));
            }else{
                List<ReportVerParam> clickVerParams = Lists.newArrayList(reportVerParam);
                pageCache.put(cacheKey , GzipTools.toByteSerialized(clickVerParams));
            }

        }
        //执行远端校验与调用后台的JS一次校验
        if(doCheck){
            fillTaskView.cacheFormShowParameter();
            // Issued at most once per notification, however many cells were queued in the loop.
            GetSpreadJsonCommand command = new GetSpreadJsonCommand(CallBackEnum.FILLTASK_CHECK_CELL.getM());
            command.invokeMethod(spreadModelParam);
        }

        // Cancelled on every path, including when no cell needed checking.
        event.setCancel(true);
        LOG.info(entityId);
    }

    /**
     * Builds an inverse index from cell to sheet numbers by splitting every rule expression into
     * "sheet!cell" items. For example, items "S1!A2" and "S2!A2" give "A2" -> [S1, S2]. Repeated
     * items add the same sheet number again, so a list can hold duplicates.
     */
    public Map<String, List<String>> getAllSheetCells(List<RepValidatorDto> allSheetsVerRules,IFormView fillTaskView) {
        String verRuleStr = fillTaskView.getPageCache().get(VER_RULE_KEY);
        if(HRStringUtils.isNotEmpty(verRuleStr)){ //验证规则没有变化就不用再次循环了
            LOG.info("FillTaskUpdCellListener.getAllSheetCells has sheetNumberMapCells direct return");
            Map<String, List<String>> sheetNumberMapCells = (Map<String, List<String>>) GzipTools.deSerializedBytes(verRuleStr);
            return sheetNumberMapCells;
        }
        Map<String, List<String>> sheetNumberMapCells = Maps.newHashMapWithExpectedSize(allSheetsVerRules.size());
        for(RepValidatorDto verRule : allSheetsVerRules) {
            String checkExpression = verRule.getExpression();
            List<String> sheetAndCells = ExpressionSplitor.splitItem(checkExpression);

            for (String sheetAndCell : sheetAndCells) {
                if(HRStringUtils.isEmpty(sheetAndCell)){
                    continue;
                }
                // Both parts are trimmed, so " S1 ! A2 " yields sheet "S1" and cell "A2".
                String[] sheetCellArr = sheetAndCell.split("!");
                String srcSheetNumber = sheetCellArr[0].trim();
                String cellNumPoint = sheetCellArr[1].trim();

                List<String> sheetNumbers = sheetNumberMapCells.get(cellNumPoint);
                if(HRCollUtil.isEmpty(sheetNumbers)){
                    sheetNumbers = Lists.newArrayListWithExpectedSize(10);
                    sheetNumbers.add(srcSheetNumber);
                    sheetNumberMapCells.put(cellNumPoint, sheetNumbers);
                }else{
                    sheetNumbers.add(srcSheetNumber);
                }
            }
        }
        // Storing the map lets later edits on this page skip the rebuild.
        fillTaskView.getPageCache().put(VER_RULE_KEY,GzipTools.toByteSerialized(sheetNumberMapCells));
        return sheetNumberMapCells;
    }
}
