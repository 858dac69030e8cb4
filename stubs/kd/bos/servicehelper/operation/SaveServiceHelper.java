// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: stores the objects, giving
// missing ids to heads, entries and sub-entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Store;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject d : objs) {
            Store.get().put(d.getDynamicObjectType().getName(), d);
        }
        return objs;
    }

    /** Saves objects as the given type; plain beans are stored through their getters (see OrmUtils). */
    public static Object[] save(IDataEntityType type, Object[] objs) {
        for (Object o : objs) {
            DynamicObject d = o instanceof DynamicObject ? (DynamicObject) o : kd.bos.dataentity.utils.OrmUtils.toEntry(o);
            if (o instanceof DynamicObject) {
                Store.get().put(type.getName(), d);
            } else {
                kd.bos.dataentity.utils.OrmUtils.saveEntry(type, d);
            }
        }
        return objs;
    }
}
