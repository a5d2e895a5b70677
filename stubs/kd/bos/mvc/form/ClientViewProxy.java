// Stand-in for the host platform (kd.bos.*): records every call meant for the client, as (control key, method, arguments).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    /** One recorded call. */
    public static class Call {
        private final String key;
        private final String methodName;
        private final Object[] args;

        public Call(String key, String methodName, Object[] args) {
            this.key = key;
            this.methodName = methodName;
            this.args = args;
        }

        public String getMethodName() {
            return methodName;
        }

        public Object[] getArgs() {
            return args;
        }

        @Override
        public String toString() {
            return key + "." + methodName + Arrays.deepToString(args);
        }
    }

    private final List<Call> calls = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(new Call(key, methodName, args == null ? new Object[0] : args));
    }

    /** Recorded as a call of method "setFieldProperty" with arguments (property, value). */
    public void setFieldProperty(String key, String property, Object value) {
        calls.add(new Call(key, "setFieldProperty", new Object[]{property, value}));
    }

    /** All calls in order. */
    public List<Call> getCalls() {
        return calls;
    }

    /** The calls of one method, in order. */
    public List<Call> getCalls(String methodName) {
        return calls.stream().filter(c -> methodName.equals(c.getMethodName())).collect(Collectors.toList());
    }

    public void clear() {
        calls.clear();
    }
}
