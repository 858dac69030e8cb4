// Stand-in for the platform's kd.bos.algo.Algo: factory of in-memory DataSets (standin.MemDataSet).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import standin.MemDataSet;

public abstract class Algo {
    public static Algo create(String algoKey) {
        return new Algo(algoKey) {
        };
    }

    private final String algoKey;

    protected Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    /** Rows are Object[] by position of the RowMeta's fields. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(row(rows.next(), rowMeta));
        }
        return new MemDataSet(rowMeta, list);
    }

    public DataSet createDataSet(Iterable<Object[]> rows, RowMeta rowMeta) {
        return createDataSet(rows.iterator(), rowMeta);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Row row) {
                Object[] values = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                list.add(row(values, rowMeta));
                return this;
            }

            @Override
            public DataSet build() {
                return new MemDataSet(rowMeta, new ArrayList<>(list));
            }
        };
    }

    /** A copy of the values converted to the column types (missing trailing values are null). */
    private static Object[] row(Object[] values, RowMeta rowMeta) {
        Object[] r = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < r.length && values != null && i < values.length; i++) {
            r[i] = standin.Values.convert(values[i], rowMeta.getDataType(i));
        }
        return r;
    }
}
