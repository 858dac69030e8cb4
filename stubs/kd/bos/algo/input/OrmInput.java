// Stand-in for the platform's kd.bos.algo.input.OrmInput: an AlgoX input that queries entity objects lazily
// (same meaning as QueryServiceHelper.queryDataSet), read from the in-memory store when opened.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    /** The explicit RowMeta given, else null. */
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** Runs the query now. */
    public DataSet open() {
        return standin.Orm.queryDataSet(entityName, selectFields, filters, null, -1, rowMeta);
    }
}
