package kd.macc.sca.algox.restore.function;


import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXLogUtil;

/**
 * 差异转出比例计算. One group is the difference of one create type, cost object, product, element and sub element,
 * repeated on each finished receipt of the cost object (left join, so a cost object without receipts has one row with
 * a null qty). Each difference field is split over the receipts in proportion to qty into comp + field, rounded to the
 * amount precision, with the rounding remainder on the row of the largest share. A single row takes the whole amount.
 */
public class DiffTransOutCalcRadioFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private DiffCalcDataArgs args;

    public DiffTransOutCalcRadioFunction(DiffCalcDataArgs args) {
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
        BigDecimal[] ratios = getRatios(rows, sourceRowMeta.getFieldIndex("qty"));
        int maxIndex = 0;
        for (int i = 1; i < ratios.length; i++) {
            if (ratios[i].abs().compareTo(ratios[maxIndex].abs()) > 0) {
                maxIndex = i;
            }
        }
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            int fieldIndex = sourceRowMeta.getFieldIndex(field);
            int compIndex = sourceRowMeta.getFieldIndex("comp" + field);
            // Every row of the group repeats the same difference amount.
            BigDecimal total = BigDecimalUtils.getBigDecimalOrZero(rows.get(0).getBigDecimal(fieldIndex));
            BigDecimal rest = total;
            for (int i = 0; i < rows.size(); i++) {
                BigDecimal alloc = total.multiply(ratios[i]).setScale(args.getAmtPrecision(), RoundingMode.HALF_UP);
                rows.get(i).set(compIndex, alloc);
                rest = rest.subtract(alloc);
            }
            if (rest.compareTo(BigDecimal.ZERO) != 0) {
                RowX maxRow = rows.get(maxIndex);
                maxRow.set(compIndex, maxRow.getBigDecimal(compIndex).add(rest));
            }
        }
        for (RowX row : rows) {
            collector.collect(row);
        }
    }

    /**
     * Each row's share of the column total at 10 decimals, nulls as 0. When the values cancel out the largest absolute
     * value is the divisor; when all are 0 the shares are equal (as CostRecCalcHelper.getAlgoxRowRadio).
     */
    static BigDecimal[] getRatios(List<RowX> rows, int index) {
        BigDecimal[] ratios = new BigDecimal[rows.size()];
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal maxValue = BigDecimal.ZERO;
        for (RowX row : rows) {
            BigDecimal value = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(index));
            total = total.add(value);
            if (maxValue.compareTo(value.abs()) < 0) {
                maxValue = value.abs();
            }
        }
        if (total.compareTo(BigDecimal.ZERO) == 0) {
            total = maxValue;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (total.compareTo(BigDecimal.ZERO) == 0) {
                ratios[i] = BigDecimal.ONE.divide(new BigDecimal(rows.size()), 10, RoundingMode.HALF_UP);
            } else {
                BigDecimal value = BigDecimalUtils.getBigDecimalOrZero(rows.get(i).getBigDecimal(index));
                ratios[i] = value.divide(total, 10, RoundingMode.HALF_UP);
            }
        }
        return ratios;
    }
}
