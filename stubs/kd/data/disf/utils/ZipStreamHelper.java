// Stand-in for the sibling framework's zip helper (outside code, not to be had here): copies a stream into a zip
// entry through commons-io.
package kd.data.disf.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class ZipStreamHelper {
    /** Writes in as the entry entryName; returns the bytes read. */
    public static long compressInputStream(InputStream in, ZipOutputStream zos, String entryName, boolean closeEntry,
                                           byte[] buf) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        long read = IOUtils.copyLarge(in, zos, buf);
        if (closeEntry) {
            zos.closeEntry();
        }
        return read;
    }
}
