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
 * 材料耗用分配单共耗分配. One group is one adjustment detail (sub element) of a shared-consumption allocation bill (no
 * cost object on the header): the detail's curr amounts repeat on every entry of the bill. They are split over the
 * entries in proportion to the entry qty, rounded to the amount precision, with the remainder on the largest share.
 */
public class DiffAllocPubMatAllocFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private DiffCalcDataArgs args;

    public DiffAllocPubMatAllocFunction(DiffCalcDataArgs args) {
        this.args = args;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> rows = DataSetXLogUtil.getListFromIterable(iterable);
        if (rows.size() > 1) {
            BigDecimal[] ratios = DiffTransOutCalcRadioFunction.getRatios(rows, sourceRowMeta.getFieldIndex("qty"));
            int maxIndex = 0;
            for (int i = 1; i < ratios.length; i++) {
                if (ratios[i].abs().compareTo(ratios[maxIndex].abs()) > 0) {
                    maxIndex = i;
                }
            }
            for (String field : DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr")) {
                int index = sourceRowMeta.getFieldIndex(field);
                BigDecimal total = BigDecimalUtils.getBigDecimalOrZero(rows.get(0).getBigDecimal(index));
                BigDecimal rest = total;
                for (int i = 0; i < rows.size(); i++) {
                    BigDecimal alloc = total.multiply(ratios[i]).setScale(args.getAmtPrecision(), RoundingMode.HALF_UP);
                    rows.get(i).set(index, alloc);
                    rest = rest.subtract(alloc);
                }
                rows.get(maxIndex).set(index, rows.get(maxIndex).getBigDecimal(index).add(rest));
            }
        }
        for (RowX row : rows) {
            collector.collect(row);
        }
    }
}
