// Stand-in for the platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbers from the store's
// counter, prefixed with the entity name (no coding rules are configured in the stand-in).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static String[] getBatchNumber(String entity, DynamicObject sample, String orgId, int count) {
        String[] r = new String[count];
        for (int i = 0; i < count; i++) {
            r[i] = entity.toUpperCase() + "-" + Store.get().newId();
        }
        return r;
    }
}
