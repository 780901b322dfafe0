// Stand-in for the platform's search listener (host program, not rebuilt).
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
