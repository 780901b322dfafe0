// Stand-in for the sibling framework's cache helper (outside code, not to be had here).
package kd.data.disf.cache;

public class IDataCacheHelper {
    public static DistributeCache getDistributeCache(IDataCacheModule module) {
        return DistributeCache.getCache(module);
    }
}
