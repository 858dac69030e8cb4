// Stand-in for the platform's kd.bos.algox.GroupReduceFunction: called once per group of a grouped DataSetX.
// The engine sets sourceRowMeta (the input's RowMeta) before it asks getResultRowMeta() or calls reduce.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    /** The rows of one group (distinct objects the function may keep and change); emitted rows go to the collector. */
    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    /** The layout of the emitted rows; they are read by position against it. */
    public abstract RowMeta getResultRowMeta();
}
