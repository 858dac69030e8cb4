// Stand-in for the platform's kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters
// read from the store's bos_appparam objects (appid, org, key, value); null when unset.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, Long unitId, String key) {
        QFilter f = new QFilter("appid", "=", appId).and("org", "=", orgId).and("key", "=", key);
        for (DynamicObject d : Orm.heads("bos_appparam", f.toArray(), null)) {
            return d.get("value");
        }
        return null;
    }
}
