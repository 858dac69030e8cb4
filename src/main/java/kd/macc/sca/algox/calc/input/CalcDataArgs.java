/*
 * Holds the arguments a calculation passes along as one Serializable value: the entity that
 * receives the results, the period, the cost account and the amount precision, each behind a plain
 * getter and setter.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;

/**
 * <p>
 *    计算参数：结果实体、期间、成本账簿与金额精度。
 * </p>
 */
public class CalcDataArgs implements Serializable {

    /**
     * This fixes the serialized form's version across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 计算结果保存的实体编码
     */
    private String entity;
    /**
     * 期间ID（bd_period）
     */
    private Long period;
    /**
     * 成本账簿ID
     */
    private Long costAccount;
    /**
     * 金额精度
     */
    private int amtprecision;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = costAccount;
    }

    /**
     * Unlike the Long ids, this is a primitive, so it reads 0 until it is set.
     */
    public int getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }
}
