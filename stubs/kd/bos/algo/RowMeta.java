// Stand-in for the platform's kd.bos.algo.RowMeta: ordered fields, looked up by name case-insensitively.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;
    private transient Map<String, Integer> index;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public RowMeta(String[] names, DataType[] types) {
        this.fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    private Map<String, Integer> index() {
        if (index == null) {
            Map<String, Integer> m = new HashMap<>();
            for (int i = fields.length - 1; i >= 0; i--) {
                m.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
            }
            index = m;
        }
        return index;
    }

    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        Integer i = name == null ? null : index().get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            if (failIfMissing) {
                throw new IllegalArgumentException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
            }
            return -1;
        }
        return i;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
