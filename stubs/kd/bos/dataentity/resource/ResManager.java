// Stand-in for the platform's ResManager (host program, not rebuilt): no language packs, the text comes back as given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
