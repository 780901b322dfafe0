// Stand-in for the platform's form plug-in type (host program, not rebuilt).
package kd.bos.form.plugin;

public interface IFormPlugin {
}
