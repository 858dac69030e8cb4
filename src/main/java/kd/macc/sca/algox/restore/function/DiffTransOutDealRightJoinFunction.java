package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 差异转出关联凭证数据后的右连接处理. The rows are the union of a left join (difference rows, voucher columns filled
 * where a voucher matched) and the voucher rows no difference row matched (all difference columns null). A voucher-only
 * row takes its key from the voucher key (rightKey into leftKey) and its element and sub element from relement and
 * rsubelement; a difference row without a voucher takes the voucher key from its own key (leftKey into rightKey).
 * Both kinds can then be grouped on the two keys with the rest.
 */
public class DiffTransOutDealRightJoinFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private String rightKey;

    private String leftKey;

    public DiffTransOutDealRightJoinFunction(String rightKey, String leftKey) {
        this.rightKey = rightKey;
        this.leftKey = leftKey;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        int leftIndex = sourceRowMeta.getFieldIndex(leftKey);
        int rightIndex = sourceRowMeta.getFieldIndex(rightKey);
        // A difference row always has its cost object, so a null one marks a voucher-only row.
        if (row.get(sourceRowMeta.getFieldIndex("costobject")) == null) {
            row.set(leftIndex, row.get(rightIndex));
            copyIfNull(row, "element", "relement");
            copyIfNull(row, "subelement", "rsubelement");
        } else if (row.get(rightIndex) == null) {
            row.set(rightIndex, row.get(leftIndex));
        }
        return row;
    }

    private void copyIfNull(RowX row, String target, String source) {
        int targetIndex = sourceRowMeta.getFieldIndex(target);
        if (row.get(targetIndex) == null) {
            row.set(targetIndex, row.get(sourceRowMeta.getFieldIndex(source)));
        }
    }
}
