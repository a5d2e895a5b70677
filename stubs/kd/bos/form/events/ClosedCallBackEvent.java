// Stand-in for the host platform (kd.bos.*): raised when a shown form closes, with what it returned.
package kd.bos.form.events;

public class ClosedCallBackEvent {

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(String actionId, Object returnData) {
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }
}
