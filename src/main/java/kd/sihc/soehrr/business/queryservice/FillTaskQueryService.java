/*
 * Reads and updates fill task records of the soehrr_filltask entity through the single
 * FILL_TASK_HELPER. Tasks are found by their own ids, by the solution field compared with a
 * collect task id, or by ids narrowed by task status. Callers can load tasks, change them and hand
 * the array back to updateFillTasks for a batch save.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FillTaskQueryService {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * 查询填报任务
     *
     * @param taskId 填报任务主键
     * @return 填报任务对象
     */
    public DynamicObject queryFillTask(Long taskId) {
        return FILL_TASK_HELPER.loadDynamicObject(new QFilter("id", QCP.equals, taskId));
    }

    /**
     * 查询填报任务单据状态
     *
     * @param taskId 填报任务主键
     * @return 单据状态
     */
    public String queryBillStatusByFillTaskId(Object taskId) {
        DynamicObject fillTask = FILL_TASK_HELPER.queryOne("id,billstatus", taskId);
        return fillTask.getString("billstatus");
    }

    /**
     * 查询填报任务
     *
     * @param taskIds 填报任务
     * @return 填报任务对象
     */
    public DynamicObject[] queryFillTasks(Object[] taskIds) {
        // Loads full objects by primary key directly, with no QFilter built.
        return FILL_TASK_HELPER.loadDynamicObjectArray(taskIds);
    }

    /**
     * 批量更新填报任务
     *
     * @param fillTasks 填报任务
     */
    public void updateFillTasks(DynamicObject[] fillTasks) {
        FILL_TASK_HELPER.update(fillTasks);
    }

    /**
     * 查询填报任务在回调的时候需要的字段
     */
    public DynamicObject queryFillTaskWhenCallBack(Long taskId) {
        // Limits the load to id, the bill status and the two tag fields read during the callback.
        return FILL_TASK_HELPER.queryOne("id,billstatus,trepcontent_tag,reportcontent_tag", taskId);

    }

    /**
     * 查询某个采集任务下的所有的填报任务
     */
    public DynamicObject[] queryALlFillTasks(long collectId) {
        // The solution field is compared with the collect task id, so this returns the fill tasks
        // whose solution is that task.
        QFilter qFilter = new QFilter("solution", QCP.equals, collectId);
        return FILL_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    public DynamicObject[] queryALlFillTasksByCollectId(List<Long> collectIdList){
        QFilter qFilter = new QFilter("solution", QCP.in, collectIdList);
        return FILL_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 批量查询代办任务
     * @param idList 代办id
     * @return 代办任务
     */
    public DynamicObject[] queryCertificateById(List<Long> idList, List<String> taskStatus) {
        QFilter qFilter = new QFilter("id", QCP.in, idList);
        // An empty status list adds no status condition, so every task in idList is loaded
        // whatever its status; a non-empty list keeps only tasks whose taskstatus is in it.
        if (taskStatus.size() != 0){
            qFilter.and(new QFilter("taskstatus", QCP.in, taskStatus));
        }
        return FILL_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
    }
}
