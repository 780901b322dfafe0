// Stand-in for the platform's CachedDataSet (host program, not rebuilt): rows kept in memory under a cache id.
package kd.bos.algo;

import java.util.List;

public interface CachedDataSet {
    String getCacheId();

    int getRowCount();

    /** Up to count rows from row start (0-based); fewer at the end, none past it. */
    List<Row> getList(int start, int count);
}
