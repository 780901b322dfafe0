// Stand-in for the platform's QFilter operators (host program, not rebuilt).
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
