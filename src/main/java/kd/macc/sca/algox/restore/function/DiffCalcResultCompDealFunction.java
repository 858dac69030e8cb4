package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 处理计算结果单的综合差异. One group is one dimension of a cost object's calc result (costobject, relacostobject,
 * element, subelement, material, version, aux property, keycol). Its standard rows (no difference type) give the
 * quantities and standard amounts; its difference rows (difftype already turned into a field name by
 * DiffTransOutTransDiffTypeFunction) put their start, completed and end amounts into start, comp and end + that field.
 * One row per group is emitted.
 */
public class DiffCalcResultCompDealFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private static final String[] STD_FIELDS = {"startqty", "startamt", "currqty", "curramt", "compqty", "compamt",
            "endqty", "endamt", "totalqty", "totalamt"};

    private static final String[] DIFF_PRES = {"start", "comp", "end"};

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX result = null;
        BigDecimal[] stdSums = new BigDecimal[STD_FIELDS.length];
        for (int i = 0; i < stdSums.length; i++) {
            stdSums[i] = BigDecimal.ZERO;
        }
        int difftypeIndex = sourceRowMeta.getFieldIndex("difftype");
        for (RowX row : iterable) {
            if (result == null) {
                // The difference columns were added with 0, so the copy starts from zero amounts.
                result = row.copy();
            }
            String diffField = row.getString(difftypeIndex);
            if (diffField == null) {
                for (int i = 0; i < STD_FIELDS.length; i++) {
                    stdSums[i] = stdSums[i].add(getVal(row, STD_FIELDS[i]));
                }
                continue;
            }
            for (String pre : DIFF_PRES) {
                int index = sourceRowMeta.getFieldIndex(pre + diffField, false);
                if (index >= 0) {
                    result.set(index, BigDecimalUtils.getBigDecimalOrZero(result.getBigDecimal(index)).add(getVal(row, pre + "amt")));
                }
            }
        }
        if (result == null) {
            return;
        }
        for (int i = 0; i < STD_FIELDS.length; i++) {
            result.set(sourceRowMeta.getFieldIndex(STD_FIELDS[i]), stdSums[i]);
        }
        result.set(difftypeIndex, null);
        collector.collect(result);
    }

    private BigDecimal getVal(RowX row, String field) {
        return BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
    }
}
