/* Stand-in for the host platform: user look-ups. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    /** The user of the current request context. */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
