// Part of the stand-in host (not platform code): carries out the few raw SQL shapes the module writes on the
// store, mapping tables and columns through the schema (a head table keyed by fid, an entry table by fentryid
// with parent fid, a sub-entry table by fdetailid with parent fentryid):
//   insert into T(c1,...) values(?,...)
//   update T set c1=?|literal, ... where k=?|k in (list)
//   delete from T where k in (list | select c from T2 where k2 in (list))
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Sql {
    private static final Pattern INSERT = Pattern.compile("(?is)\\s*insert\\s+into\\s+(\\w+)\\s*\\((.*?)\\)\\s*values\\s*\\((.*)\\)\\s*");
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.*?)\\s+where\\s+(.*)");
    private static final Pattern DELETE = Pattern.compile("(?is)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+(.*)");
    private static final Pattern WHERE = Pattern.compile("(?is)\\s*(\\w+)\\s*(=|in)\\s*(.*)");
    private static final Pattern SUBSELECT = Pattern.compile("(?is)\\s*\\(\\s*select\\s+(\\w+)\\s+from\\s+(\\w+)\\s+where\\s+(.*)\\)\\s*");

    private Sql() {
    }

    /** One table row: the object, its type, its parent object and its level (0 head, 1 entry, 2 sub-entry). */
    private static final class TRow {
        final String entity;
        final DynamicObject head;
        final DynamicObject row;
        final DynamicObject parent;
        final int level;

        TRow(String entity, DynamicObject head, DynamicObject row, DynamicObject parent, int level) {
            this.entity = entity;
            this.head = head;
            this.row = row;
            this.parent = parent;
            this.level = level;
        }
    }

    /** Where a table lives: the entity, the entry path down to its type, and the type. */
    private static final class Table {
        String entity;
        List<String> path = new ArrayList<>();
        DynamicObjectType type;
    }

    public static synchronized int execute(String sql, Object[] params) {
        Store.get().logSql(sql.trim().replaceAll("\\s+", " ") + (params.length == 0 ? "" : " " + Arrays.toString(params)));
        Matcher m;
        if ((m = INSERT.matcher(sql)).matches()) {
            return insert(table(m.group(1)), split(m.group(2)), params);
        }
        if ((m = UPDATE.matcher(sql)).matches()) {
            Table t = table(m.group(1));
            int[] p = {0};
            List<String[]> sets = new ArrayList<>();
            for (String s : split(m.group(2))) {
                String[] kv = s.split("=", 2);
                sets.add(new String[] {kv[0].trim(), kv[1].trim()});
            }
            Object[] setValues = new Object[sets.size()];
            for (int i = 0; i < setValues.length; i++) {
                setValues[i] = "?".equals(sets.get(i)[1]) ? params[p[0]++] : literal(sets.get(i)[1]);
            }
            int n = 0;
            for (TRow r : where(t, m.group(3), params, p)) {
                for (int i = 0; i < setValues.length; i++) {
                    setColumn(t.type, r.row, sets.get(i)[0], setValues[i]);
                }
                Store.get().touch(r.entity, r.head.getPkValue());
                n++;
            }
            return n;
        }
        if ((m = DELETE.matcher(sql)).matches()) {
            Table t = table(m.group(1));
            int n = 0;
            for (TRow r : where(t, m.group(2), params, new int[] {0})) {
                // A delete on the head table removes the whole stored object, including its entry
                // and sub-entry rows. A database delete touches only rows of the named table.
                if (r.level == 0) {
                    Store.get().remove(r.entity, r.head.getPkValue());
                } else {
                    for (Object v : r.parent.getValues().values()) {
                        if (v instanceof DynamicObjectCollection) ((DynamicObjectCollection) v).remove(r.row);
                    }
                    Store.get().touch(r.entity, r.head.getPkValue());
                }
                n++;
            }
            return n;
        }
        throw new UnsupportedOperationException("SQL shape not supported by the stand-in: " + sql);
    }

    private static List<String> split(String list) {
        List<String> r = new ArrayList<>();
        for (String s : list.split(",")) r.add(s.trim());
        return r;
    }

    /** A literal value; null (SQL NULL) equals nothing, as in a database. */
    private static Object literal(String s) {
        if ("null".equalsIgnoreCase(s)) return null;
        if (s.startsWith("'")) return s.substring(1, s.length() - 1);
        return s.contains(".") ? new java.math.BigDecimal(s) : (Object) Long.valueOf(s);
    }

    private static String keyColumn(int level) {
        return level == 0 ? "fid" : level == 1 ? "fentryid" : "fdetailid";
    }

    private static Table table(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (String entity : Schema.get().entities()) {
            Table t = new Table();
            t.entity = entity;
            if (find(Store.get().type(entity), n, t)) return t;
        }
        throw new IllegalArgumentException("table not in the schema: " + name);
    }

    private static boolean find(DynamicObjectType type, String table, Table t) {
        if (type.getTables().contains(table)) {
            t.type = type;
            return true;
        }
        for (Prop p : type.getProps()) {
            if (p.getEntryType() != null) {
                t.path.add(p.getName());
                if (find(p.getEntryType(), table, t)) return true;
                t.path.remove(t.path.size() - 1);
            }
        }
        return false;
    }

    private static List<TRow> rows(Table t) {
        List<TRow> out = new ArrayList<>();
        for (DynamicObject head : Store.get().all(t.entity)) {
            collect(t, head, head, null, 0, out);
        }
        return out;
    }

    private static void collect(Table t, DynamicObject head, DynamicObject obj, DynamicObject parent, int level, List<TRow> out) {
        if (level == t.path.size()) {
            out.add(new TRow(t.entity, head, obj, parent, level));
            return;
        }
        for (DynamicObject row : new ArrayList<>(obj.getDynamicObjectCollection(t.path.get(level)))) {
            collect(t, head, row, obj, level + 1, out);
        }
    }

    private static Object column(Table t, TRow r, String col) {
        String c = col.toLowerCase(Locale.ROOT);
        if (c.equals(keyColumn(r.level))) return r.row.getPkValue();
        if (r.level > 0 && c.equals(keyColumn(r.level - 1))) return r.parent.getPkValue();
        Prop p = prop(t.type, c);
        return p == null ? null : Values.plain(r.row.get(p.getName()));
    }

    private static Prop prop(DynamicObjectType type, String column) {
        for (Prop p : type.getProps()) {
            if (column.equalsIgnoreCase(p.getColumn())) return p;
        }
        return null;
    }

    private static void setColumn(DynamicObjectType type, DynamicObject row, String col, Object value) {
        Prop p = prop(type, col);
        if (p == null) {
            throw new IllegalArgumentException("column " + col + " not in the schema of " + type.getName());
        }
        row.set(p.getName(), Values.convert(value, p.getDataType()));
    }

    private static List<TRow> where(Table t, String clause, Object[] params, int[] p) {
        Matcher m = WHERE.matcher(clause.trim());
        if (!m.matches()) throw new UnsupportedOperationException("WHERE not supported by the stand-in: " + clause);
        String col = m.group(1);
        List<Object> wanted = new ArrayList<>();
        if ("=".equals(m.group(2))) {
            String v = m.group(3).trim();
            wanted.add("?".equals(v) ? params[p[0]++] : literal(v));
        } else {
            wanted.addAll(inList(m.group(3), params, p));
        }
        List<TRow> out = new ArrayList<>();
        for (TRow r : rows(t)) {
            Object v = column(t, r, col);
            for (Object w : wanted) {
                if (Values.eq(v, w)) {
                    out.add(r);
                    break;
                }
            }
        }
        return out;
    }

    private static List<Object> inList(String text, Object[] params, int[] p) {
        Matcher sub = SUBSELECT.matcher(text);
        List<Object> r = new ArrayList<>();
        if (sub.matches()) {
            Table t = table(sub.group(2));
            for (TRow row : where(t, sub.group(3), params, p)) {
                r.add(column(t, row, sub.group(1)));
            }
            return r;
        }
        String inner = text.trim();
        inner = inner.substring(inner.indexOf('(') + 1, inner.lastIndexOf(')'));
        for (String s : split(inner)) {
            if (!s.isEmpty()) r.add("?".equals(s) ? params[p[0]++] : literal(s));
        }
        return r;
    }

    private static int insert(Table t, List<String> cols, Object[] params) {
        int level = t.path.size();
        String key = keyColumn(level);
        Object id = null;
        Object parentId = null;
        for (int i = 0; i < cols.size(); i++) {
            if (cols.get(i).equalsIgnoreCase(key)) id = params[i];
            if (level > 0 && cols.get(i).equalsIgnoreCase(keyColumn(level - 1))) parentId = params[i];
        }
        DynamicObject row = null;
        DynamicObject head = null;
        // An insert whose key matches an existing head reuses that object and overwrites the
        // listed columns, and so does an entry insert, through the loop at 248. A database with a
        // primary key on that column would reject the duplicate.
        if (level == 0) {
            head = Store.get().find(t.entity, id);
            if (head == null) {
                head = new DynamicObject(Store.get().type(t.entity));
                head.set("id", id);
                Store.get().put(t.entity, head);
                head = Store.get().find(t.entity, id);
            }
            row = head;
        } else {
            for (TRow r : rows(t)) {
                if (Values.eq(r.row.getPkValue(), id)) {
                    row = r.row;
                    head = r.head;
                }
            }
            if (row == null) {
                Table pt = new Table();
                pt.entity = t.entity;
                pt.path = new ArrayList<>(t.path.subList(0, level - 1));
                for (TRow r : rows(pt)) {
                    if (Values.eq(r.row.getPkValue(), parentId)) {
                        row = r.row.getDynamicObjectCollection(t.path.get(level - 1)).addNew();
                        row.set("id", id);
                        row.set("seq", r.row.getDynamicObjectCollection(t.path.get(level - 1)).size());
                        head = r.head;
                        break;
                    }
                }
            }
            // An entry insert whose parent key matches no row returns 0 and stores nothing. A
            // database without a foreign key would still add the row.
            if (row == null) {
                return 0;
            }
        }
        for (int i = 0; i < cols.size(); i++) {
            String c = cols.get(i).toLowerCase(Locale.ROOT);
            if (c.equals(key) || (level > 0 && c.equals(keyColumn(level - 1)))) continue;
            setColumn(t.type, row, c, params[i]);
        }
        Store.get().seenId(id);
        Store.get().touch(t.entity, head.getPkValue());
        return 1;
    }
}
