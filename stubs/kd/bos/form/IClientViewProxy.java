// Stand-in for the host platform (kd.bos.*): the channel through which server code calls client controls.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
