// Stand-in for the platform's database routes (host program, not rebuilt): the name of a database; the stand-in
// has one store, so every route reaches it.
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
