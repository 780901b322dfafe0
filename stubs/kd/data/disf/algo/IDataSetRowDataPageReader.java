// Stand-in for the sibling framework's BI page reader (outside code, not to be had here): turns fact rows, fed one
// at a time, into one page of BI rows.
package kd.data.disf.algo;

import java.util.List;

import kd.bos.algo.Row;

public interface IDataSetRowDataPageReader {
    /**
     * Takes one row into the page. Returns at least the page size only when the page is full and the row was left
     * for the next page; otherwise less.
     */
    int fetchFromDataRow(Row row);

    /** The full page. */
    List<Object[]> getPageValues();

    /** What the page holds, full or not (an empty list when nothing). */
    List<Object[]> flush();
}
