// Part of the stand-in host (not platform code): a row of the in-memory DataSet; the typed getters convert the
// value (null stays null), names are looked up case-insensitively.
package standin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return index < values.length ? values[index] : null;
    }

    @Override
    public Object get(String field) {
        return get(meta.getFieldIndex(field));
    }

    @Override
    public String getString(int index) {
        return Values.toStr(get(index));
    }

    @Override
    public String getString(String field) {
        return Values.toStr(get(field));
    }

    @Override
    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    @Override
    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    @Override
    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    @Override
    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    @Override
    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
