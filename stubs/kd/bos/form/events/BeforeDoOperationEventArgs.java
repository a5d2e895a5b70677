// Stand-in for the host platform (kd.bos.*): raised before an operation runs; a handler may cancel it.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {

    private final String operateKey;
    private boolean cancel;

    public BeforeDoOperationEventArgs(String operateKey) {
        this.operateKey = operateKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
