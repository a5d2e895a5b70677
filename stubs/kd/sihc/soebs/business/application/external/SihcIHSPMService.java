/* Replacement for the sibling module: the current user's person, through the HR person service (see DispatchServiceHelper). */
package kd.sihc.soebs.business.application.external;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class SihcIHSPMService {

    /** {"success": Boolean, "data": {"person": Long, ...}} for the current user. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getPersonModelId() {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                "getPersonModelId", new Object[0]);
    }
}
