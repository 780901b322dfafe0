// Stand-in for the platform's message box options (host program, not rebuilt).
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, None
}
