/*
 * Resolves service instances as registered singletons through TypesContainer, either by class name
 * or by a logical name looked up in SERVICE_MAP. An unknown logical name fails with a
 * RuntimeException carrying a localized message.
 */
package kd.sihc.soehrr.business.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);

    public static <T> T getService(Class<T> clazz) {
        return (T) TypesContainer.getOrRegisterSingletonInstance(clazz.getName());
    }

    /**
     * Names absent from SERVICE_MAP throw instead of returning null, so callers never receive a
     * missing service.
     */
    public static <T> T getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            throw new RuntimeException(
                String.format(Locale.ROOT, ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0",
                    "sihc-soehrr-business", new Object[0]), serviceName));
        }
        return (T) TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
