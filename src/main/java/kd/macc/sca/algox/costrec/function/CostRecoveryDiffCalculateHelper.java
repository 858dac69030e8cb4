/*
 * Amounts in a tree of rows are reconciled: each row is linked to its children, the rows whose
 * keytreePath minus its last "@" segment equals the row's own path. Whenever the children's
 * amounts do not add up to the parent's amount, the gap is spread over the children by their share
 * of the total. Each child's quantity is scaled by the same factor as its amount, and the rounding
 * remainder goes to the child with the largest adjustment. calType chooses which amount/quantity
 * column pair is used, and rows are changed in place in list order.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * @ClassName CostRecoveryDiffCalculateHelper
 * @Desc 计算差异工具类
 */
public class CostRecoveryDiffCalculateHelper {

    /**
     * The three type codes select the finish, transfer-in or purchase-in column pair. Any other
     * value keeps the finish columns set as the default below.
     */
    public static final int FINISH_TYPE = 1;
    public static final int TRANSIN_TYPE = 2;
    public static final int PURSIN_TYPE = 3;

    public static void diffCalculate(List<RowX> allRowX, int amtScale, RowMeta srcMeta,
                                     int calType) {
        // Delegates with sumRowAmt true, so all rows sharing a keytreePath together form the
        // parent amount.
        diffCalculate(allRowX, amtScale, srcMeta, calType, true);
    }

    /**
     * 将父节点金额与子节点金额之和的差异按子节点金额占比分摊到子节点的金额和数量上，
     * 分摊尾差补到调整额最大的子行。
     * sumRowAmt 为 true 时，以同一 keytreePath 的各行金额之和作为父级金额。
     *
     * @param allRowX
     * @param amtScale   保留小数位
     * @param srcMeta    元数据
     * @param calType    1:完工，2:调入，3:采购
     * @param sumRowAmt
     */
    public static void diffCalculate(List<RowX> allRowX, int amtScale, RowMeta srcMeta,
                                     int calType, boolean sumRowAmt) {
        // 使用Map维护<父节点，List<子节点信息>>
        Map<String, List<RowX>> subRoxMap = Maps.newHashMapWithExpectedSize(16);
        // These initial values are the fallback when calType matches none of the three types.
        String actAmountKey = "actAmountForFinish";
        String actQtyKey = "actQtyForFinish";
        if (calType == FINISH_TYPE) {
            actAmountKey = "actAmountForFinish";
            actQtyKey = "actQtyForFinish";
        } else if (calType == TRANSIN_TYPE) {
            actAmountKey = "actAmountForTrans";
            actQtyKey = "actQtyForTrans";
        } else if (calType == PURSIN_TYPE) {
            actAmountKey = "actAmountForPurs";
            actQtyKey = "actQtyForPurs";
        }
        // Filled per keytreePath before any row is adjusted, then kept current as rows are adjusted.
        // With sumRowAmt true, a node's parent amount is therefore its total after earlier adjustments.
        Map<String, BigDecimal> keyPathAmt = new HashMap<>(10);
        // A single pass sums the amounts per path, when requested, and files each row under its
        // parent path.
        for (RowX row : allRowX) {
            String keytreePath = row.getString(srcMeta.getFieldIndex("keytreePath"));
            if (sumRowAmt) {
                BigDecimal parentAmt = row.getBigDecimal(srcMeta.getFieldIndex(actAmountKey));
                if (keyPathAmt.containsKey(keytreePath)) {
                    parentAmt = parentAmt.add(keyPathAmt.get(keytreePath));
                }
                keyPathAmt.put(keytreePath, parentAmt);
            }

            // The parent path is everything before the last "@"; for example, "A@B@C" gives "A@B".
            // A keytreePath without "@" makes lastIndexOf return -1, and substring then throws.
            String tmpTree = keytreePath.substring(0, keytreePath.lastIndexOf("@"));
            List<RowX> subList = subRoxMap.get(tmpTree);
            if (subRoxMap.get(tmpTree) == null) {
                subList = Lists.newArrayList();
                subRoxMap.put(tmpTree, subList);
            }
            subList.add(row);
        }
        //存在层级关系，父RowX的实际金额 = keyPathAmt.get(keytreePath)
        for (RowX row : allRowX) {
            String keytreePath = row.getString(srcMeta.getFieldIndex("keytreePath"));
            BigDecimal parentAmt = row.getBigDecimal(srcMeta.getFieldIndex(actAmountKey));
            BigDecimal sumAmt = keyPathAmt.get(keytreePath);
            // With sumRowAmt false the map stays empty, so the row's own amount is the parent
            // amount.
            if (sumAmt != null && parentAmt.compareTo(sumAmt) != 0) {
                parentAmt = sumAmt;
            }
            // 叶子节点无子行，无需处理
            List<RowX> subList = subRoxMap.get(keytreePath);
            if (subList == null) {
                continue;
            }
            BigDecimal subTotalAmt = BigDecimal.ZERO;
            for (RowX subRow : subList) {
                BigDecimal subAmount = subRow.getBigDecimal(srcMeta.getFieldIndex(actAmountKey));
                subTotalAmt = subTotalAmt.add(subAmount);
            }
            // A zero child total is skipped because the child ratios below would divide by it.
            if (subTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // 父子行关联金额差异
            if (parentAmt.compareTo(subTotalAmt) == 0) {
                // Equal sums need no change. For the same reason, a second row with the same
                // keytreePath leaves the shared children alone, because the first pass already
                // made their sum exactly equal to the same parent amount.
                continue;
            }
            //用来记录保存调整金额的子行RowX
            RowX tmpRowX = null;
            //用来对比是否有调整额更大的RowX
            BigDecimal tmpCompare = BigDecimal.ZERO;
            // 差异金额 = 父级金额 - 子行金额之和
            BigDecimal calPraAmt = parentAmt.subtract(subTotalAmt);
            // 分摊后剩余的尾差，最后补到调整额最大的子行
            BigDecimal diffAmt = calPraAmt;

            // Example with amtScale 2: three children of 1 each under a parent of 4 give a gap of
            // 1 and a ratio of 0.3333333333 each. Each child is raised by 0.33, and the remaining
            // 0.01 goes to the first child because of the tie, giving 1.34, 1.33 and 1.33.
            for (RowX subRow : subList) {
                // 校正后子行金额 = 子行金额 + 子行比例 * calPraAmt
                BigDecimal subAmount = subRow.getBigDecimal(srcMeta.getFieldIndex(actAmountKey));
                // 子行比例 = 子行金额 / 子行金额之和
                BigDecimal radio = subAmount.divide(subTotalAmt, 10, RoundingMode.HALF_UP);
                // 子行调整 剔除尾差小值分摊
                BigDecimal subDiffAmt = calPraAmt.multiply(radio)
                        .setScale(amtScale, RoundingMode.HALF_UP);
                BigDecimal newSubAmount = subAmount.add(subDiffAmt);

                //调整实际数量
                if (subAmount.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal subActQty = subRow.getBigDecimal(srcMeta.getFieldIndex(actQtyKey));
                    subActQty = subActQty.multiply(newSubAmount.divide(subAmount, 10,
                            RoundingMode.HALF_UP)).setScale(10, RoundingMode.HALF_UP);
                    subRow.set(srcMeta.getFieldIndex(actQtyKey), subActQty);
                }

                subRow.set(srcMeta.getFieldIndex(actAmountKey), newSubAmount);
                if (sumRowAmt) {
                    // The change is recorded so that the child's path total is current when the
                    // child is later treated as a parent. If a child comes before its parent in
                    // the list, its own children have already been aligned to its old total.
                    addPathAmt(keyPathAmt, subRow.getString(srcMeta.getFieldIndex("keytreePath")), subDiffAmt);
                }

                // The strict comparison keeps the first child among equal largest adjustments.
                if (tmpRowX == null || subDiffAmt.abs().compareTo(tmpCompare.abs()) > 0) {
                    tmpCompare = subDiffAmt;
                    tmpRowX = subRow;
                }
                diffAmt = diffAmt.subtract(subDiffAmt);
            }
            // The remainder corrects only the amount; that child's quantity is not rescaled for
            // it.
            if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && tmpRowX != null) {
                tmpRowX.set(srcMeta.getFieldIndex(actAmountKey),
                        tmpRowX.getBigDecimal(srcMeta.getFieldIndex(actAmountKey)).add(diffAmt));
                if (sumRowAmt) {
                    addPathAmt(keyPathAmt, tmpRowX.getString(srcMeta.getFieldIndex("keytreePath")), diffAmt);
                }
            }
        }
    }

    /**
     * Only paths already present are updated; when sumRowAmt is false the map is empty and nothing
     * changes.
     */
    private static void addPathAmt(Map<String, BigDecimal> keyPathAmt, String path, BigDecimal delta) {
        BigDecimal cur = keyPathAmt.get(path);
        if (cur != null) {
            keyPathAmt.put(path, cur.add(delta));
        }
    }
}
