// Stand-in for the sibling framework's file-service helper (outside code, not to be had here): the local temp
// folder that stands for the platform's file service.
package kd.data.disf.utils;

import org.apache.commons.io.FileUtils;

public class IDataFileServiceUtil {
    public static String getLocalTempFolder() {
        return FileUtils.getTempDirectoryPath();
    }
}
