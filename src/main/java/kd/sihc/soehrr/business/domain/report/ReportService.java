/*
 * Reads and updates soehrr_report records through the inherited HRBaseServiceHelper; the
 * constructor binds the helper to that entity, and ins() exposes a shared holder-created instance.
 * The methods change report statuses in bulk for tasks, split one compressed multi-sheet spread
 * JSON into single-sheet JSON per report, sync a report's fill area, and join reports to their
 * fill tasks through FillTaskService while dropping tasks by status. Template lookups by fill task
 * go to the query-service ReportQueryService that ServiceFactory supplies.
 */
package kd.sihc.soehrr.business.domain.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @describe 报表服务
 */
public class ReportService extends HRBaseServiceHelper {

    private static final Log LOG = LogFactory.getLog(ReportService.class);
    /**
     * This is the ReportQueryService from the queryservice package, which is a different class
     * from the domain report ReportQueryService.
     */
    private final kd.sihc.soehrr.business.queryservice.ReportQueryService reportQueryService =
            ServiceFactory.getService(kd.sihc.soehrr.business.queryservice.ReportQueryService.class);

    /**
     * Loads the full objects of every report of the task, sets the same status on all of them, and
     * writes them back in one update.
     */
    public void updateFillTaskReportStatus(long fillTaskId, String status) {
        DynamicObject[] reports = this.loadDynamicObjectArray(new QFilter[]{new QFilter("filltask", QCP.equals, fillTaskId)});
        Arrays.asList(reports).forEach(report -> report.set("reportstatus", status));
        this.update(reports);
    }

    /**
     * Decompresses the combined JSON once. For each report it cuts out the sheet named after that
     * report's template number, then recompresses the result into json_tag. All reports are saved
     * together after the loop.
     */
    public void splitSpreadJson2Rpt(long fillTaskId, String compressFillJson) {
        String uncompressJson = GzipTools.uncompressJson(compressFillJson);
        DynamicObject[] reports = this.loadByFillTask(fillTaskId);
        for (DynamicObject rpt : reports) {
            DynamicObject rptTpl = rpt.getDynamicObject("rpttpl");
            // Reports without a template have no sheet name, so they keep their previous json_tag
            // but are still saved.
            if (HRObjectUtils.isEmpty(rptTpl)) {continue;}
            String sheetName = rptTpl.getString("number");
            JSONObject newSpreadJsonObj = SpreadJsonHelper.genNewOneSheetJson(uncompressJson, sheetName);
            LOG.debug("ReportService.splitSpreadJson2Rpt.newSpreadJsonObj = {}", newSpreadJsonObj);
            String newCompressStr = GzipTools.compressJson(JSONObject.toJSONString(newSpreadJsonObj));
            rpt.set("json_tag", newCompressStr);
        }
        this.save(reports);
    }

    public DynamicObject[] loadByFillTask(long fillTaskId) {
        QFilter taskFilter = new QFilter("filltask", QCP.equals, fillTaskId);
        return this.loadDynamicObjectArray(taskFilter.toArray());
    }

    /**
     * Delegates to the query service; this class adds no filtering of its own.
     */
    public DynamicObject[] queryTplByFillTask(long fillTaskId) {
        return this.reportQueryService.queryReportByFillTask(fillTaskId);
    }


    /**
     * Reads only fillarea and repentryid for the reports whose entry id is in the list.
     */
    public DynamicObject[] queryByRepEntryIds(List<Long> rptEntryIds) {
        QFilter repEntryQfilter = new QFilter("repentryid", QCP.in, rptEntryIds);
        return this.query("fillarea,repentryid", repEntryQfilter.toArray());
    }

    /**
     * Update the fillarea field when the fill task has modified
     * 当填报任务的填报范围发生变化时，同步更新填报
     * @param fillarea 实际填报范围
     * @param fillTaskId 采集任务id
     * @param repentryid 分录id
     * @param rptTplNumber 报表模板编码
     */
    public void updateFillAreaWhenFillTask(String fillarea, Long fillTaskId, Long repentryid, String rptTplNumber){
        // The report is identified by task, entry id and template number together. When nothing
        // matches, the method returns without writing anything.
        DynamicObject report = queryOne("id,fillarea", new QFilter("filltask","=", fillTaskId)
        .and("repentryid","=",repentryid).and("rpttpl.number", QCP.equals, rptTplNumber));
        if(HRObjectUtils.isEmpty(report)){
            return;
        }
        // Skips the write when the stored fill area already equals the new one, which avoids
        // needless updates.
        if(fillarea.equals(report.getString("fillarea"))){
            return;
        }
        report.set("fillarea",fillarea);
        updateOne(report);
    }

    /**
     * Filters on the collecttask field, not on filltask. Status B becomes D and any other status
     * becomes C, so "B" maps to "D" while "A" or a null status maps to "C".
     */
    public void updateReportStatusToFinish(List<Long> fillTaskIds) {
        DynamicObject[] reports = this.loadDynamicObjectArray(new QFilter[]{new QFilter("collecttask", QCP.in, fillTaskIds
        )});
        Arrays.asList(reports).forEach(report -> {
            if (HRStringUtils.equals("B", report.getString("reportstatus"))) {
                report.set("reportstatus", "D");
            } else {
                report.set("reportstatus", "C");
            }

        });
        this.update(reports);
    }

    /**
     * Sets every report whose collecttask is in the list to status C, whatever its current status.
     */
    public void updateReportStatusToStop(List<Long> fillTaskIds) {
        DynamicObject[] reports = this.loadDynamicObjectArray(new QFilter[]{new QFilter("collecttask", QCP.in, fillTaskIds
        )});
        Arrays.asList(reports).forEach(report -> report.set("reportstatus", "C"));
        this.update(reports);
    }

    /**
     * The nested holder class builds the instance the first time ins() is called.
     */
    public static ReportService ins() {
        return ReportService.Instance.INSTANCE;
    }

    /**
     * 根据填报单位、年度、报表模板和所属周期查询报表及其对应的任务
     * @param allDisUnits  分发单位集合
     * @param years 待填报年度集合
     * @param rptTplIds  需要查询的报表模版id
     * @param belongPeriods 所属周期id集合
     * @return pair(left = 报表， right = 报表对应的填报任务)
     */
    public List<Pair<DynamicObject,DynamicObject>> queryByFillUnits(Collection<Long> allDisUnits,
                                                               Set<String> years,
                                                               Set<Long> rptTplIds,
                                                               Set<Long> belongPeriods) {
        // All four conditions must hold together, so an empty collection in any of them matches no
        // reports.
        QFilter[] qFilters = new QFilter[]{
                // 报表的执行单位属于分发单位集合
                new QFilter("exeunit", QCP.in, allDisUnits),
                // 报表年度属于 years
                new QFilter("year", QCP.in, years),
                // 需要查询的报表模板id
                new QFilter("rpttpl", QCP.in, rptTplIds),
                // 报表要属于这个周期
                new QFilter("belongperiod", QCP.in, belongPeriods),
        };

        DynamicObject[] reports = this.query("id,name,number,rpttpl,reportclassify,exeunit,filltask,year,periodtype,belongperiod"
                + ",datastarttime,dataendtime,disunit", qFilters);

        // 查询报表对应的任务
        List<Long> fillTaskIds = Arrays.stream(reports).map(rep -> rep.getLong("filltask")).collect(Collectors.toList());
        // Fill tasks are loaded with only the taskstatus field, for the status check below.
        DynamicObject[] fillTasks = FillTaskService.ins().getFillTasks(fillTaskIds, "taskstatus");

        // 任务id映射到任务动态对象上
        Map<Long, DynamicObject> idMapFillTask = Arrays.stream(fillTasks).collect(Collectors.toMap(ft -> ft.getLong("id"),
                ft -> ft,(k, v) -> v));

        // The list is sized for the worst case in which no report is skipped.
        final List<Pair<DynamicObject, DynamicObject>> result = Lists.newArrayListWithExpectedSize(reports.length);

        for (DynamicObject report : reports) {
            long fillTaskId = report.getLong("filltask");

            // 跳过没有任务或任务状态为D的报表
            DynamicObject fillTask = idMapFillTask.get(fillTaskId);
            // Reports whose fill task was not returned are dropped.
            if (HRObjectUtils.isEmpty(fillTask)) {
                continue;
            }

            String taskStatus = fillTask.getString("taskstatus");
            if (HRStringUtils.equals(taskStatus, "D")) {
                continue;
            }

            result.add(Pair.of(report, fillTask));
        }

        return result;
    }



    /**
     * Returns the distinct fill tasks loaded for the template reports, but only those whose status
     * is E. Reports are used only to collect the task ids.
     */
    public List<DynamicObject> queryBeRunByRptTpl(List<Long> rptTplIds) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter("rpttpl", QCP.in, rptTplIds),
        };
        DynamicObject[] reports = query("filltask", qFilters);
        List<Long> fillTaskIds = Arrays.stream(reports).map(rep -> rep.getLong("filltask")).collect(Collectors.toList());
        DynamicObject[] fillTasks = FillTaskService.ins().getFillTasks(fillTaskIds, "taskstatus");
        List<DynamicObject> fillList = Arrays.stream(fillTasks).collect(Collectors.toList());
        // 仅保留状态为E的任务
        fillList.removeIf(ft -> !"E".equals(ft.getString("taskstatus")));
        return fillList;
    }

    /**
     * Binds every helper call of this class to the soehrr_report entity.
     */
    public ReportService() {
        super("soehrr_report");
    }

    private static class Instance {
        private static final ReportService INSTANCE = new ReportService();
    }

}
