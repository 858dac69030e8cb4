// Stand-in for the platform's kd.bos.algox.MapFunction: row-by-row function of a DataSetX.
// The engine sets sourceRowMeta (the input's RowMeta) before it asks getResultRowMeta() or calls map.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    /** The output row for one input row, read by position against getResultRowMeta(). */
    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
