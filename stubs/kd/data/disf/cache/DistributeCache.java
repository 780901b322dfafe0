// Stand-in for the sibling framework's distributed cache (outside code, not to be had here): one region per
// module, shared by every thread of the process, values kept as text, with an optional lifetime in seconds.
package kd.data.disf.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {
    private static final Map<IDataCacheModule, DistributeCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, String[]> values = new ConcurrentHashMap<>();

    public static DistributeCache getCache(IDataCacheModule module) {
        return REGIONS.computeIfAbsent(module, m -> new DistributeCache());
    }

    /** The value, or null when it is absent or its lifetime is over. */
    public String get(String key) {
        String[] entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if (entry[1] != null && Long.parseLong(entry[1]) < System.currentTimeMillis()) {
            values.remove(key, entry);
            return null;
        }
        return entry[0];
    }

    public void put(String key, Object value) {
        values.put(key, new String[]{String.valueOf(value), null});
    }

    public void put(String key, Object value, int ttlSeconds) {
        values.put(key, new String[]{String.valueOf(value), String.valueOf(System.currentTimeMillis() + ttlSeconds * 1000L)});
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** Forgets every region: a new process. */
    public static void clearAll() {
        REGIONS.values().forEach(c -> c.values.clear());
    }
}
