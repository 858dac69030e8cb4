// Stand-in for the sibling module's kd.macc.cad.common.constants.CalcTaskType: the kinds of cost
// calculation task that choose the production allocation standard.
package kd.macc.cad.common.constants;

public enum CalcTaskType {
    /** 完工结算 (finish settlement). */
    FinishCalc,
    /** 实时完工结算 (real-time finish settlement). */
    RealtimeFinishCalc,
    /** 期末计算 (period-end calculation). */
    PeriodEndCalc
}
