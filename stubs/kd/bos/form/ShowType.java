// Stand-in for the platform's show types (host program, not rebuilt).
package kd.bos.form;

public enum ShowType {
    Modal, InContainer, MainNewTabPage
}
