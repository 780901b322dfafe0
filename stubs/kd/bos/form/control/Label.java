// Stand-in for the platform's label control (host program, not rebuilt): the text the client shows.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
