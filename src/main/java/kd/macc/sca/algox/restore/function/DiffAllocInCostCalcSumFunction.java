/*
 * Splits each difference total (opening plus current input) for one cost-object group between
 * completed products and ending work in process. reduce copies the group's rows, fills in a
 * default subelement, and checks that the cost object is present in the main/joint/side product
 * map. It then calls map on the qty and amt fields, or on every field in
 * DiffCalcHelper.DIFF_FIELD_ARR, and emits the rows. map picks a rule from settlement status,
 * finish state and allocation standard, and writes results through setAllocAmt. One debug
 * StringBuilder per group gathers trace text from all map calls and is flushed once.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * 差异分配-分配-完工产品求和
 */
public class DiffAllocInCostCalcSumFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Resource project name passed to every ResManager.loadKDString call to look up localized
	 * messages.
	 */
	private static final String SCMC = "macc-sca-algox";
	
	//重建的计算参数
	private DiffCalcDataArgs calcDataArgs;
	//核算对象结果表主联副产品的集合<母产品， 核算对象为key-value>
	private Map<Long,Map<Long,CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap;
	//差异成本项目分摊标准
	private Map<String,String> diffProAllocStdMap;
	//约当系数
	private Map<String,BigDecimal> equivalentMap;
	//跟踪成本核算过程
	private DebugInfoMsgHandler msgHander =  null;
	
	@Override
	public RowMeta getResultRowMeta() {
		// Rows are changed in place and emitted again, so the output schema is the input schema.
		return sourceRowMeta;
	}

	/**
	 * The maps and arguments are kept as fields and reused by every reduce call.
	 */
	public DiffAllocInCostCalcSumFunction(DiffCalcDataArgs args,Map<Long,Map<Long,CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap,
			Map<String,String> diffProAllocStdMap,Map<String,BigDecimal> equivalentMap,DebugInfoMsgHandler msgHander) {
		this.calcDataArgs = args;
		this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
		this.diffProAllocStdMap = diffProAllocStdMap;
		this.equivalentMap = equivalentMap;
		this.msgHander = msgHander;
	}
	
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		
		// The group is copied into a list because it is walked more than once: first row for keys,
		// the subelement fill, the split pass, and collection.
		List<RowX> rows = Lists.newArrayList();
		for (RowX row : iterable) {
			rows.add(row);
		}
		// An empty group emits nothing.
		if (rows.isEmpty()) {
			return;
		}
		boolean isCostobjectDebug = false;
		StringBuilder debugMsg = null;
		// Key values are read from the first row only and stand for the whole group.
		Long costobjectId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("costobject"));
		Long costcenterId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("costcenter"));
		Long manuOrgId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("manuorg"));
		Long subelementId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("subelement"));
		// An empty subelement is replaced both in every row and in the local variable, so later
		// lookups of allocation standard and equivalent coefficient use the default.
		if(CadEmptyUtils.isEmpty(subelementId)) {
			for (RowX row : rows) {
				row.set(sourceRowMeta.getFieldIndex("subelement"), calcDataArgs.getDefSubElementId());
			}
			subelementId =  calcDataArgs.getDefSubElementId();
		}
		 //成本对象跟踪，需要的话，输出
        isCostobjectDebug = DiffCalcHelper.isCostobjectDebug(calcDataArgs, costobjectId);
        if (isCostobjectDebug) {
        	 debugMsg = new StringBuilder();
        	 debugMsg.append(String.format(ResManager.loadKDString("在产品计算：物料=%1$s，子要素=%2$s", 
        			 "DiffAllocInCostCalcSumFunction_0", SCMC, new Object[0]),
					 rows.get(0).getLong(sourceRowMeta.getFieldIndex("material")), subelementId)).append("\n");   
        }
        // When the cost object is missing, an error is logged and none of the group's rows are
        // collected.
        if(!mainJoinSideCostObjectInfoMap.containsKey(costobjectId)) {
			DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
					ResManager.loadKDString("未获取对应的成本对象实体。",
					"DiffAllocInCostCalcSumFunction_1", SCMC, new Object[0]));
			return;
		}
	  //母产品对应的集合
	    Map<Long, CalcResultObjectInfo> costOjbectInfoMap = mainJoinSideCostObjectInfoMap.get(costobjectId);
	    // The parent's own entry must also be in its product map; otherwise the same error is
	    // logged and the group is dropped.
	    CalcResultObjectInfo costObjectInfo=costOjbectInfoMap.get(costobjectId);
	    if(costObjectInfo==null) {
	    	DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
					ResManager.loadKDString("未获取对应的成本对象实体。",
					"DiffAllocInCostCalcSumFunction_1", SCMC, new Object[0]));
			return;
	    }
	    for (RowX row : rows) {
	    	// Rows without a cost subelement get only qty and amt split; other rows get every
	    	// difference field.
	    	if(CadEmptyUtils.isEmpty(row.getLong(sourceRowMeta.getFieldIndex("costsubelement")))){
	    		//数量
	    		map(row,"qty",manuOrgId,costcenterId,costobjectId,subelementId,costOjbectInfoMap,costObjectInfo,isCostobjectDebug,debugMsg);
	    		//金额
	    		map(row,"amt",manuOrgId,costcenterId,costobjectId,subelementId,costOjbectInfoMap,costObjectInfo, isCostobjectDebug, debugMsg);
	    		continue;
	    	}
	    	for(String field:DiffCalcHelper.DIFF_FIELD_ARR) {
	    		map(row,field,manuOrgId,costcenterId,costobjectId,subelementId,costOjbectInfoMap,costObjectInfo,isCostobjectDebug,debugMsg);
	    	}
	    	
		}
		//跟踪成本对象输出
		if(isCostobjectDebug) {
			// Trace text from all rows and fields is written out once, after the whole group is
			// processed.
			msgHander.dealInfoMsg(debugMsg.toString());
		}
	    //收集结果
		for (RowX row : rows) {
			collector.collect(row);
		}
		
	}
	
	/**
	 * 金额计算
	 */
	public RowX map(RowX rowX,String field,Long manoOrgId,Long costcenterId,Long costobjectId,
			Long subelementId,Map<Long, CalcResultObjectInfo> costOjbectInfoMap,CalcResultObjectInfo costObjectInfo,
			boolean isCostobjectDebug,StringBuilder debugMsg) {
		//完工金额
		BigDecimal comadjustamt = BigDecimal.ZERO;
		//期末金额
		BigDecimal endadjustamt = BigDecimal.ZERO;
		//期初
		BigDecimal startadjustamt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(
				sourceRowMeta.getFieldIndex("start" + field)));
		//投入
		BigDecimal curadjustamt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(
				sourceRowMeta.getFieldIndex("curr" + field)));
		// Total to split is opening plus input; at the end completed plus ending always equals
		// this total.
		BigDecimal curCalcAmt = startadjustamt.add(curadjustamt);
		// 差异=0继续
		if (curCalcAmt.compareTo(BigDecimal.ZERO) == 0) {
			 return rowX;
		}
		//精度
		Integer precision=getPrecision(rowX,field);
		//已结算
		if("B".equals(costObjectInfo.getBizStatus())) {
			if (isCostobjectDebug && debugMsg != null) {
				 debugMsg.append(ResManager.loadKDString("成本核算对象状态为已结算，完工=期初+投入=",
					"DiffAllocInCostCalcSumFunction_2", SCMC, new Object[0]));
				 debugMsg.append(curCalcAmt).append("\n");
			}
			comadjustamt = curCalcAmt;
			return setAllocAmt(rowX,field,comadjustamt,endadjustamt);
		}
		//不存在完工
		if (!ScaCalcHelper.isHasMainJoinFacted(costOjbectInfoMap)) {
			endadjustamt = curCalcAmt;
			if(isCostobjectDebug && debugMsg != null) {
				debugMsg.append(ResManager.loadKDString("不存在完工，期末=期初+投入=", 
						"DiffAllocInCostCalcSumFunction_3", SCMC, new Object[0]));
				debugMsg.append(curCalcAmt).append("\n");
			}
			return setAllocAmt(rowX,field,comadjustamt,endadjustamt);
		}else {
			//主联副都完工，全部转成完工
			if (ScaCalcHelper.isMainJoinAllFacted(costOjbectInfoMap)) {
				comadjustamt = curCalcAmt;
				if(isCostobjectDebug && debugMsg != null) {
					debugMsg.append(ResManager.loadKDString("主联全部完工，完工=期初+投入=", 
							"DiffAllocInCostCalcSumFunction_4", SCMC, new Object[0]));
					debugMsg.append(curCalcAmt).append("\n");
				}
				return setAllocAmt(rowX,field,comadjustamt,endadjustamt);
			}
			//获取要素的分配标准
			String allocStd = ProAllocStdHelper.getProAllocStd(diffProAllocStdMap,
					     calcDataArgs.getCostaccountId(), costcenterId , subelementId);
			//没获取到分配标准时记录计算异常
			if (StringUtils.isEmpty(allocStd)) { 
				//生成计算异常 ：未获取差异分摊分配标准。
				 DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
								ResManager.loadKDString("未获取差异分摊分配标准。", 
								"DiffAllocInCostCalcSumFunction_5", SCMC, new Object[0]));
				return rowX; 
			}
			if(isCostobjectDebug && debugMsg != null) {
				debugMsg.append(ResManager.loadKDString("差异分摊分配标准：", 
						"DiffAllocInCostCalcSumFunction_6", SCMC, new Object[0])); 
				 debugMsg.append(allocStd).append("\n");
			}
			// 全部转完工：完工金额=期初+投入
			if ("0".equals(allocStd)) { 
				comadjustamt = curCalcAmt;
			} else if ("5".equals(allocStd)) {
				//全部结转下一期：完工金额为零
				comadjustamt = BigDecimal.ZERO;
			} else if ("2".equals(allocStd) || "1".equals(allocStd)) {
				//约当比例法、约当产量法
				BigDecimal equivalent = BigDecimal.ONE;
				//约当比例法
				if ("2".equals(allocStd)) {
					//获取约当系数
					equivalent = ScaCalcHelper.getCostobjectEquivalent(equivalentMap,
						calcDataArgs.getCostaccountId(), manoOrgId, costcenterId, costobjectId, subelementId);
					if(isCostobjectDebug && debugMsg != null) {
						debugMsg.append(ResManager.loadKDString("差异分摊约当系数：", 
							"DiffAllocInCostCalcSumFunction_7", SCMC, new Object[0])); 
						debugMsg.append(equivalent).append("\n");
					}
					//未获取到约当系数
					if (equivalent == null) {
						 //记录计算异常：未获取到成本对象对应的约当系数
			            DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(
			                		costobjectId, "cad_costobject", "costcenter,name");
			            DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
								String.format(ResManager.loadKDString("未获取到成本对象【%s】对应的约当系数。", 
								"DiffAllocInCostCalcSumFunction_8", SCMC, new Object[0]),
			            		(costObjectDyo==null?"":costObjectDyo.getString("name"))));			            
			            return rowX; 	
					}
				}
				//主联期末数量与完工数量
				BigDecimal proFinQty = ScaCalcHelper.getMainAndJoinProFinQty(costOjbectInfoMap); 
				BigDecimal proIntrQty = ScaCalcHelper.getMainAndJoinProEndQty(costOjbectInfoMap);
				if (ScaCalcHelper.isContainsJoinProduct(costOjbectInfoMap)) {
					proFinQty = BigDecimal.ZERO;
					proIntrQty = BigDecimal.ZERO;
					for (Map.Entry<Long, CalcResultObjectInfo> entry : costOjbectInfoMap.entrySet()) {
						if (!"B".equals(entry.getValue().getProductType())) {//排除产品类型为B的对象
							CalcResultObjectInfo costobjectInfo = entry.getValue();
							//完工数量
							proFinQty = proFinQty.add(
									costobjectInfo.getFinishQty().multiply(costobjectInfo.getWeight()) );
							//期末数量
							proIntrQty = proIntrQty.add(
									costobjectInfo.getEndQty().multiply(costobjectInfo.getWeight()) );
						}
					}
					if(isCostobjectDebug && debugMsg != null) {
						debugMsg.append(ResManager.loadKDString("主联完工数量：", 
							"DiffAllocInCostCalcSumFunction_9", SCMC, new Object[0])); 
						debugMsg.append(proFinQty).append("\n");
						debugMsg.append(ResManager.loadKDString("主联期末在产数量：", 
							"DiffAllocInCostCalcSumFunction_10", SCMC, new Object[0])); 
						debugMsg.append(proIntrQty).append("\n");
					}
				}
				// Denominator = ending qty × coefficient + finished qty. For example, finished 60,
				// ending 80, coefficient 0.5 give 40 + 60 = 100.
				BigDecimal tmpA = proIntrQty.multiply(equivalent).add(proFinQty); 
				// A zero denominator would make the division fail, so an error naming cost object
				// and subelement is logged and the field is left unchanged.
				if(tmpA.compareTo(BigDecimal.ZERO) == 0) { 
					//获取成本对象与子要素 
					DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(
			        	costobjectId, "cad_costobject","costcenter,name"); 
					DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subelementId,
			        	"cad_subelement","name"); 
					//生成计算异常：成本对象【%1$s】,子要素【%2$s】,期末在产品数量*约当系数+完工入库数量=0。
					DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
							String.format(ResManager.loadKDString(" 成本核算对象 ："
								+ "【%1$s】， 子要素：【%2$s】，期末在产品数量*约当系数+完工入库数量=0。", 
							"DiffAllocInCostCalcSumFunction_11", SCMC, new Object[0]),
		        		(costObjectDyo==null?"":costObjectDyo.getString("name")),
		        		(subElementDyo==null?"":subElementDyo.getString("name")))); 
					return rowX;
				}else {
					// The ratio is kept at 10 decimals, half-up; continuing the example, 60 / 100
					// = 0.6000000000.
					BigDecimal ratio = proFinQty.divide(tmpA, 10, BigDecimal.ROUND_HALF_UP);
					if(isCostobjectDebug && debugMsg != null) {
						debugMsg.append(ResManager.loadKDString("完工比例：", 
								"DiffAllocInCostCalcSumFunction_12", SCMC, new Object[0])); 
						debugMsg.append(ratio).append("\n");
					}
					// Only the completed amount is rounded to field precision; with total 250 and
					// precision 2, completed = 150.00.
					comadjustamt = curCalcAmt.multiply(ratio).setScale(precision, BigDecimal.ROUND_HALF_UP);
					if(isCostobjectDebug && debugMsg != null) {
						debugMsg.append(ResManager.loadKDString("完工金额：", 
								"DiffAllocInCostCalcSumFunction_13", SCMC, new Object[0])); 
						debugMsg.append(comadjustamt).append("\n");
					}
				}
			}
		}
		// Ending is the unrounded remainder (250 − 150.00 = 100.00), so rounding never breaks
		// completed + ending = total.
		endadjustamt = curCalcAmt.subtract(comadjustamt);
		return setAllocAmt(rowX,field,comadjustamt,endadjustamt);
	}
	
	/**
	 * Results go to the "comp" + field and "end" + field columns, e.g. compamt and endamt for
	 * "amt".
	 */
	private RowX setAllocAmt(RowX rowx,String field,BigDecimal comadjustamt,BigDecimal endadjustamt) {
		rowx.set(sourceRowMeta.getFieldIndex("comp" + field), comadjustamt);
		rowx.set(sourceRowMeta.getFieldIndex("end" + field), endadjustamt);
		return rowx;
	}
	
	/**
	 * 获取精度
	 */
	private Integer getPrecision(RowX row,String field) {
		// Amounts use the argument-wide amount precision; a "qty" field instead uses the row's own
		// precision column, and a null there means 0 decimals.
		Integer precision = calcDataArgs.getAmtPrecision();
		if("qty".equals(field)) {
			precision =  row.getInteger(sourceRowMeta.getFieldIndex("precision"));
			if(precision==null) {
				precision = 0;
			}
		}
		return precision;
	}
	
	
}
