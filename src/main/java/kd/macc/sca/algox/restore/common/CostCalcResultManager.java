/*
 * Per-run holder of the task recorder, the skip-next-action flag and the latest result object,
 * which buildResult replaces.
 */
package kd.macc.sca.algox.restore.common;

/**
 * 差异分摊计算结果管理器：持有任务记录器、计算结果，以及是否跳过后续计算动作的标识
 */
public class CostCalcResultManager {

    /**
     * Created once with the manager and never replaced, so every caller shares one recorder.
     */
    private final TaskRecorder taskRecorder = new TaskRecorder();

    /**
     * Starts false; actions set it to stop the chain after them.
     */
    private boolean skipNextAction = false;

    private DiffCalcResult result;

    public TaskRecorder getTaskRecorder() {
        return taskRecorder;
    }

    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }

    /**
     * 创建新的计算结果（默认全部成功）并保存
     */
    public DiffCalcResult buildResult() {
        // Each call discards the previous result; getResult returns null until buildResult has
        // been called.
        result = new DiffCalcResult();
        return result;
    }

    public DiffCalcResult getResult() {
        return result;
    }
}
