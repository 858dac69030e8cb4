// Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils: the ORM type of a plain bean. A bean with an
// "entryId" (its own key) and an "id" (its parent's key) is an entry row; the schema names the entry that
// holds such beans ("bean": "<simple class name>"). Its getters give the row's values, saved under the
// schema's (lower-case) field names.
package kd.bos.dataentity.utils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Schema;
import standin.Store;

public final class OrmUtils {
    private OrmUtils() {
    }

    public static DynamicObjectType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getSimpleName());
    }

    /** The bean's readable properties as a row. */
    public static DynamicObject toEntry(Object bean) {
        DynamicObject d = new DynamicObject(new DynamicObjectType(bean.getClass().getSimpleName()));
        try {
            BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            for (PropertyDescriptor p : info.getPropertyDescriptors()) {
                if (p.getReadMethod() != null) {
                    d.set(p.getName(), p.getReadMethod().invoke(bean));
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
        return d;
    }

    /** Adds or replaces the row (keyed by entryId) in the entry the schema maps the bean type to. */
    public static void saveEntry(IDataEntityType type, DynamicObject bean) {
        String[] target = Schema.get().beanEntry(type.getName());
        if (target == null) {
            throw new IllegalStateException("no schema entry holds beans of " + type.getName());
        }
        DynamicObject head = Store.get().find(target[0], bean.get("id"));
        if (head == null) {
            return;
        }
        DynamicObject copy = head.copy();
        DynamicObjectCollection rows = copy.getDynamicObjectCollection(target[1]);
        Object key = bean.get("entryId");
        rows.removeIf(r -> standin.Values.eq(r.getPkValue(), key));
        DynamicObject row = rows.addNew();
        for (java.util.Map.Entry<String, Object> e : bean.getValues().entrySet()) {
            if (!"id".equalsIgnoreCase(e.getKey()) && !"entryId".equalsIgnoreCase(e.getKey())) {
                row.set(e.getKey().toLowerCase(java.util.Locale.ROOT), e.getValue());
            }
        }
        row.set("id", key);
        Store.get().put(target[0], copy);
    }
}
