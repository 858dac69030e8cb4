// Stand-in for the platform's kd.bos.algo.DataSet: a set of rows with a RowMeta. Every operation returns a new
// DataSet; this stand-in keeps the rows in memory (see standin.MemDataSet).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** An independent copy; this DataSet stays usable. */
    DataSet copy();

    /** Whether there is no row; does not consume. */
    boolean isEmpty();

    @Override
    void close();

    /** A fresh pass over all rows (independent of hasNext/next). */
    @Override
    Iterator<Row> iterator();

    DataSet filter(String expr);

    DataSet select(String... exprs);

    DataSet addField(String expr, String alias);

    DataSet removeFields(String... fields);

    DataSet distinct();

    DataSet orderBy(String[] items);

    DataSet union(DataSet other);

    DataSet union(DataSet... others);

    GroupbyDataSet groupBy(String... fields);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    CachedDataSet cache(CacheHint hint);
}
