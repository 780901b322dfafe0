// Stand-in for the platform's progress listener (host program, not rebuilt; the name is the platform's).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
