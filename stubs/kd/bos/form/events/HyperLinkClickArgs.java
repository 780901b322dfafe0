// Stand-in for the platform's list hyperlink click arguments (host program, not rebuilt): a click on a list row's
// link, which a list plug-in may cancel.
package kd.bos.form.events;

public class HyperLinkClickArgs extends HyperLinkClickEvent {
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
