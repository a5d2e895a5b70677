/*
 * Reads collect task records of the soehrr_collecttask entity through one shared
 * HRBaseServiceHelper. A task can be read as a partial row with selected fields, as a fully loaded
 * object, or as an array for a list of ids. The status lookup returns null when no record matches
 * the id, so callers must handle a missing task.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;

public class CollectTaskQueryService {
    /**
     * All methods, static or not, share this one helper bound to the soehrr_collecttask entity.
     */
    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_collecttask");
    /**
     * 根据采集任务Id，查询任务
     *
     * @param id 采集任务Id
     * @return 采集任务DY
     */
    public DynamicObject getCollectTask(Long id){
        // Loads only id and name; use getCollectAllPropertyTaskById when other properties are
        // needed.
        return hrBaseServiceHelper.queryOne("id,name",id);
    }

    /**
     * 根据采集任务Id，查询全部属性采集任务
     * @param id 采集任务Id
     * @return 全部属性采集任务
     */
    public DynamicObject getCollectAllPropertyTaskById(Long id){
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
    public String getCollectTaskStatus(Long id){
        DynamicObject collectTask = hrBaseServiceHelper.queryOne("status", id);
        // An empty result means no task has this id, so null is returned instead of calling
        // getString on it.
        if (HRObjectUtils.isEmpty(collectTask)){
            return null;
        }
        return collectTask.getString("status");
    }

    /**
     * 根据采集任务Id，查询采集任务
     * @param  taskId 采集任务Id
     * @return 采集任务
     */
    public static DynamicObject getByTaskId(Long taskId) {

        QFilter qFilter = new QFilter("id", "=", taskId);
        // Same lookup as getCollectAllPropertyTaskById, but static and passing the filter as an
        // array.
        return hrBaseServiceHelper.loadDynamicObject(qFilter.toArray());
    }
}
