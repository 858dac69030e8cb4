// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: loads copies of stored entity
// objects (with their entries) and makes new ones.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Orm;
import standin.Store;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.get().type(entity));
    }

    private static DynamicObject[] copies(List<DynamicObject> heads) {
        DynamicObject[] r = new DynamicObject[heads.size()];
        for (int i = 0; i < r.length; i++) r[i] = heads.get(i).copy();
        return r;
    }

    /**
     * selectFields is ignored here, so whole objects with all their entries are copied, unlike the
     * platform, which loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return copies(Orm.heads(entity, filters, null));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return copies(Orm.heads(entity, filters, orderBy));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        java.util.List<DynamicObject> r = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject d = Store.get().find(type.getName(), pk);
            if (d != null) r.add(d);
        }
        return copies(r);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject d = Store.get().find(entity, pk);
        return d == null ? null : d.copy();
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> r = Orm.heads(entity, filters, null);
        return r.isEmpty() ? null : r.get(0).copy();
    }

    /**
     * No cache is read in this stub: each call copies the stored object as loadSingle does,
     * whereas the platform serves these calls from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /**
     * selectFields is ignored here as well; the platform loads only the listed fields.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject d : Orm.heads(entity, filters, null)) {
            m.put(d.getPkValue(), d.copy());
        }
        return m;
    }
}
