/*
 * Parses JSON text with fastjson into a requested type and, when the result is a collection or
 * map, rebuilds it so that every Integer reached through nested maps and collections becomes a
 * Long.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

/**
 * JSON转换工具
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Parses json into the given type. Collections and maps keep whole numbers as Long, as the ids in
     * the serialized parameters were; a null json gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T jsonToObj(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        T obj = JSON.parseObject(json, clazz);
        // Only a top-level Collection or Map result is rebuilt; a bean keeps whatever Integer
        // fields fastjson gave it.
        if (obj instanceof Collection || obj instanceof Map) {
            return (T)keepLong(obj);
        }
        return obj;
    }

    private static Object keepLong(Object value) {
        if (value instanceof Integer) {
            return ((Integer)value).longValue();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
                // Keys stay as parsed and only values are converted, so {"a":[1,2]} comes back as
                // a=[1L, 2L].
                map.put(entry.getKey(), keepLong(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            // The rebuilt container is a new LinkedHashSet or ArrayList, keeping iteration order.
            Collection<Object> coll = value instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object item : (Collection<?>)value) {
                coll.add(keepLong(item));
            }
            return coll;
        }
        return value;
    }
}
