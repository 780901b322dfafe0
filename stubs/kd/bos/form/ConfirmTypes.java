// Stand-in for the platform's confirm types (host program, not rebuilt).
package kd.bos.form;

public enum ConfirmTypes {
    Default, Wait
}
