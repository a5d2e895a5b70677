/*
 * Fills a fill task's spreadsheet content with retrieved data and saves it back. dataRetrival
 * decompresses the task's trepcontent_tag JSON and loads the reports linked to the task. It runs
 * variable substitution and then last-period and same-period-last-year copying, both of which
 * change one shared "sheets" object in place. It then recompresses the content, marks the task as
 * retrieved and updates it. Variable substitution replaces "#{name}" placeholders with values
 * taken from the task, the report or the current user. Period copying queries history reports in
 * one OR query per area type. It matches each result back to its current report through a
 * colon-joined key.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.util.AreaUtil;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

public class ReportApplicationService {

    private static final ReportQueryService reportQueryService = ServiceFactory.getService(ReportQueryService.class);

    private static final RptTplQueryService repTplQueryService = ServiceFactory.getService(RptTplQueryService.class);

    /**
     * Helper for the soehrr_filltask entity; both retrieval entry points persist the changed task
     * through it.
     */
    private static final HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");

    private static Log LOG = LogFactory.getLog(ReportApplicationService.class);

    //数据自动获取
    public static void dataRetrival(DynamicObject fillTask){
        //判断是否执行过取数
        if(HRStringUtils.isNotEmpty(fillTask.getString("fretridata")) && fillTask.getString("fretridata").equals("true")){
            // fretridata is held as a string, and only the exact text "true" counts as done, so
            // each task gets at most one full retrieval through this method.
            LOG.info("dataRetrival haved retrival,no need retrival");
            return;
        }
        //获取填报任务的报表内容
        String taskReportContent = fillTask.getString("trepcontent_tag");
        // Returning here leaves fretridata unset, so a later call tries again once content exists.
        if(HRStringUtils.isEmpty(taskReportContent)){
            LOG.info("dataRetrival fill task json is empty");
            return;
        }
        // The content is stored gzip-compressed. OrderedField keeps the parsed key order, so
        // sheets and cells are written back in the order they were read.
        JSONObject target = JSONObject.parseObject(GzipTools.uncompressJson(taskReportContent),
            new Feature[] {Feature.OrderedField});
        JSONObject sheets = (JSONObject) target.get("sheets");
        //获取关联的报表
        DynamicObject[] reports = reportQueryService.queryReportByFillTask(fillTask.getLong("id"));
        // Both retrieval steps below write into the same sheets object. Period copying runs
        // second, so where a copied area overlaps a variable cell, the copied value is the one
        // kept.
        LOG.info("dataRetrival filltask have {} report",reports.length);
        //变量获取取数
        variableRetrive(fillTask,reports,sheets);
        //往期取数/同期取数
        previousPeroidDataRetrival(fillTask,reports,sheets);
        //保存取数结果到填报任务
        target.put("sheets", sheets);
        // The flag and timestamp are set only after both steps return, so an exception in either
        // step leaves the task unchanged in storage.
        fillTask.set("trepcontent_tag", GzipTools.compressJson(target.toJSONString()));
        fillTask.set("fretridata","true");
        fillTask.set("lastrdtime",new Date());
        fillTaskHelper.updateOne(fillTask);
        LOG.info("dataRetrival filltask{} have finish",fillTask.getLong("id"));

    }

    /**
     * Runs only the variable step and skips the retrieved-flag check, so it can run again on a
     * task. It still sets fretridata to "true", so a later dataRetrival call on the same task
     * returns early and copies no period data.
     */
    public static void dataRetrival4VariableRetrive(DynamicObject fillTask){
        //获取填报任务的报表内容
        String taskReportContent = fillTask.getString("trepcontent_tag");
        if(HRStringUtils.isEmpty(taskReportContent)){
            LOG.info("dataRetrival4VariableRetrive fill task json is empty");
            return;
        }
        JSONObject target = JSONObject.parseObject(GzipTools.uncompressJson(taskReportContent),
                new Feature[] {Feature.OrderedField});
        JSONObject sheets = (JSONObject) target.get("sheets");
        //获取关联的报表
        DynamicObject[] reports = reportQueryService.queryReportByFillTask(fillTask.getLong("id"));
        LOG.info("dataRetrival4VariableRetrive filltask have {} report",reports.length);
        //变量获取取数
        variableRetrive(fillTask,reports,sheets);
        //保存取数结果到填报任务
        target.put("sheets", sheets);
        fillTask.set("trepcontent_tag", GzipTools.compressJson(target.toJSONString()));
        fillTask.set("fretridata","true");
        fillTask.set("lastrdtime",new Date());
        fillTaskHelper.updateOne(fillTask);
        LOG.info("dataRetrival4VariableRetrive filltask{} have finish",fillTask.getLong("id"));
    }

    /**
     * Reads area settings of the last-period and last-year types for the linked reports, builds
     * one history-report filter per type and records which current report each expected history
     * report belongs to. The copying itself is left to afterQueryHisReport.
     */
    public static void previousPeroidDataRetrival(DynamicObject fillTask,DynamicObject[] reports,JSONObject sheets){

        //获取填报任务的所有报表,需要往期取数的
        Map<Long,DynamicObject> reportMap = Maps.newHashMapWithExpectedSize(reports.length);
        // Reports are keyed by repentryid; if two reports share one, the later one replaces the
        // earlier.
        Arrays.asList(reports).forEach(report -> reportMap.put(report.getLong("repentryid"),report));
        QFilter reportFilter = null,lyReportFilter = null;
        // Groups the area settings by repentryid, so a history report can reach every area defined
        // for its current report.
        Map<Long,List<DynamicObject>> rptAreaMap = new HashMap<Long,java.util.List<kd.bos.dataentity.entity.DynamicObject>>();
        //获取报表的上期区域设置和同期区域设置
        DynamicObject[] templateAreas = repTplQueryService.queryRptTplArea(reportMap.keySet().stream().collect(Collectors.toList()),
                Arrays.asList(
                String.valueOf(AreaSettingEnum.LAST_GET_NUM.getValue()),
                String.valueOf(AreaSettingEnum.LYEAR_GET_NUM.getValue())
                ));
        // With no area of either type there is nothing to copy, and sheets stays as the variable
        // step left it.
        if(templateAreas.length == 0){
            LOG.info("previousPeroidDataRetrival: not find previous retrive area");
            return;
        }
        // Maps a history-report key to the repentryid of the current report that needs it. For
        // example, template 10, exec unit 20, disunit 30, year y and period 40 give
        // "10:20:30:y:40:".
        Map<String,Long> lastMapRepEntryId = Maps.newHashMapWithExpectedSize(templateAreas.length);
        //遍历区域信息,构造上期和同期报表查询条件
        for(DynamicObject templateArea : templateAreas){
            Long repentryid = templateArea.getLong("repentryid");
            if(rptAreaMap.containsKey(repentryid)){
                rptAreaMap.get(repentryid).add(templateArea);
            }else{
                List<DynamicObject> areaList = new ArrayList<>();
                areaList.add(templateArea);
                rptAreaMap.put(repentryid,areaList);
            }
            // The history report must use the same template as this area's report configuration.
            long rptTplId = templateArea.getLong("reportconfid.id");
            long exeUnitId = fillTask.getLong("exeunit.id");
            long disUnitId = fillTask.getDynamicObject("disunit").getLong("id");
            DynamicObject currentReport = reportMap.get(repentryid);
            // year is parsed as an integer below to step back one year, so it must hold a number.
            String year = currentReport.getString("year");
            QFilter filter = new QFilter("rpttpl","=",rptTplId);
            filter.and(new QFilter("exeunit","=",exeUnitId));
            // Only the current version of a history report in status "D" is used as a source.
            filter.and(new QFilter("iscurrentversion","=","1"));
            filter.and(new QFilter("reportstatus","=","D"));
            filter.and(new QFilter("disunit","=",disUnitId));
            // This key must be built in the same field order as getHisReportKey, or history
            // reports will not match their current report.
            String lastKey = rptTplId+":";
            lastKey = lastKey+exeUnitId+":";
            lastKey = lastKey+disUnitId+":";
            if(String.valueOf(AreaSettingEnum.LAST_GET_NUM.getValue()).equals(templateArea.getString("areatype"))){
                //获取上期数据
                //当前报表的期间
                DynamicObject period = currentReport.getDynamicObject("belongperiod");
                String targetYear = year;
                // Period index 1 belongs to the previous year. For example, index 1 in year y
                // looks in year y-1, while index 5 stays in year y.
                if(period.getInt("index") == 1){
                    //当前为第一期则要往上年的最后一期取数
                    targetYear = String.valueOf(Integer.parseInt(year)-1);
                }
                //获取上期的期间号
                DynamicObject targetPeriod = ReportPeroidApplicationService.getInstance().compute(period);
                long targetPeriodId = targetPeriod.getLong("id");
                lastKey = lastKey + targetYear + ":";
                lastKey = lastKey + targetPeriodId + ":";
                filter.and(new QFilter("year","=",targetYear));
                filter.and(new QFilter("belongperiod","=",targetPeriodId));
                LOG.info("previousPeroidDataRetrival:last peroid retrive {} from {},filter->{}",
                        templateArea.getString("areapoint"),templateArea.getString("srcareapoint"),filter.toString());
                // Each last-period area's filter is ORed into one filter, so a single query
                // fetches all last-period history reports.
                if(reportFilter == null){
                    reportFilter = filter;
                }else{
                    reportFilter.or(filter);
                }
            }else if(String.valueOf(AreaSettingEnum.LYEAR_GET_NUM.getValue()).equals(templateArea.getString("areatype"))){
                // Same period last year: the year is lowered by one and the current belongperiod
                // id is kept.
                String targetYear = String.valueOf(Integer.parseInt(year)-1);
                lastKey = lastKey + targetYear + ":";
                filter.and(new QFilter("year","=",targetYear));
                filter.and(new QFilter("belongperiod","=",currentReport.getLong("belongperiod.id")));
                // A zero period id is left out of the key, just as getHisReportKey leaves it out,
                // so reports without a period still match.
                lastKey = currentReport.getLong("belongperiod.id") == 0 ? lastKey : lastKey + currentReport.getLong("belongperiod.id") + ":";
                LOG.info("previousPeroidDataRetrival:last year same peroid retrive {} from {} filter->{}",
                        templateArea.getString("areapoint"),templateArea.getString("srcareapoint"),filter.toString());

                if(lyReportFilter == null){
                    lyReportFilter = filter;
                }else{
                    lyReportFilter.or(filter);
                }
            }
            // Areas giving the same key keep only the last repentryid written.
            lastMapRepEntryId.put(lastKey,repentryid);

        }
        // The area type is passed along so that each query's results fill only areas of that type,
        // even though both calls share the key map and area map.
        afterQueryHisReport(String.valueOf(AreaSettingEnum.LAST_GET_NUM.getValue()),reportFilter,rptAreaMap,sheets,lastMapRepEntryId);
        afterQueryHisReport(String.valueOf(AreaSettingEnum.LYEAR_GET_NUM.getValue()),lyReportFilter,rptAreaMap,sheets,lastMapRepEntryId);

    }


    /**
     * A null filter means no area of this type, and the method only logs. Each history report
     * found is mapped through its key to the current report's areas. Its srcareapoint cells are
     * then copied into areapoint cells of the current content.
     */
    private static void afterQueryHisReport(String areType,QFilter reportFilter,Map<Long,List<DynamicObject>> rptAreaMap,JSONObject sheets,Map<String,Long> lastMapRepEntryId){
        if(reportFilter != null){
            DynamicObject[] historyReports = reportQueryService.query(new QFilter[]{reportFilter});
            if(historyReports.length ==0){
                LOG.info("previousPeroidDataRetrival not find history report,filter {}",reportFilter.toString());
            }
            Arrays.asList(historyReports).forEach(historyReport -> {
                String hisKey =  getHisReportKey(historyReport);
                // An unmatched key gives a null repentryid. The area lookup then returns null, and
                // the report is logged and skipped.
                Long repentryid = lastMapRepEntryId.get(hisKey);
                List<DynamicObject> areaList = rptAreaMap.get(repentryid);
                if(HRObjectUtils.isEmpty(areaList)){
                    LOG.info("previousPeroidDataRetrival history report area is null");
                }else{
                    areaList.forEach(area->{
                        if(areType.equals(area.getString("areatype"))){
                            String  tareaStr = area.getString("areapoint");
                            String  sareaStr = area.getString("srcareapoint");
                            //修改报表内容json
                            updateReportPrePeriodData(sheets,historyReport, sareaStr, tareaStr);
                        }
                    });
                }

            });
        }else{
            LOG.info("previousPeroidDataRetrival no valid report filter");
        }

    }

    /**
     * Builds the key from the history report's own fields in the same layout used in
     * previousPeroidDataRetrival: template, exec unit, disunit, year and, when nonzero, period id,
     * each followed by ":".
     */
    private static String getHisReportKey(DynamicObject historyReport){
        //获取唯一key,比对是不是同一上期或者同期
        long rptTplId = historyReport.getLong("rpttpl.id");
        long exeUnitId = historyReport.getLong("exeunit.id");
        long disUnitId = historyReport.getLong("disunit.id");
        String targetYear = historyReport.getString("year");
        long targetPeriodId = historyReport.getLong("belongperiod.id");
        String lastKey = rptTplId+":";
        lastKey = lastKey + exeUnitId + ":";
        lastKey = lastKey + disUnitId + ":";
        lastKey = lastKey + targetYear + ":";
        if(targetPeriodId != 0){
            lastKey = lastKey + targetPeriodId + ":";
        }
        return lastKey;
    }


    /**
     * Copies cells from the first sheet of the history report's json_tag into the current
     * content's sheet whose name equals the history report's template number. Cells are paired by
     * position in their area lists.
     */
    public static void updateReportPrePeriodData(JSONObject sheets,DynamicObject srcReport,String srcArea,String targetArea){
        String srcReportContent = srcReport.getString("json_tag");
        if(HRStringUtils.isEmpty(srcReportContent)){
            return;
        }
        //获取上一期报表内容
        JSONObject srcSheet = SpreadJsonHelper.getFirstSheetJson(srcReportContent);
        JSONObject srcData = (JSONObject) srcSheet.get("data");
        JSONObject srcDataTable = (JSONObject) srcData.get("dataTable");

        List<Cell> srcCells = AreaUtil.splitCell(srcArea);

        //获取当前报表内容
        JSONObject targetSheet = null;
        // The first sheet with a matching name is used; if none matches, nothing is copied.
        for (Object sheet : sheets.values()) {
            JSONObject tmpSheet = (JSONObject) sheet;
            if (srcReport.getDynamicObject("rpttpl").getString("number").equals(tmpSheet.getString("name"))) {
                targetSheet = tmpSheet;
                break;
            }
        }
        if(targetSheet != null){
            JSONObject targetData = (JSONObject) targetSheet.get("data");
            JSONObject targetDataTable = (JSONObject) targetData.get("dataTable");
            //目标区域
            List<Cell> targetCellls = AreaUtil.splitCell(targetArea);
            // With 3 source cells and 2 target cells, only the first 2 pairs are copied.
            for(int index=0;index<srcCells.size()&&index<targetCellls.size();index++){
                //循环赋值,数量不一致时按较少的一方
                changeTargetCellValue(srcDataTable,srcCells.get(index),targetDataTable,targetCellls.get(index));
            }
            if(srcCells.size() == targetCellls.size()){
            }
        }
    }

    /**
     * The dataTable is keyed by row number, then column number, both as strings. A missing source
     * value, target row or target cell skips the copy, so cells are never created, only
     * overwritten.
     */
    private static void changeTargetCellValue(JSONObject srcDataTable,Cell src,JSONObject targetDataTable,Cell target){
        //获取源值
        JSONObject srcRow = srcDataTable.getJSONObject(String.valueOf(src.getRow()));
        if(srcRow == null){
            return;
        }
        JSONObject srcCol = srcRow.getJSONObject(String.valueOf(src.getCol()));
        if(srcCol == null || !srcCol.containsKey("value")){
            return;
        }
        //源值赋给目标
        JSONObject targetRow = targetDataTable.getJSONObject(String.valueOf(target.getRow()));
        if(targetRow == null){
            return;
        }
        JSONObject targetCol = targetRow.getJSONObject(String.valueOf(target.getCol()));
        if(targetCol == null){
            return;
        }
        // A value read as "12.50" is stored as the BigDecimal 12.50; "abc" is stored as text.
        if(isNumeric(srcCol.getString("value"))){
            targetCol.put("value",new BigDecimal(srcCol.getString("value")));
        }else{
            targetCol.put("value",srcCol.getString("value"));
        }
    }

    private static boolean isNumeric(String str) {
        // Null or empty is not numeric, nor is text BigDecimal cannot read (NaN, Infinity, a
        // trailing d or F), so the caller's BigDecimal never throws.
        if(HRStringUtils.isEmpty(str)){
            return false;
        }
        try {
            new BigDecimal(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    /**
     * Queries variable settings by the reports' repentryid values and groups them by
     * reportconfid.id, then looks each report's list up by its rpttpl.id. For every variable with
     * a value, it replaces the "#{name}" placeholder in the cell at the variable's point.
     */
    private static void variableRetrive(DynamicObject fillTask,DynamicObject[] reports,JSONObject sheets){
        //查询变量
        List<Long> rptentryIds = Lists.newArrayListWithExpectedSize(reports.length);
        Arrays.asList(reports).forEach(report -> rptentryIds.add(report.getLong("repentryid"))) ;
        List<DynamicObject> reportVars = RptTplVarService.getInstance().queryByRepConfIds(rptentryIds);
        Map<Long,List<DynamicObject>> reportVarMap = Maps.newHashMap();
        reportVars.forEach(var->{
            List<DynamicObject> varList = null;
            if(reportVarMap.containsKey(var.getLong("reportconfid.id"))){
                varList = reportVarMap.get(var.getLong("reportconfid.id"));
            }else{
                varList = new ArrayList<>();
                reportVarMap.put(var.getLong("reportconfid.id"),varList);
            }
            varList.add(var);
        });
        //循环报表赋值
        Arrays.asList(reports).forEach(report ->{
            //获取这个报表变量属性信息
            List<DynamicObject> tplVars = reportVarMap.get(report.getLong("rpttpl.id"));
            if(tplVars == null){
                return;
            }
            for(DynamicObject var:tplVars){
                // A missing variable or varnumber passes " ", which matches no known name and
                // yields "".
                String value = getVariableValue(fillTask, report, HRObjectUtils.isEmpty(var) ||
                         HRObjectUtils.isEmpty(var.getDynamicObject("reportvar")) ||
                        !var.getDynamicObject("reportvar").containsProperty("varnumber") ?
                        " " : var.getDynamicObject("reportvar").getString("varnumber"));
                // Unknown variables give an empty value and are skipped, so their placeholder text
                // stays in the cell.
                if(HRStringUtils.isEmpty(value)){
                    continue;
                }
                String rptTplNumber = var.getDynamicObject("reportconfid").getString("number");
                //找这个报表对应的sheet,给坐标赋值
                String point = var.getString("point");
                // point is "row:col", e.g. "3:5" reads dataTable key "3", then cell key "5".
                String[] axis = point.split(":");
                // There is no break, so every sheet with the matching name is updated.
                for (Object sheet : sheets.values()) {
                    JSONObject tmpSheet = (JSONObject) sheet;
                    if (rptTplNumber.equals(tmpSheet.getString("name"))) {
                        String srcValue = "";
                        JSONObject data = tmpSheet.getJSONObject("data");
                        JSONObject datatable = data.getJSONObject("dataTable");
                        JSONObject row = datatable.getJSONObject(axis[0]);
                        JSONObject col = null;
                        if(!HRObjectUtils.isEmpty(row)){
                            col = row.getJSONObject(axis[1]);
                        }
                        if(!HRObjectUtils.isEmpty(col)) {
                            srcValue = col.getString("value");
                        }
                        //变量替换策略:
                        //原始字符#{name}
                        if(null != srcValue && col != null){
                            // The placeholder uses the variable's name, not its varnumber. With
                            // name "Org" and value "Sales", the text "Unit: #{Org}" becomes "Unit:
                            // Sales", and every occurrence is replaced.
                            StringBuilder builder = new StringBuilder("#{");
                            builder.append(var.getDynamicObject("reportvar").getString("name")).append("}");
                            col.put("value",srcValue.replace(builder.toString(), HRStringUtils.isEmpty(value)?"":value));
                            LOG.info("variableRetrive {} -> {}",builder.toString(),
                                    HRStringUtils.isEmpty(value)?"":value);
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps a variable number to its text. adminorg and filluser come from the task and the current
     * user; the other cases come from the report, and dates are formatted with
     * DatePattern.YYYY_MM_DD. Any other number gives "".
     */
    private static String getVariableValue(DynamicObject fillTask,DynamicObject report,String var){
        //变量取值
        if("adminorg".equals(var)){
            return fillTask.getDynamicObject("exeunit").getString("name");
        }else if("filluser".equals(var)){
            return RequestContext.get().getUserName();
        }else if("belongperiod".equals(var)){
            return report.getDynamicObject("belongperiod").getString("name");
        }else if("startdate".equals(var)){
            Date date = report.getDate("datastarttime");
            return DateUtils.dateToString(date, DatePattern.YYYY_MM_DD);
        }else if("enddate".equals(var)){
            Date date = report.getDate("dataendtime");
            return DateUtils.dateToString(date,DatePattern.YYYY_MM_DD);
        }else if("belongyear".equals(var)){
            return report.getString("year");
        }else{
            return "";
        }
    }

}
