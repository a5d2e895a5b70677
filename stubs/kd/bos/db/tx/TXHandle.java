/* Stand-in for the host platform (kd.bos.*): a transaction handle; marking a rollback is recorded and harmless, rows already written stay. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
