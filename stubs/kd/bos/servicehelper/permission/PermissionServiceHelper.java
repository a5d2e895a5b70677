/* Stand-in for the host platform. */
/*
 * Business-org permissions, read from store rows of
 * "perm_userorg" {user, org, allorg}. A row with allorg "1"/true grants every org.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    /** The orgs the user holds permissions in. The flag (narrowing to business units) is not modelled. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean bizOrgOnly) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : DataStore.find("perm_userorg", new QFilter("user", "=", userId).toArray())) {
            if (row.getBoolean("allorg")) {
                return new HasPermOrgResult(true, new ArrayList<Long>());
            }
            long orgId = row.getLong("org_id");
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return new HasPermOrgResult(false, orgIds);
    }
}
