// Stand-in for the platform's DataSet cache (host program, not rebuilt): cached DataSets by id, in memory, one
// registry per process; Algo finds and drops them, AbstractDataSet.cache adds them.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;

public final class DataSetCache {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private DataSetCache() {
    }

    /** Keeps the rows under a fresh id. */
    public static CachedDataSet put(List<Row> rows) {
        Cached cached = new Cached(UUID.randomUUID().toString(), new ArrayList<>(rows));
        CACHE.put(cached.id, cached);
        return cached;
    }

    public static CachedDataSet get(String cacheId) {
        return cacheId == null ? null : CACHE.get(cacheId);
    }

    public static void remove(String cacheId) {
        if (cacheId != null) {
            CACHE.remove(cacheId);
        }
    }

    private static final class Cached implements CachedDataSet {
        private final String id;
        private final List<Row> rows;

        private Cached(String id, List<Row> rows) {
            this.id = id;
            this.rows = rows;
        }

        @Override
        public String getCacheId() {
            return id;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public List<Row> getList(int start, int count) {
            int from = Math.max(0, Math.min(start, rows.size()));
            int to = Math.max(from, Math.min(rows.size(), from + Math.max(0, count)));
            return new ArrayList<>(rows.subList(from, to));
        }
    }
}
