// Stand-in for the platform's message box types (host program, not rebuilt).
package kd.bos.form;

public enum MessageTypes {
    Default
}
