// Stand-in for the platform's CacheHint (host program, not rebuilt): how a DataSet is cached; the stand-in keeps
// every cached DataSet in memory, so there is only the default.
package kd.bos.algo;

public class CacheHint {
    private static final CacheHint DEFAULT = new CacheHint();

    public static CacheHint getDefault() {
        return DEFAULT;
    }
}
