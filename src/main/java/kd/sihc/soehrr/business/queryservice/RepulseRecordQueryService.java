/*
 * Loads repulse records of the soehrr_repulserecord entity for a list of collect task ids.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RepulseRecordQueryService {
    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_repulserecord");

    /**
     * 根据采集任务Id，查询采集任务打回记录
     * @param  taskIdList 采集任务Id集合
     * @return 采集任务打回记录
     */
    public static DynamicObject[] getByTaskId(List<Long> taskIdList) {

        // Records link to their task through taskid, not id, so the in-filter matches every record
        // of each listed task.
        QFilter qFilter = new QFilter("taskid", "in", taskIdList);
        return hrBaseServiceHelper.loadDynamicObjectArray(qFilter.toArray());
    }
}
