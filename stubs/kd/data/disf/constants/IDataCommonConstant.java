// Stand-in for the sibling framework's common constants (outside code, not to be had here): the constants the app
// reads.
package kd.data.disf.constants;

import kd.bos.db.DBRoute;

public interface IDataCommonConstant {
    /** The route of the app's database. */
    DBRoute DBRoute_BDAI = DBRoute.of("bdai");
}
