// Part of the stand-in host (not platform code): the in-memory entity store, one per JVM.
package standin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Store {
    private static final Store INSTANCE = new Store();
    private final Map<String, Map<Object, DynamicObject>> data = new LinkedHashMap<>();

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    /** The stored object (not a copy) of that entity and id, else null. */
    public DynamicObject find(String entity, Object id) {
        Map<Object, DynamicObject> m = data.get(entity.toLowerCase(Locale.ROOT));
        return m == null || id == null ? null : m.get(Values.key(id));
    }
}
