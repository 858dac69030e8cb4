// Stand-in for the sibling module's kd.macc.sca.servicehelper.CostCalcServiceHelper: the facade of the
// standard cost calculation service; each call hands its parameter on to that service
// (macc/sca/CostCalcService) through the dispatcher.
package kd.macc.sca.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public final class CostCalcServiceHelper {
    private CostCalcServiceHelper() {
    }

    /** 完工结算 (finish settlement). */
    public static void finishCalc(String param) {
        invoke("finishCalc", param);
    }

    /** 完工结算合法性检查 (check before the finish settlement). */
    public static void finishCalcCheck(String param) {
        invoke("finishCalcCheck", param);
    }

    /** 期末计算 (period-end calculation). */
    public static void periodEndCalc(String param) {
        invoke("periodEndCalc", param);
    }

    /** 期末计算合法性检查 (check before the period-end calculation). */
    public static void periodEndCalcCheck(String param) {
        invoke("periodEndCalcCheck", param);
    }

    private static void invoke(String method, String param) {
        DispatchServiceHelper.invokeBizService("macc", "sca", "CostCalcService", method, new Object[] {param});
    }
}
