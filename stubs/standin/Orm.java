// Part of the stand-in host (not platform code): ORM queries over the store. Entity objects are flattened to
// rows (one per head, or per entry / sub-entry row when the select list or order goes into an entry; an entry
// without rows gives one row of nulls, as a left join would); dotted paths go through entries and references
// (a path that ends at a reference gives its id); the QFilters pick rows, then the select list is evaluated.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private Orm() {
    }

    /** One flattened row: the head and the bound entry rows of the chain. */
    private static final class Ctx {
        final DynamicObject[] objs;
        final String[] names;

        Ctx(DynamicObject[] objs, String[] names) {
            this.objs = objs;
            this.names = names;
        }
    }

    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top,
        RowMeta meta) {
        List<Expr.Item> items = Expr.parseItems(selectFields);
        List<Object[]> rows = new ArrayList<>();
        List<Ctx> ctxs = contexts(entity, items, filters, orderBy, top);
        DynamicObjectType type = Store.get().type(entity);
        for (Ctx c : ctxs) {
            Object[] r = new Object[items.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = items.get(i).expr.eval(path -> one(c, path));
            }
            rows.add(r);
        }
        if (meta == null) {
            Field[] fields = new Field[items.size()];
            for (int i = 0; i < fields.length; i++) {
                DataType t = items.get(i).expr.type(path -> typeOf(type, path));
                if (t == null || t == DataType.AnyType) {
                    t = DataType.AnyType;
                    for (Object[] r : rows) {
                        if (r[i] != null) {
                            t = DataType.of(r[i]);
                            break;
                        }
                    }
                }
                fields[i] = new Field(items.get(i).alias, t);
            }
            meta = new RowMeta(fields);
        }
        for (Object[] r : rows) {
            for (int i = 0; i < r.length && i < meta.getFieldCount(); i++) {
                r[i] = Values.convert(r[i], meta.getDataType(i));
            }
        }
        return new MemDataSet(meta, rows);
    }

    /** Flat rows as objects keyed by the select aliases. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
        int top) {
        DataSet ds = queryDataSet(entity, selectFields, filters, orderBy, top, null);
        RowMeta meta = ds.getRowMeta();
        DynamicObjectType t = new DynamicObjectType(entity);
        DynamicObjectCollection c = new DynamicObjectCollection(t);
        for (Object[] r : ((MemDataSet) ds).rows()) {
            DynamicObject d = new DynamicObject(t);
            for (int i = 0; i < r.length; i++) {
                d.set(meta.getField(i).getName(), r[i]);
            }
            c.add(d);
        }
        return c;
    }

    /** The stored heads (not copies) that pass every filter, in the given order. */
    public static List<DynamicObject> heads(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> r = new ArrayList<>();
        for (Ctx c : contexts(entity, Collections.emptyList(), filters, orderBy, -1)) {
            r.add(c.objs[0]);
        }
        return r;
    }

    private static List<Ctx> contexts(String entity, List<Expr.Item> items, QFilter[] filters, String orderBy, int top) {
        Store store = Store.get();
        DynamicObjectType type = store.type(entity);
        List<String[]> order = orderItems(orderBy);
        List<String> chain = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (Expr.Item it : items) paths.addAll(it.expr.identifiers());
        for (String[] o : order) paths.addAll(Expr.parse(o[0]).identifiers());
        for (String p : paths) {
            List<String> c = entryChain(type, p);
            if (c.size() > chain.size()) chain = c;
        }
        String[] names = new String[chain.size() + 1];
        for (int i = 0; i < chain.size(); i++) names[i + 1] = chain.get(i);
        List<Ctx> ctxs = new ArrayList<>();
        for (DynamicObject head : store.all(entity)) {
            expand(new DynamicObject[] {head}, names, 1, ctxs);
        }
        List<Ctx> kept = new ArrayList<>();
        for (Ctx c : ctxs) {
            boolean ok = true;
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null && !f.test(path -> all(c, path))) {
                        ok = false;
                        break;
                    }
                }
            }
            if (ok) kept.add(c);
        }
        if (!order.isEmpty()) {
            Comparator<Ctx> cmp = null;
            for (String[] o : order) {
                Expr e = Expr.parse(o[0]);
                Comparator<Ctx> one = (a, b) -> compareNullsFirst(e.eval(p -> one(a, p)), e.eval(p -> one(b, p)));
                if ("desc".equals(o[1])) one = one.reversed();
                cmp = cmp == null ? one : cmp.thenComparing(one);
            }
            kept.sort(cmp);
        }
        if (top >= 0 && kept.size() > top) {
            kept = new ArrayList<>(kept.subList(0, top));
        }
        return kept;
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        Integer c = Values.compare(a, b);
        return c == null ? 0 : c;
    }

    private static List<String[]> orderItems(String orderBy) {
        List<String[]> r = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) return r;
        for (String part : orderBy.split(",")) {
            String s = part.trim();
            String dir = "asc";
            String lower = s.toLowerCase(Locale.ROOT);
            if (lower.endsWith(" desc") || lower.endsWith(" asc")) {
                dir = lower.endsWith(" desc") ? "desc" : "asc";
                s = s.substring(0, s.lastIndexOf(' ')).trim();
            }
            r.add(new String[] {s, dir});
        }
        return r;
    }

    private static void expand(DynamicObject[] objs, String[] names, int level, List<Ctx> out) {
        if (level >= names.length) {
            out.add(new Ctx(objs, names));
            return;
        }
        DynamicObject parent = objs[level - 1];
        List<DynamicObject> rows = parent == null ? Collections.emptyList() : parent.getDynamicObjectCollection(names[level]);
        if (rows.isEmpty()) {
            DynamicObject[] next = java.util.Arrays.copyOf(objs, names.length);
            out.add(new Ctx(next, names));
            return;
        }
        for (DynamicObject row : rows) {
            DynamicObject[] next = java.util.Arrays.copyOf(objs, level + 1);
            next[level] = row;
            expand(next, names, level + 1, out);
        }
    }

    /** The entry names a path passes through, from the head down. */
    private static List<String> entryChain(DynamicObjectType type, String path) {
        List<String> chain = new ArrayList<>();
        DynamicObjectType t = type;
        for (String seg : path.split("\\.")) {
            Prop p = t.getProp(seg);
            if (p == null || p.getEntryType() == null) break;
            chain.add(seg.toLowerCase(Locale.ROOT));
            t = p.getEntryType();
        }
        return chain;
    }

    private static Object one(Ctx c, String path) {
        List<Object> all = all(c, path);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Every value of a path in a flattened row (more than one when it goes through an unbound entry). */
    private static List<Object> all(Ctx c, String path) {
        String[] segs = path.trim().toLowerCase(Locale.ROOT).split("\\.");
        DynamicObject obj = c.objs[0];
        int level = 0;
        int i = 0;
        while (i < segs.length && obj != null) {
            Prop p = obj.getDynamicObjectType() == null ? null : obj.getDynamicObjectType().getProp(segs[i]);
            if (p == null || p.getEntryType() == null) break;
            if (level + 1 < c.names.length && segs[i].equals(c.names[level + 1])) {
                level++;
                obj = c.objs[level];
                i++;
                continue;
            }
            List<Object> r = new ArrayList<>();
            String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i + 1, segs.length));
            for (DynamicObject row : obj.getDynamicObjectCollection(segs[i])) {
                r.addAll(all(new Ctx(new DynamicObject[] {row}, new String[] {null}), rest.isEmpty() ? "id" : rest));
            }
            if (r.isEmpty()) r.add(null);
            return r;
        }
        if (obj == null) return Collections.singletonList(null);
        String rest = i >= segs.length ? "id" : String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
        return Collections.singletonList(valueOf(obj, rest));
    }

    private static Object valueOf(DynamicObject obj, String path) {
        Object v = obj.get(path);
        if (v == null && path.indexOf('.') < 0) {
            DynamicObjectType t = obj.getDynamicObjectType();
            Prop p = t == null ? null : t.getProp(path);
            if (p != null && p.getEntryType() == null) {
                return Values.defaultOf(p.getDataType());
            }
        }
        if (v == null && path.endsWith(".id")) {
            // An unset reference's id reads as its column default, 0.
            return 0L;
        }
        if (v instanceof List) return v;
        return Values.plain(v);
    }

    /** The type of the value a path ends at, when the metadata knows it. */
    private static DataType typeOf(DynamicObjectType type, String path) {
        DynamicObjectType t = type;
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            if ("id".equalsIgnoreCase(segs[i]) || "masterid".equalsIgnoreCase(segs[i])) {
                // Ids are numbers, except where the objects hold text ids (the scheduler's tasks).
                Prop idProp = i == 0 && t != null ? t.getProp(segs[i]) : null;
                return idProp != null && idProp.getDataType() == DataType.StringType ? DataType.StringType : DataType.LongType;
            }
            Prop p = t == null ? null : t.getProp(segs[i]);
            if (p == null) return null;
            if (p.getEntryType() != null) {
                t = p.getEntryType();
                if (i == segs.length - 1) return DataType.LongType;
                continue;
            }
            if (i == segs.length - 1) return p.getDataType();
            if (p.getRefEntity() == null) return null;
            t = Store.get().type(p.getRefEntity());
        }
        return null;
    }
}
