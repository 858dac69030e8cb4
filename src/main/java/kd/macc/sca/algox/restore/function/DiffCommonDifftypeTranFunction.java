package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 差异类型行转列: adds the row's amount field into prefix + its difference field (the difftype column, already turned
 * into a field name by DiffTransOutTransDiffTypeFunction). With prefix "", amount 10 and difftype madediff, madediff
 * grows by 10. A type with no such column adds nothing.
 */
public class DiffCommonDifftypeTranFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private String prefix = "";

    private String amountField = "amount";

    public DiffCommonDifftypeTranFunction(String prefix, String amountField) {
        this.prefix = prefix;
        this.amountField = amountField;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        String diffField = row.getString(sourceRowMeta.getFieldIndex("difftype"));
        if (diffField == null) {
            return row;
        }
        int targetIndex = sourceRowMeta.getFieldIndex(prefix + diffField, false);
        if (targetIndex < 0) {
            return row;
        }
        BigDecimal amount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(amountField)));
        BigDecimal old = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(targetIndex));
        row.set(targetIndex, old.add(amount));
        return row;
    }
}
