// Stand-in for the platform's list row click listener (host program, not rebuilt).
package kd.bos.list.events;

public interface ListRowClickListener {
    void listRowClick(ListRowClickEvent evt);
}
