package kd.macc.sca.algox.wip.input;

import java.io.Serializable;
import java.util.Set;

/**
 * <p>
 *    完工结算/期末计算参数：核算组织、成本账簿、期间、成本中心、制造组织和成本对象范围。
 * </p>
 * Built from the calculation's JSON parameter (FinishCalcHelper.getCalcDataArgs). The period id stays an
 * Object because JSON gives a small id as an Integer; the callers turn it into a Long.
 */
public class CalcDataArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 核算组织
     */
    private Long orgId;
    /**
     * 成本账簿
     */
    private Long costAcctId;
    /**
     * 期间
     */
    private Object periodId;
    /**
     * 成本中心
     */
    private Set<Long> costCenterIds;
    /**
     * 制造组织
     */
    private Set<Long> manuOrgIds;
    /**
     * 成本对象
     */
    private Set<Long> costObjects;
    /**
     * 成本类型（参数键costtypeid）
     */
    private Long costTypeId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAcctId() {
        return costAcctId;
    }

    public void setCostAcctId(Long costAcctId) {
        this.costAcctId = costAcctId;
    }

    public Object getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Object periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Set<Long> getCostObjects() {
        return costObjects;
    }

    public void setCostObjects(Set<Long> costObjects) {
        this.costObjects = costObjects;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }
}
