/*
 * Carries the outcome of one difference allocation run as a serializable bean: a success flag plus
 * the ids of the calculation report, the check result and the task record.
 */
package kd.macc.sca.algox.restore.common;

import java.io.Serializable;

/**
 * 差异分摊计算执行结果
 */
public class DiffCalcResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as true and stays so unless setAllSuccess(false) is called.
     */
    private boolean allSuccess = true;

    private Long calcReportId;

    private Long checkResultId;

    /**
     * Null until set; TaskRecorder.load returns null for a null id.
     */
    private Long taskRecordId;

    public boolean isAllSuccess() {
        return allSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }
}
