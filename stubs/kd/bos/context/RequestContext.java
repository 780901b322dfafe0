// Stand-in for the platform's request context (host program, not rebuilt): the current user of this process.
// The console's "user" command and tests switch it; the users are those of stubs/permission/grants.json.
package kd.bos.context;

public class RequestContext {
    public static final long DEFAULT_USER = 100_000_000_001L;

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = DEFAULT_USER;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long userId) {
        this.currUserId = userId;
    }
}
