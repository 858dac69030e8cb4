/*
 * Serializable bean holding the org, cost account, current and previous period, date range,
 * currency and task record id for a result-check task. All fields are boxed and stay null until
 * set.
 */
package kd.macc.sca.algox.restore.action.task;

import java.io.Serializable;
import java.util.Date;

/**
 * 差异分摊计算结果检查参数：以JSON传给检查任务，字段与差异分摊计算参数的同名字段一致
 */
public class DiffCheckArgs implements Serializable {

    /**
     * Fixed version id for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private Long orgId;

    private Long costaccountId;

    private Long periodId;

    /**
     * Separate from periodId; the two are never cross-checked here.
     */
    private Long prePeriodId;

    private Date startDate;

    private Date endDate;

    private Long currencyId;

    /**
     * Kept as a boxed Long, so it can be null when the caller sets no task record.
     */
    private Long taskRecordId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPrePeriodId() {
        return prePeriodId;
    }

    public void setPrePeriodId(Long prePeriodId) {
        this.prePeriodId = prePeriodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }
}
