// Stand-in for the host platform (kd.bos.*): a form plugin; the module only passes it on to callbacks.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
