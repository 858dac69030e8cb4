package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.algox.RowX;

/**
 * Helpers for AlgoX DataSetX pipelines: zero columns, unions aligned by field name, group sums, and
 * turning the rows of a reduce group into an ordered DataSet.
 */
public final class DataSetXHelper {

    private DataSetXHelper() {
    }

    /**
     * Adds a decimal column holding zero for each name the DataSetX does not have yet.
     */
    public static DataSetX addBigDecimalFields(DataSetX ds, String[] names) {
        Set<String> exists = fieldNameSet(ds.getRowMeta());
        List<Field> fields = new ArrayList<>(names.length);
        List<Object> values = new ArrayList<>(names.length);
        for (String name : names) {
            if (exists.add(name.toLowerCase())) {
                fields.add(new Field(name, DataType.BigDecimalType));
                values.add(BigDecimal.ZERO);
            }
        }
        if (fields.isEmpty()) {
            return ds;
        }
        return ds.addFields(fields.toArray(new Field[0]), values.toArray());
    }

    /**
     * Union of two DataSetX with the same fields in any order: b's columns are put in a's order first.
     */
    public static DataSetX union(DataSetX a, DataSetX b) {
        return a.union(b.select(a.getRowMeta().getFieldNames()));
    }

    /**
     * Union of two DataSetX whose fields differ: each side gets the fields only the other side has (numbers
     * 0, other types null), then the rows are put together by field name. The fields are a's, then b's own.
     */
    public static DataSetX unionIfRowDiff(DataSetX a, DataSetX b) {
        return unionAligned(a, b, null);
    }

    /**
     * Like unionIfRowDiff, but added text fields hold "" instead of null, so they stay usable as group keys.
     */
    public static DataSetX unionIfRowDiffStrDefaultEmpty(DataSetX a, DataSetX b) {
        return unionAligned(a, b, "");
    }

    /**
     * Groups by the group fields and sums each sum field; the result has the group fields then the sums.
     */
    public static DataSetX groupBySum(DataSetX ds, String[] groupFields, String[] sumFields) {
        return groupByAndDataDeal(ds, groupFields, sumFields, null, null);
    }

    /**
     * Groups by the group fields and sums each sum field (named after sumAliases when given, by position),
     * and keeps the largest value of each of maxFields; null arrays add nothing.
     */
    public static DataSetX groupByAndDataDeal(DataSetX ds, String[] groupFields, String[] sumFields,
            String[] maxFields, String[] sumAliases) {
        GroupbyDataSetX grouped = ds.groupBy(groupFields);
        if (sumFields != null) {
            for (int i = 0; i < sumFields.length; i++) {
                if (sumAliases != null && i < sumAliases.length && sumAliases[i] != null) {
                    grouped = grouped.sum(sumFields[i], sumAliases[i]);
                } else {
                    grouped = grouped.sum(sumFields[i]);
                }
            }
        }
        if (maxFields != null) {
            for (String field : maxFields) {
                grouped = grouped.max(field);
            }
        }
        return grouped;
    }

    /**
     * The rows of an AlgoX group as a DataSet laid out by meta, ordered by orderBy ("field" or "field asc|desc").
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderBy, RowMeta meta) {
        List<Object[]> values = new ArrayList<>();
        int n = meta.getFieldCount();
        for (RowX row : rows) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = row.get(i);
            }
            values.add(v);
        }
        DataSet ds = Algo.create(DataSetXHelper.class.getName()).createDataSet(values, meta);
        if (orderBy != null && orderBy.length > 0) {
            ds = ds.orderBy(orderBy);
        }
        return ds;
    }

    private static DataSetX unionAligned(DataSetX a, DataSetX b, String strDefault) {
        DataSetX left = addMissingFields(a, b.getRowMeta(), strDefault);
        DataSetX right = addMissingFields(b, a.getRowMeta(), strDefault);
        return union(left, right);
    }

    /** Adds to ds the fields of other it lacks, with other's types and a default value. */
    private static DataSetX addMissingFields(DataSetX ds, RowMeta other, String strDefault) {
        Set<String> exists = fieldNameSet(ds.getRowMeta());
        List<Field> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Field f : other.getFields()) {
            if (exists.add(f.getName().toLowerCase())) {
                fields.add(new Field(f.getName(), f.getDataType()));
                values.add(defaultValue(f.getDataType(), strDefault));
            }
        }
        if (fields.isEmpty()) {
            return ds;
        }
        return ds.addFields(fields.toArray(new Field[0]), values.toArray());
    }

    private static Object defaultValue(DataType type, String strDefault) {
        if (type == DataType.BigDecimalType) {
            return BigDecimal.ZERO;
        }
        if (type == DataType.LongType) {
            return 0L;
        }
        if (type == DataType.IntegerType) {
            return 0;
        }
        if (type == DataType.StringType) {
            return strDefault;
        }
        return null;
    }

    private static Set<String> fieldNameSet(RowMeta meta) {
        Set<String> names = new LinkedHashSet<>();
        for (String name : Arrays.asList(meta.getFieldNames())) {
            names.add(name.toLowerCase());
        }
        return names;
    }
}
