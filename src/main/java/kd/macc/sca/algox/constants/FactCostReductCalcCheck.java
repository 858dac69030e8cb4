package kd.macc.sca.algox.constants;

import kd.macc.sca.algox.enums.FactCostReductItemEnum;

/**
 * Task detail configuration ids of the cost reduction steps, written as detailconfig on the task record
 * entries; the same ids as the steps of FactCostReductItemEnum.
 */
public class FactCostReductCalcCheck {

    /** 合法性检查 */
    public static final Long CALCTASKCHECK = FactCostReductItemEnum.CALCTASKCHECK.getValue();

    /** 清除下一期的期初半成品结构单 */
    public static final Long CLEARPREDATA = FactCostReductItemEnum.CLEARPREDATA.getValue();

    /** 清除本期成本还原结果单 */
    public static final Long CLEARCURRDATA = FactCostReductItemEnum.CLEARCURRDATA.getValue();

    /** 取物料低阶码 */
    public static final Long GETMATLOWLEVEL = FactCostReductItemEnum.GETMATLOWLEVEL.getValue();

    /** 成本还原 */
    public static final Long COSTREDUCT = FactCostReductItemEnum.COSTREDUCT.getValue();
}
