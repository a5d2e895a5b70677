/*
 * Finds fill unit plans of the soehrr_fillunitplan entity for one or more fill units. Each list
 * lookup adds the same fixed conditions, enable equal to 1 and scene equal to A. The
 * classification lookup also requires status C and a matching report classification entry.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FillUnitPalnQueryService {

    private static final HRBaseServiceHelper FILLUNITPLAN_HELPER = new HRBaseServiceHelper("soehrr_fillunitplan");


    /**
     * 查询填报方案
     *
     * @param disunitId 填报单元
     * @return 填报方案
     */
    public DynamicObject[] queryFillUnitPlan(Long disunitId) {
        return FILLUNITPLAN_HELPER
                .loadDynamicObjectArray(new QFilter("disunit", "=", disunitId).and("enable","=","1").and("scene","=","A").toArray());
    }

    /**
     * 查询填报方案
     *
     * @param disunitIds 填报单元
     * @return 填报方案
     */
    public DynamicObject[] queryFillUnitPlan(List<Long> disunitIds) {
        return FILLUNITPLAN_HELPER
                .loadDynamicObjectArray(new QFilter("disunit", "in", disunitIds).and("enable","=","1" ).and("scene","=","A").toArray());
    }

    /**
     * 根据填报单元ID和报表类别查询填报方案
     */
    public DynamicObject[] queryFillUnitPlanByRptcls(Long disunitId, Long rptclsId){
        // reportclassify is matched through its fbasedataid_id subfield, so a plan is returned
        // when one of its classification entries equals rptclsId.
        return FILLUNITPLAN_HELPER.loadDynamicObjectArray(new QFilter("disunit", "=", disunitId).and("reportclassify.fbasedataid_id", "=", rptclsId)
                .and("enable","=","1").and("status","=","C").and("scene","=","A").toArray());
    }

    /**
     * 主键查询填报方案
     */
    public DynamicObject queryOne(Object pk){
       // Primary key lookup with no enable, scene or status conditions.
       return FILLUNITPLAN_HELPER.queryOne(pk);
    }
}
