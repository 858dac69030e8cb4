// Part of the stand-in host (not platform code): the in-memory DataSet. Rows are Object[] by position of the
// RowMeta; every operation returns a new MemDataSet over all rows; hasNext/next keep their own cursor, iterator()
// is a fresh pass. Expressions go through standin.Expr, names are looked up case-insensitively.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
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
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    /** All rows (not consumed by hasNext/next). */
    public List<Object[]> rows() {
        return rows;
    }

    /** The rows of any DataSet, by position (a fresh pass for a DataSet that is not a MemDataSet). */
    public static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return ((MemDataSet) ds).rows;
        }
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> list = new ArrayList<>();
        for (Row r : ds) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            list.add(v);
        }
        return list;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public DataSet copy() {
        List<Object[]> list = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            list.add(r.clone());
        }
        return new MemDataSet(meta, list);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Closing does nothing in this stub, because the rows are plain lists in memory; the platform
     * DataSet is a resource that releases what it holds when closed.
     */
    @Override
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new MemRow(meta, it.next());
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (cursor >= rows.size()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(cursor++));
    }

    // ------------------------------------------------------------------ expressions on rows

    /** Index of each identifier of the expression in the meta; unknown identifier -> IllegalArgumentException. */
    static Map<String, Integer> bind(Expr e, RowMeta meta, String where) {
        Map<String, Integer> idx = new HashMap<>();
        for (String id : e.identifiers()) {
            int i = meta.getFieldIndex(id, false);
            if (i < 0) {
                throw new IllegalArgumentException("Unknown field '" + id + "' in " + where + " '" + e + "'; fields: "
                    + Arrays.toString(meta.getFieldNames()));
            }
            idx.put(id, i);
        }
        return idx;
    }

    static Function<String, DataType> types(RowMeta meta) {
        return name -> {
            int i = meta.getFieldIndex(name, false);
            return i < 0 ? null : meta.getDataType(i);
        };
    }

    static Object eval(Expr e, Map<String, Integer> idx, Object[] row) {
        return e.eval(name -> row == null ? null : row[idx.get(name)]);
    }

    @Override
    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        Map<String, Integer> idx = bind(e, meta, "filter");
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.isTrue(eval(e, idx, r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String... exprs) {
        List<Expr.Item> items = Expr.parseItems(exprs);
        int n = items.size();
        Field[] fields = new Field[n];
        List<Map<String, Integer>> binds = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Expr.Item it = items.get(i);
            binds.add(bind(it.expr, meta, "select"));
            fields[i] = new Field(it.alias, it.expr.type(types(meta)));
        }
        RowMeta m = new RowMeta(fields);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = Values.convert(eval(items.get(i).expr, binds.get(i), r), fields[i].getDataType());
            }
            out.add(v);
        }
        return new MemDataSet(m, out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        Expr e = Expr.parse(expr);
        Map<String, Integer> idx = bind(e, meta, "addField");
        DataType t = e.type(types(meta));
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(alias, t);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = Arrays.copyOf(r, fields.length);
            v[fields.length - 1] = Values.convert(eval(e, idx, r), t);
            out.add(v);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet removeFields(String... names) {
        Set<Integer> drop = new java.util.HashSet<>();
        for (String name : names) {
            drop.add(meta.getFieldIndex(name));
        }
        int[] keep = new int[meta.getFieldCount() - drop.size()];
        Field[] fields = new Field[keep.length];
        for (int i = 0, k = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(i)) {
                keep[k] = i;
                fields[k++] = meta.getField(i);
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[keep.length];
            for (int k = 0; k < keep.length; k++) {
                v[k] = r[keep[k]];
            }
            out.add(v);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rows) {
            seen.putIfAbsent(key(r, null), r);
        }
        return new MemDataSet(meta, new ArrayList<>(seen.values()));
    }

    /** A key equal for rows whose values (all, or those at the given indexes) compare equal. */
    static List<Object> key(Object[] r, int[] indexes) {
        int n = indexes == null ? r.length : indexes.length;
        List<Object> k = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            k.add(Values.key(r[indexes == null ? i : indexes[i]]));
        }
        return k;
    }

    @Override
    public DataSet orderBy(String[] items) {
        List<Comparator<Object[]>> parts = new ArrayList<>();
        for (String item : items) {
            String s = item.trim();
            boolean desc = false;
            String lower = s.toLowerCase(Locale.ROOT);
            if (lower.endsWith(" desc")) {
                desc = true;
                s = s.substring(0, s.length() - 5).trim();
            } else if (lower.endsWith(" asc")) {
                s = s.substring(0, s.length() - 4).trim();
            }
            Expr e = Expr.parse(s);
            Map<String, Integer> idx = bind(e, meta, "orderBy");
            Comparator<Object[]> c = (a, b) -> compareNullsFirst(eval(e, idx, a), eval(e, idx, b));
            parts.add(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort((a, b) -> {
            for (Comparator<Object[]> c : parts) {
                int r = c.compare(a, b);
                if (r != 0) {
                    return r;
                }
            }
            return 0;
        });
        return new MemDataSet(meta, out);
    }

    static int compareNullsFirst(Object a, Object b) {
        a = Values.plain(a);
        b = Values.plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return Values.compare(a, b);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] { other });
    }

    /** Rows appended by position; names from this DataSet, numeric types widened to hold all inputs. */
    @Override
    public DataSet union(DataSet... others) {
        int n = meta.getFieldCount();
        Field[] fields = meta.getFields();
        List<List<Object[]>> parts = new ArrayList<>();
        parts.add(rows);
        for (DataSet o : others) {
            if (o == null) {
                continue;
            }
            RowMeta om = o.getRowMeta();
            if (om.getFieldCount() != n) {
                throw new IllegalArgumentException("union of " + Arrays.toString(meta.getFieldNames()) + " with "
                    + Arrays.toString(om.getFieldNames()) + ": field counts differ");
            }
            for (int i = 0; i < n; i++) {
                fields[i] = new Field(fields[i].getName(), unionType(fields[i].getDataType(), om.getDataType(i)));
            }
            parts.add(rowsOf(o));
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> part : parts) {
            for (Object[] r : part) {
                Object[] v = new Object[n];
                for (int i = 0; i < n; i++) {
                    v[i] = Values.convert(r[i], fields[i].getDataType());
                }
                out.add(v);
            }
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private static DataType unionType(DataType a, DataType b) {
        if (a == b) {
            return a;
        }
        boolean na = a == DataType.LongType || a == DataType.IntegerType || a == DataType.BigDecimalType;
        boolean nb = b == DataType.LongType || b == DataType.IntegerType || b == DataType.BigDecimalType;
        if (na && nb) {
            return a == DataType.BigDecimalType || b == DataType.BigDecimalType ? DataType.BigDecimalType : DataType.LongType;
        }
        return a == DataType.AnyType ? b : a;
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new MemGroupBy(this, fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new MemJoin(this, right, MemJoin.Type.INNER);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new MemJoin(this, right, MemJoin.Type.LEFT);
    }

    /**
     * The hint is ignored and no rows are stored in this stub: the returned cached set carries
     * only a random "cache-" id, whereas the platform keeps the data under that id so it can be
     * read back later.
     */
    @Override
    public CachedDataSet cache(CacheHint hint) {
        String id = "cache-" + UUID.randomUUID();
        return () -> id;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(meta.toString());
        for (Object[] r : rows) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
