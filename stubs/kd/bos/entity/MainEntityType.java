// Stand-in for the platform's kd.bos.entity.MainEntityType: an entity's type with its entries' fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Prop;

public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** The property of that name on the head or any entry, else null. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static Prop find(DynamicObjectType t, String name) {
        Prop p = t.getProp(name);
        if (p != null) return p;
        for (Prop e : t.getProps()) {
            if (e.getEntryType() != null) {
                Prop q = find(e.getEntryType(), name);
                if (q != null) return q;
            }
        }
        return null;
    }

    /** A fresh map of every field of the head and its entries (entry collections left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        collect(this, m);
        return m;
    }

    private static void collect(DynamicObjectType t, Map<String, IDataEntityProperty> m) {
        for (Prop p : t.getProps()) {
            if (p.getEntryType() != null) {
                collect(p.getEntryType(), m);
            } else {
                m.putIfAbsent(p.getName(), p);
            }
        }
    }
}
