/*
 * Fills the actual-cost and standard-cost columns of each row in a group and tags every row of
 * that group with one shared random batch group id, passing rows on with the input row layout
 * unchanged. reduce calls calcActAmt for the prefixes start, curr, comp, end and total, then
 * calcStdCost for the same prefixes, both reading and writing fields by name through
 * sourceRowMeta.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 差异倒冲分摊实际金额计算
 *
 */
public class DiffAllocActAmtCalcSumFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private DiffCalcDataArgs args = null;
    private int batchSize = 8;

    public DiffAllocActAmtCalcSumFunction(DiffCalcDataArgs args, int batchSize) {
        this.args = args;
        this.batchSize = batchSize;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 同一分组的数据随机分配到一个批次组
        SecureRandom sr = new SecureRandom();
        // One draw per group, so all rows of the group land in the same batch, in the range 0 to
        // batchSize-1; batchSize must be positive or nextInt throws.
        int batchGroupId = sr.nextInt(batchSize);
        for (RowX row : iterable) {
            calcActAmt(row, "start", "actcostupamt", DiffCalcHelper.DIFF_FIELD_ARR, "amt");
            calcActAmt(row, "curr", "actcostupamt", DiffCalcHelper.DIFF_FIELD_ARR, "amt");
            calcActAmt(row, "comp", "actcostupamt", DiffCalcHelper.DIFF_FIELD_ARR, "amt");
            calcActAmt(row, "end", "actcostupamt", DiffCalcHelper.DIFF_FIELD_ARR, "amt");
            calcActAmt(row, "total", "actcostupamt", DiffCalcHelper.DIFF_FIELD_ARR, "amt");
            calcStdCost(row, "start");
            calcStdCost(row, "curr");
            calcStdCost(row, "comp");
            calcStdCost(row, "end");
            calcStdCost(row, "total");
            row.set(sourceRowMeta.getFieldIndex("batchgroupId"), batchGroupId);
            collector.collect(row);
        }
    }

    private BigDecimal getBigDecimalVal(RowX rowx, String field) {
        return BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
    }

    /**
     * Standard unit cost is the prefix amount divided by the prefix quantity, rounded half-up to
     * the price precision; e.g. amt 10, qty 3, precision 2 gives 3.33. A zero or null quantity
     * leaves the stdcost field as it was.
     */
    private void calcStdCost(RowX row, String pre) {
        BigDecimal amt = getBigDecimalVal(row, pre + "amt");
        BigDecimal qty = getBigDecimalVal(row, pre + "qty");
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        row.set(sourceRowMeta.getFieldIndex(pre + "stdcost"),
                amt.divide(qty, args.getPricePrecision(), RoundingMode.HALF_UP));
    }

    /**
     * Sums the prefix amount and every diff field under the same prefix, treating nulls as zero,
     * into the target field; e.g. startamt 100 with diff values 5 and -2 gives startactcostupamt
     * 103.
     */
    private void calcActAmt(RowX row, String pre, String targetfield, String[] diffFieldArr, String stAmtField) {
        BigDecimal stAmt = getBigDecimalVal(row, pre + stAmtField);
        for (String field : diffFieldArr) {
            stAmt = stAmt.add(getBigDecimalVal(row, pre + field));
        }
        row.set(sourceRowMeta.getFieldIndex(pre + targetfield), stAmt);
    }

}
