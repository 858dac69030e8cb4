// Stand-in for the platform's kd.bos.algox.RowX: one mutable row handed to AlgoX map and reduce functions;
// typed getters coerce the value (null stays null).
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import standin.Values;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object[] values;

    /** An all-null row of the given width. */
    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    /** A row over the given values (the array is kept, not copied). */
    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        return Values.toStr(values[index]);
    }

    public Long getLong(int index) {
        return Values.toLong(values[index]);
    }

    public Integer getInteger(int index) {
        return Values.toInteger(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values[index]);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
