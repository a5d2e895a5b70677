/* Stand-in for the host platform (HR base layer): calls to HR master-data services, answered by DispatchServiceHelper's handlers. */
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }

    /** A service of the HR master-data cloud ("hrmp"). */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        return invokeBizService("hrmp", appId, serviceName, methodName, params);
    }
}
