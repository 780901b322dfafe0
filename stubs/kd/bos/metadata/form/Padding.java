// Stand-in for the platform's padding metadata (host program, not rebuilt); looks are not part of the stand-in.
package kd.bos.metadata.form;

public class Padding {
    public void setTop(String top) {
    }

    public void setRight(String right) {
    }
}
