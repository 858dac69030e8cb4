package kd.macc.sca.algox.restore.function;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 差异类型转换: replaces the difference type code of finish-difference bills, unabsorbed-difference bills and
 * calc-result entries by the name of its difference field (one of DiffCalcHelper.DIFF_FIELD_ARR), which the later
 * functions (DiffCommonDifftypeTranFunction, DiffCalcResultCompDealFunction) use as a column suffix. Code "3" is the
 * cost-update difference that FinisCalcProcessor writes into calc results. A code without a field (such as the
 * empty code of a standard row) becomes null.
 */
public class DiffTransOutTransDiffTypeFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * 差异类型编码 -> 差异字段
     */
    public static final Map<String, String> DIFF_TYPE_FIELD_MAP = ImmutableMap.of(
            "1", "diffqty",
            "2", "madediff",
            "3", "madeupamt",
            "4", "unjoindiffamt");

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        int index = sourceRowMeta.getFieldIndex("difftype");
        String difftype = row.getString(index);
        row.set(index, difftype == null ? null : DIFF_TYPE_FIELD_MAP.get(difftype.trim()));
        return row;
    }
}
