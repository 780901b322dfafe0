// Stand-in for the platform's attachment mark event (host program, not rebuilt).
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentMarkEvent extends EventObject {
    private final String description;

    public AttachmentMarkEvent(Object source, String description) {
        super(source);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
