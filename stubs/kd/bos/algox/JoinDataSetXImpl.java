// Part of the stand-in for the platform's AlgoX engine (not platform code): the node of DataSetX.join/leftJoin/
// rightJoin. The join is carried out by the in-memory DataSet's join/leftJoin; a right join is the left join
// with the sides swapped, its columns put back in left-then-right order.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.RowMeta;

class JoinDataSetXImpl implements JoinDataSetX {
    static final int INNER = 0;
    static final int LEFT = 1;
    static final int RIGHT = 2;

    private final DataSetXImpl left;
    private final DataSetXImpl right;
    private final int kind;
    private final List<String[]> on = new ArrayList<>();

    JoinDataSetXImpl(DataSetXImpl left, DataSetXImpl right, int kind) {
        this.left = left;
        this.right = right;
        this.kind = kind;
    }

    @Override
    public JoinDataSetX on(String leftField, String rightField) {
        on.add(new String[] { leftField, rightField });
        return this;
    }

    @Override
    public DataSetX select(String[] leftFields, String[] rightFields) {
        String[] lf = leftFields.clone();
        String[] rf = rightFields.clone();
        List<String[]> keys = new ArrayList<>(on);
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        if (kind != RIGHT) {
            RowMeta out = join(DataSetXImpl.mem(lm, new ArrayList<>()), DataSetXImpl.mem(rm, new ArrayList<>()), keys,
                    lf, rf).getRowMeta();
            return new DataSetXImpl(left.session, out, () -> DataSetXImpl.rowsOf(
                    join(DataSetXImpl.mem(lm, left.rows()), DataSetXImpl.mem(rm, right.rows()), keys, lf, rf)));
        }
        List<String[]> swapped = new ArrayList<>(keys.size());
        for (String[] k : keys) {
            swapped.add(new String[] { k[1], k[0] });
        }
        int rightWidth = DataSetXImpl.mem(rm, new ArrayList<>()).select(rf).getRowMeta().getFieldCount();
        Field[] f = join(DataSetXImpl.mem(rm, new ArrayList<>()), DataSetXImpl.mem(lm, new ArrayList<>()), swapped, rf, lf)
                .getRowMeta().getFields();
        RowMeta out = new RowMeta(rotate(f, rightWidth, new Field[f.length]));
        return new DataSetXImpl(left.session, out, () -> {
            List<Object[]> rows = DataSetXImpl.rowsOf(
                    join(DataSetXImpl.mem(rm, right.rows()), DataSetXImpl.mem(lm, left.rows()), swapped, rf, lf));
            List<Object[]> result = new ArrayList<>(rows.size());
            for (Object[] row : rows) {
                result.add(rotate(row, rightWidth, new Object[row.length]));
            }
            return result;
        });
    }

    private DataSet join(DataSet l, DataSet r, List<String[]> keys, String[] lf, String[] rf) {
        JoinDataSet j = kind == INNER ? l.join(r) : l.leftJoin(r);
        for (String[] k : keys) {
            j = j.on(k[0], k[1]);
        }
        return j.select(lf, rf).finish();
    }

    /** The last (length - head) entries first, then the first head entries. */
    private static <T> T[] rotate(T[] in, int head, T[] out) {
        int tail = in.length - head;
        System.arraycopy(in, head, out, 0, tail);
        System.arraycopy(in, 0, out, tail, head);
        return out;
    }
}
