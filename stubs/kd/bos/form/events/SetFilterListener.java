// Stand-in for the platform's list set-filter listener (host program, not rebuilt).
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
