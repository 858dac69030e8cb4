/*
 * Computes, per group, the purchase-inclusive actual quantity and amount of each entry row, then
 * its unit quantity and its share of the group's amount. reduce first copies the group into a list
 * through a DataSet built with material, level, tree path and sub-material fields. It splits entry
 * rows (subEntryType 0) from summary rows and fills actQtyForPurs and actAmountForPurs, summing
 * level-1 amounts. CostRecoveryDiffCalculateHelper then works on the entry rows before the second
 * pass reads those fields back, so that order matters. Kept entry rows are emitted first, then the
 * summary rows as they came in.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;

/**
 * 采购入库计算单位金额、金额系数、转入、采购累计
 * 
 *
 */
public class CostRecoveryCalculateForPursFunction extends GroupReduceFunction {

	/**
	 * Serves both for reading input fields by name and as the reported result layout.
	 */
	private RowMeta srcMeta;

	/**
	 * Supplies the cost account that selects the currency and its amount scale, plus the price
	 * scale.
	 */
	private CostRecoveryParams crParams;

	private static final long serialVersionUID = 1L;

	public CostRecoveryCalculateForPursFunction(RowMeta rowMeta,
			CostRecoveryParams crParams) {
		this.srcMeta = rowMeta;
		this.crParams = crParams;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.srcMeta;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		DataSet dataset = DataSetXHelper
				.getDsFromAlgoxRows(iterable, new String[] {
						"materialId", "level", "treepath", "keytreepath",
						"subMaterialId" }, srcMeta);
		// The group is copied into fresh RowX objects so the list can be walked twice after the
		// DataSet is closed.
		List<RowX> rowxs = new ArrayList<RowX>(64);
		while (dataset.hasNext()) {
			Row row = dataset.next();
			RowX rowx = new RowX(srcMeta.getFieldCount());
			for (int i = 0; i < srcMeta.getFieldCount(); i++) {
				rowx.set(i, row.get(i));
			}
			rowxs.add(rowx);
		}
		dataset.close();

		Iterator<RowX> it = rowxs.iterator();

		Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(crParams
				.getCostAccountId());
		// 累计金额
		BigDecimal totalAmount = BigDecimal.ZERO;

		// 根据币别取凭证金额精度
		int amtScale = CurrencyHelper.getAmtSacleByCurrencyId(currencyId);

		// 上期完工
		BigDecimal preProQty = BigDecimal.ZERO;
		// 本期完工
		BigDecimal proQty = BigDecimal.ZERO;
		// 本期转入
		BigDecimal proTransInQty = BigDecimal.ZERO;
		// 本期采入
		BigDecimal proPursInQty = BigDecimal.ZERO;
		
		// 分录信息
		List<RowX> allRowX = Lists.newArrayList();
		
		// 汇总信息
		List<RowX> totalRowX = Lists.newArrayList();

		while (it.hasNext()) {
			RowX row = it.next();
			int subEntryType = row
					.getInteger(srcMeta.getFieldIndex("subEntryType"));
			// 1:汇总数据  0:分录数据
			if (subEntryType == 0) {
				// Each part is rounded to the currency's amount scale before adding, e.g. at scale
				// 2, 10.005 and 4.994 become 10.01 and 4.99, giving 15.00.
				BigDecimal actAmountForTrans = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(srcMeta
								.getFieldIndex("actAmountForTrans")))
						.setScale(amtScale, RoundingMode.HALF_UP);
				BigDecimal pursInAmt = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(srcMeta
								.getFieldIndex("pursInAmt"))).setScale(
								amtScale, RoundingMode.HALF_UP); // 采购入库金额
				BigDecimal actAmountForPurs = actAmountForTrans.add(pursInAmt)
						.setScale(amtScale, RoundingMode.HALF_UP);

				row.set(srcMeta.getFieldIndex("actAmountForPurs"),
						actAmountForPurs);

				BigDecimal actQtyForTrans = BigDecimalUtils.getBigDecimalOrZero(
						row.getBigDecimal(srcMeta.getFieldIndex("actQtyForTrans")));
				BigDecimal pursInQty = BigDecimalUtils.getBigDecimalOrZero(
						row.getBigDecimal(srcMeta.getFieldIndex("pursInQty")));

				// Quantities are added as stored, without rounding.
				BigDecimal actQty = actQtyForTrans.add(pursInQty);

				row.set(srcMeta.getFieldIndex("actQtyForPurs"), actQty);

				int level = row.getInteger(srcMeta.getFieldIndex("level"));
				// Only level-1 rows feed the group total used as the coefficient denominator, yet
				// rows at every level are divided by it below.
				if (level == 1) {
					totalAmount = totalAmount.add(actAmountForPurs);
				}

				allRowX.add(row);
				
			}else{
				totalRowX.add(row);
			}

		}

		// 本期差额123及比例计算
		CostRecoveryDiffCalculateHelper.diffCalculate(allRowX, amtScale,
				srcMeta, CostRecoveryDiffCalculateHelper.PURSIN_TYPE);

		// diffCalculate has already run on the entry rows, and the loop below reads actQtyForPurs
		// and actAmountForPurs from the rows again rather than reusing first-pass values.
		List<RowX> saveRowX = Lists.newArrayListWithExpectedSize(64);

		// index grows only for kept rows, so the base quantities are re-read from each skipped row
		// until the first kept row fixes them for the rest of the group.
		int index = 0;
		for (RowX row : allRowX) {
			// 第一笔需要取上期和本期完工，用于计算单位成本
			if (index == 0) {
				preProQty = BigDecimalUtils.getBigDecimalOrZero(row
						.getBigDecimal(srcMeta.getFieldIndex("preProQty")));
				proQty = BigDecimalUtils.getBigDecimalOrZero(row
						.getBigDecimal(srcMeta.getFieldIndex("proQty")));
				proTransInQty = BigDecimalUtils.getBigDecimalOrZero(row
						.getBigDecimal(srcMeta.getFieldIndex("proTransInQty")));
				proPursInQty = BigDecimalUtils.getBigDecimalOrZero(row
						.getBigDecimal(srcMeta.getFieldIndex("proPursInQty")));
			}

			BigDecimal actQty = BigDecimalUtils.getBigDecimalOrZero(
					row.getBigDecimal(srcMeta.getFieldIndex("actQtyForPurs")));
			BigDecimal actAmount = BigDecimalUtils.getBigDecimalOrZero(
					row.getBigDecimal(srcMeta.getFieldIndex("actAmountForPurs")))
					.setScale(amtScale, RoundingMode.HALF_UP);

			// Rows whose quantity and amount are both zero are left out of the output entirely,
			// not emitted with zero results.
			if (BigDecimal.ZERO.compareTo(actQty) == 0
					&& BigDecimal.ZERO.compareTo(actAmount) == 0) {
				continue;
			}

			// Previous and current completed, transferred-in and purchased-in quantities are
			// added, e.g. 10 + 20 + 5 + 5 = 40.
			BigDecimal preTotalQty = preProQty.add(proQty).add(proTransInQty).add(proPursInQty);

			// 计算单位数量和金额
			BigDecimal unitQty = BigDecimal.ZERO;
			BigDecimal unitAmt = BigDecimal.ZERO;

			// A zero denominator leaves unitQty at zero; otherwise, e.g., actQty 5 over 40 gives
			// 0.1250000000.
			if (preTotalQty.compareTo(BigDecimal.ZERO) != 0) {
				unitQty = actQty.divide(preTotalQty, 10, RoundingMode.HALF_UP);
				unitAmt = actAmount.divide(preTotalQty, 10, RoundingMode.HALF_UP)
						.setScale(crParams.getPriceScale(), RoundingMode.HALF_UP);
			}

			row.set(srcMeta.getFieldIndex("proActQty"), preTotalQty);
			// Every kept row in the group receives the same level-1 total in proActAmt.
			row.set(srcMeta.getFieldIndex("proActAmt"), totalAmount);
			row.set(srcMeta.getFieldIndex("unitQty"), unitQty);

			BigDecimal amountCoeff = BigDecimal.ZERO;

			// The coefficient is this row's amount over the level-1 total at ten places, e.g.
			// 30.00 of 120.00 gives 0.2500000000; a zero total leaves it zero.
			if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
				amountCoeff = actAmount.divide(totalAmount, 10,
						RoundingMode.HALF_UP);
			}

			row.set(srcMeta.getFieldIndex("amountCoeff"), amountCoeff);
			row.set(srcMeta.getFieldIndex("actQtyForPurs"), actQty);
			row.set(srcMeta.getFieldIndex("actAmountForPurs"), actAmount);
			index++;
			
			saveRowX.add(row);
		}

		for (RowX rowX : saveRowX) {
			collector.collect(rowX);
		}
		
		// Summary rows pass through with none of the fields above recomputed.
		for (RowX rowX : totalRowX) {
			collector.collect(rowX);
		}
		
	}

}
