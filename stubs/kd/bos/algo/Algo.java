// Stand-in for the platform's Algo (host program, not rebuilt): finds and drops cached DataSets by cache id.
package kd.bos.algo;

import kd.bos.host.DataSetCache;

public class Algo {
    /** The cached DataSet with this id, or null when there is none (never cached or removed). */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return DataSetCache.get(cacheId);
    }

    public static void removeCacheDataSet(String cacheId) {
        DataSetCache.remove(cacheId);
    }
}
