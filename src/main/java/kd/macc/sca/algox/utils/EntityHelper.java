package kd.macc.sca.algox.utils;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Bill helpers.
 */
public final class EntityHelper {

    private EntityHelper() {
    }

    /**
     * The next bill number of the entity from the bill coding service.
     */
    public static String getBillNumber(String entityNumber) {
        return CodeRuleServiceHelper.getBatchNumber(entityNumber,
            BusinessDataServiceHelper.newDynamicObject(entityNumber), null, 1)[0];
    }
}
