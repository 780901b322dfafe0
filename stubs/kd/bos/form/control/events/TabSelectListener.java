// Stand-in for the platform's tab-select listener (host program, not rebuilt).
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
