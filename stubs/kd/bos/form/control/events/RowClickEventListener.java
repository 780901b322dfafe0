// Stand-in for the platform's entry row click listener (host program, not rebuilt).
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
