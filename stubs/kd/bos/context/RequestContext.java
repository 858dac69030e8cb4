// Stand-in for the platform's kd.bos.context.RequestContext: one process-wide context (present on every thread).
package kd.bos.context;

import java.io.Serializable;

/**
 * User id reads property standin.userId (default 1), not a signed-in user.
 */
public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("standin.userId", 1L);
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getUserName() {
        return "standin";
    }

    public String getTraceId() {
        return "trace-" + Thread.currentThread().getId();
    }
}
