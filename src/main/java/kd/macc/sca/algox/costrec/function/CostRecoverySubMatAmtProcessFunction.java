/*
 * For one group of cost-tree rows, recomputes each row's actual quantity and amount from the top
 * product's figures and the row's qty and amountCoeff, then places the whole tree under another
 * material. reduce first buckets rows by level and takes the top product and the tmp ids from the
 * first row. It then walks the levels in ascending order, so each parent's totals are in a
 * path-keyed map before its children look them up. After each level, the gap between a parent's
 * amount and the sum of its children is pushed back into the children. A final pass rewrites the
 * ids, level and paths, then emits every row.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 反算子物料的实际数量、实际金额
 * </p>
 **/
public class CostRecoverySubMatAmtProcessFunction extends GroupReduceFunction {

    private static final Log logger = LogFactory.getLog(CostRecoverySubMatAmtProcessFunction.class);
    private static final long serialVersionUID = 1L;
    /**
     * Layout used to find every field by name; it is also the result layout, because rows are
     * changed in place and emitted with the same shape.
     */
    private RowMeta srcMeta;
    /**
     * Supplies the amount scale used to round finAmount and each distributed share of a
     * difference.
     */
    private CostRecoveryParams crParams;

    public CostRecoverySubMatAmtProcessFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
        this.srcMeta = srcMeta;
        this.crParams = crParams;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcMeta;
    }

    /**
     * Running totals for one tree node, keyed in reduce by keytreepath; starting at zero lets rows
     * that share a path be summed with add.
     */
    private static class ParentBigDecimal {
        private BigDecimal qty = BigDecimal.ZERO;
        private BigDecimal amt = BigDecimal.ZERO;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // These values are captured from the first row only, so the order of rows in the group
        // decides which row counts as the top product.
        BigDecimal topQty = BigDecimal.ZERO;
        BigDecimal topAmt = BigDecimal.ZERO;
        int index = 0;
        Long tmpMaterialId = 0L;
        Long tmpCalckeycolId = 0L;
        Long tmpMaterialVerId = 0L;
        Long tmpMaterialAuxPropId = 0L;
        Long topMaterialId = 0L;
        Long topCalckeycolId = 0L;
        Map<Integer, List<RowX>> levelMap = Maps.newLinkedHashMap();
        // Maps a path key to accumulated parent totals; it is seeded with the top product and
        // extended after each level is priced.
        Map<String, ParentBigDecimal> parentBigDeciamlMap = Maps.newHashMap();
        // Maps a parent path to the largest child finAmount seen so far; it lives across all
        // levels and is never cleared.
        Map<String, BigDecimal> difAmtMap = Maps.newHashMap();

        for (Iterator<RowX> it = iterable.iterator(); it.hasNext(); ) {
            RowX row = it.next();
            String keytreepath = row.getString(srcMeta.getFieldIndex("keytreepath"));

            // A row that arrives without keytreepath gets one derived from treepath, written back
            // so the later passes and the output see it.
            if (StringUtils.isEmpty(keytreepath)) {
                String treepath = row.getString(srcMeta.getFieldIndex("treepath"));
                keytreepath = CostRecCalcHelper.getKeytreepath(treepath);
                row.set(srcMeta.getFieldIndex("keytreepath"), keytreepath);
            }
            if (index == 0) {
                topMaterialId = row.getLong(srcMeta.getFieldIndex("materialId"));
                topCalckeycolId = row.getLong(srcMeta.getFieldIndex("calckeycolId"));

                tmpMaterialId = row.getLong(srcMeta.getFieldIndex("tmpMaterialId"));
                tmpMaterialVerId = row.getLong(srcMeta.getFieldIndex("tmpMaterialVerId"));
                tmpMaterialAuxPropId = row.getLong(srcMeta.getFieldIndex("tmpMaterialAuxPropId"));
                tmpCalckeycolId = row.getLong(srcMeta.getFieldIndex("tmpCalckeycolId"));

                // 最上层成品的实际金额/数量，这里没有计算方案系数，后面反算子件成本金额/数量时，乘方案系数即可。
                topAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("tmpAmount")));
                topQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("tmpQty")));
            }

            // 按层次分组
            int level = row.getInteger(srcMeta.getFieldIndex("level"));
            // Each row goes into the bucket for its level value, so the later passes over the
            // buckets visit each row once.
            if (levelMap.get(level) == null) {
                List<RowX> list = Lists.newArrayList();
                levelMap.put(level, list);
            }
            List<RowX> list = levelMap.get(level);
            list.add(row);
            index++;
        }
        // Ascending level order makes sure parents, at the smaller level, are priced and totalled
        // before their children look them up.
        TreeSet<Integer> sortSet = new TreeSet<>((o1, o2) -> o1.compareTo(o2));
        sortSet.addAll(levelMap.keySet());
        sortSet.comparator();
        Iterator<Integer> it = sortSet.iterator();

        ParentBigDecimal topBigDecimal = new ParentBigDecimal();
        topBigDecimal.qty = topQty;
        topBigDecimal.amt = topAmt;
        // Rows of the first level find their parent through this key, so their keytreepath up to
        // the last '@' must match it.
        String topMatKey = CostRecCalcHelper.getKeyIdStr(topMaterialId, topCalckeycolId);
        parentBigDeciamlMap.put(topMatKey, topBigDecimal);
        while (it.hasNext()) {
            List<RowX> list = levelMap.get(it.next());
            // Per-level state: the remaining difference per parent, the children of each parent,
            // and the child holding the largest amount.
            Map<String, BigDecimal> currDifAmtMap = Maps.newHashMap();
            Map<String, List<RowX>> currDifAmtForListMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, RowX> tmpRowMap = Maps.newHashMap();
            for (RowX row : list) {
                String keytreepath = row.getString(srcMeta.getFieldIndex("keytreepath"));
                // The parent path is everything before the last '@'; a keytreepath without '@'
                // makes substring throw StringIndexOutOfBoundsException.
                String tmpTree = keytreepath.substring(0, keytreepath.lastIndexOf("@"));
                ParentBigDecimal tmpBigDecimal = parentBigDeciamlMap.get(tmpTree);
                if (null == tmpBigDecimal) {
                    logger.info(String.format("还原异常SubMat：treepath %s, tmpTree：%s", keytreepath, tmpTree));
                    continue;
                }
                // The parent's amount is only the target for the difference check below, not a
                // multiplier.
                BigDecimal parentAmt = tmpBigDecimal.amt;
                BigDecimal unitQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("qty")));
                BigDecimal amtCoeff = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("amountCoeff")));
                // Both results scale the top product's figures, not the parent's. For example, qty
                // 2 with top qty 50 gives finQty 100, and amountCoeff 0.3 with top amount 100
                // gives finAmount 30.00 at amount scale 2.
                BigDecimal finQty = unitQty.multiply(topBigDecimal.qty).setScale(10, RoundingMode.HALF_UP);
                BigDecimal finAmount = amtCoeff.multiply(topBigDecimal.amt).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
                row.set(srcMeta.getFieldIndex("finQty"), finQty);
                row.set(srcMeta.getFieldIndex("finAmount"), finAmount);
                BigDecimal compareAmt = difAmtMap.get(tmpTree);
                // Strictly greater keeps the first of several equal amounts as the row that
                // absorbs leftover differences.
                if (null == compareAmt || finAmount.compareTo(compareAmt) > 0) {
                    difAmtMap.put(tmpTree, finAmount);
                    tmpRowMap.put(tmpTree, row);
                }

                // Each parent's difference starts at its total amount and loses every child's
                // finAmount, so what is left is the parent minus the sum of its children.
                if (null == currDifAmtMap.get(tmpTree)) {
                    currDifAmtMap.put(tmpTree, parentAmt);
                }
                List<RowX> rowList = currDifAmtForListMap.computeIfAbsent(tmpTree, k -> Lists.newArrayList());
                rowList.add(row);
                BigDecimal tmp = currDifAmtMap.get(tmpTree);
                currDifAmtMap.put(tmpTree, tmp.subtract(finAmount));
            }
            //对比差异值
            for (Map.Entry<String, BigDecimal> entry : currDifAmtMap.entrySet()) {
                String parentTreePath = entry.getKey();
                BigDecimal difAmt = entry.getValue();
                // 调差
                if (BigDecimal.ZERO.compareTo(difAmt) != 0) {
                    // A difference of at most 0.01 either way goes whole onto the largest child. A
                    // parent of 100 with three children of 33.33 leaves 0.01, which turns the
                    // first 33.33 row into 33.34.
                    if (difAmt.abs().compareTo(new BigDecimal("0.01")) <= 0) {
                        RowX row = tmpRowMap.get(parentTreePath);
                        BigDecimal bigde = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                        bigde = bigde.add(difAmt);
                        row.set(srcMeta.getFieldIndex("finAmount"), bigde);
                    } else {
                        // Larger differences are spread over the children in proportion to their
                        // current amounts.
                        logger.info(String.format("多级调差：%s parentTreePath：%s", difAmt, parentTreePath));
                        List<RowX> rowList = currDifAmtForListMap.get(parentTreePath);
                        BigDecimal tmpTotalAmt = BigDecimal.ZERO;
                        for (RowX row : rowList) {
                            BigDecimal tmp = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                            tmpTotalAmt = tmpTotalAmt.add(tmp);
                        }
                        // 全部为0时，将差异值放到金额最大的行记录上
                        if (tmpTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                            RowX row = tmpRowMap.get(parentTreePath);
                            if (null != row) {
                                BigDecimal bigde = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                                bigde = bigde.add(difAmt);
                                row.set(srcMeta.getFieldIndex("finAmount"), bigde);
                            }
                        } else {
                            RowX tmpRow = null;
                            BigDecimal compareTmp = BigDecimal.ZERO;
                            // calDifAmt keeps the full difference for computing shares, while
                            // difAmt counts down what is still unassigned.
                            BigDecimal calDifAmt = difAmt;
                            for (RowX row : rowList) {
                                // The loop stops once the shares have used up the difference; the
                                // rows after that keep their amounts.
                                if (difAmt.compareTo(BigDecimal.ZERO) == 0)
                                    break;
                                BigDecimal tmp = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                                // tmpRow tracks the largest amount among the rows visited,
                                // compared before the row's own share is added.
                                if (null == tmpRow || tmp.compareTo(compareTmp) > 0) {
                                    compareTmp = tmp;
                                    tmpRow = row;
                                }
                                // Worked case at amount scale 2: parent 100, children 30 and 60,
                                // difference 10. The ratios 0.3333333333 and 0.6666666667 give
                                // shares 3.33 and 6.67, so the rows become 33.33 and 66.67 with
                                // nothing left over.
                                BigDecimal radio = tmp.divide(tmpTotalAmt, 10, RoundingMode.HALF_UP);
                                BigDecimal tmpDifAmt = calDifAmt.multiply(radio).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
                                logger.info(String.format("树路径：%s 原值:%s 二级差异：%s ", row.getString(srcMeta.getFieldIndex("treepath")), tmp, tmpDifAmt));
                                row.set(srcMeta.getFieldIndex("finAmount"), tmp.add(tmpDifAmt));
                                difAmt = difAmt.subtract(tmpDifAmt);
                            }
                            // Rounding the shares can leave a remainder, which goes onto the
                            // largest row visited.
                            if (difAmt.compareTo(BigDecimal.ZERO) != 0) {
                                logger.info(String.format("二次调差后还有的差异：%s ", difAmt));
                                if (null != tmpRow) {
                                    BigDecimal tmp = tmpRow.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                                    tmpRow.set(srcMeta.getFieldIndex("finAmount"), tmp.add(difAmt));
                                }
                            }
                        }
                    }
                }
            }
            // Each row's final quantity and adjusted amount become parent totals for the next
            // level, summed when several rows share one keytreepath.
            for (RowX row : list) {
                BigDecimal qty = row.getBigDecimal(srcMeta.getFieldIndex("finQty"));
                BigDecimal amt = row.getBigDecimal(srcMeta.getFieldIndex("finAmount"));
                String keytreepath = row.getString(srcMeta.getFieldIndex("keytreepath"));

                ParentBigDecimal pbd = parentBigDeciamlMap.get(keytreepath);
                if (null == pbd) {
                    pbd = new ParentBigDecimal();
                    parentBigDeciamlMap.put(keytreepath, pbd);
                }
                pbd.amt = pbd.amt.add(amt);
                pbd.qty = pbd.qty.add(qty);
            }
        }

        // The second pass relabels and emits every row in level order, including any row skipped
        // above for lacking a parent.
        it = sortSet.iterator();
        String matKey = CostRecCalcHelper.getKeyIdStr(tmpMaterialId, tmpCalckeycolId);
        while (it.hasNext()) {
            List<RowX> list = levelMap.get(it.next());
            for (RowX row : list) {
                // All rows take the material, version, auxiliary property and calckeycol ids that
                // the first row held in its tmp fields.
                row.set(srcMeta.getFieldIndex("materialId"), tmpMaterialId);
                row.set(srcMeta.getFieldIndex("materialVerId"), tmpMaterialVerId);
                row.set(srcMeta.getFieldIndex("materialAuxPropId"), tmpMaterialAuxPropId);
                row.set(srcMeta.getFieldIndex("calckeycolId"), tmpCalckeycolId);
                int level = row.getInteger(srcMeta.getFieldIndex("level"));
                // The level goes up by one and both paths gain a new leading segment, putting the
                // tree one level under tmpMaterialId. treepath is prefixed with the material id,
                // and keytreepath with the key built from tmpMaterialId and tmpCalckeycolId.
                level++;
                String treepath = row.getString(srcMeta.getFieldIndex("treepath"));
                treepath = tmpMaterialId + "@" + treepath;
                String keytreepath = row.getString(srcMeta.getFieldIndex("keytreepath"));
                row.set(srcMeta.getFieldIndex("level"), level);
                row.set(srcMeta.getFieldIndex("treepath"), treepath);
                row.set(srcMeta.getFieldIndex("keytreepath"), matKey + "@" + keytreepath);
                collector.collect(row);
            }
        }
    }
}
