package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 计算实际成本和综合行差异数据, on all rows of one cost object. The detail rows (type "1") add this period's completed
 * differences to the cumulative totals carried from the previous period (total + field += comp + field) and take as
 * period input of each difference comp + end - start. The summary
 * row of each related cost object (type "5", from the calc result's summary rows) gets the sums of its detail rows'
 * difference fields. Every row then gets its actual cost, actcostupamt = amt + all difference fields, for each of
 * start, curr, comp, end and total, and one random batch group below batchSize for the whole cost object.
 */
public class DiffCalcResultCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private static final String[] PRES = {"start", "curr", "comp", "end", "total"};

    private int batchSize = 16;

    public DiffCalcResultCalcFunction(int batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> details = Lists.newArrayList();
        List<RowX> sums = Lists.newArrayList();
        int typeIndex = sourceRowMeta.getFieldIndex("type");
        for (RowX row : iterable) {
            if ("5".equals(row.getString(typeIndex))) {
                sums.add(row);
            } else {
                details.add(row);
            }
        }
        Map<Long, RowX> sumRowByRelaCostobject = Maps.newHashMapWithExpectedSize(sums.size());
        int relaIndex = sourceRowMeta.getFieldIndex("relacostobject");
        for (RowX sumRow : sums) {
            sumRowByRelaCostobject.put(sumRow.getLong(relaIndex), sumRow);
            for (String pre : PRES) {
                for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
                    sumRow.set(sourceRowMeta.getFieldIndex(pre + field), BigDecimal.ZERO);
                }
            }
        }
        for (RowX row : details) {
            for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
                int totalIndex = sourceRowMeta.getFieldIndex("total" + field);
                row.set(totalIndex, getVal(row, "total" + field).add(getVal(row, "comp" + field)));
                // The calc result's own difference rows bring no period input (only start, comp and end
                // are taken from them), so the input is what was completed plus what remains minus the
                // opening; rows that carry an input already satisfy this.
                BigDecimal curr = getVal(row, "comp" + field).add(getVal(row, "end" + field)).subtract(getVal(row, "start" + field));
                row.set(sourceRowMeta.getFieldIndex("curr" + field), curr);
            }
            RowX sumRow = sumRowByRelaCostobject.get(row.getLong(relaIndex));
            if (sumRow == null) {
                continue;
            }
            for (String pre : PRES) {
                for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
                    int index = sourceRowMeta.getFieldIndex(pre + field);
                    sumRow.set(index, getVal(sumRow, pre + field).add(getVal(row, pre + field)));
                }
            }
        }
        // One batch group per cost object, so the save step writes all its rows together.
        int batchGroupId = new SecureRandom().nextInt(batchSize);
        for (RowX row : details) {
            collectRow(row, batchGroupId, collector);
        }
        for (RowX row : sums) {
            collectRow(row, batchGroupId, collector);
        }
    }

    private void collectRow(RowX row, int batchGroupId, Collector collector) {
        for (String pre : PRES) {
            BigDecimal actAmt = getVal(row, pre + "amt");
            for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
                actAmt = actAmt.add(getVal(row, pre + field));
            }
            row.set(sourceRowMeta.getFieldIndex(pre + "actcostupamt"), actAmt);
        }
        row.set(sourceRowMeta.getFieldIndex("batchgroupId"), batchGroupId);
        collector.collect(row);
    }

    private BigDecimal getVal(RowX row, String field) {
        return BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
    }
}
