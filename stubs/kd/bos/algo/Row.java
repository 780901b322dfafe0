// Stand-in for the platform's Row (host program, not rebuilt): one row of a DataSet, columns by position or name.
package kd.bos.algo;

import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    Long getLong(int index);

    Long getLong(String field);

    Date getDate(String field);

    int size();
}
