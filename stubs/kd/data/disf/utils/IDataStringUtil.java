// Stand-in for the sibling framework's string helper (outside code, not to be had here): the members the app calls.
package kd.data.disf.utils;

import org.apache.commons.lang3.StringUtils;

public class IDataStringUtil {
    /** The indent of a tree row at this level: one full-width space (U+3000) per level. */
    public static String getFullSpace(int level) {
        return StringUtils.repeat('\u3000', level);
    }

    public static String arrayToString(String[] arr, String sep) {
        return StringUtils.join(arr, sep);
    }
}
