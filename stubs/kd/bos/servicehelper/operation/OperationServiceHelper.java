/* Stand-in for the host platform. */
/*
 * Runs an operation on data objects. The operations "save" and
 * "publish" store each object in the in-memory store (new objects and entry rows get ids, set on
 * the given objects too). An object whose "number" is already used by another row of the entity
 * (or by an earlier object of the same call) is refused with an error and not stored; the others
 * are stored and their pk ids returned. Other operations throw UnsupportedOperationException.
 * The option variables (e.g. skipCheckDataPermission) change nothing here.
 * A number shown before saving (CodeRuleServiceHelper.readNumber) is taken from the entity's code
 * rule when the object is stored, so the next object gets the next number.
 * "publish" of a collect task (soehrr_collecttask) also hands it out, as the application's publish
 * operation does: see handOut.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.Values;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.application.report.FillTaskApplicationService;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        if (!"save".equals(operationKey) && !"publish".equals(operationKey)) {
            throw new UnsupportedOperationException("no stand-in for operation " + operationKey + " of " + entityNumber);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        OperationResult result = new OperationResult();
        Set<String> numbers = new HashSet<>();
        for (DynamicObject dataEntity : dataEntities) {
            String number = dataEntity.containsProperty("number") ? dataEntity.getString("number") : null;
            if (number != null && !number.isEmpty() && (!numbers.add(number) || numberUsed(entityNumber, dataEntity, number))) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("number " + number + " already exists"));
                continue;
            }
            if (number != null && CodeRuleServiceHelper.isExist(entityNumber, dataEntity, null)
                    && number.equals(CodeRuleServiceHelper.readNumber(entityNumber, dataEntity, null))) {
                CodeRuleServiceHelper.getNumber(entityNumber, dataEntity, null);
            }
            result.getSuccessPkIds().add(helper.saveOne(dataEntity));
            if ("publish".equals(operationKey) && "soehrr_collecttask".equals(entityNumber)) {
                handOut(dataEntity);
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        result.setMessage(result.isSuccess() ? operationKey + " done"
                : operationKey + " failed: " + result.getAllErrorOrValidateInfo());
        return result;
    }

    /**
     * Creates one fill task (soehrr_filltask: solution = collect task id, exeunit, taskstatus E,
     * billstatus A, with the task's name, org, disunit, start and end time) per execution unit
     * that fills a template (a fill unit of a taskfillobjs row), built as the module's
     * FillTaskApplicationService.updateFillTask expects from its caller; that call gives the fill
     * tasks their ids and workbooks and saves one report per template and unit, then the fill
     * tasks are saved.
     */
    private static void handOut(DynamicObject collectTask) {
        Set<Long> fillUnitIds = new HashSet<>();
        for (DynamicObject fillObj : collectTask.getDynamicObjectCollection("taskfillobjs")) {
            for (DynamicObject fillUnit : fillObj.getDynamicObjectCollection("fillunits")) {
                fillUnitIds.add(fillUnit.getLong("fbasedataid_id"));
            }
        }
        HRBaseServiceHelper fillTaskHelper = new HRBaseServiceHelper("soehrr_filltask");
        List<DynamicObject> fillTasks = new ArrayList<>();
        for (DynamicObject exeUnit : collectTask.getDynamicObjectCollection("exeunits")) {
            if (!fillUnitIds.remove(exeUnit.getLong("fbasedataid_id"))) {
                continue;
            }
            DynamicObject fillTask = fillTaskHelper.generateEmptyDynamicObject();
            fillTask.set("name", collectTask.getString("name"));
            fillTask.set("solution", collectTask.getLong("id"));
            fillTask.set("exeunit", exeUnit.getDynamicObject("fbasedataid"));
            fillTask.set("org", collectTask.getDynamicObject("org"));
            fillTask.set("disunit", collectTask.getDynamicObject("disunit"));
            fillTask.set("starttime", collectTask.getDate("starttime"));
            fillTask.set("endtime", collectTask.getDate("endtime"));
            fillTask.set("taskstatus", "E");
            fillTask.set("billstatus", "A");
            fillTasks.add(fillTask);
        }
        FillTaskApplicationService.updateFillTask(new DynamicObject[]{collectTask}, fillTasks);
        fillTaskHelper.save(fillTasks.toArray(new DynamicObject[0]));
    }

    private static boolean numberUsed(String entityNumber, DynamicObject dataEntity, String number) {
        Object id = Values.idOf(dataEntity.getPkValue());
        for (DynamicObject row : DataStore.rows(entityNumber)) {
            if (number.equals(row.getString("number")) && !Objects.equals(id, Values.idOf(row.getPkValue()))) {
                return true;
            }
        }
        return false;
    }
}
