// Stand-in for the sibling module's kd.macc.sca.common.costcalc.CalcResultObjectInfo: the quantities of
// one cost object in a main/joint/by-product group for a period. Quantities start at zero and the add*
// methods sum them; the period-end (work in process) quantity is opening + input - finished.
package kd.macc.sca.common.costcalc;

import java.io.Serializable;
import java.math.BigDecimal;

public class CalcResultObjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bizStatus;
    private Long costObjectId;
    private Long costCenterId;
    private Long materialId;
    private Long productgroupId;
    private String productType;
    private BigDecimal weight = BigDecimal.ZERO;
    private BigDecimal startQty = BigDecimal.ZERO;
    private BigDecimal planQty = BigDecimal.ZERO;
    private BigDecimal finishQty = BigDecimal.ZERO;
    private BigDecimal stdQty = BigDecimal.ZERO;
    private BigDecimal totalQty = BigDecimal.ZERO;

    /** Status of the cost object's account; "B" means settled. */
    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        this.costObjectId = costObjectId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public void setProductgroupId(Long productgroupId) {
        this.productgroupId = productgroupId;
    }

    /** "C" main product, "A" joint product, "B" by-product. */
    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    /** Adds to the opening quantity (the previous period's end quantity). */
    public void addStartQty(BigDecimal qty) {
        startQty = startQty.add(qty);
    }

    /** Adds to this period's input (planned) quantity. */
    public void addPlanQty(BigDecimal qty) {
        planQty = planQty.add(qty);
    }

    public void addFinishQty(BigDecimal qty) {
        finishQty = finishQty.add(qty);
    }

    public BigDecimal getFinishQty() {
        return finishQty;
    }

    public void addStdQty(BigDecimal qty) {
        stdQty = stdQty.add(qty);
    }

    public void addTotalQty(BigDecimal qty) {
        totalQty = totalQty.add(qty);
    }

    /** Work in process at period end: opening + input - finished. */
    public BigDecimal getEndQty() {
        return startQty.add(planQty).subtract(finishQty);
    }

    @Override
    public String toString() {
        return "{costObjectId=" + costObjectId + ", costCenterId=" + costCenterId + ", materialId=" + materialId
            + ", productgroupId=" + productgroupId + ", productType=" + productType + ", bizStatus=" + bizStatus
            + ", weight=" + weight + ", startQty=" + startQty + ", planQty=" + planQty + ", finishQty=" + finishQty
            + ", endQty=" + getEndQty() + ", stdQty=" + stdQty + ", totalQty=" + totalQty + "}";
    }
}
