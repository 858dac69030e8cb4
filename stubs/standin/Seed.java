// Part of the stand-in host (not platform code): loads a seed file's "entities" and "services" into the store.
// Numbers without a point become Long, with a point BigDecimal; "yyyy-MM-dd[ HH:mm:ss]" strings become dates;
// a nested object is a base-data reference (or any nested value object); an array of objects is an entry.
package standin;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public final class Seed {
    private Seed() {
    }

    public static void load(JSONObject seed) {
        Store store = Store.get();
        store.reset();
        JSONObject entities = seed.getJSONObject("entities");
        if (entities != null) {
            for (String entity : entities.keySet()) {
                DynamicObjectType t = new DynamicObjectType(entity);
                for (Object o : entities.getJSONArray(entity)) {
                    store.load(entity, toObject((JSONObject) o, t));
                }
            }
        }
        JSONObject services = seed.getJSONObject("services");
        if (services != null) {
            store.setServices(services);
        }
        store.retypeAll();
    }

    static DynamicObject toObject(JSONObject o, DynamicObjectType t) {
        DynamicObject d = new DynamicObject(t);
        for (Map.Entry<String, Object> e : o.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection c = new DynamicObjectCollection(new EntryType(e.getKey()));
                for (Object row : (JSONArray) v) {
                    c.add(toObject((JSONObject) row, c.getDynamicObjectType()));
                }
                d.set(e.getKey(), c);
            } else {
                d.set(e.getKey(), value(v));
            }
        }
        return d;
    }

    /** A JSON value as the store holds it. */
    public static Object value(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof java.math.BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new java.math.BigDecimal(v.toString());
        }
        if (v instanceof String) {
            java.util.Date date = Values.parseDate((String) v);
            return date != null ? date : v;
        }
        if (v instanceof JSONObject) {
            return toObject((JSONObject) v, new DynamicObjectType("ref"));
        }
        if (v instanceof List) {
            java.util.List<Object> l = new java.util.ArrayList<>();
            for (Object x : (List<?>) v) l.add(value(x));
            return l;
        }
        return v;
    }
}
