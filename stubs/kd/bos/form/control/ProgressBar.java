// Stand-in for the platform's progress bar (host program, not rebuilt): its percent and running flag; while it runs,
// each tick of the client (the view's progressTick) asks the listeners for the new percent.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** One tick of the client while the bar runs. */
    public void tick() {
        if (!running) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this, percent);
        new ArrayList<>(listeners).forEach(l -> l.onProgress(evt));
        percent = evt.getProgress();
    }
}
