package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 差异转出扣减已生成凭证金额: comp + field = comp + field - excomp + field for every difference field, null as 0.
 * A transfer-out of 100 with 60 already vouchered sends 40; a voucher row with nothing to transfer now gets -60.
 */
public class DiffTransOutDealVoucherAmtFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            int compIndex = sourceRowMeta.getFieldIndex("comp" + field);
            BigDecimal comp = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(compIndex));
            BigDecimal excomp = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("excomp" + field)));
            row.set(compIndex, comp.subtract(excomp));
        }
        return row;
    }
}
