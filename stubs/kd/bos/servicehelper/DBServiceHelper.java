// Stand-in for the platform's database service (host program, not rebuilt): new ids for a table from the id
// service (unique in the process, whatever the table).
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }
}
