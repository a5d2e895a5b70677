/*
 * Finds conflicting data locks by querying bos_datalock through a shared helper. Records must
 * match the entity, the operation key and any of the given object ids, and must belong to someone
 * other than the current user.
 */
package kd.sihc.soehrr.business.domain.lock;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class LockApplicationService {

    private static final HRBaseServiceHelper DATA_LOCK_HELPER = new HRBaseServiceHelper("bos_datalock");

    /**
     * Returns the data locks held by other users on the given objects for the given operation.
     */
    public static DynamicObject[] checkHasMutex(String entityId, List<Object> pkIdLIst, String operateKey){
        List<String> idStrList = new ArrayList<>(10);
        // The ids are turned into strings because the objectid filter is matched against a list of
        // strings. For example, 1001L becomes "1001".
        pkIdLIst.forEach(pkId ->  idStrList.add(String.valueOf(pkId)));
        QFilter operateKeyQFilter = new QFilter("operationkey", "=", operateKey);
        QFilter entityKeyQFilter = new QFilter("entitykey", "=", entityId);
        QFilter objectIdQFilter = new QFilter("objectid", QCP.in, idStrList);
        // Locks held by the current user are left out, so the caller's own locks never count as a
        // conflict. An empty result means no other user holds a matching lock.
        QFilter userQFilter = new QFilter("user.id", QCP.not_equals, UserServiceHelper.getCurrentUserId());
        return DATA_LOCK_HELPER.query("user,client", new QFilter[]{objectIdQFilter, operateKeyQFilter
            , entityKeyQFilter, userQFilter});
    }
}
