/*
 * Derives unit quantity and amount coefficient for each row of a group whose transfer-inclusive
 * quantity and amount were filled in earlier. reduce copies the group through a DataSet built with
 * material, level, tree path and sub-material fields, then sums actAmountForTrans over level-1
 * rows. For each row with a nonzero quantity or amount, it computes unitQty against the first kept
 * row's completed plus transferred-in quantity, and amountCoeff against that sum. Every row is
 * handled as an entry row: there is no subEntryType split and no difference step, and only kept
 * rows are emitted.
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
 * 转入计算单位成本、金额系数、转入、采购累计
 * 本期实际数量、金额在上层算子已经计算好
 * 
 *
 */
public class CostRecoveryCalculateForTransSumFunction extends GroupReduceFunction {

	private RowMeta srcMeta;
	
	private CostRecoveryParams crParams;

	private static final long serialVersionUID = 1L;

	public CostRecoveryCalculateForTransSumFunction(RowMeta rowMeta,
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
		DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[] {  
				"materialId", "level", "treepath", "keytreepath", "subMaterialId"},srcMeta);
		
		// The copy into a list lets the rows be walked twice after the DataSet is closed.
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
		List<RowX> allRowX = Lists.newArrayListWithExpectedSize(64);
		
		while(it.hasNext()){
			RowX row = it.next();
			// 均为分录数据
			BigDecimal actAmountForTrans = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans")));
			
			// The level-1 total adds the stored amounts as they are, without rounding to the
			// amount scale, while each row's amount is rounded in the loop below.
			int level = row.getInteger(srcMeta.getFieldIndex("level"));
			if(level == 1){
				totalAmount = totalAmount.add(actAmountForTrans);
			}
			
			allRowX.add(row);
			
		}
		
		List<RowX> saveRowX = Lists.newArrayListWithExpectedSize(64);
		
		// index grows only for kept rows, so the base quantities come from the first row that is
		// not skipped.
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
				// Rows with zero quantity and zero amount are dropped and never emitted.
				continue;
			}
			
			// e.g. previous 12, current 18 and transferred-in 10 give 40.
			BigDecimal preTotalQty = preProQty.add(proQty).add(proTransInQty);
			
			// 计算单位数量和金额
			BigDecimal unitQty = BigDecimal.ZERO;
			BigDecimal unitAmt = BigDecimal.ZERO;
			
			// A zero denominator leaves unitQty zero; otherwise, e.g., 6 over 40 gives
			// 0.1500000000.
			if(preTotalQty.compareTo(BigDecimal.ZERO) != 0){
				unitQty = actQty.divide(preTotalQty, 10, RoundingMode.HALF_UP);
				unitAmt = actAmount.divide(preTotalQty, 10, RoundingMode.HALF_UP).setScale(crParams.getPriceScale(), RoundingMode.HALF_UP);
			}
			
			row.set(srcMeta.getFieldIndex("proActQty"), preTotalQty);
			row.set(srcMeta.getFieldIndex("proActAmt"), totalAmount);
			row.set(srcMeta.getFieldIndex("unitQty"), unitQty);

			BigDecimal amountCoeff = BigDecimal.ZERO;

			// e.g. 25.00 of a 100.00 level-1 total gives 0.2500000000; a zero total leaves the
			// coefficient zero.
			if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
				amountCoeff = actAmount.divide(totalAmount, 10,
						RoundingMode.HALF_UP);
			}

			row.set(srcMeta.getFieldIndex("amountCoeff"), amountCoeff);
			row.set(srcMeta.getFieldIndex("actQtyForTrans"), actQty);
			// The amount written back is the value rounded to the currency's amount scale.
			row.set(srcMeta.getFieldIndex("actAmountForTrans"), actAmount);
			index++;
			
			saveRowX.add(row);
			
		}
		
		// Only kept rows are collected; this function emits nothing else for the group.
		for(RowX rowX : saveRowX){
			collector.collect(rowX);
		}
		
	}

}
