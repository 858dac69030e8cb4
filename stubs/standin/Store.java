// Part of the stand-in host (not platform code): the in-memory entity store, one per JVM. Entity objects are
// kept by entity name and id; save assigns missing ids to heads, entries and sub-entries from one counter.
// It also records what a run changed (saved or deleted objects, rows written by SQL, service calls) for the
// launcher to print.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public final class Store {
    private static final Store INSTANCE = new Store();
    private final Map<String, Map<Object, DynamicObject>> data = new LinkedHashMap<>();
    private final Map<String, MainEntityType> types = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(100_000_000L);
    private final Set<String> touched = new LinkedHashSet<>();
    private final List<String> sqlLog = new ArrayList<>();
    private final List<Map<String, Object>> serviceCalls = new ArrayList<>();
    private Map<String, Object> services = new LinkedHashMap<>();

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    private static String name(String entity) {
        return entity.trim().toLowerCase(Locale.ROOT);
    }

    /** Empties the store and the records of the last run. */
    public synchronized void reset() {
        data.clear();
        types.clear();
        touched.clear();
        sqlLog.clear();
        serviceCalls.clear();
        services = new LinkedHashMap<>();
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    /** Keeps the id counter above every seeded id. */
    void seenId(Object id) {
        Long l = id instanceof Number ? ((Number) id).longValue() : null;
        if (l != null) {
            ids.accumulateAndGet(l, Math::max);
        }
    }

    /** The stored object (not a copy) of that entity and id, else null. */
    public synchronized DynamicObject find(String entity, Object id) {
        Map<Object, DynamicObject> m = data.get(name(entity));
        return m == null || id == null ? null : m.get(Values.key(id));
    }

    /** The stored objects (not copies) of an entity, in insertion order. */
    public synchronized List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> m = data.get(name(entity));
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    /** The type of an entity: its schema declaration, widened by the fields its stored objects hold. */
    public synchronized MainEntityType type(String entity) {
        String n = name(entity);
        MainEntityType t = types.get(n);
        if (t == null) {
            t = Schema.get().newType(n);
            for (DynamicObject d : all(n)) {
                widen(t, d);
            }
            types.put(n, t);
        }
        return t;
    }

    private static void widen(DynamicObjectType t, DynamicObject d) {
        for (Map.Entry<String, Object> e : d.getValues().entrySet()) {
            String f = e.getKey();
            Object v = e.getValue();
            if (t.getProp(f) != null && !(v instanceof DynamicObjectCollection)) continue;
            if (v instanceof DynamicObjectCollection) {
                Prop p = t.getProp(f);
                DynamicObjectType et = p != null && p.getEntryType() != null ? p.getEntryType() : new EntryType(f);
                if (p == null || p.getEntryType() == null) {
                    t.addProp(new Prop(f, DataType.AnyType, null, null, t, et));
                }
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    widen(et, row);
                }
            } else if (v instanceof DynamicObject) {
                t.addProp(new BasedataProp(f, null, "f" + f.toLowerCase(Locale.ROOT) + "id", t));
            } else if (v != null) {
                t.addProp(new Prop(f, DataType.of(v), null, "f" + f.toLowerCase(Locale.ROOT), t, null));
            }
        }
    }

    /** Stores a copy of the object under its entity, first giving ids to it and its entry rows where missing. */
    public synchronized void put(String entity, DynamicObject obj) {
        String n = name(entity);
        assignIds(obj);
        DynamicObject copy = obj.copy();
        copy.setDynamicObjectType(type(n));
        retype(copy, type(n));
        data.computeIfAbsent(n, k -> new LinkedHashMap<>()).put(Values.key(obj.getPkValue()), copy);
        widen(type(n), copy);
        touched.add(n + "#" + obj.getPkValue());
    }

    private static void retype(DynamicObject d, DynamicObjectType t) {
        d.setDynamicObjectType(t);
        for (Map.Entry<String, Object> e : d.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                Prop p = t.getProp(e.getKey());
                if (p != null && p.getEntryType() != null) {
                    // Rows added later (addNew) take the collection's type: it becomes the declared one.
                    DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType());
                    rows.addAll((DynamicObjectCollection) e.getValue());
                    d.set(e.getKey(), rows);
                    for (DynamicObject row : rows) {
                        retype(row, p.getEntryType());
                    }
                }
            }
        }
    }

    private void assignIds(DynamicObject d) {
        Object id = d.getPkValue();
        if (id == null || Values.eq(id, 0L) || "".equals(id)) {
            d.set("id", newId());
        } else {
            seenId(id);
        }
        for (Map.Entry<String, Object> e : d.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    seq++;
                    if (row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** Loads a seeded object as it is (ids kept). */
    synchronized void load(String entity, DynamicObject obj) {
        assignIds(obj);
        data.computeIfAbsent(name(entity), k -> new LinkedHashMap<>()).put(Values.key(obj.getPkValue()), obj);
        types.remove(name(entity));
    }

    /** Types every seeded object after loading. */
    synchronized void retypeAll() {
        types.clear();
        for (String n : data.keySet()) {
            MainEntityType t = type(n);
            for (DynamicObject d : data.get(n).values()) {
                retype(d, t);
            }
        }
    }

    public synchronized boolean remove(String entity, Object id) {
        Map<Object, DynamicObject> m = data.get(name(entity));
        boolean removed = m != null && m.remove(Values.key(id)) != null;
        if (removed) {
            touched.add(name(entity) + "#" + id + "#deleted");
        }
        return removed;
    }

    public synchronized void touch(String entity, Object id) {
        touched.add(name(entity) + "#" + id);
    }

    public synchronized Collection<String> touched() {
        return new ArrayList<>(touched);
    }

    public synchronized void logSql(String line) {
        sqlLog.add(line);
    }

    public synchronized List<String> sqlLog() {
        return new ArrayList<>(sqlLog);
    }

    public synchronized void recordCall(Map<String, Object> call) {
        serviceCalls.add(call);
    }

    public synchronized List<Map<String, Object>> serviceCalls() {
        return new ArrayList<>(serviceCalls);
    }

    public synchronized Map<String, Object> services() {
        return services;
    }

    synchronized void setServices(Map<String, Object> answers) {
        services = new LinkedHashMap<>(answers);
    }
}
