/*
 * Folds each group's cost-element detail rows into one completion summary row and emits only that
 * summary row. A row with an empty costelement serves as the summary row. If the group has none,
 * one is copied from the first detail row, given type "5" and zeroed. Each detail row's total
 * fields are set from its comp fields. Its start, curr, comp, end and total difference fields are
 * then added into the summary, which is finally stamped with the group's element and subelement.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class DiffAllocResultSumDealFunction extends GroupReduceFunction{

	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> rows = Lists.newArrayList();
		// Taken from the first row of the group; these later become the summary row's costelement
		// and costsubelement.
		Long elementId = 0L;
		Long subelementId= 0L;
		int i = 0 ;
		RowX compRow = null;
		for(RowX row : iterable){
			if(i == 0){
				elementId = row.getLong(sourceRowMeta.getFieldIndex("element"));
			    subelementId = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
			}
			Long costelement = row.getLong(sourceRowMeta.getFieldIndex("costelement"));
			if(CadEmptyUtils.isEmpty(costelement)){
				//这里要累加，因为有可能会有多个
				compRow = row;
				// On the summary row, totalamt is increased by compamt, with missing values
				// counted as zero.
				BigDecimal comAmt = BigDecimalUtils.getBigDecimalOrZero(compRow.getBigDecimal(sourceRowMeta.getFieldIndex("compamt")));
				BigDecimal totalAmt = BigDecimalUtils.getBigDecimalOrZero(compRow.getBigDecimal(sourceRowMeta.getFieldIndex("totalamt")));
				compRow.set(sourceRowMeta.getFieldIndex("totalamt"), comAmt.add(totalAmt));
			}else
			{
				rows.add(row);
			}
			i++;
		}
		//数据中没有子项完工汇总行要手工添加一行。
		if(!rows.isEmpty()&&compRow==null){
			// The copy keeps the detail row's identifying fields. Every quantity and amount field
			// is then reset so the sums start from zero.
			compRow = rows.get(0).copy();
			compRow.set(sourceRowMeta.getFieldIndex("type"), "5");
			compRow.set(sourceRowMeta.getFieldIndex("startqty"), BigDecimal.ZERO);
			compRow.set(sourceRowMeta.getFieldIndex("currqty"), BigDecimal.ZERO);
			compRow.set(sourceRowMeta.getFieldIndex("compqty"), BigDecimal.ZERO);
			compRow.set(sourceRowMeta.getFieldIndex("endqty"), BigDecimal.ZERO);
			compRow.set(sourceRowMeta.getFieldIndex("totalqty"), BigDecimal.ZERO);
			compRow.set(sourceRowMeta.getFieldIndex("startamt"), BigDecimal.ZERO);
			compRow.set(sourceRowMeta.getFieldIndex("curramt"), BigDecimal.ZERO);
			compRow.set(sourceRowMeta.getFieldIndex("compamt"), BigDecimal.ZERO);
			compRow.set(sourceRowMeta.getFieldIndex("endamt"), BigDecimal.ZERO);
			compRow.set(sourceRowMeta.getFieldIndex("totalamt"), BigDecimal.ZERO);
			for(String field : DiffCalcHelper.DIFF_FIELD_ARR){
				compRow.set(sourceRowMeta.getFieldIndex("start"+field), BigDecimal.ZERO);
				compRow.set(sourceRowMeta.getFieldIndex("curr"+field), BigDecimal.ZERO);
				compRow.set(sourceRowMeta.getFieldIndex("comp"+field), BigDecimal.ZERO);
				compRow.set(sourceRowMeta.getFieldIndex("end"+field), BigDecimal.ZERO);
				compRow.set(sourceRowMeta.getFieldIndex("total"+field), BigDecimal.ZERO);
		}
		}
		for(RowX row : rows){
			//分录是汇更新totalqty，totalamt和comp那个字段相同的
			for(String field : DiffCalcHelper.DIFF_FIELD_ARR){
				// Example: a detail row with comp 5 now has total 5, so it adds 5 to the summary's
				// total as well as 5 to its comp.
				row.set(sourceRowMeta.getFieldIndex("total"+field), row.getBigDecimal(sourceRowMeta.getFieldIndex("comp"+field)));
			}
			addRow(row,compRow,"start");
			addRow(row,compRow,"curr");
			addRow(row,compRow,"comp");
			addRow(row,compRow,"end");
			addRow(row,compRow,"total");
		}
		// The summary row is missing only when the group was empty, and in that case nothing is
		// emitted.
		if(compRow!=null){
			compRow.set(sourceRowMeta.getFieldIndex("costelement"), elementId);
			compRow.set(sourceRowMeta.getFieldIndex("costsubelement"),subelementId);
			collector.collect(compRow);
		}
	}

	/**
	 * Null counts as zero. Two detail rows with curr values 3 and 4 leave 7 on a summary that
	 * started at zero.
	 */
	private void addRow(RowX row, RowX compRow, String pre) {
		for(String field : DiffCalcHelper.DIFF_FIELD_ARR){
			int index = sourceRowMeta.getFieldIndex(pre+field);
			BigDecimal comAmt = BigDecimalUtils.getBigDecimalOrZero(compRow.getBigDecimal(index));
			BigDecimal detailAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(index));
			compRow.set(index, comAmt.add(detailAmt));
		}
	}

}
