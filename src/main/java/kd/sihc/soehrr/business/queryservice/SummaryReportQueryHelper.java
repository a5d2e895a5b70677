/*
 * Reads summary report records of the soehrr_sumreports entity through one shared helper. It
 * returns either every report of a collect task or a single report by id with its recordjson_tag
 * and trepcontent_tag contents.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SummaryReportQueryHelper {
    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_sumreports");

    /**
     * 根据汇总任务Id，查询汇总报表
     * @param collectTaskId 汇总任务Id
     */
    public DynamicObject[] querySummaryReportByCollectTask(Long collectTaskId) {
        // Only id and importreportdata are loaded for each report whose collecttask matches.
        return hrBaseServiceHelper.query("id,importreportdata", new QFilter("collecttask","=",collectTaskId).toArray());
    }

    /**
     * 根据汇总报表Id，查询汇总报表
     * @param id 汇总报表Id
     */
    public DynamicObject querySumReportsById(Long id) {
        return hrBaseServiceHelper.queryOne("id,recordjson_tag,trepcontent_tag",id);
    }

    /**
     * 根据汇总报表Id，查询汇总报表
     * @param id 汇总报表Id
     */
    public DynamicObject querySumReportsBillStatusById(Long id) {
        // Same as querySumReportsById, plus billstatus.
        return hrBaseServiceHelper.queryOne("id,billstatus,recordjson_tag,trepcontent_tag",id);
    }
}
