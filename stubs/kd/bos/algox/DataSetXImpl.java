// Part of the stand-in for the platform's AlgoX engine (not platform code): a lazy pipeline node. Its rows are
// computed once, on first demand at commit, and kept (functions downstream save bills and run SQL, and one node
// may feed several others). Filter, select, removeFields, orderBy and union are carried out by the in-memory
// DataSet, so one implementation holds their rules; the layout is known at build time by running the same
// operation over no rows.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.Output;
import standin.MemDataSet;
import standin.Values;

class DataSetXImpl implements DataSetX {
    final JobSessionImpl session;
    private final RowMeta meta;
    private final Supplier<List<Object[]>> compute;
    private List<Object[]> rows;

    DataSetXImpl(JobSessionImpl session, RowMeta meta, Supplier<List<Object[]>> compute) {
        this.session = session;
        this.meta = meta;
        this.compute = compute;
    }

    /** This node's rows, computed on the first call only. Callers must not change the arrays. */
    final List<Object[]> rows() {
        if (rows == null) {
            rows = compute();
        }
        return rows;
    }

    List<Object[]> compute() {
        return compute.get();
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    static DataSet mem(RowMeta meta, List<Object[]> rows) {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }

    static List<Object[]> rowsOf(DataSet ds) {
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Iterator<Row> it = ds.iterator(); it.hasNext(); ) {
            Row r = it.next();
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            out.add(v);
        }
        return out;
    }

    /** A copy of a function's row, cut or padded (nulls) to the width of its result layout. */
    static Object[] fit(RowX row, int width) {
        Object[] v = row.values();
        return v.length == width ? v.clone() : Arrays.copyOf(v, width);
    }

    /** A node applying a DataSet operation to this node's rows. */
    private DataSetX derive(UnaryOperator<DataSet> op) {
        RowMeta in = getRowMeta();
        RowMeta out = op.apply(mem(in, new ArrayList<>())).getRowMeta();
        return new DataSetXImpl(session, out, () -> rowsOf(op.apply(mem(in, rows()))));
    }

    @Override
    public DataSetX filter(String expr) {
        return derive(ds -> ds.filter(expr));
    }

    @Override
    public DataSetX select(String... fields) {
        String[] items = fields.clone();
        return derive(ds -> ds.select(items));
    }

    @Override
    public DataSetX addFields(Field[] fields, Object[] constValues) {
        RowMeta in = getRowMeta();
        int n = in.getFieldCount();
        Field[] all = Arrays.copyOf(in.getFields(), n + fields.length);
        Object[] consts = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            all[n + i] = fields[i];
            consts[i] = Values.convert(constValues[i], fields[i].getDataType());
        }
        return new DataSetXImpl(session, new RowMeta(all), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows()) {
                Object[] v = Arrays.copyOf(row, n + consts.length);
                System.arraycopy(consts, 0, v, n, consts.length);
                out.add(v);
            }
            return out;
        });
    }

    @Override
    public DataSetX removeFields(String... fields) {
        String[] names = fields.clone();
        return derive(ds -> ds.removeFields(names));
    }

    @Override
    public DataSetX orderBy(String[] fields) {
        String[] items = fields.clone();
        return derive(ds -> ds.orderBy(items));
    }

    @Override
    public DataSetX union(DataSetX other) {
        DataSetXImpl o = (DataSetXImpl) other;
        RowMeta in = getRowMeta();
        RowMeta otherMeta = o.getRowMeta();
        RowMeta out = mem(in, new ArrayList<>()).union(mem(otherMeta, new ArrayList<>())).getRowMeta();
        return new DataSetXImpl(session, out, () -> rowsOf(mem(in, rows()).union(mem(otherMeta, o.rows()))));
    }

    @Override
    public DataSetX map(MapFunction function) {
        RowMeta in = getRowMeta();
        function.sourceRowMeta = in;
        RowMeta out = function.getResultRowMeta();
        return new DataSetXImpl(session, out, () -> {
            function.sourceRowMeta = in;
            int width = out.getFieldCount();
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rows()) {
                result.add(fit(function.map(new RowX(row.clone())), width));
            }
            return result;
        });
    }

    @Override
    public GroupbyDataSetX groupBy(String... fields) {
        return new GroupbyDataSetXImpl(this, fields == null ? new String[0] : fields.clone());
    }

    @Override
    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetXImpl(this, (DataSetXImpl) right, JoinDataSetXImpl.INNER);
    }

    @Override
    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetXImpl(this, (DataSetXImpl) right, JoinDataSetXImpl.LEFT);
    }

    @Override
    public JoinDataSetX rightJoin(DataSetX right) {
        return new JoinDataSetXImpl(this, (DataSetXImpl) right, JoinDataSetXImpl.RIGHT);
    }

    @Override
    public void output(Output output) {
        session.register(this, output);
    }
}
