// Stand-in for the sibling module's kd.macc.cad.common.helper.CostTypeHelper: the cost type that an
// inventory cost account (cal_bd_costaccount) assigns, per manufacturing org where it sets one.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class CostTypeHelper {
    private CostTypeHelper() {
    }

    /**
     * The costtype of the account's entry row for the manufacturing org (entryentity: manuorg,
     * costtype), else the account's own costtype; null when the account is missing or has none.
     * manuOrgId 0 means no manufacturing org.
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long orgId, Long manuOrgId) {
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount");
        if (costAccount == null) {
            return null;
        }
        if (manuOrgId != null && manuOrgId != 0L) {
            for (DynamicObject row : costAccount.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("manuorg") == manuOrgId && row.getLong("costtype") != 0L) {
                    return row.getLong("costtype");
                }
            }
        }
        long costType = costAccount.getLong("costtype");
        return costType == 0L ? null : costType;
    }
}
