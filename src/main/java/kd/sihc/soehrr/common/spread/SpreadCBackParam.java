package kd.sihc.soehrr.common.spread;

/**
 * A request sent back by the spread control: the name of the method to run and its parameter as
 * the client sent it (a map, a list or a string, depending on the method).
 */
public class SpreadCBackParam {

    private final String methodName;

    private final Object spreadParam;

    public SpreadCBackParam(String methodName, Object spreadParam) {
        this.methodName = methodName;
        this.spreadParam = spreadParam;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object getSpreadParam() {
        return spreadParam;
    }
}
