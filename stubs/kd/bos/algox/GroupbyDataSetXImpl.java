// Part of the stand-in for the platform's AlgoX engine (not platform code): the node of DataSetX.groupBy.
// sum/max are carried out by the in-memory DataSet's groupBy (aliases rename the column afterwards);
// reduceGroup hands each group, in first-seen key order, to the function as fresh RowX objects.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import standin.Values;

class GroupbyDataSetXImpl extends DataSetXImpl implements GroupbyDataSetX {
    private final DataSetXImpl parent;
    private final String[] keys;
    /** Aggregates in call order: {"sum"|"max", field, alias or null}. */
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSetXImpl(DataSetXImpl parent, String[] keys) {
        super(parent.session, null, null);
        this.parent = parent;
        this.keys = keys;
    }

    @Override
    public GroupbyDataSetX sum(String field) {
        return sum(field, null);
    }

    @Override
    public GroupbyDataSetX sum(String field, String alias) {
        aggregates.add(new String[] { "sum", field, alias });
        return this;
    }

    @Override
    public GroupbyDataSetX max(String field) {
        aggregates.add(new String[] { "max", field, null });
        return this;
    }

    /** Group keys plus one column per aggregate (named after the field, or its alias). */
    @Override
    public RowMeta getRowMeta() {
        return aggregate(mem(parent.getRowMeta(), new ArrayList<>())).getRowMeta();
    }

    @Override
    List<Object[]> compute() {
        return rowsOf(aggregate(mem(parent.getRowMeta(), parent.rows())));
    }

    private DataSet aggregate(DataSet ds) {
        GroupbyDataSet g = ds.groupBy(keys);
        for (String[] a : aggregates) {
            g = "sum".equals(a[0]) ? g.sum(a[1]) : g.max(a[1]);
        }
        DataSet result = g.finish();
        RowMeta m = result.getRowMeta();
        Field[] fields = m.getFields();
        int first = fields.length - aggregates.size();
        boolean renamed = false;
        for (int i = 0; i < aggregates.size(); i++) {
            String alias = aggregates.get(i)[2];
            if (alias != null) {
                fields[first + i] = new Field(alias, fields[first + i].getDataType());
                renamed = true;
            }
        }
        return renamed ? mem(new RowMeta(fields), rowsOf(result)) : result;
    }

    @Override
    public DataSetX reduceGroup(GroupReduceFunction function) {
        RowMeta in = parent.getRowMeta();
        int[] keyIndex = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIndex[i] = in.getFieldIndex(keys[i]);
        }
        function.sourceRowMeta = in;
        RowMeta out = function.getResultRowMeta();
        return new DataSetXImpl(session, out, () -> {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] row : parent.rows()) {
                Object[] key = new Object[keyIndex.length];
                for (int i = 0; i < keyIndex.length; i++) {
                    key[i] = Values.key(row[keyIndex[i]]);
                }
                groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(new RowX(row.clone()));
            }
            function.sourceRowMeta = in;
            int width = out.getFieldCount();
            List<Object[]> result = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                function.reduce(group, row -> result.add(fit(row, width)));
            }
            return result;
        });
    }
}
