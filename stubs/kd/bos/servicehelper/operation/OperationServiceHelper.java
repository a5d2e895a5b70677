/* Stand-in for the host platform. */
/*
 * Runs an operation on data objects. The operations "save" and
 * "publish" store each object in the in-memory store (new objects and entry rows get ids, set on
 * the given objects too). An object whose "number" is already used by another row of the entity
 * (or by an earlier object of the same call) is refused with an error and not stored; the others
 * are stored and their pk ids returned. Other operations throw UnsupportedOperationException.
 * The option variables (e.g. skipCheckDataPermission) change nothing here.
 */
package kd.bos.servicehelper.operation;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.Values;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
            result.getSuccessPkIds().add(helper.saveOne(dataEntity));
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        result.setMessage(result.isSuccess() ? operationKey + " done"
                : operationKey + " failed: " + result.getAllErrorOrValidateInfo());
        return result;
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
