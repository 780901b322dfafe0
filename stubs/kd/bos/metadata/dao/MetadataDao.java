// Stand-in for the platform's metadata store (host program, not rebuilt): whether a form or entity with a number
// exists, among the metadata files and the forms built at run time.
package kd.bos.metadata.dao;

import kd.bos.host.FormMeta;

public class MetadataDao {
    public static boolean checkNumber(String number) {
        return FormMeta.find(number) != null;
    }
}
