/* Stand-in for the host platform (kd.bos.*): one instance per class name, created on first request. */
package kd.bos.dataentity;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance != null) {
            return instance;
        }
        synchronized (SINGLETONS) {
            instance = SINGLETONS.get(className);
            if (instance == null) {
                try {
                    Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
                    constructor.setAccessible(true);
                    instance = constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + className, e);
                }
                SINGLETONS.put(className, instance);
            }
            return instance;
        }
    }
}
