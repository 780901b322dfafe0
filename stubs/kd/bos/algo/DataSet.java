// Stand-in for the platform's DataSet (host program, not rebuilt): a forward cursor over query rows.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {
    boolean hasNext();

    Row next();

    /** True when no row is left; reads ahead without consuming a row. */
    boolean isEmpty();

    /** Keeps the remaining rows in memory under a fresh cache id (see Algo). */
    CachedDataSet cache(CacheHint hint);

    @Override
    void close();
}
