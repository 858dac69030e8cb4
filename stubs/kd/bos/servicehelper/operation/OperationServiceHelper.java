// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: the "audit"/"unaudit"
// operations set billstatus to C / A on the stored objects; any other operation is refused.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /**
     * Only "audit" and "unaudit" are carried out, by writing billstatus directly, and option is
     * ignored. The platform instead runs the operation the entity configures under opKey, with its
     * validators and plugins.
     */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult r = new OperationResult();
        String status = "unaudit".equals(opKey) ? "A" : "audit".equals(opKey) ? "C" : null;
        for (Object pk : pks) {
            DynamicObject d = Store.get().find(entity, pk);
            if (d == null || status == null) {
                String msg = d == null ? "object " + pk + " of " + entity + " not found" : "operation " + opKey + " not supported";
                r.getAllErrorOrValidateInfo().add(() -> msg);
                continue;
            }
            d.set("billstatus", status);
            Store.get().touch(entity, pk);
            r.getSuccessPkIds().add(pk);
        }
        return r;
    }
}
