package kd.macc.sca.algox.restore.function;


import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXLogUtil;

/**
 * 材料分配单标准成本按子要素拆分. One group is one entry of a material allocation bill, repeated on each sub element of
 * the material's standard cost: substandardamt = qty x substandardcost rounded to the amount precision, and the
 * difference to the entry's standardamt goes to the sub element with the largest amount, so the parts add up to it.
 */
public class DiffAllocMatBillStdCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private DiffCalcDataArgs args;

    public DiffAllocMatBillStdCalcFunction(DiffCalcDataArgs args) {
        this.args = args;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> rows = DataSetXLogUtil.getListFromIterable(iterable);
        if (rows.isEmpty()) {
            return;
        }
        int amtIndex = sourceRowMeta.getFieldIndex("substandardamt");
        BigDecimal rest = BigDecimalUtils.getBigDecimalOrZero(rows.get(0).getBigDecimal(sourceRowMeta.getFieldIndex("standardamt")));
        RowX maxRow = null;
        for (RowX row : rows) {
            BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
            BigDecimal price = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("substandardcost")));
            BigDecimal amt = qty.multiply(price).setScale(args.getAmtPrecision(), RoundingMode.HALF_UP);
            row.set(amtIndex, amt);
            rest = rest.subtract(amt);
            if (maxRow == null || maxRow.getBigDecimal(amtIndex).abs().compareTo(amt.abs()) < 0) {
                maxRow = row;
            }
        }
        if (rest.compareTo(BigDecimal.ZERO) != 0) {
            maxRow.set(amtIndex, maxRow.getBigDecimal(amtIndex).add(rest));
        }
        for (RowX row : rows) {
            collector.collect(row);
        }
    }
}
