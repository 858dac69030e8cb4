// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Orm;
import standin.Store;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject d : Orm.heads(entity, filters, null)) {
            if (Store.get().remove(entity, d.getPkValue())) n++;
        }
        return n;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.get().remove(type.getName(), pk);
        }
    }
}
