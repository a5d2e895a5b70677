/* Stand-in for the host platform: the request context of the current user. */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);
    private long currUserId = 1L;
    private String userName = "admin";
    private String globalSessionId = "session";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
