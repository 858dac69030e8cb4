/*
 * Carries the inputs of a material price difference allocation. These are the out rate per
 * material key, material usage per cost center and cost object, the amount precision, currency and
 * period. It has only fields with plain getters and setters, and is Serializable so it can be
 * passed as a whole.
 */
package kd.macc.sca.algox.alloc.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * <p>
 *    材料价差分配参数
 * </p>
 */
public class PriceDiffAllocParam implements Serializable {

    /**
     * This fixes the serialized form's version across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 转出比例：物料@版本@辅助属性 -> 比例
     */
    private Map<String, BigDecimal> calcOutRateInfos;
    /**
     * 材料使用量：物料@版本@辅助属性 -> (成本中心@成本对象 -> 使用量)
     */
    private Map<String, Map<String, BigDecimal>> costObjectUseMatQtyMap;
    /**
     * 金额精度
     */
    private int precision;
    /**
     * 币别
     */
    private Long currencyId;
    /**
     * 期间
     */
    private Long periodId;

    /**
     * The map itself is returned, so a caller's changes to it are seen by this object.
     */
    public Map<String, BigDecimal> getCalcOutRateInfos() {
        return calcOutRateInfos;
    }

    public void setCalcOutRateInfos(Map<String, BigDecimal> calcOutRateInfos) {
        this.calcOutRateInfos = calcOutRateInfos;
    }

    /**
     * The inner maps are shared the same way, with no copy made.
     */
    public Map<String, Map<String, BigDecimal>> getCostObjectUseMatQtyMap() {
        return costObjectUseMatQtyMap;
    }

    public void setCostObjectUseMatQtyMap(Map<String, Map<String, BigDecimal>> costObjectUseMatQtyMap) {
        this.costObjectUseMatQtyMap = costObjectUseMatQtyMap;
    }

    /**
     * This is 0 when the precision was never set, because it is a primitive.
     */
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
