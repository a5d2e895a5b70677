/*
 * Thin wrappers that call person services of the hrpi application in the hrmp cloud through
 * DispatchServiceHelper.invokeBizService, passing the argument through and casting the untyped
 * result to the map shape each method declares.
 */
package kd.sihc.soehrr.business.external.hrmp;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 个人基础服务
 */
public class HrmpExternalService {

    /**
     * 根据人员信息获取用户id
     */
    public static Map<String, Map<Long, Map<String, Long>>> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        return (Map<String, Map<Long, Map<String, Long>>> ) DispatchServiceHelper.invokeBizService("hrmp", "hrpi","IHRPIPersonService","getUserIdByPersonInfo", new Object[]{idMaps});
    }

    /**
     * The cast is unchecked, so a reply of another shape fails only where its entries are used.
     */
    public static Map<String, Map<String, Object>> queryEmployeeInfo(Map<String, Object> param){
        return (Map<String, Map<String, Object>>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi","IHRPIPersonGenericQueryService","queryEmployeeInfo", new Object[]{param});
    }

    public static Map<String, Object> getPersonModelId() {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi","IHRPIPersonService","getPersonModelId", new Object[]{});
    }
}
