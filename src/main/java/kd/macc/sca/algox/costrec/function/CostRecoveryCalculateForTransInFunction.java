/*
 * Computes, per group, the transfer-inclusive actual quantity and amount of each entry row. It
 * then derives each row's unit quantity against completed plus transferred-in quantity, and its
 * share of the group's level-1 amount. reduce copies the group through a DataSet built with
 * material, level, tree path and sub-material fields, then separates entry rows (subEntryType 0)
 * from summary rows. It fills actQtyForTrans and actAmountForTrans and hands the entry rows to
 * CostRecoveryDiffCalculateHelper with TRANSIN_TYPE before a second pass re-reads those fields.
 * Kept entry rows are emitted ahead of the unchanged summary rows.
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
 * 转入计算单位成本、金额系数
 * 
 *
 */
public class CostRecoveryCalculateForTransInFunction extends GroupReduceFunction {

	
	private static final long serialVersionUID = -1956456673757226285L;

	/**
	 * Every field index is taken from this layout, which is also reported as the result layout.
	 */
	private RowMeta srcMeta;
	
	/**
	 * Provides the cost account id that fixes the currency and amount scale, and the price scale.
	 */
	private CostRecoveryParams crParams;

	public CostRecoveryCalculateForTransInFunction(RowMeta srcMeta,
			CostRecoveryParams crParams) {
		this.srcMeta = srcMeta;
		this.crParams = crParams;
	}

	public RowMeta getSrcMeta() {
		return srcMeta;
	}

	/**
	 * Replacing the layout changes both the indexes reduce reads and the layout getResultRowMeta
	 * reports.
	 */
	public void setSrcMeta(RowMeta srcMeta) {
		this.srcMeta = srcMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.srcMeta;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {

		DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[] {  
				"materialId", "level", "treepath", "keytreepath", "subMaterialId"},srcMeta);
		
		// Copying into a list lets the rows be traversed twice once the DataSet is closed.
		List<RowX> rowxs = new ArrayList<RowX>(64);
		
		while(dataset.hasNext()){
			Row row = dataset.next();
			RowX rowx = new RowX(srcMeta.getFieldCount());
			for(int i=0;i<srcMeta.getFieldCount();i++){
				rowx.set(i, row.get(i));
			}
			rowxs.add(rowx);
		}
		dataset.close();
		
		Iterator<RowX> it = rowxs.iterator();
		
		Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(crParams.getCostAccountId());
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
		
		// 分录信息
		List<RowX> allRowX = Lists.newArrayList();
		
		// 汇总信息
		List<RowX> totalRowX = Lists.newArrayList();
		
		while(it.hasNext()){
			RowX row = it.next();
			int subEntryType = row.getInteger(srcMeta.getFieldIndex("subEntryType"));
			// 1:汇总数据  0:分录数据
			if(subEntryType == 0){
				// Finish and transfer-in amounts are each rounded to the currency's amount scale
				// before being added, so the stored sum keeps that scale.
				BigDecimal actAmountForFinish = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForFinish"))).setScale(amtScale, RoundingMode.HALF_UP);
				BigDecimal transInAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("transInAmt"))).setScale(amtScale, RoundingMode.HALF_UP); // 转入金额
				BigDecimal actAmountForTrans = actAmountForFinish.add(transInAmt).setScale(amtScale, RoundingMode.HALF_UP);
				
				row.set(srcMeta.getFieldIndex("actAmountForTrans"), actAmountForTrans);
				
				BigDecimal actQtyForFinish = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForFinish")));
				BigDecimal transInQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("transInQty")));
				
				// Quantities are summed without rounding.
				BigDecimal actQty = actQtyForFinish.add(transInQty);
				
				row.set(srcMeta.getFieldIndex("actQtyForTrans"), actQty);
				
				int level = row.getInteger(srcMeta.getFieldIndex("level"));
				// Only level-1 rows add to totalAmount, but every kept entry row below is divided
				// by it.
				if(level == 1){
					totalAmount = totalAmount.add(actAmountForTrans);
				}
				
				allRowX.add(row);
				
			}else{
				totalRowX.add(row);
			}
			
		}
		
		// 本期差额123及比例计算
		CostRecoveryDiffCalculateHelper.diffCalculate(allRowX,amtScale,srcMeta,CostRecoveryDiffCalculateHelper.TRANSIN_TYPE);
		
		// The rows in allRowX have passed through diffCalculate; their quantity and amount fields
		// are read from them again here.
		List<RowX> saveRowX = Lists.newArrayListWithExpectedSize(64);
		
		// Because index advances only for kept rows, the base quantities end up coming from the
		// first row that is not skipped.
		int index = 0;
		for(RowX row : allRowX){
			// 第一笔需要取上期和本期完工，用于计算单位成本
			if(index == 0){
				preProQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preProQty")));
				proQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proQty")));
				proTransInQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proTransInQty")));
			}
			
			BigDecimal actQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForTrans")));
			BigDecimal actAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans"))).setScale(amtScale, RoundingMode.HALF_UP);
			
			// 如果本期实际数量和实际金额都为0，则无需再计算
			if(BigDecimal.ZERO.compareTo(actQty) == 0  
					&&  BigDecimal.ZERO.compareTo(actAmount) == 0){
				continue;
			}
			
			// e.g. previous 10, current 20 and transferred-in 10 give 40; an actQty of 8 then
			// yields a unitQty of 0.2000000000.
			BigDecimal preTotalQty = preProQty.add(proQty).add(proTransInQty);
			
			// 计算单位数量和金额
			BigDecimal unitQty = BigDecimal.ZERO;
			BigDecimal unitAmt = BigDecimal.ZERO;
			
			// With a zero denominator, unitQty stays zero instead of dividing.
			if(preTotalQty.compareTo(BigDecimal.ZERO) != 0){
				unitQty = actQty.divide(preTotalQty, 10, RoundingMode.HALF_UP);
				unitAmt = actAmount.divide(preTotalQty, 10, RoundingMode.HALF_UP).setScale(crParams.getPriceScale(), RoundingMode.HALF_UP);
			}
			
			row.set(srcMeta.getFieldIndex("proActQty"), preTotalQty);
			row.set(srcMeta.getFieldIndex("proActAmt"), totalAmount);
			row.set(srcMeta.getFieldIndex("unitQty"), unitQty);

			BigDecimal amountCoeff = BigDecimal.ZERO;

			// e.g. 45.00 of a 150.00 level-1 total gives 0.3000000000; a zero total leaves the
			// coefficient zero.
			if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
				amountCoeff = actAmount.divide(totalAmount, 10,
						RoundingMode.HALF_UP);
			}

			// The quantity and the rounded amount are written back, so emitted rows carry the
			// amount at the currency scale.
			row.set(srcMeta.getFieldIndex("amountCoeff"), amountCoeff);
			row.set(srcMeta.getFieldIndex("actQtyForTrans"), actQty);
			row.set(srcMeta.getFieldIndex("actAmountForTrans"), actAmount);
			index++;
			
			saveRowX.add(row);
			
		}
		
		for(RowX rowX : saveRowX){
			collector.collect(rowX);
		}
		
		// Summary rows follow the entry rows, untouched by this function.
		for(RowX rowX : totalRowX){
			collector.collect(rowX);
		}
		
	
	}

}
