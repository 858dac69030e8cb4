/*
 * For one group of rows, builds and solves linear systems across organizations to find each
 * organization's quantity ratio (unitQty) and amount coefficient (amountCoeff) when material moves
 * between them. reduce splits rows by isFlagEquation and gives an equation index to each
 * organization whose composite key is in invOrgRelationMap. In each equation, the organization's
 * own produced figure plus all inbound transfers weigh its own unknown, and inbound transfers from
 * indexed organizations weigh theirs. Transfers from unindexed organizations are folded into the
 * constant using those organizations' existing ratios. The quantity and amount solutions are
 * written back by index, and the rows are emitted.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.MultivariateHelper;

/**
 * <p>
 * 按组织建立多元一次方程组，求解配比数量和金额系数
 * </p>
 **/
@SuppressWarnings("rawtypes")
public class CostRecoveryTransCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(CostRecoveryTransCalcFunction.class);
    /**
     * Layout used to read and write fields by name, and returned as the result layout.
     */
    private RowMeta srcMeta;
    /**
     * Keyed by org@material@version@auxprop@calckeycol; each value maps a source organization id
     * to an array read as transferred quantity at [0] and amount at [1].
     */
    private Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap;
    /**
     * When true, calOrgId is used as the organization field instead of invOrgId, and the trans
     * figures feed the constant instead of the finish figures.
     */
    private boolean isPurTrans = false;

    public RowMeta getSrcMeta() {
        return srcMeta;
    }

    public void setSrcMeta(RowMeta srcMeta) {
        this.srcMeta = srcMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcMeta;
    }

    /**
     * @param isPurTrans        ：表示是采购转调拨
     */
    public CostRecoveryTransCalcFunction(RowMeta rowMeta, Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap, boolean isPurTrans) {
        this.srcMeta = rowMeta;
        this.invOrgRelationMap = invOrgRelationMap;
        this.isPurTrans = isPurTrans;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector coll) {
        List<RowX> list = Lists.newArrayList();//参与方程式计算的数据
        List<RowX> noList = Lists.newArrayList();//不参与方程式计算的数据
        // Maps an organization id to its equation index; only organizations with relation entries
        // get one, numbered from zero in row order.
        Map<Long, Integer> invOrgIndexMap = Maps.newHashMapWithExpectedSize(16);
        int index = 0;
        // Holds flagged organizations without relation entries; their existing unitQty and
        // amountCoeff act as known values for the transfers they send.
        Map<Long, RowX> nonCalcRowXMap = Maps.newHashMapWithExpectedSize(16);
        // The reverse of invOrgIndexMap, used to write each solution back to its row.
        Map<Integer, RowX> indexGetRowMap = Maps.newHashMapWithExpectedSize(16);
        String orgIdKey = isPurTrans ? "calOrgId" : "invOrgId";
        for (RowX row : iterable) {
            Long inInvOrgId = row.getLong(srcMeta.getFieldIndex(orgIdKey));
            Long materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
            Long materialVerId = row.getLong(srcMeta.getFieldIndex("materialVerId"));
            Long materialAuxPropId = row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
            Long calckeycolId = row.getLong(srcMeta.getFieldIndex("calckeycolId"));

            // isFlagEquation为0时不参与方程式计算
            int isFlag = row.getInteger(srcMeta.getFieldIndex("isFlagEquation"));
            if (isFlag == 0) {
                noList.add(row);
                continue;
            }
            list.add(row);

            // This key must match invOrgRelationMap's keys exactly: the five ids in this order,
            // joined by '@'.
            String key = inInvOrgId + "@" + materialId + "@" + materialVerId
                    + "@" + materialAuxPropId + "@" + calckeycolId;
            if (null != invOrgRelationMap.get(key)) {
                invOrgIndexMap.put(inInvOrgId, index);
                indexGetRowMap.put(index, row);
                index++;
            } else {
                nonCalcRowXMap.put(inInvOrgId, row);
            }

        }
        // 需要收集的数据
        for (RowX row : noList) {
            BigDecimal bg1 = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForFinish")));
            BigDecimal bg2 = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans")));
            BigDecimal bg3 = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForPurs")));
            // Rows left out of the equations are passed on only if at least one of the finish,
            // trans or purchase actual amounts is non-zero; rows with all three at zero are
            // dropped.
            if (bg1.compareTo(BigDecimal.ZERO) == 0 && bg2.compareTo(BigDecimal.ZERO) == 0 && bg3.compareTo(BigDecimal.ZERO) == 0) {
                logger.info(String.format("不参与方程式计算且不收集：isPurTrans:%s rowX:%s", isPurTrans, row.toString()));
                continue;
            } else {
                coll.collect(row);
                logger.info(String.format("不参与方程式计算：isPurTrans:%s rowX:%s", isPurTrans, row.toString()));
            }
        }

        // 如果需要参与方程式计算的只有一条记录则不用计算
        if (list.size() <= 1) {
            // list holds all flagged rows, with and without relation entries, so this check counts
            // flagged rows, not indexed organizations.
            for (RowX rowX : list) {
                coll.collect(rowX);
                logger.info(String.format("只有一条的记录，不参与方程式计算：isPurTrans:%s rowX:%s", isPurTrans, rowX.toString()));
            }
            return;
        }
        // 系数矩阵
        BigDecimal[][] coefQty = new BigDecimal[invOrgIndexMap.size()][invOrgIndexMap.size()];
        // 常量
        BigDecimal calQty[] = new BigDecimal[invOrgIndexMap.size()];

        // 系数矩阵
        BigDecimal[][] coefAmt = new BigDecimal[invOrgIndexMap.size()][invOrgIndexMap.size()];
        // 常量
        BigDecimal calAmt[] = new BigDecimal[invOrgIndexMap.size()];

        index = 0;
        for (RowX row : list) {

            Long inInvOrgId = row.getLong(srcMeta.getFieldIndex(orgIdKey));
            // A row whose organization has no index adds no equation.
            if (null == invOrgIndexMap.get(inInvOrgId)) {
                continue;
            }
            Long materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
            Long materialVerId = row.getLong(srcMeta.getFieldIndex("materialVerId"));
            Long materialAuxPropId = row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
            Long calckeycolId = row.getLong(srcMeta.getFieldIndex("calckeycolId"));

            String key = inInvOrgId + "@" + materialId + "@" + materialVerId
                    + "@" + materialAuxPropId + "@" + calckeycolId;
            Map<Long, BigDecimal[]> invMap = invOrgRelationMap.get(key);
            BigDecimal proActQty = row.getBigDecimal(srcMeta.getFieldIndex("proActQty"));
            BigDecimal proActAmt = row.getBigDecimal(srcMeta.getFieldIndex("proActAmt"));

            BigDecimal actQty = BigDecimal.ZERO;
            BigDecimal actAmount = BigDecimal.ZERO;
            if (!isPurTrans) {// 完工转调拨使用完工成本
                actQty = row.getBigDecimal(srcMeta.getFieldIndex("actQtyForFinish"));
                actAmount = row.getBigDecimal(srcMeta.getFieldIndex("actAmountForFinish"));
            } else {// 采购转调拨使用调拨的数量和金额
                actQty = row.getBigDecimal(srcMeta.getFieldIndex("actQtyForTrans"));
                actAmount = row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans"));
            }

            int selfIndex = invOrgIndexMap.get(inInvOrgId);

            if (null != invMap) {
                BigDecimal allInQty = BigDecimal.ZERO;
                BigDecimal allInAmt = BigDecimal.ZERO;
                for (Map.Entry<Long, BigDecimal[]> entry : invMap.entrySet()) {
                    BigDecimal[] outBds = entry.getValue();
                    BigDecimal transOutQty = outBds[0];
                    BigDecimal transOutAmt = outBds[1];

                    allInQty = allInQty.add(transOutQty);
                    allInAmt = allInAmt.add(transOutAmt);
                }
                // The diagonal coefficient is minus the organization's own produced figure plus
                // every inbound transfer; proActQty 40 with inbound quantities 5 and 15 gives -60.
                coefQty[index][selfIndex] = BigDecimal.ZERO.subtract(proActQty.add(allInQty));
                coefAmt[index][selfIndex] = BigDecimal.ZERO.subtract(proActAmt.add(allInAmt));

                for (Map.Entry<Long, BigDecimal[]> entry : invMap.entrySet()) {
                    BigDecimal[] outBds = entry.getValue();
                    BigDecimal transOutQty = outBds[0];
                    BigDecimal transOutAmt = outBds[1];

                    Long invOrgId = entry.getKey();
                    // 参与计算的组织写入系数，否则折算到常量中
                    if (null != invOrgIndexMap.get(invOrgId)) {
                        int otherIndex = invOrgIndexMap.get(invOrgId);
                        coefQty[index][otherIndex] = transOutQty;
                        coefAmt[index][otherIndex] = transOutAmt;
                    } else {
                        RowX tmpRow = nonCalcRowXMap.get(invOrgId);
                        // A sender with neither an index nor a row in this group adds nothing.
                        if (null != tmpRow) {
                            // 配比用的数量
                            BigDecimal unitQty = BigDecimalUtils.getBigDecimalOrZero(tmpRow.getBigDecimal(srcMeta.getFieldIndex("unitQty")));
                            // 配比用的辅助系数
                            BigDecimal amountCoeff = BigDecimalUtils.getBigDecimalOrZero(tmpRow.getBigDecimal(srcMeta.getFieldIndex("amountCoeff")));
                            // A sender outside the system adds a known value: quantity 5 from an
                            // organization whose unitQty is 2 adds 10 to actQty, which lowers the
                            // constant by 10.
                            BigDecimal tmpQty = transOutQty.multiply(unitQty).setScale(10, RoundingMode.HALF_UP);
                            BigDecimal tmpAmt = amountCoeff.multiply(transOutAmt).setScale(10, RoundingMode.HALF_UP);
                            actQty = actQty.add(tmpQty);
                            actAmount = actAmount.add(tmpAmt);

                        }
                    }
                }
            } else {
                // Without relation entries, only the diagonal is set.
                coefQty[index][selfIndex] = BigDecimal.ZERO.subtract(proActQty);
                coefAmt[index][selfIndex] = BigDecimal.ZERO.subtract(proActAmt);
            }

            // Cells that no transfer wrote are set to zero before solving.
            for (int i = 0; i < coefQty[index].length; i++) {
                if (null == coefQty[index][i])
                    coefQty[index][i] = BigDecimal.ZERO;
            }
            for (int i = 0; i < coefAmt[index].length; i++) {
                if (null == coefAmt[index][i])
                    coefAmt[index][i] = BigDecimal.ZERO;
            }
            // Constants are the negated actual figures. Each equation therefore says: own unknown
            // times (produced plus inbound) equals actual plus the inbound transfers valued at
            // their senders' unknowns.
            calQty[index] = BigDecimal.ZERO.subtract(actQty);
            calAmt[index] = BigDecimal.ZERO.subtract(actAmount);
            index++;
        }

        // The quantity and amount systems share one structure but are solved separately.
        BigDecimal[] qtyResult = MultivariateHelper.resolve(coefQty, calQty);

        BigDecimal[] amtResult = MultivariateHelper.resolve(coefAmt, calAmt);

        // Solution i belongs to the row with equation index i; rows without an index keep their
        // old unitQty and amountCoeff.
        for (int i = 0; i < qtyResult.length; i++) {
            RowX row = indexGetRowMap.get(i);
            if (null != row) {
                row.set(srcMeta.getFieldIndex("unitQty"), qtyResult[i]);
            }
        }
        for (int i = 0; i < amtResult.length; i++) {
            RowX row = indexGetRowMap.get(i);
            if (null != row) {
                row.set(srcMeta.getFieldIndex("amountCoeff"), amtResult[i]);
            }
        }

        // Every flagged row is emitted, whether it was solved or not.
        for (RowX rowX : list) {
            coll.collect(rowX);
        }
    }
}
