// Part of the stand-in host (not platform code): JoinDataSet of the in-memory DataSet. Keys given by on() are
// matched with Values.key (a null key matches nothing). With two select arrays each item is evaluated on its own
// side; with one array a name is looked up on the left first, then on the right. The columns of the side without
// a match in an outer join are null. Without select all left then all right fields are kept.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.RowMeta;

public class MemJoin implements JoinDataSet {
    public enum Type { INNER, LEFT, RIGHT }

    private final RowMeta leftMeta;
    private final RowMeta rightMeta;
    private final List<Object[]> leftRows;
    private final List<Object[]> rightRows;
    private final Type type;
    private final List<Integer> leftKeys = new ArrayList<>();
    private final List<Integer> rightKeys = new ArrayList<>();
    /** Per output column: the expression, the side of each identifier (0 left, 1 right) and its index. */
    private final List<Expr> exprs = new ArrayList<>();
    private final List<Map<String, int[]>> binds = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();

    public MemJoin(DataSet left, DataSet right, Type type) {
        this(left.getRowMeta(), MemDataSet.rowsOf(left), right.getRowMeta(), MemDataSet.rowsOf(right), type);
    }

    public MemJoin(RowMeta leftMeta, List<Object[]> leftRows, RowMeta rightMeta, List<Object[]> rightRows, Type type) {
        this.leftMeta = leftMeta;
        this.rightMeta = rightMeta;
        this.leftRows = leftRows;
        this.rightRows = rightRows;
        this.type = type;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftMeta.getFieldIndex(leftField));
        rightKeys.add(rightMeta.getFieldIndex(rightField));
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        addItems(leftItems, 0);
        addItems(rightItems, 1);
        return this;
    }

    @Override
    public JoinDataSet select(String[] items) {
        addItems(items, -1);
        return this;
    }

    /** side 0/1: resolved on that side only; -1: left first, then right. */
    private void addItems(String[] items, int side) {
        for (Expr.Item it : Expr.parseItems(items)) {
            Map<String, int[]> b = new HashMap<>();
            for (String id : it.expr.identifiers()) {
                int li = side == 1 ? -1 : leftMeta.getFieldIndex(id, false);
                int ri = side == 0 || li >= 0 ? -1 : rightMeta.getFieldIndex(id, false);
                if (li < 0 && ri < 0) {
                    throw new IllegalArgumentException("Unknown field '" + id + "' in join select '" + it.expr
                        + "'; left fields: " + Arrays.toString(leftMeta.getFieldNames()) + ", right fields: "
                        + Arrays.toString(rightMeta.getFieldNames()));
                }
                b.put(id, li >= 0 ? new int[] { 0, li } : new int[] { 1, ri });
            }
            DataType t = it.expr.type(name -> {
                int[] at = b.get(name);
                return at == null ? null : (at[0] == 0 ? leftMeta : rightMeta).getDataType(at[1]);
            });
            exprs.add(it.expr);
            binds.add(b);
            fields.add(new Field(it.alias, t));
        }
    }

    @Override
    public DataSet finish() {
        if (exprs.isEmpty()) {
            addItems(leftMeta.getFieldNames(), 0);
            addItems(rightMeta.getFieldNames(), 1);
        }
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        List<Object[]> out = new ArrayList<>();
        boolean rightDriven = type == Type.RIGHT;
        List<Object[]> outer = rightDriven ? rightRows : leftRows;
        List<Object[]> inner = rightDriven ? leftRows : rightRows;
        int[] outerKeys = toArray(rightDriven ? rightKeys : leftKeys);
        int[] innerKeys = toArray(rightDriven ? leftKeys : rightKeys);
        Map<List<Object>, List<Object[]>> index = new LinkedHashMap<>();
        for (Object[] r : inner) {
            List<Object> k = MemDataSet.key(r, innerKeys);
            if (!k.contains(null)) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        for (Object[] o : outer) {
            List<Object> k = MemDataSet.key(o, outerKeys);
            List<Object[]> matches = k.contains(null) ? null : index.get(k);
            if (matches == null || matches.isEmpty()) {
                if (type != Type.INNER) {
                    out.add(rightDriven ? row(null, o) : row(o, null));
                }
                continue;
            }
            for (Object[] m : matches) {
                out.add(rightDriven ? row(m, o) : row(o, m));
            }
        }
        return new MemDataSet(meta, out);
    }

    private Object[] row(Object[] left, Object[] right) {
        Object[] v = new Object[exprs.size()];
        for (int i = 0; i < v.length; i++) {
            Map<String, int[]> b = binds.get(i);
            Object x = exprs.get(i).eval(name -> {
                int[] at = b.get(name);
                Object[] r = at[0] == 0 ? left : right;
                return r == null ? null : r[at[1]];
            });
            v[i] = Values.convert(x, fields.get(i).getDataType());
        }
        return v;
    }

    private static int[] toArray(List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = l.get(i);
        }
        return a;
    }
}
