// Stand-in for the platform's search box (host program, not rebuilt): the listeners that get the text the user
// enters, as registered on the latest request.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    /** A listener from the same place (the same class) replaces the one added on an earlier request. */
    public void addEnterListener(SearchEnterListener listener) {
        listeners.removeIf(l -> l.getClass() == listener.getClass());
        listeners.add(listener);
    }

    /** What the user's Enter in the box does. */
    public void enter(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        new ArrayList<>(listeners).forEach(l -> l.search(e));
    }
}
