/*
 * Looks up soehrr_report records that belong to fill tasks, optionally narrowed to the report
 * whose template number equals the active spreadsheet sheet name. It returns id, template, year
 * and period, and it returns null instead of querying when an input is missing.
 */
package kd.sihc.soehrr.business.domain.report;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class ReportQueryService {

    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_report");


    /**
     * Query the report of the given fill task whose report template number is the active sheet name
     *
     * @param fillTaskId    collect fill task id
     * @param activeSheetName  active sheet name
     * @return report
     */
    public DynamicObject getRptTplByFillTask(Long fillTaskId, String activeSheetName) {
        // A null or zero task id, or an empty sheet name, short-circuits to null, so callers must
        // null-check the result. For example, fillTaskId 0 with sheet "A1" returns null without
        // any query.
        if (Objects.isNull(fillTaskId) || fillTaskId == 0 || HRStringUtils.isEmpty(activeSheetName)) {
            return null;
        }
        return hrBaseServiceHelper.queryOne("id,rpttpl,year,belongperiod", new QFilter("filltask", QCP.equals, fillTaskId)
                .and("rpttpl.number", QCP.equals, activeSheetName).toArray());
    }


    /**
     * Same as the single-task lookup, but it matches any of the given fill task ids and still
     * returns at most one report. An empty id list returns null.
     */
    public DynamicObject getRptTplByFillTasks(List<Long> fillTaskIds, String activeSheetName) {
        if (fillTaskIds.isEmpty() || HRStringUtils.isEmpty(activeSheetName)) {
            return null;
        }
        return hrBaseServiceHelper.queryOne("id,rpttpl,year,belongperiod", new QFilter("filltask", QCP.in, fillTaskIds)
                .and("rpttpl.number", QCP.equals, activeSheetName).toArray());
    }


    /**
     * This overload returns every report of one fill task, not only the one for a sheet. A null or
     * zero id yields null rather than an empty array.
     */
    public DynamicObject[] getRptTplByFillTasks(Long fillTaskId) {
        if (Objects.isNull(fillTaskId) || fillTaskId == 0) {
            return null;
        }
        return hrBaseServiceHelper.query("id,rpttpl,year,belongperiod", new QFilter("filltask", QCP.equals, fillTaskId
        ).toArray());
    }

}
