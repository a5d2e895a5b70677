/*
 * Resolves the current user's administrative organization scope in the soehrr application. It
 * reads the user id from the request context and the application id from app metadata, then passes
 * both with the bill number to a remote hrcs data-permission service. One method returns a query
 * filter for F7 selection; the other returns an authorized-org result for lists.
 */
package kd.sihc.soehrr.business.application.report;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class CollectTaskApplicationService {

    /**
     * 获取用户管理范围, F7使用
     * @param billNumber
     */
    public QFilter getUserAdminOrgsF74View(String billNumber) {
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("soehrr").getId();
        return (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", new Object[]{currUserId, appId, billNumber, "47150e89000000ac", null});
    }


    /**
     * 获取用户管理范围,列表使用
     * @param billNumber
     * @param oprationNumber
     */
    public AuthorizedOrgResult getUserAdminOrgs(String billNumber, String oprationNumber) {
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("soehrr").getId();
        // Unlike the F7 variant, this call goes to the business data-permission service and also
        // passes the operation number and an empty map as its last arguments.
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgs",
                new Object[]{currUserId, appId, billNumber, "47150e89000000ac", oprationNumber, new HashMap<>(16)});
    }
}
