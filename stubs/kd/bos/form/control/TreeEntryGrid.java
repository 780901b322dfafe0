// Stand-in for the platform's tree entry grid (host program, not rebuilt): an entry grid whose rows form a tree by
// their parent column; the client shows it collapsed or expanded.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
