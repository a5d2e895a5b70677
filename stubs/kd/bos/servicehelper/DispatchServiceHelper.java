/* Stand-in for the host platform. */
/*
 * Calls to services of other applications, answered by small
 * handlers from rows of the in-memory store (kd.bos.orm.DataStore). A call is chosen by
 * (cloud, app, service, method); any other call throws UnsupportedOperationException.
 *
 * Store entities read (tests put rows there):
 * - hrpi_personuserrel {person, user}: the user of a person.
 * - hrpi_employee {person}: the employee of a person (getPersonModelId).
 * - hrpi_percontact {person, phone, busemail, ...}: contact rows of a person (queryEmployeeInfo).
 * - perm_useradminorg {user, adminorg, allorg}: the HR admin orgs a user may work on; a row with
 *   allorg "1"/true grants all of them. Read by the hrcs permission calls.
 *
 * Calls:
 * - hrmp/hrpi/IHRPIPersonService/getUserIdByPersonInfo({"person": [personId, ...]})
 *     -> {"data": {personId: {"person": personId, "user": userId}}}; persons without a user are left out.
 * - hrmp/hrpi/IHRPIPersonService/getPersonModelId() for the current user
 *     -> {"success": true, "data": {"user", "person"[, "employee"]}}, or {"success": false, "message"}.
 * - hrmp/hrpi/IHRPIPersonGenericQueryService/queryEmployeeInfo({"searchType": ["003"],
 *     "identifyIdType": "PERID", "identifyId": ["personId", ...]})
 *     -> {"personId": {"hrpi_percontact": [row as map, ...]}}; search type 003 = hrpi_percontact.
 *     A row as map holds its plain values and "<ref>_id" for each reference (a row, or the raw id
 *     of a stored row); persons without rows are left out.
 * - hrmp/hrcs/IHRCSDataPermissionService/getDataRule(userId, appId, entity, permItem, options)
 *     -> null with all-org permission, else QFilter("id" in the user's admin orgs).
 * - hrmp/hrcs/IHRCSBizDataPermissionService/getUserAdminOrgs(userId, appId, entity, permItem, opOrField, options)
 *     -> AuthorizedOrgResult of the user's admin orgs.
 * - hrmp/hrcs/IHRCSBizDataPermissionService/getEntityDimValue(userId, appId, entity, permItem, field)
 *     -> DimValueResult: all, or the user's admin org ids as strings.
 * appId, entity, permission item, operation/field and options are not narrowed further.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.Values;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

public class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new HashMap<>();
    /** searchType code of queryEmployeeInfo -> entity read for it */
    private static final Map<String, String> SEARCH_TYPES = new HashMap<>();

    static {
        HANDLERS.put("hrmp/hrpi/IHRPIPersonService/getUserIdByPersonInfo", DispatchServiceHelper::getUserIdByPersonInfo);
        HANDLERS.put("hrmp/hrpi/IHRPIPersonService/getPersonModelId", DispatchServiceHelper::getPersonModelId);
        HANDLERS.put("hrmp/hrpi/IHRPIPersonGenericQueryService/queryEmployeeInfo", DispatchServiceHelper::queryEmployeeInfo);
        HANDLERS.put("hrmp/hrcs/IHRCSDataPermissionService/getDataRule", DispatchServiceHelper::getDataRule);
        HANDLERS.put("hrmp/hrcs/IHRCSBizDataPermissionService/getUserAdminOrgs", DispatchServiceHelper::getUserAdminOrgs);
        HANDLERS.put("hrmp/hrcs/IHRCSBizDataPermissionService/getEntityDimValue", DispatchServiceHelper::getEntityDimValue);
        SEARCH_TYPES.put("003", "hrpi_percontact");
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName + "/" + methodName;
        Function<Object[], Object> handler = HANDLERS.get(key);
        if (handler == null) {
            throw new UnsupportedOperationException("no stand-in for the service call " + key);
        }
        return handler.apply(params == null ? new Object[0] : params);
    }

    private static Object getUserIdByPersonInfo(Object[] params) {
        Map<?, ?> idMaps = (Map<?, ?>) params[0];
        for (Object idType : idMaps.keySet()) {
            if (!"person".equals(idType)) {
                throw new UnsupportedOperationException("getUserIdByPersonInfo by " + idType);
            }
        }
        Map<Long, Map<String, Long>> data = new LinkedHashMap<>();
        Collection<?> personIds = (Collection<?>) idMaps.get("person");
        if (personIds != null && !personIds.isEmpty()) {
            for (DynamicObject rel : DataStore.find("hrpi_personuserrel", new QFilter("person", "in", personIds).toArray())) {
                long personId = rel.getLong("person_id");
                if (!data.containsKey(personId)) {
                    Map<String, Long> ids = new HashMap<>();
                    ids.put("person", personId);
                    ids.put("user", rel.getLong("user_id"));
                    data.put(personId, ids);
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }

    private static Object getPersonModelId(Object[] params) {
        long userId = RequestContext.get().getCurrUserId();
        Map<String, Object> result = new HashMap<>();
        List<DynamicObject> rels = DataStore.find("hrpi_personuserrel", new QFilter("user", "=", userId).toArray());
        if (rels.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", "no person for user " + userId);
            return result;
        }
        long personId = rels.get(0).getLong("person_id");
        Map<String, Object> data = new HashMap<>();
        data.put("user", userId);
        data.put("person", personId);
        List<DynamicObject> employees = DataStore.find("hrpi_employee", new QFilter("person", "=", personId).toArray());
        if (!employees.isEmpty()) {
            data.put("employee", Values.toLong(employees.get(0).getPkValue()));
        }
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    private static Object queryEmployeeInfo(Object[] params) {
        Map<?, ?> param = (Map<?, ?>) params[0];
        Object idType = param.get("identifyIdType");
        if (!"PERID".equals(idType)) {
            throw new UnsupportedOperationException("queryEmployeeInfo by " + idType);
        }
        List<String> entities = new ArrayList<>();
        for (Object searchType : (Collection<?>) param.get("searchType")) {
            String entity = SEARCH_TYPES.get(String.valueOf(searchType));
            if (entity == null) {
                throw new UnsupportedOperationException("queryEmployeeInfo search type " + searchType);
            }
            entities.add(entity);
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Object personId : (Collection<?>) param.get("identifyId")) {
            if (personId == null) {
                continue;
            }
            Map<String, Object> info = new LinkedHashMap<>();
            for (String entity : entities) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : DataStore.find(entity, new QFilter("person", "=", personId).toArray())) {
                    rows.add(toMap(row));
                }
                if (!rows.isEmpty()) {
                    info.put(entity, rows);
                }
            }
            if (!info.isEmpty()) {
                result.put(String.valueOf(personId), info);
            }
        }
        return result;
    }

    private static Object getDataRule(Object[] params) {
        AuthorizedOrgResult orgs = adminOrgs(params[0]);
        return orgs.isHasAllOrgPerm() ? null : new QFilter("id", "in", orgs.getHasPermOrgs());
    }

    private static Object getUserAdminOrgs(Object[] params) {
        return adminOrgs(params[0]);
    }

    private static Object getEntityDimValue(Object[] params) {
        AuthorizedOrgResult orgs = adminOrgs(params[0]);
        Set<String> ids = new LinkedHashSet<>();
        for (Long orgId : orgs.getHasPermOrgs()) {
            ids.add(String.valueOf(orgId));
        }
        return new DimValueResult(orgs.isHasAllOrgPerm(), ids);
    }

    /** The admin orgs of a user from perm_useradminorg. */
    private static AuthorizedOrgResult adminOrgs(Object userId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : DataStore.find("perm_useradminorg", new QFilter("user", "=", userId).toArray())) {
            if (row.getBoolean("allorg")) {
                return new AuthorizedOrgResult(true, new ArrayList<Long>());
            }
            long orgId = row.getLong("adminorg_id");
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return new AuthorizedOrgResult(false, orgIds);
    }

    /** Plain values of a row; a reference (a row, or a raw id of a stored row) as "<name>_id"; entries left out. */
    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : row.properties()) {
            Object v = row.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            boolean reference = v instanceof DynamicObject || (!"id".equals(name) && v instanceof Long && DataStore.findById(v) != null);
            if (reference) {
                map.put(name + "_id", Values.idOf(v));
            } else {
                map.put(name, v);
            }
        }
        return map;
    }
}
