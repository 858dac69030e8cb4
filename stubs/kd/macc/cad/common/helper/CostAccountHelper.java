// Stand-in for the sibling module's kd.macc.cad.common.helper.CostAccountHelper: cost account settings
// read from cal_bd_costaccount.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class CostAccountHelper {
    private CostAccountHelper() {
    }

    /** Whether the cost account accounts by manufacturing org (its enablefactory flag). */
    public static boolean isEnableMulFactory(Long costAccountId) {
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
        return costAccount != null && costAccount.getBoolean("enablefactory");
    }
}
