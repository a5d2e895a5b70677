/*
 * Loads and saves cyclic collect task records of the soehrr_cyccollecttask entity through one
 * static HRBaseServiceHelper shared by the instance and static methods. Lookups filter on id,
 * either singly or with an in-list, and update writes a single object back.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CycleCollectTaskQueryService{

    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_cyccollecttask");
    /**
     * 根据采集任务Id，查询全部属性采集任务
     * @param id 采集任务Id
     * @return 全部属性采集任务
     */
    public DynamicObject getAllPropertyTaskById(Long id){
        QFilter qFilter = new QFilter("id","=",id);
        return hrBaseServiceHelper.loadDynamicObject(qFilter);
    }

    /**
     * 根据采集任务Id，查询采集任务
     * @param  taskIdList 采集任务Id集合
     * @return 采集任务
     */
    public static DynamicObject[] getByTaskId(List<Object> taskIdList) {

        QFilter qFilter = new QFilter("id", "in", taskIdList);
        return hrBaseServiceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 更新
     * @param dynamicObject 循环采集任务
     */
    public void update(DynamicObject dynamicObject) {
        // Persists only the one passed object and makes no lookup here, so the caller supplies the
        // already changed record.
        hrBaseServiceHelper.updateOne(dynamicObject);
    }
}
