/*
 * Row-wise AlgoX map that overwrites actamt with curractamt minus curramt, treating a null amount
 * as zero.
 */
package kd.macc.sca.algox.restore.action.task;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 下阶差异•本期投入：实际成本（含差异）减去标准金额，写入actamt，空值按0处理
 */
public class DiffResultCheckMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {
        // Output metadata is the input metadata, so the source must already contain actamt,
        // curramt and curractamt.
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // Field indexes are looked up by name on every row.
        BigDecimal curramt = row.getBigDecimal(sourceRowMeta.getFieldIndex("curramt"));
        BigDecimal curractamt = row.getBigDecimal(sourceRowMeta.getFieldIndex("curractamt"));
        // Example: curractamt 120 and curramt null gives 120; curractamt null and curramt 30 gives
        // -30.
        BigDecimal actamt = (curractamt == null ? BigDecimal.ZERO : curractamt)
            .subtract(curramt == null ? BigDecimal.ZERO : curramt);
        // The incoming row is modified and returned; no new row is built.
        row.set(sourceRowMeta.getFieldIndex("actamt"), actamt);
        return row;
    }
}
