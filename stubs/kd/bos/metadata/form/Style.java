// Stand-in for the platform's control style metadata (host program, not rebuilt); looks are not part of the stand-in.
package kd.bos.metadata.form;

public class Style {
    public void setPadding(Padding padding) {
    }
}
