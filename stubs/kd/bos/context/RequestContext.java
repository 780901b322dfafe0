// Stand-in for the platform's request context (host program, not rebuilt): the current user of this process.
// The console's "user" command and tests switch it; the users are those of stubs/permission/grants.json.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    public static final long DEFAULT_USER = 100_000_000_001L;

    private static final RequestContext CURRENT = new RequestContext();

    private final String traceId = java.util.UUID.randomUUID().toString();
    private long currUserId = DEFAULT_USER;

    public static RequestContext get() {
        return CURRENT;
    }

    /** The context of the current request: the stand-in has one per process. */
    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** The id that ties log lines of one request together. */
    public String getTraceId() {
        return traceId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long userId) {
        this.currUserId = userId;
    }

    /** The id of the client's current request: new for each call here. */
    public String getRequestId() {
        return UUID.randomUUID().toString();
    }
}
