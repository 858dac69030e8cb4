// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: a map-backed data object whose
// property names are case-insensitive. A base-data reference is either a nested DynamicObject with its id
// or the bare id; dotted paths navigate through references (to the referenced object in the store when the
// schema names its entity) and typed getters convert the stored value.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import standin.Prop;
import standin.Store;
import standin.Values;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    /**
     * Reads only the value stored under id, whereas the platform takes the primary key from
     * whichever property the type marks as its primary key, whatever its name.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    /** The names of the properties that hold a value, as first set. */
    public Map<String, Object> getValues() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            m.put(names.get(e.getKey()), e.getValue());
        }
        return m;
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    public boolean containsProperty(String name) {
        String k = key(name);
        return values.containsKey(k) || (type != null && type.getProp(k) != null);
    }

    public boolean hasValue(String name) {
        return values.containsKey(key(name));
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        Prop p = type == null ? null : type.getProp(k);
        if (p != null && p.getEntryType() != null) {
            return getDynamicObjectCollection(name);
        }
        if (p == null && k.endsWith("_id") && (values.containsKey(k.substring(0, k.length() - 3))
            || (type != null && type.getProp(k.substring(0, k.length() - 3)) != null))) {
            return Values.plain(get(k.substring(0, k.length() - 3)));
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            return navigate(k.substring(0, dot), k.substring(dot + 1));
        }
        // A name that is neither stored, declared, an _id form nor a dotted path gives null here,
        // whereas the platform throws for a property its type does not define.
        return null;
    }

    private Object navigate(String head, String rest) {
        Object v = get(head);
        if (v == null) return null;
        if (v instanceof DynamicObjectCollection || v instanceof List) return null;
        Object id = Values.plain(v);
        if ("id".equals(rest)) return id;
        if (v instanceof DynamicObject && ((DynamicObject) v).hasValue(rest.split("\\.")[0])) {
            return ((DynamicObject) v).get(rest);
        }
        Prop p = type == null ? null : type.getProp(head);
        DynamicObject ref = p == null || p.getRefEntity() == null ? null : Store.get().find(p.getRefEntity(), id);
        if (ref != null) {
            Object r = ref.get(rest);
            if (r != null || ref.hasValue(rest)) return r;
        }
        if ("masterid".equals(rest)) return id;
        return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
    }

    public void set(String name, Object value) {
        String k = key(name);
        if (k.endsWith("_id") && !values.containsKey(k) && (type == null || type.getProp(k) == null)) {
            k = k.substring(0, k.length() - 3);
            name = name.trim().substring(0, name.trim().length() - 3);
        }
        if (value instanceof Character) {
            value = value.toString();
        }
        Prop declared = type == null ? null : type.getProp(k);
        if (declared != null && declared.getDataType() == kd.bos.algo.DataType.BooleanType && value != null) {
            // A check box takes what is set as a boolean ("1", 1, "true").
            value = Values.toBoolean(value);
        }
        // Any name is stored, declared or not, whereas the platform rejects setting a property its
        // type does not define.
        values.put(k, value);
        names.putIfAbsent(k, name.trim());
    }

    /** An unset text field of the type reads as empty text. */
    public String getString(String name) {
        Object v = get(name);
        Prop p = v == null && type != null ? type.getProp(key(name)) : null;
        return p != null && p.getDataType() == kd.bos.algo.DataType.StringType ? "" : Values.toStr(v);
    }

    public long getLong(String name) {
        Long l = Values.toLong(get(name));
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        Integer i = Values.toInteger(get(name));
        return i == null ? 0 : i;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toBigDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        Boolean b = Values.toBoolean(get(name));
        return b != null && b;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String k = key(name);
        Object v = values.get(k);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        Prop p = type == null ? null : type.getProp(k);
        // A name the type does not declare as an entry gets a new collection typed after that
        // name, whereas the platform fails to find such a property.
        DynamicObjectType et = p != null && p.getEntryType() != null ? p.getEntryType() : new EntryType(name);
        DynamicObjectCollection c = new DynamicObjectCollection(et);
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                c.add((DynamicObject) o);
            }
        }
        values.put(k, c);
        names.putIfAbsent(k, name.trim());
        return c;
    }

    /** A deep copy: entries are copied, referenced objects are shared. */
    public DynamicObject copy() {
        DynamicObject d = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection c = new DynamicObjectCollection(src.getDynamicObjectType());
                for (DynamicObject row : src) {
                    c.add(row.copy());
                }
                v = c;
            }
            d.values.put(e.getKey(), v);
            d.names.put(e.getKey(), names.get(e.getKey()));
        }
        return d;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + getValues();
    }
}
