// Stand-in for the platform's button (host program, not rebuilt).
package kd.bos.form.control;

public class Button extends Control {
}
