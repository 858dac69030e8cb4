// Stand-in for the sibling module's kd.macc.cad.common.enums.AcaMutexEnum: the business mutexes taken
// per cost account (see kd.macc.cad.common.utils.AcaMutexHelper).
package kd.macc.cad.common.enums;

public enum AcaMutexEnum {
    /** 成本还原计算 (cost reduction calculation). */
    CALC_COSTREDC
}
