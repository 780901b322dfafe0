// Stand-in for the sibling framework's distributed cache (outside code, not to be had here): one region per
// module, shared by every thread of the process, values kept as text, with an optional lifetime in seconds.
package kd.data.disf.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {
    private static final Map<IDataCacheModule, DistributeCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Entry> values = new ConcurrentHashMap<>();

    private static final class Entry {
        final String value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = String.valueOf(value);
            this.expiresAt = expiresAt;
        }
    }

    public static DistributeCache getCache(IDataCacheModule module) {
        return REGIONS.computeIfAbsent(module, m -> new DistributeCache());
    }

    /** The value, or null when it is absent or its lifetime is over. */
    public String get(String key) {
        Entry entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt < System.currentTimeMillis()) {
            values.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void put(String key, Object value) {
        values.put(key, new Entry(value, Long.MAX_VALUE));
    }

    public void put(String key, Object value, int ttlSeconds) {
        values.put(key, new Entry(value, System.currentTimeMillis() + ttlSeconds * 1000L));
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** Forgets every region: a new process. */
    public static void clearAll() {
        REGIONS.values().forEach(c -> c.values.clear());
    }
}
