// Stand-in for the platform's search box (host program, not rebuilt): the listeners that get the text the user
// enters.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** What the user's Enter in the box does. */
    public void enter(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        new ArrayList<>(listeners).forEach(l -> l.search(e));
    }

    /** The listeners registered on a later request replace these. */
    public void listenAs(Search later) {
        listeners = later.listeners;
    }
}
