// Stand-in for the platform's kd.bos.db.tx.TXHandle: a transaction scope (no rollback in the stand-in).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
