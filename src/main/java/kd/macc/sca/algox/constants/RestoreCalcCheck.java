package kd.macc.sca.algox.constants;

/**
 * 差异分摊的任务配置（sca_taskconfig）：配置了计算前要执行的合法性检查项
 */
public class RestoreCalcCheck {

    /**
     * 差异分摊计算的任务配置ID
     */
    public static final Long CALCTASKID = 1000001L;

    /**
     * 差异分摊校验的任务配置ID
     */
    public static final Long CHECKTASKID = 1000002L;
}
