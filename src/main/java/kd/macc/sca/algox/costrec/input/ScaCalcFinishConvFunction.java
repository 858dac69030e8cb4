package kd.macc.sca.algox.costrec.input;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXLogUtil;

/**
 * 按库存组织折算: the rows of one cost object, sub-material and sub-element, one per inventory org the product
 * was stored into, each carrying the cost object's whole finished quantity and amount. Each row keeps the share
 * of its org's produced quantity (productQty); amounts are rounded to the amount scale, quantities to the
 * sub-material unit's precision, and the rounding remainder goes to the row with the largest produced quantity.
 */
public class ScaCalcFinishConvFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /** Scale of a quantity whose unit precision is unknown. */
    private static final int DEFAULT_QTY_SCALE = 10;

    private final int amtScale;

    public ScaCalcFinishConvFunction(int amtScale) {
        this.amtScale = amtScale;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> rows = DataSetXLogUtil.getListFromIterable(iterable);
        split(rows, sourceRowMeta, amtScale);
        for (RowX row : rows) {
            collector.collect(row);
        }
    }

    /**
     * Spreads finishQty and finishAmount (taken from the first row) over the rows by productQty share. With
     * no produced quantity at all the first row keeps everything.
     */
    static void split(List<RowX> rows, RowMeta meta, int amtScale) {
        if (rows.size() <= 1) {
            return;
        }
        int qtyIndex = meta.getFieldIndex("finishQty");
        int amtIndex = meta.getFieldIndex("finishAmount");
        int proIndex = meta.getFieldIndex("productQty");
        int precisionIndex = meta.getFieldIndex("subMatUnitPrecision", false);
        RowX first = rows.get(0);
        BigDecimal totalQty = BigDecimalUtils.getBigDecimalOrZero(first.getBigDecimal(qtyIndex));
        BigDecimal totalAmt = BigDecimalUtils.getBigDecimalOrZero(first.getBigDecimal(amtIndex));
        Integer precision = precisionIndex < 0 ? null : first.getInteger(precisionIndex);
        int qtyScale = precision == null ? DEFAULT_QTY_SCALE : precision;

        BigDecimal totalPro = BigDecimal.ZERO;
        RowX largest = first;
        for (RowX row : rows) {
            BigDecimal pro = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(proIndex));
            totalPro = totalPro.add(pro);
            if (pro.compareTo(BigDecimalUtils.getBigDecimalOrZero(largest.getBigDecimal(proIndex))) > 0) {
                largest = row;
            }
        }
        BigDecimal restQty = totalQty;
        BigDecimal restAmt = totalAmt;
        for (RowX row : rows) {
            BigDecimal qty;
            BigDecimal amt;
            if (totalPro.signum() == 0) {
                qty = row == first ? totalQty : BigDecimal.ZERO;
                amt = row == first ? totalAmt : BigDecimal.ZERO;
            } else {
                BigDecimal pro = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(proIndex));
                qty = totalQty.multiply(pro).divide(totalPro, qtyScale, RoundingMode.HALF_UP);
                amt = totalAmt.multiply(pro).divide(totalPro, amtScale, RoundingMode.HALF_UP);
            }
            row.set(qtyIndex, qty);
            row.set(amtIndex, amt);
            restQty = restQty.subtract(qty);
            restAmt = restAmt.subtract(amt);
        }
        largest.set(qtyIndex, largest.getBigDecimal(qtyIndex).add(restQty));
        largest.set(amtIndex, largest.getBigDecimal(amtIndex).add(restAmt));
    }
}
