/*
 * Redistributes a main product's completion-stage differences across the main and joint products
 * that share its cost object, in proportion to finished quantity times weight. Each reduce call
 * takes one group of rows and looks up its cost object in the map given at construction. It tags
 * every row as the main product. When joint completion exists, each nonzero comp value is split
 * and rounded, and the rounding residue goes to the largest share. Joint shares land on new rows,
 * one per joint cost object and subelement. Main rows are emitted first, then those new rows.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

public class DiffAllocMainJoinAllocSumFunction extends GroupReduceFunction{

	private static final long serialVersionUID = 1L;
	/**
	 * Keyed by main cost object id. Each inner map holds the result info read here: product type
	 * (C main, A joint, B left out of the split), finished quantity and weight.
	 */
	private Map<Long,Map<Long,CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap = null;
	private DiffCalcDataArgs calcDataArgs;

	public DiffAllocMainJoinAllocSumFunction(DiffCalcDataArgs args,Map<Long,Map<Long,CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap) {
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
		this.calcDataArgs = args;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}


	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<RowX> mainRows = Lists.newArrayList();
		for (RowX row : iterable) {
			mainRows.add(row);
		}
		if(mainRows.isEmpty()){
			return;
		}
		// Every row in the group is read as belonging to the first row's cost object. A cost
		// object with no map entry returns before anything is collected, so its rows are not
		// emitted.
		Long costObjectId = mainRows.get(0).getLong(sourceRowMeta.getFieldIndex("costobject"));
		if(!this.mainJoinSideCostObjectInfoMap.containsKey(costObjectId)){
			return;
		}
		
		for(RowX rowx : mainRows){
			rowx.set(sourceRowMeta.getFieldIndex("relacostobject"), costObjectId);
			rowx.set(sourceRowMeta.getFieldIndex("relaproducttype"), "C");
		}
		// A single entry means there are no joint products, so the rows pass through with only the
		// tagging applied.
		Map<Long, CalcResultObjectInfo> resultVoMaps = this.mainJoinSideCostObjectInfoMap.get(costObjectId);
		//主联产品没有完工比例分配结果数据
		if(resultVoMaps.size()==1||!ScaCalcHelper.isHasMainJoinFacted(resultVoMaps)){
			for(RowX row : mainRows){
				collector.collect(row);
			}
			return;
		}
		// The allocation rewrites the main rows' comp fields in place, so the main rows are
		// collected only after this call.
		List<RowX> joinRows = calcMainJoinProductCost(mainRows,costObjectId,resultVoMaps);
		for(RowX row : mainRows){
			collector.collect(row);
		}
		for(RowX row : joinRows){
			collector.collect(row);
		}
	}
	
	
	/*计算主联产品之间的完工比例分配*/
	private List<RowX> calcMainJoinProductCost(List<RowX> mainRows,Long mainCostObjectId, Map<Long, CalcResultObjectInfo> resultVoMaps) {
		List<RowX> joinRows = Lists.newArrayList();
		if(!ScaCalcHelper.isContainsProductFacted(resultVoMaps, "A")){
			return joinRows;
		}
		BigDecimal totalMuilt = getTotalMuilt(resultVoMaps);
		Long materialId = mainRows.get(0).getLong(sourceRowMeta.getFieldIndex("material"));
		// 联产品成本对象权重*完工数量之和为0的判断
		if (totalMuilt.compareTo(BigDecimal.ZERO) == 0) {
			// A zero weighted total cannot serve as a divisor. The failure is logged against the
			// cost object's cost center (0 if the cost object is not found), and no joint rows are
			// produced.
			DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId, "cad_costobject",
					"costcenter,name,srcbillnumber");
			DynamicObject materialDyo = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "name");
			String mftNo = costObjectDyo != null ? costObjectDyo.getString("srcbillnumber") : "";
			String costobjectName = costObjectDyo != null ? costObjectDyo.getString("name") : "";
			String materialName = materialDyo != null ? materialDyo.getString("name") : "";
			String errStr = String.format(
					ResManager.loadKDString("主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，工单编号【%1$s】，成本对象【%2$s】，物料【%3$s】。",
							"DiffAllocMainJoinAllocSumFunction_0", "macc-sca-algox", new Object[0]),
					mftNo, costobjectName, materialName);
			// 保存数据准备异常日志
			DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(),
					costObjectDyo != null ? costObjectDyo.getLong("costcenter.id") : 0L, errStr);
			return joinRows;
		} 
		// Shared by all main rows and fields, so every field of one joint cost object and
		// subelement is written into the same output row.
		Map<String,RowX> costobjectRowMap = Maps.newHashMapWithExpectedSize(10);
		for(RowX mainRow : mainRows){
			// Rows without a cost subelement carry only the standard qty and amt figures; the
			// others are split for every difference field.
			if(CadEmptyUtils.isEmpty(mainRow.getLong(sourceRowMeta.getFieldIndex("costsubelement")))){
				mainjoinAlloc(mainRow,"qty",resultVoMaps,costobjectRowMap,totalMuilt);
				mainjoinAlloc(mainRow,"amt",resultVoMaps,costobjectRowMap,totalMuilt);
				continue;
			}
			for(String field : DiffCalcHelper.DIFF_FIELD_ARR){
				mainjoinAlloc(mainRow,field,resultVoMaps,costobjectRowMap,totalMuilt);	
			}
		}
		joinRows.addAll(costobjectRowMap.values());
		return joinRows;
	}

	/**
	 * Each share is amount × (finished qty × weight) / total, with the ratio kept to 10 decimals
	 * and the share rounded half-up to the amount precision. Example: 100 split over three equal
	 * weights gives 33.33 each at precision 2. The 0.01 residue goes to the first of them, because
	 * an equal amount does not replace the current largest.
	 */
	private void mainjoinAlloc(RowX mainRow,String field,Map<Long, CalcResultObjectInfo> resultVoMaps,Map<String,RowX> costobjectRowMap,BigDecimal totalMuilt) {
		
		int comadjustamtIndex = sourceRowMeta.getFieldIndex("comp"+field);
		
		Long costsubelementId = mainRow.getLong(sourceRowMeta.getFieldIndex("costsubelement"));
		BigDecimal comadjustamt = BigDecimalUtils.getBigDecimalOrZero(mainRow.getBigDecimal(comadjustamtIndex));
		if(BigDecimal.ZERO.compareTo(comadjustamt)==0){
			return;
		}
		BigDecimal mainJoinFinAmt = BigDecimalUtils.getBigDecimalOrZero(mainRow.getBigDecimal(comadjustamtIndex));
		BigDecimal diffFinAmt = mainJoinFinAmt;
		RowX allocMaxRow = null;
		boolean isContainMainFact = false;
		boolean isContainJoinFact = false;
		// Entries of type B and entries with zero finished quantity get no share, which matches
		// the entries left out of the total.
		for (Entry<Long, CalcResultObjectInfo> entry : resultVoMaps.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			CalcResultObjectInfo costobjectInfo = entry.getValue();
			if(BigDecimal.ZERO.compareTo(costobjectInfo.getFinishQty())==0){
				continue;
			}
			BigDecimal qty = costobjectInfo.getFinishQty();
			BigDecimal weight = costobjectInfo.getWeight();
			BigDecimal multi = qty.multiply(weight);
			BigDecimal radio = BigDecimal.ZERO;
			if (totalMuilt.compareTo(BigDecimal.ZERO) != 0) {
				radio = multi.divide(totalMuilt, 10, BigDecimal.ROUND_HALF_UP);
			}
			BigDecimal allocAmt = radio.multiply(mainJoinFinAmt).setScale(this.calcDataArgs.getAmtPrecision(),RoundingMode.HALF_UP);
			//获取差异金额，把剩余差异金额放到权重最大的行上
			diffFinAmt = diffFinAmt.subtract(allocAmt);
			// The main share overwrites the main row itself. A joint share goes to that joint cost
			// object's row, which starts at zero.
			if("C".equals(entry.getValue().getProductType()))
			{
				mainRow.set(comadjustamtIndex, allocAmt);
				if(allocMaxRow == null || allocMaxRow.getBigDecimal(comadjustamtIndex).compareTo(allocAmt)<0){
					allocMaxRow = mainRow;
				}
				isContainMainFact = true;
			}else{
				RowX joinRow = getProductRow(mainRow,costobjectRowMap,costobjectInfo.getCostObjectId(),costsubelementId);
				joinRow.set(comadjustamtIndex, allocAmt);
				if(allocMaxRow == null || allocMaxRow.getBigDecimal(comadjustamtIndex).compareTo(allocAmt)<0){
					allocMaxRow = joinRow;
				}
				isContainJoinFact = true;
			}
		}
		//剩余差异金额放到相对权重最大上
		if(diffFinAmt.compareTo(BigDecimal.ZERO)!=0 && allocMaxRow!=null){
			// Adding the residue to the greatest allocated value makes the shares sum exactly to
			// the original amount.
			allocMaxRow.set(comadjustamtIndex, allocMaxRow.getBigDecimal(comadjustamtIndex).add(diffFinAmt));
		}
		//同一条记录按主联产品完工比例分配分配后，都有联产品分配数据，则主产品不生成分录数据
		if(!isContainMainFact && isContainJoinFact){
			// The main product got no share (for example, its finished quantity was zero), so its
			// row still holds the unsplit amount. Clearing it stops the amount being counted
			// twice.
			mainRow.set(comadjustamtIndex, BigDecimal.ZERO);
		}
	}

	/**
	 * Returns the cached row for the key costobject@subelement. Otherwise it copies the base row,
	 * zeroes start, curr, comp and end for the difference fields and for qty and amt, and tags the
	 * copy type A.
	 */
	private RowX getProductRow(RowX baseRow, Map<String, RowX> costobjectRowMap,Long costobjectId,Long subelementId){
		String key = String.format("%s@%s", costobjectId,subelementId);
		if(costobjectRowMap.containsKey(key)){
			return costobjectRowMap.get(key);
		}
		RowX newRow = baseRow.copy();
		for(String field : DiffCalcHelper.DIFF_FIELD_ARR){
			newRow.set(sourceRowMeta.getFieldIndex("start"+field), BigDecimal.ZERO);
			newRow.set(sourceRowMeta.getFieldIndex("curr"+field), BigDecimal.ZERO);
			newRow.set(sourceRowMeta.getFieldIndex("comp"+field), BigDecimal.ZERO);
			newRow.set(sourceRowMeta.getFieldIndex("end"+field), BigDecimal.ZERO);
		}
		String[] stdArr = {"qty","amt"};
		for(String field : stdArr){
			newRow.set(sourceRowMeta.getFieldIndex("start"+field), BigDecimal.ZERO);
			newRow.set(sourceRowMeta.getFieldIndex("curr"+field), BigDecimal.ZERO);
			newRow.set(sourceRowMeta.getFieldIndex("comp"+field), BigDecimal.ZERO);		
			newRow.set(sourceRowMeta.getFieldIndex("end"+field), BigDecimal.ZERO);
		}
		newRow.set(sourceRowMeta.getFieldIndex("relacostobject"), costobjectId);
		newRow.set(sourceRowMeta.getFieldIndex("relaproducttype"), "A");
		costobjectRowMap.put(key,newRow);
		return newRow;
	}
	
	/**
	 * Sums finished qty × weight over entries that are not type B and have nonzero quantity. If
	 * the sum cancels to zero, the largest absolute product is used instead. For example, main 10
	 * × 1 and joint -10 × 1 give a total of 10 and ratios of 1 and -1. The result is zero only
	 * when no entry contributes or every product is zero.
	 */
	private BigDecimal getTotalMuilt(Map<Long, CalcResultObjectInfo> resultVoMaps) {
		BigDecimal totalMuilt = BigDecimal.ZERO;
		BigDecimal maxMuilt = null;
		for (Entry<Long, CalcResultObjectInfo> entry : resultVoMaps.entrySet()) {
			if ("B".equals(entry.getValue().getProductType())) {
				continue;
			}
			BigDecimal qty = entry.getValue().getFinishQty();
			if(qty.compareTo(BigDecimal.ZERO)==0){
				continue;
			}
			BigDecimal weight = entry.getValue().getWeight();
			BigDecimal multi = qty.multiply(weight);
			totalMuilt = totalMuilt.add(multi);
			if(maxMuilt ==null || maxMuilt.compareTo(multi.abs())<0){
				maxMuilt = multi.abs();
			}
		}
		//数量*权重合计为0
		if(totalMuilt.compareTo(BigDecimal.ZERO)==0&&maxMuilt!=null)
		{
			totalMuilt = maxMuilt;
		}
		return totalMuilt;
	}

}
