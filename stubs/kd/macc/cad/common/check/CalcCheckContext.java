// Stand-in for the sibling module's kd.macc.cad.common.check.CalcCheckContext: the inputs shared by all
// check items of one check run (org, cost account, period and its dates, manufacturing orgs, extra params).
package kd.macc.cad.common.check;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CalcCheckContext {
    private Long orgId;
    private Long costAccountId;
    private Long periodId;
    private Date periodStartDate;
    private Date periodEndDate;
    private Set<Long> manuOrgIds = new HashSet<>();
    private Map<String, Object> params = new HashMap<>();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    /** Manufacturing orgs to check; empty when factories are not enabled. */
    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds == null ? new HashSet<>() : manuOrgIds;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : params;
    }
}
