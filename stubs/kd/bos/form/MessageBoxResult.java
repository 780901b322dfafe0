// Stand-in for the platform's message box results (host program, not rebuilt).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
