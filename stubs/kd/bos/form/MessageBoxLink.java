// Stand-in for the platform's link in a message box (host program, not rebuilt): its text replaces #{i} in the message;
// clicking it closes the box with its value as the custom value.
package kd.bos.form;

public class MessageBoxLink {
    private String text;
    private String value;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
