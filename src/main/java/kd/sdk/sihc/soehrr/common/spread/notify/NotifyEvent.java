package kd.sdk.sihc.soehrr.common.spread.notify;

/**
 * 通知事件
 * What a spread event hands its listeners: the source (the SheetManager of the spread) and the
 * event's parameter (a SpreadSelector for a selection, a Cell for an edited cell, the posted data
 * for an update). A listener may cancel the event, so the default handling is skipped.
 */
public class NotifyEvent {

    private final Object source;

    private final Object param;

    private boolean cancel;

    public NotifyEvent(Object source, Object param) {
        this.source = source;
        this.param = param;
    }

    public Object getSource() {
        return source;
    }

    public Object getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
