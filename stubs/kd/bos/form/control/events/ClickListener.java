// Stand-in for the platform's click listener (host program, not rebuilt): what buttons and field buttons call.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void beforeClick(BeforeClickEvent evt);

    void click(EventObject evt);
}
