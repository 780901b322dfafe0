// Stand-in for the platform's attachment mark listener (host program, not rebuilt).
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
    void mark(AttachmentMarkEvent evt);
}
