package kd.sdk.sihc.soehrr.common.spread.notify;

/**
 * 通知监听器
 * Receives the events of a spread control.
 */
public interface NotifyListener {

    void doNotify(NotifyEvent event);
}
