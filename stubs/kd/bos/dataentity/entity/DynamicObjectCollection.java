// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("rows"), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    @Override
    public boolean add(DynamicObject d) {
        if (d != null && parent != null) d.setParent(parent);
        return super.add(d);
    }

    /** Creates an empty row of the entry type, appends it and returns it. */
    public DynamicObject addNew() {
        DynamicObject d = new DynamicObject(type);
        add(d);
        return d;
    }
}
