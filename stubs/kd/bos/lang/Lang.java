// Stand-in for the platform's current language (host program, not rebuilt): the stand-in's one language.
package kd.bos.lang;

public class Lang {
    private static final Lang CURRENT = new Lang("zh_CN");

    private final String code;

    private Lang(String code) {
        this.code = code;
    }

    public static Lang get() {
        return CURRENT;
    }

    @Override
    public String toString() {
        return code;
    }
}
