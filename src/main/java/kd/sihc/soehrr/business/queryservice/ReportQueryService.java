/*
 * Reads report records of the soehrr_report entity, always with the same field list REPORTFIELDS.
 * The fill task lookups build an equality or in filter on filltask, while query accepts any
 * filters the caller builds. All three therefore return objects with the same loaded fields.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReportQueryService {
    private static final Log LOGGER = LogFactory.getLog(ReportQueryService.class);
    /**
     * 查询报表界面基础数据
     */
    private static final HRBaseServiceHelper reportHelper = new HRBaseServiceHelper("soehrr_report");

    /**
     * Shared field list; a property not named here is not loaded by any query in this class.
     */
    private static final String REPORTFIELDS = "id,name,number,rpttpl,reportclassify,exeunit,filltask,"
            + "year,periodtype,belongperiod,datastarttime,dataendtime,json,json_tag,hisversion,fillarea,repentryid,"
            + "disunit";

    /**
     * 根据填报任务查询报表基础信息
     */
    public DynamicObject[] queryReportByFillTask(long fillTaskId) {
        // Returns every report whose filltask equals the given id, as an array that is empty
        // rather than null when the helper finds none.
        return reportHelper.query(REPORTFIELDS, new QFilter[]{new QFilter("filltask", "=", fillTaskId)});
    }

    /**
     * 根据填报任查询报表基础信息
     */
    public DynamicObject[] queryReportByFillTasks(List<Long> fillTaskIds) {
        return reportHelper.query(REPORTFIELDS, new QFilter[]{new QFilter("filltask", "in", fillTaskIds)});
    }

    /**
     * Callers pass their own filters but cannot change the loaded fields.
     */
    public DynamicObject[] query(QFilter[] filters){
        return reportHelper.query(REPORTFIELDS,filters);
    }

}
