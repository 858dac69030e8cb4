// Part of the stand-in host (not platform code): GroupbyDataSet of the in-memory DataSet. sum/max add an
// aggregate to this object and return it; finish() gives the group fields followed by one column per aggregate,
// named as its source field and of its type. Nulls are skipped; a group whose values are all null gets null.
// No group field means one group over all rows (none when there is no row).
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;

public class MemGroupBy implements GroupbyDataSet {
    private final MemDataSet source;
    private final int[] keys;
    private final List<String> kinds = new ArrayList<>();
    private final List<Integer> columns = new ArrayList<>();

    public MemGroupBy(MemDataSet source, String[] fields) {
        this.source = source;
        RowMeta meta = source.getRowMeta();
        int n = fields == null ? 0 : fields.length;
        keys = new int[n];
        for (int i = 0; i < n; i++) {
            keys[i] = meta.getFieldIndex(fields[i]);
        }
    }

    private GroupbyDataSet add(String kind, String field) {
        kinds.add(kind);
        columns.add(source.getRowMeta().getFieldIndex(field));
        return this;
    }

    @Override
    public GroupbyDataSet sum(String field) {
        return add("sum", field);
    }

    @Override
    public GroupbyDataSet max(String field) {
        return add("max", field);
    }

    @Override
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int a = kinds.size();
        Field[] fields = new Field[keys.length + a];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = meta.getField(keys[i]);
        }
        for (int j = 0; j < a; j++) {
            fields[keys.length + j] = meta.getField(columns.get(j));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            Object[] g = groups.computeIfAbsent(MemDataSet.key(r, keys), k -> {
                Object[] v = new Object[fields.length];
                for (int i = 0; i < keys.length; i++) {
                    v[i] = r[keys[i]];
                }
                return v;
            });
            for (int j = 0; j < a; j++) {
                Object x = Values.plain(r[columns.get(j)]);
                if (x == null) {
                    continue;
                }
                int at = keys.length + j;
                Object cur = g[at];
                if ("sum".equals(kinds.get(j))) {
                    BigDecimal d = Values.toBigDecimal(x);
                    g[at] = cur == null ? d : ((BigDecimal) cur).add(d);
                } else if (cur == null || Values.compare(x, cur) > 0) {
                    g[at] = x;
                }
            }
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (Object[] g : groups.values()) {
            for (int j = 0; j < a; j++) {
                int at = keys.length + j;
                g[at] = Values.convert(g[at], fields[at].getDataType());
            }
            out.add(g);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }
}
