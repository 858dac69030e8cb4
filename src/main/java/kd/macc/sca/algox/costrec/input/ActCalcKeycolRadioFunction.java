/*
 * Splits one amount column across the rows of a reduce group in proportion to each row's ratio
 * derived from subcurrqty, rounds each share and puts the rounding remainder on the row with the
 * largest share. reduce buffers the group, rowAlloc rewrites the column in place and collectRow
 * emits every row, so the group keeps its row count and layout.
 */
package kd.macc.sca.algox.costrec.input;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 核算维度比例数据处理算子：按 subcurrqty 比例分配字段金额，尾差计入金额最大行
 *
 */
public class ActCalcKeycolRadioFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    // 分摊字段
    private String dealField = "";
    // 精度
    private int precision = 0;
    // 精度动态取值字段
    private String precisionField;

    /**
     * precision applies unless precisionField is non-empty, in which case rowAlloc reads the scale
     * for each group from that field of the first row.
     */
    public ActCalcKeycolRadioFunction(String dealField, int precision, String precisionField) {
        this.dealField = dealField;
        this.precision = precision;
        this.precisionField = precisionField;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output uses sourceRowMeta, the same meta used to look up field indexes, so the row
        // layout is unchanged.
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
       List<RowX> listRows = Lists.newArrayList();
        for (RowX row : iterable) {
            listRows.add(row);
        }
        // 分配金额
        rowAlloc(listRows);
        // 输出
        collectRow(listRows, collector);
    }

    private void rowAlloc(List<RowX> listRows) {
        // A group with one row or none keeps its amount as is, and no ratio is computed.
        if (listRows.size() <= 1) {
            return;
        }

        int fieldIndex = sourceRowMeta.getFieldIndex(dealField);
        int radioIndex = sourceRowMeta.getFieldIndex("subcurrqty");
        // Ratios come from CostRecCalcHelper per row; rows missing from the map or with a zero
        // ratio get zero below.
        Map<RowX, BigDecimal> rowRadioMap = CostRecCalcHelper.getAlgoxRowRadio(listRows, radioIndex);
        // Only the first row's value is taken as the total to split; the values in the other rows
        // are overwritten.
        BigDecimal total = BigDecimalUtils.getBigDecimalOrZero(listRows.get(0).getBigDecimal(fieldIndex));
        BigDecimal diff = total;

        // A zero total leaves every row untouched.
        if (total.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        int rowPrecision = this.precision;
        if (!StringUtils.isEmpty(precisionField)) {
            Integer precisionVal = listRows.get(0).getInteger(sourceRowMeta.getFieldIndex(this.precisionField));
            // A null precision value falls back to scale 0, not to the constructor's precision.
            if (precisionVal == null) {
                rowPrecision = 0;
            } else {
                rowPrecision = precisionVal;
            }
        }
        RowX maxRow = null;
        for (RowX row : listRows) {
            BigDecimal radio = rowRadioMap.get(row);
            if (radio != null && radio.compareTo(BigDecimal.ZERO) != 0) {
                // Example: if the helper yields 1/3 for each of three rows, total 100 at precision
                // 2 gives 33.33 each and leaves diff at 0.01. The first row stays maxRow, because
                // a later equal share does not beat it under the strict comparison, and it becomes
                // 33.34.
                BigDecimal alloc = total.multiply(radio).setScale(rowPrecision, RoundingMode.HALF_UP);
                if (maxRow == null || maxRow.getBigDecimal(fieldIndex).abs().compareTo(alloc.abs()) < 0) {
                    maxRow = row;
                }
                row.set(fieldIndex, alloc);
                diff = diff.subtract(alloc);
            } else {
                row.set(fieldIndex, BigDecimal.ZERO);
                // A zero-ratio row becomes maxRow only while nothing has been chosen yet; any
                // later non-zero share replaces it, because its zero amount compares lower.
                if (maxRow == null) {
                    maxRow = row;
                }
            }
        }
        // Adding the remainder to the largest share makes the rows sum exactly to the original
        // total.
        if (diff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            maxRow.set(fieldIndex, maxRow.getBigDecimal(fieldIndex).add(diff));
        }
    }

    private void collectRow(List<RowX> listRows, Collector collector) {
        for (RowX row : listRows) {
            collector.collect(row);
        }
    }
}
