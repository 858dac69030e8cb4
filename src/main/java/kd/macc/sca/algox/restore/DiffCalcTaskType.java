/*
 * Distinguishes a full diff allocation run from a check-only run.
 */
package kd.macc.sca.algox.restore;

/**
 * 差异分摊任务类型：差异分摊计算、差异分摊校验
 */
public enum DiffCalcTaskType {
    DiffCalc,
    DiffCalcCheck
}
