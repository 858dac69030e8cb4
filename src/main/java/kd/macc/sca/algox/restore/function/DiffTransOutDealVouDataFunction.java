package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * 差异转出关联凭证数据处理, on one group of a record entry or a cost object (after DiffTransOutDealRightJoinFunction).
 * A voucher joined to several difference rows keeps its excomp amounts on the first of them only, so each vouchered
 * amount is deducted once. A voucher-only row (no create type: no difference row matched it) takes the attributes it
 * lacks (create type, cost object, product, the cost record fields) from a difference row of the group; its comp
 * amounts are 0, so DiffTransOutDealVoucherAmtFunction turns it into a reversal of the vouchered amount.
 */
public class DiffTransOutDealVouDataFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * The fields of the voucher that identify it after the group-by-sum of the voucher rows.
     */
    private static final String[] VOUCHER_KEY_FIELDS = {"rentryid", "costobjectId", "relement", "rsubelement"};

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> rows = Lists.newArrayList();
        RowX diffRow = null;
        int createtypeIndex = sourceRowMeta.getFieldIndex("createtype");
        for (RowX row : iterable) {
            rows.add(row);
            if (diffRow == null && row.get(createtypeIndex) != null) {
                diffRow = row;
            }
        }
        String[] excompFields = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "excomp");
        Set<List<Object>> countedVouchers = Sets.newHashSet();
        for (RowX row : rows) {
            if (row.get(createtypeIndex) == null && diffRow != null) {
                fillFromDiffRow(row, diffRow, excompFields);
            }
            if (hasVoucherAmt(row, excompFields) && !countedVouchers.add(getVoucherKey(row))) {
                for (String field : excompFields) {
                    row.set(sourceRowMeta.getFieldIndex(field), BigDecimal.ZERO);
                }
            }
            collector.collect(row);
        }
    }

    /**
     * Copies every non-amount value the voucher-only row lacks; its comp amounts become 0.
     */
    private void fillFromDiffRow(RowX row, RowX diffRow, String[] excompFields) {
        List<String> excomps = Arrays.asList(excompFields);
        for (int i = 0; i < sourceRowMeta.getFieldCount(); i++) {
            String name = sourceRowMeta.getField(i).getName();
            if (excomps.contains(name)) {
                continue;
            }
            if (sourceRowMeta.getDataType(i) == DataType.BigDecimalType) {
                if (row.get(i) == null) {
                    row.set(i, BigDecimal.ZERO);
                }
            } else if (row.get(i) == null) {
                row.set(i, diffRow.get(i));
            }
        }
    }

    private boolean hasVoucherAmt(RowX row, String[] excompFields) {
        for (String field : excompFields) {
            if (row.get(sourceRowMeta.getFieldIndex(field)) != null) {
                return true;
            }
        }
        return false;
    }

    private List<Object> getVoucherKey(RowX row) {
        List<Object> key = Lists.newArrayListWithExpectedSize(VOUCHER_KEY_FIELDS.length);
        for (String field : VOUCHER_KEY_FIELDS) {
            key.add(row.get(sourceRowMeta.getFieldIndex(field)));
        }
        return key;
    }
}
