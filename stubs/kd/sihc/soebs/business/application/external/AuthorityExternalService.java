/* Replacement for the sibling module: a user's admin-org scope for an F7 field, through the HR permission service (see DispatchServiceHelper). */
package kd.sihc.soebs.business.application.external;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class AuthorityExternalService {

    /** params: userId, appId, form id, permission item, field key, options. */
    public static AuthorizedOrgResult getUserAdminOrgsF7(Object[] params) {
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getUserAdminOrgs", params);
    }
}
