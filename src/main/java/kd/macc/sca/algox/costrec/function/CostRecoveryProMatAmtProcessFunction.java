/*
 * Spreads the first row's product quantity and amount down a cost-recovery tree, then adjusts
 * child amounts so that, when no row is skipped, the children of each parent add up to the
 * parent's amount. reduce reads one group and sorts its rows into buckets by level. It walks the
 * levels from the lowest number upward. Each row finds its parent's running totals by dropping the
 * last "@" segment of its key tree path. Once a level's amounts are scaled and its rounding gaps
 * pushed onto its children, each row's totals are stored under its own path so the next level can
 * find them. Rows are emitted in level order.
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
 * @description: 成本还原材料金额处理
 */
public class CostRecoveryProMatAmtProcessFunction extends GroupReduceFunction {

    private static final Log logger = LogFactory.getLog(CostRecoveryProMatAmtProcessFunction.class);

    private static final long serialVersionUID = 1L;
    /**
     * Row layout used for both input and output rows; every column is looked up by name through
     * it.
     */
    private RowMeta srcMeta;
    private CostRecoveryParams crParams;
    /**
     * Maps role names (proQtyKey, proAmtKey, unitQtyKey, unitAmountCoeffKey, saveQtyKey,
     * saveAmtKey) to the columns actually read and written, so the same reduction can work on
     * different quantity and amount columns.
     */
    private Map<String, String> fieldKeyMap;

    public CostRecoveryProMatAmtProcessFunction(RowMeta srcMeta, CostRecoveryParams crParams, Map<String, String> fieldKeyMap) {
        this.srcMeta = srcMeta;
        this.crParams = crParams;
        this.fieldKeyMap = fieldKeyMap;
    }

    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }

    /**
     * Running quantity and amount for one tree path. Both start at zero, so rows that share a path
     * add into one total.
     */
    private static class ParentBigDecimal {
        private BigDecimal qty = BigDecimal.ZERO;
        private BigDecimal amt = BigDecimal.ZERO;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // All six role keys must be present in fieldKeyMap for the lookups below to resolve to
        // columns.
        String proQtyKey = fieldKeyMap.get("proQtyKey");
        String proAmtKey = fieldKeyMap.get("proAmtKey");
        String unitQtyKey = fieldKeyMap.get("unitQtyKey");
        String unitAmountCoeffKey = fieldKeyMap.get("unitAmountCoeffKey");

        String saveQtyKey = fieldKeyMap.get("saveQtyKey");
        String saveAmtKey = fieldKeyMap.get("saveAmtKey");

        // Top totals and identity come from the first row only (index 0), so the group must arrive
        // with its top row first; that row's material and calc key build the root path.
        BigDecimal topQty = BigDecimal.ZERO;
        BigDecimal topAmt = BigDecimal.ZERO;
        int index = 0;
        Long topMaterialId = 0L;
        Long topCalckeycolId = 0L;
        Map<Integer, List<RowX>> levelMap = Maps.newLinkedHashMap();
        Map<String, ParentBigDecimal> parentBigDeciamlMap = Maps.newHashMap();
        Map<String, BigDecimal> difAmtMap = Maps.newHashMap();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            RowX row = (RowX) it.next();
            String keytreepath = row.getString(this.srcMeta.getFieldIndex("keytreepath"));
            // A row with no key tree path gets one built from treepath. It is written back to the
            // row, so the later passes and the emitted row both carry it.
            if (StringUtils.isEmpty(keytreepath)) {
                String treepath = row.getString(this.srcMeta.getFieldIndex("treepath"));
                keytreepath = CostRecCalcHelper.getKeytreepath(treepath);
                row.set(this.srcMeta.getFieldIndex("keytreepath"), keytreepath);
            }
            if (index == 0) {
                topMaterialId = row.getLong(this.srcMeta.getFieldIndex("materialId"));
                topCalckeycolId = row.getLong(this.srcMeta.getFieldIndex("calckeycolId"));

                topQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.srcMeta.getFieldIndex(proQtyKey)));
                topAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.srcMeta.getFieldIndex(proAmtKey)));
            }
            // Rows keep their input order within a level. That order decides which child wins ties
            // further down.
            int level = row.getInteger(this.srcMeta.getFieldIndex("level"));
            if (levelMap.get(level) == null) {
                List<RowX> list = Lists.newArrayList();
                levelMap.put(level, list);
            }
            List<RowX> list = levelMap.get(level);
            list.add(row);
            index++;
        }

        String tmpTree;
        //排序
        TreeSet<Integer> sortSet = new TreeSet<>((a, b) -> a.compareTo(b));
        sortSet.addAll(levelMap.keySet());
        sortSet.comparator();
        it = sortSet.iterator();

        ParentBigDecimal topBigDecimal = new ParentBigDecimal();
        topBigDecimal.qty = topQty;
        topBigDecimal.amt = topAmt;

        // The root entry is keyed by the top material and calc key. Level rows whose path, minus
        // its last segment, equals this key draw on the top totals.
        String topMatKey = CostRecCalcHelper.getKeyIdStr(topMaterialId, topCalckeycolId);
        parentBigDeciamlMap.put(topMatKey, topBigDecimal);
        //见分毫、见分丝算法
        while (it.hasNext()) {
            List<RowX> list = levelMap.get(it.next());
            // For the current level: currDifAmtMap holds each parent's amount minus its children's
            // new amounts, currDifAmtForListMap lists the children of each parent, and tmpRowMap
            // records the child chosen to absorb small gaps.
            Map<String, BigDecimal> currDifAmtMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, List<RowX>> currDifAmtForListMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, RowX> tmpRowMap = Maps.newHashMap();
            for (RowX row : list) {
                String keytreepath = row.getString(this.srcMeta.getFieldIndex("keytreepath"));
                // The parent key is the path up to its last "@", so "A@B@C" gives "A@B". Every key
                // tree path must therefore contain "@".
                tmpTree = keytreepath.substring(0, keytreepath.lastIndexOf("@"));

                ParentBigDecimal tmpBigDecimal = parentBigDeciamlMap.get(tmpTree);
                // A row whose parent has no totals is logged, and its save fields are left as they
                // were; it is still emitted at the end.
                if (tmpBigDecimal == null) {
                    logger.info(String.format("还原异常ProMat：treepath %s, tmpTree：%s",keytreepath,tmpTree));
                    continue;
                }
                BigDecimal parentQty = tmpBigDecimal.qty;
                BigDecimal parentAmt = tmpBigDecimal.amt;

                BigDecimal unitQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.srcMeta.getFieldIndex(unitQtyKey)));
                BigDecimal amtCoeff = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.srcMeta.getFieldIndex(unitAmountCoeffKey)));

                // Both values are scaled from the top totals, not from the parent's. For example,
                // an amount coefficient of 0.25 with a top amount of 1000 gives 250.00 when the
                // amount scale is 2. Quantity keeps 10 decimals.
                BigDecimal preQty = unitQty.multiply(topBigDecimal.qty).setScale(10, RoundingMode.HALF_UP);
                BigDecimal preAmount = amtCoeff.multiply(topBigDecimal.amt).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);

                row.set(this.srcMeta.getFieldIndex(saveQtyKey), preQty);
                row.set(this.srcMeta.getFieldIndex(saveAmtKey), preAmount);

                // difAmtMap is declared outside the level loop and keeps the largest amount seen
                // per parent. Only a strictly larger amount replaces it, so on a tie the first
                // child in input order takes the gap.
                BigDecimal compareAmt = difAmtMap.get(tmpTree);
                if (compareAmt == null || preAmount.compareTo(compareAmt) > 0) {
                    compareAmt = preAmount;
                    difAmtMap.put(tmpTree, preAmount);
                    tmpRowMap.put(tmpTree, row);
                }
                // The gap starts at the parent's total with the first child and is reduced by
                // every child. A parent of 100.00 with three children of 33.33 leaves 0.01.
                if (currDifAmtMap.get(tmpTree) == null) {
                    currDifAmtMap.put(tmpTree, parentAmt);
                }
                List<RowX> rowList = currDifAmtForListMap.computeIfAbsent(tmpTree, k -> Lists.newArrayList());
                rowList.add(row);
                BigDecimal tmp = currDifAmtMap.get(tmpTree);
                currDifAmtMap.put(tmpTree, tmp.subtract(preAmount));
            }
            for (Map.Entry<String, BigDecimal> entry : currDifAmtMap.entrySet()) {
                String parentTreePath = entry.getKey();
                BigDecimal difAmt = entry.getValue();
                // Parents whose children already match exactly need no adjustment.
                if (BigDecimal.ZERO.compareTo(difAmt) != 0) {
                    // A gap of at most one cent, of either sign, goes entirely to the tmpRowMap
                    // child; in the 100.00 example that child becomes 33.34.
                    if (difAmt.abs().compareTo(new BigDecimal("0.01")) <= 0) {
                        RowX row = tmpRowMap.get(parentTreePath);
                        BigDecimal bigde = row.getBigDecimal(this.srcMeta.getFieldIndex(saveAmtKey));
                        bigde = bigde.add(difAmt);
                        row.set(this.srcMeta.getFieldIndex(saveAmtKey), bigde);
                    } else { //大于一分钱
                        logger.info(String.format("多级调差：%s parentTreePath：%s", difAmt, parentTreePath));
                        // A larger gap is spread across the children in proportion to each child's
                        // current amount.
                        List<RowX> rowList = currDifAmtForListMap.get(parentTreePath);
                        BigDecimal tmpTotalAmt = BigDecimal.ZERO;
                        for (RowX row : rowList) {
                            BigDecimal tmp = row.getBigDecimal(this.srcMeta.getFieldIndex(saveAmtKey));
                            tmpTotalAmt = tmpTotalAmt.add(tmp);
                        }
                        // If the children sum to zero there is no ratio to use, so the whole gap
                        // goes to the recorded child if there is one.
                        if (tmpTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                            RowX row = tmpRowMap.get(parentTreePath);
                            if (row != null) {
                                BigDecimal bigde = row.getBigDecimal(this.srcMeta.getFieldIndex(saveAmtKey));
                                bigde = bigde.add(difAmt);
                                row.set(this.srcMeta.getFieldIndex(saveAmtKey), bigde);
                            }
                        } else {
                            RowX tmpRow = null;
                            BigDecimal compareTmp = BigDecimal.ZERO;
                            BigDecimal calDifAmt = difAmt;
                            // Each child gets the gap times its share of the total, rounded to the
                            // amount scale. For example, a parent of 10.00 with children of 3.00
                            // and 5.00 leaves a gap of 2.00; shares of 0.375 and 0.625 give 0.75
                            // and 1.25, so the children end at 3.75 and 6.25. calDifAmt keeps the
                            // original gap while difAmt tracks what is left, and the loop stops
                            // once nothing is left.
                            for (RowX row : rowList) {
                                if (difAmt.compareTo(BigDecimal.ZERO) == 0) {
                                    break;
                                }
                                BigDecimal tmp = row.getBigDecimal(this.srcMeta.getFieldIndex(saveAmtKey));
                                // tmpRow tracks the largest child amount seen in this pass; a zero
                                // compareTmp means no child has been picked yet.
                                if (compareTmp.compareTo(BigDecimal.ZERO) == 0 || tmp.compareTo(compareTmp) > 0) {
                                    compareTmp = tmp;
                                    tmpRow = row;
                                }
                                BigDecimal radio = tmp.divide(tmpTotalAmt, 10, RoundingMode.HALF_UP);
                                BigDecimal tmpDifAmt = calDifAmt.multiply(radio).setScale(crParams.getAmtScale(), RoundingMode.HALF_UP);
                                logger.info(String.format("树路径：%s 原值:%s 二级差异：%s ",row.getString(this.srcMeta.getFieldIndex("treepath")),tmp,tmpDifAmt));
                                row.set(this.srcMeta.getFieldIndex(saveAmtKey), tmp.add(tmpDifAmt));
                                difAmt = difAmt.subtract(tmpDifAmt);
                            }
                            // Rounding the shares can leave a remainder, which is added to the
                            // largest child picked in the pass.
                            if (difAmt.compareTo(BigDecimal.ZERO) != 0) {
                                logger.info(String.format("二次调差后还有的差异：%s ",difAmt));
                                if (tmpRow != null) {
                                    BigDecimal tmp = tmpRow.getBigDecimal(this.srcMeta.getFieldIndex(saveAmtKey));
                                    tmpRow.set(this.srcMeta.getFieldIndex(saveAmtKey), tmp.add(difAmt));
                                }
                            }
                        }
                    }
                }
            }
            //分毫分丝算完后重新计算汇总金额
            for (RowX row : list) {
                // Totals are stored under each row's own path only after adjustment, so the next
                // level uses the corrected amounts. Rows that share a path sum into one entry.
                BigDecimal qty = row.getBigDecimal(this.srcMeta.getFieldIndex(saveQtyKey));
                BigDecimal amt = row.getBigDecimal(this.srcMeta.getFieldIndex(saveAmtKey));

                String keytreepath = row.getString(this.srcMeta.getFieldIndex("keytreepath"));
                ParentBigDecimal pbd = parentBigDeciamlMap.get(keytreepath);
                if (pbd == null) {
                    pbd = new ParentBigDecimal();
                    parentBigDeciamlMap.put(keytreepath, pbd);
                }
                pbd.amt = pbd.amt.add(amt);
                pbd.qty = pbd.qty.add(qty);
            }
        }

        // Output follows ascending level order, not input order.
        it = sortSet.iterator();
        while (it.hasNext()) {
            List<RowX> list = levelMap.get(it.next());
            for (RowX row : list) {
                collector.collect(row);
            }
        }
    }

}
