// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: an entity or
// entry type with its properties (from the schema file, or typed from the seeded data).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Prop;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final Map<String, Prop> props = new LinkedHashMap<>();
    private final List<String> tables = new ArrayList<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Prop getProp(String name) {
        return name == null ? null : props.get(name.toLowerCase(Locale.ROOT));
    }

    public void addProp(Prop p) {
        props.put(p.getName().toLowerCase(Locale.ROOT), p);
    }

    public Collection<Prop> getProps() {
        return props.values();
    }

    /** Database tables that hold this type's rows (a vertical split has several). */
    public List<String> getTables() {
        return tables;
    }

    @Override
    public String toString() {
        return name;
    }
}
