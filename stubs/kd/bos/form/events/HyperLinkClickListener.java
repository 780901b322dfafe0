// Stand-in for the platform's hyperlink listener (host program, not rebuilt).
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
