/* Stand-in for the host platform (kd.bos.*): transactions; the in-memory store has none, so a handle only records a rollback mark. */
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
