// Part of the stand-in host (not platform code): the in-memory DataSet. Rows are Object[] by position of the
// RowMeta; every operation returns a new MemDataSet; hasNext/next keep their own cursor, iterator() is a fresh pass.
package standin;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** All rows (not consumed by hasNext/next). */
    public List<Object[]> rows() {
        return rows;
    }

    @Override public RowMeta getRowMeta() { return meta; }
    @Override public DataSet copy() { throw new UnsupportedOperationException("TODO"); }
    @Override public boolean isEmpty() { return rows.isEmpty(); }
    @Override public void close() { }
    @Override public Iterator<Row> iterator() { throw new UnsupportedOperationException("TODO"); }
    @Override public boolean hasNext() { return cursor < rows.size(); }
    @Override public Row next() { return new MemRow(meta, rows.get(cursor++)); }
    @Override public DataSet filter(String expr) { throw new UnsupportedOperationException("TODO"); }
    @Override public DataSet select(String... exprs) { throw new UnsupportedOperationException("TODO"); }
    @Override public DataSet addField(String expr, String alias) { throw new UnsupportedOperationException("TODO"); }
    @Override public DataSet removeFields(String... fields) { throw new UnsupportedOperationException("TODO"); }
    @Override public DataSet distinct() { throw new UnsupportedOperationException("TODO"); }
    @Override public DataSet orderBy(String[] items) { throw new UnsupportedOperationException("TODO"); }
    @Override public DataSet union(DataSet other) { throw new UnsupportedOperationException("TODO"); }
    @Override public DataSet union(DataSet... others) { throw new UnsupportedOperationException("TODO"); }
    @Override public GroupbyDataSet groupBy(String... fields) { throw new UnsupportedOperationException("TODO"); }
    @Override public JoinDataSet join(DataSet right) { throw new UnsupportedOperationException("TODO"); }
    @Override public JoinDataSet leftJoin(DataSet right) { throw new UnsupportedOperationException("TODO"); }
    @Override public CachedDataSet cache(CacheHint hint) { throw new UnsupportedOperationException("TODO"); }
}
