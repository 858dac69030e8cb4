package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Settings of a cost account (cal_bd_costaccount).
 */
public final class CostAccountHelper {

    private CostAccountHelper() {
    }

    /**
     * Whether the cost account keeps its inventory costs by cost element (calbycostelement).
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calbycostelement",
            new QFilter[] {new QFilter("id", "=", costAccountId)});
        return account != null && account.getBoolean("calbycostelement");
    }
}
