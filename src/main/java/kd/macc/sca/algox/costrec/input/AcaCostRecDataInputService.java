/*
 * Builds the inputs for cost recovery from the actual-costing calculation results. getMatLvlList
 * returns product keys grouped into calculation levels. It either calls the remote aca service or
 * derives the levels locally from calculation-result entries, audited output bills and audited
 * half-product structures. buildFinishDataSet runs one AlgoX job that joins inbound entries with
 * completion-detail entries, totals each product's inbound quantity, and sums the consumed
 * sub-material quantities and amounts. The job branches on the restore dimension, and every
 * product key is the string from CostRecCalcHelper.getKeyIdStr(material, calckeycol).
 */
package kd.macc.sca.algox.costrec.input;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.calc.input.LevelMatCode;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.IInfoMsgHandler;
import kd.macc.sca.algox.utils.MaterialLevelHelper;

/**
 * 成本还原数据输入服务
 */
public class AcaCostRecDataInputService extends CostRecBaseDataInputService {

	/**
	 * Used as the query name for most queryDataSet calls in this class, and as the prefix of the
	 * half-product-structure query name.
	 */
	private static final String ALGOKEY = "AcaCostRecDataInputService";
	
	private static final Log logger = LogFactory.getLog(AcaCostRecDataInputService.class);
	
	 
	/**
	 * The background parameter acaCostRecNestCalc defaults to "1", so the local level builder runs
	 * unless that parameter holds another value. Otherwise the remote buildCostReductCalcLvl
	 * service returns material-id sets, which are turned into keys.
	 */
	@Override
	public List<Set<String>> getMatLvlList(List<List<String>> nestMatGroupsIds, Set<String> nestMatTreePaths) {
		if("1".equals(CadBgParamUtils.getCadBgParamForString("acaCostRecNestCalc","1"))) {
			return getMatLvlListNew(nestMatGroupsIds,nestMatTreePaths);
		}
		List<Set<Long>> lvlList = (List<Set<Long>>) DispatchServiceHelper.invokeBizService("macc", "aca",
				"ActCostCalcService", "buildCostReductCalcLvl",
				new Object[] { getCrParams().getCalOrgId(), getCrParams().getCostAccountId(), getCrParams().getPeriodId(),
						getCrParams().getManuOrgId() });
		
		// Each remote level keeps its position in the list, and each material id becomes a key
		// with key column 0L, so keys from this path never carry a calc key column.
		List<Set<String>> lvlKeyList = new ArrayList<>(lvlList.size());
		for (Set<Long> lvl : lvlList) {
			Set<String> lvlKey = new HashSet<>(lvl.size());
			lvlKeyList.add(lvlKey);
			for (Long mat : lvl) {
				lvlKey.add(CostRecCalcHelper.getKeyIdStr(mat, 0L));
			}
		}
		return lvlKeyList;
	}
	
	/**
	 * Levels come from MaterialLevelHelper over the parent/sub-material pairs of the calculation
	 * results. The helper also fills nestMatGroups and nestMatTreePaths as output parameters. Each
	 * nested group is converted to keys and appended to nestMatGroupsIds, which the caller
	 * therefore receives filled. Products not placed in any level or nested group are merged into
	 * the last level. Example: levels [[A],[B,C]] and products {A,B,D} give [{A},{B,C}], with
	 * leftover {D}, so the result is [{A},{B,C,D}].
	 */
	private List<Set<String>> getMatLvlListNew(List<List<String>> nestMatGroupsIds, Set<String> nestMatTreePaths){
		CostRecoveryParams args = getCrParams(); 
		// After the quantity columns are dropped, several entries can yield the same
		// parent/sub-material row, and distinct keeps one copy of each pair.
		DataSet allocDataSet = buildCalcResultDataSet(args).distinct();
         List<List<String>> nestMatGroups  = new ArrayList<>(10);
         // The helper adds tree paths into this set, so a null argument is replaced by a fresh
         // local set for the helper to write into.
         if(nestMatTreePaths == null) {
         	nestMatTreePaths = new HashSet<>(10);
         }
		 // The last argument tells the helper whether the caller wants nested groups returned.
		 List<List<LevelMatCode>> materlvl = MaterialLevelHelper.getMatLevelList(allocDataSet, null, null, null, nestMatGroups, nestMatTreePaths, nestMatGroupsIds != null);
		//所有半成品及产品Id
		Set<String> prodIds = buildCurrentFactMatSet(args);
		//获取半成品结构中的材料
		Set<String> preProdIds = buildPreProductList(args);
		// The candidate product set joins output-bill products with half-product-structure
		// materials, so a material found in only one of the two sources still gets a level.
		prodIds.addAll(preProdIds);
		for(List<String> matGroup : nestMatGroups) {
			List<String> nestMatGroupId = new ArrayList<>(10);
			for(String mat : matGroup) {
				// Each nested-group entry is split into its material id and key column before
				// being rebuilt into the same key format that the level sets use.
				nestMatGroupId.add(CostRecCalcHelper.getKeyIdStr(getMaterialIdFromNestGroup(mat),getMatKeycolFromNestGroup(mat)));
			}
			nestMatGroupsIds.add(nestMatGroupId);
			//从总的计算产品列表里将材料信息去除
			prodIds.removeAll(nestMatGroupId);
		}
        
        List<Set<String>> lvlMatList = new ArrayList<>(10);
        // A null result from the helper is treated as having no levels, so any remaining products
        // then form the only level.
        if(materlvl  == null) {
    		materlvl  = new ArrayList<>(10);
    	}
        for(List<LevelMatCode> curCalcMat : materlvl) {
    		// Empty levels are skipped, so the indexes in the result can differ from the helper's
    		// level indexes.
    		if(curCalcMat.isEmpty()) {
    			continue;
    		}
    		Set<String> curCalcMatIdSet = Sets.newHashSetWithExpectedSize(curCalcMat.size());
    		for(LevelMatCode actCalcMaterial : curCalcMat) {
    			curCalcMatIdSet.add(CostRecCalcHelper.getKeyIdStr(actCalcMaterial.getSubmaterial(), actCalcMaterial.getSubcalckeycol()));    			 
    		}
    		if(!curCalcMatIdSet.isEmpty()) {
    			lvlMatList.add(curCalcMatIdSet);
    			//删除本层计算的材料信息
    			prodIds.removeAll(curCalcMatIdSet);
    		}
    	} 
        // Products that are in no level and no nested group must still be calculated. They join
        // the last (highest) level, or form a single level when none exists.
        if(!prodIds.isEmpty()) {
        	if(lvlMatList.isEmpty()) {
        		lvlMatList.add(prodIds);
        	}else {
        		//剩余的产品并入最后一层
    			lvlMatList.get(lvlMatList.size()-1).addAll(prodIds);
        	}
        }
        return lvlMatList;
	}
	
	/**
	 * 获取半成品结构中当前组织、科目及期间的所有材料信息
	 * @param args
	 * @return
	 */
	private Set<String> buildPreProductList(CostRecoveryParams args) {
		// sca_halfprdstructure
		QFilter prdStructureFilter = new QFilter("org", "=", args.getCalOrgId());
		// The filter matches the calculation org, cost account and period of the current run. The
		// manufacturing org is added only when one is set.
		prdStructureFilter.and("costaccount", "=", args.getCostAccountId());
		prdStructureFilter.and("period", "=", args.getPeriodId());
		if(!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			prdStructureFilter.and("prdorg", "=", args.getManuOrgId());
		}
		//只需考虑审核后的半成品结构
		prdStructureFilter.and("billstatus", "=", "C");
		// When calc key columns are off, the literal 0L is selected, so the keys match those built
		// elsewhere with key column 0.
		String selectFields = "material.id as material," + (args.isCalcKeycol() ? "calckeycol.id" : "0L") + " as calckeycol";
		DataSet prdStructure = QueryServiceHelper.queryDataSet(ALGOKEY + "prdstructure",
				"sca_halfprdstructure", selectFields, prdStructureFilter.toArray(),null);

		Set<String> preProductSet = new HashSet<>(10);
		for (Row row : prdStructure) {
			// The set removes duplicates, so a material listed on several structure rows yields
			// one key.
			preProductSet.add(CostRecCalcHelper.getKeyIdStr(row.getLong("material"), row.getLong("calckeycol")));
		}
		return preProductSet;
	}

	/**
	 * 获取当前计算范围内的，所有单据中的产品、半成品物料
	 * 
	 * @return 返回物料（产品、半成品）Id集合
	 */
	public Set<String> buildCurrentFactMatSet(CostRecoveryParams args) {
		// Selects audited aca output bills whose book date lies inside the run's start and end
		// dates, both ends included. The results are optionally narrowed to the manufacturing org.
		QFilter filter = new QFilter("org", QCP.equals, args.getCalOrgId());
		filter.and("appnum", QCP.equals, "aca");
		filter.and("bookdate", QCP.large_equals, args.getStartDate());
		filter.and("bookdate", QCP.less_equals, args.getEndDate());
		filter.and("billstatus", QCP.equals, "C");
		if(!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			filter.and("manuorg", QCP.equals, args.getManuOrgId());
		}

		// The material and key column come from each entry's cost object, with 0L in place of the
		// key column when key columns are off.
		String selectFields = "entryentity.costobject.material material," + (args.isCalcKeycol() ? "entryentity.costobject.calckeycol" : "0L") + " calckeycol";
		DataSet factned = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_factnedoutputbill",
				selectFields, filter.toArray(), null);
		// The set removes duplicates, so a product that appears on many bill entries yields one
		// key.
		Set<String> currentFactMatSet = Sets.newHashSetWithExpectedSize(32);
		for (Row row : factned) {
			currentFactMatSet.add(CostRecCalcHelper.getKeyIdStr(row.getLong("material"), row.getLong("calckeycol")));
		}
		return currentFactMatSet;
	}
	
	/**
	 * Returns one row per calculation-result entry that has a sub-material and whose related cost
	 * object's product type is not "B". The columns are named and typed as MaterialLevelHelper
	 * reads them, with '' and 0L placeholders for number, aux property and version.
	 */
	private DataSet buildCalcResultDataSet(CostRecoveryParams args){
		QFilter filter = new QFilter("period", QCP.equals, args.getPeriodId());
		filter.and("org", QCP.equals, args.getCalOrgId());
		filter.and("costaccount", QCP.equals, args.getCostAccountId());
		if(!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			filter.and("costobject.manuorg.id", QCP.equals, args.getManuOrgId());
		}
		//只取有子材料的分录
		filter.and("entryentity.submaterial", QCP.large_than, 0L);
		// Rows whose related cost object has product type "B" are left out, and the same rule is
		// applied to the detail and inbound queries below.
		filter.and("entryentity.relacostobject.producttype", QCP.not_equals, "B");
		
		DataSet calcResult = QueryServiceHelper.queryDataSet(ALGOKEY, "aca_calcresult","entryentity.relacostobject.material AS material,'' AS materialnumber,0L AS auxpty,0L AS matversion,"+(args.isCalcKeycol() ? "entryentity.relacostobject.calckeycol" : "0L")+" AS calckeycol,"
				+ "entryentity.submaterial AS submaterial,'' AS submaterialnumber,0L AS subauxpty,0L AS submatversion,"+(args.isCalcKeycol() ? "entryentity.calckeycol" : "0L")+" AS subcalckeycol,"
		        + "entryentity.currcomqty as pdFinQty,entryentity.currcomamount as pdFinAmt",filter.toArray(),null);
		 
		// Entries with zero completed quantity and zero completed amount do not count as
		// consumption, so they create no level edge. The two columns are removed afterwards so
		// that only key columns remain for distinct().
		return calcResult.filter("pdFinQty!=0 or pdFinAmt!=0").removeFields(new String[]{"pdFinQty","pdFinAmt"});
	}

	/**
	 * Wraps getFinishDsFromFact. The four sub-material columns are replaced by conditional
	 * expressions that fall back to the product's own values. Example: a row with subMaterialId 0
	 * and materialId 100 leaves with subMaterialId 100, and likewise for version, aux property and
	 * key column. The replaced fields move to the end of the field order.
	 */
	@Override
	public DataSet buildFinishDataSet(Long orgId, Long costaccountId, Set<String> materialSet,
			IInfoMsgHandler inMsgHandler) {
		DataSet finDataDs = getFinishDsFromFact(orgId, costaccountId, materialSet, inMsgHandler);
			List<String> fieldNames = new ArrayList<String>(Arrays.asList(finDataDs.getRowMeta().getFieldNames()));
			fieldNames.remove("subMaterialId"); 
			fieldNames.remove("subMertialVerId"); 
			fieldNames.remove("subMerialAuxPropId"); 
			fieldNames.remove("subCalckeycolId"); 
			fieldNames.add("case when subMaterialId>0 then subMaterialId else materialId end subMaterialId");
			fieldNames.add("case when subMaterialId>0 then subMertialVerId else materialVerId end subMertialVerId");
			fieldNames.add("case when subMaterialId>0 then subMerialAuxPropId else materialAuxPropId end subMerialAuxPropId");
			fieldNames.add("case when subMaterialId>0 then subCalckeycolId else calckeycolId end subCalckeycolId");
			
			//子材料为空时，子材料的材料、版本、辅助属性、核算维度取产品自身的值
			finDataDs = finDataDs.select(fieldNames.toArray(new String[] {}));
		return finDataDs;
	 
	}

	private DataSet getFinishDsFromFact(Long orgId, Long costaccountId, Set<String> materialSet, IInfoMsgHandler inMsgHandler) {
		// ****入库完工数量****
		DataSet invDs = getCalResultFactDs(orgId, costaccountId, materialSet);
		// ****生产订单领料信息****
		DataSet detailDs = getCalResultDetailDs(orgId, costaccountId, materialSet);

		// All DataSetX objects below belong to this session. Nothing runs until session.commit,
		// and the result is read back from the same session afterwards.
		JobSession session = AlgoX.createSession("CostRec-FinishDs");
		DataSetX invDsX = session.fromInput(new DataSetInput(invDs));
		DataSetX detailDsX = session.fromInput(new DataSetInput(detailDs));
		// In the org-plus-manufacturing-org dimension, each inbound entry is linked to the storage
		// org found on the cost records before any totals are built.
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(getCrParams().getCalDimension())) {
			//****获取对应的库存组织信息****
			DataSet invStInfoDs = getCalCostRecordInfoByMaterialId(orgId, costaccountId, materialSet);
			DataSetX invStInfoDsX = session.fromInput(new DataSetInput(invStInfoDs));
			// Left join on the inbound source entry, so entries without a matching cost record
			// keep their rows with an empty invOrgId.
			invDsX = invDsX.leftJoin(invStInfoDsX).on("sourcebillentry", "bizbillentryid")
					.select(invDsX.getRowMeta().getFieldNames(), new String[] { "invOrgId" });

			// Within each calculation result, cost object and inventory org, each distinct source
			// entry counts once. Every row is rewritten to the entry with the largest quantity,
			// and productQty becomes the total over distinct entries. Example: E1 qty 10 on two
			// sub-element rows and E2 qty 30 give sumObj [E2,30,40], so every row gets E2 and 40.
			// On ties the first entry seen is kept, because only a strictly larger quantity
			// replaces it.
			invDsX = invDsX.groupBy(new String[] { "hid", "hcostobject", "invOrgId"}).reduceGroup( new GroupReduceFunction() {
				private static final long serialVersionUID = 1L;

				@Override
				public RowMeta getResultRowMeta() {
					// Only values are rewritten, so the output schema equals the input schema.
					return sourceRowMeta;
				}

				/**
				 * 按来源分录去重，取数量最大的来源分录，并将产品数量改为各来源分录数量之和
				 */
				@Override
				public void reduce(Iterable<RowX> iterable, Collector collector) {
					List<RowX> rowXList = DataSetXLogUtil.getListFromIterable(iterable);
					Object[] sumObj = null;
					//同一来源分录只计一次
					Set<Long> entryIds = new HashSet<>(10);
					for(RowX row :rowXList) {
						Long srcEntryId = row.getLong(sourceRowMeta.getFieldIndex("sourcebillentry"));
						BigDecimal proFinQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("productQty"));
						// A missing quantity counts as zero, so it neither raises the maximum nor
						// changes the total.
						if (proFinQty == null) {
							proFinQty = BigDecimal.ZERO;
						}					
						if(entryIds.add(srcEntryId)) {
							if(sumObj == null) {
								sumObj = new Object[] {srcEntryId,proFinQty,proFinQty};
							}else {
								sumObj[2] = proFinQty.add((BigDecimal)sumObj[2]);
								if(proFinQty.compareTo((BigDecimal)sumObj[1]) > 0) {
									sumObj[0] = srcEntryId;
									sumObj[1] = proFinQty;
								}
							}
						}
						
					}
					//sumObj[0]为数量最大的来源分录，sumObj[1]为最大数量，sumObj[2]为合计数量
					for (RowX row :rowXList) {
                        // Every row is emitted even when no quantity was collected. Rows keep
                        // their original values when sumObj stays null.
                        if(sumObj != null) {
                        	row.set(sourceRowMeta.getFieldIndex("sourcebillentry"), sumObj[0]);
                        	row.set(sourceRowMeta.getFieldIndex("productQty"), sumObj[2]);
                        }
						collector.collect(row);
					}
				}
			});
		 
			//按入库维度汇总
			invDsX = invDsX
					.groupBy(new String[] { "hid", "hcostobject", "hmaterialId", "hmaterialVerId", "hmaterialAuxPropId",
							"hcalckeycolId", "sourcebillentry", "hsubElementId","invOrgId"})
					.max("productQty").sum("pdFinAmount");

			// Maps each sub-element to its type and element. Inbound rows whose sub-element has no
			// mapping get empty hsubElementType and helementId.
			DataSet elementDs = getElementDs();
			elementDs = elementDs.select("subelement,subelementType hsubElementType, element helementId");
			DataSetX elementDsX = session.fromInput(new DataSetInput(elementDs));
			invDsX = invDsX.leftJoin(elementDsX).on("hsubElementId", "subelement").select(invDsX.getRowMeta().getFieldNames(),
					new String[] { "hsubElementType", "helementId" });

		}else {
			// In the other dimensions no storage org is looked up, so invOrgId is the constant 0
			// and every later grouping on it treats all inbound data as one org.
			invDsX = invDsX.addFields(new Field[]{new Field("invOrgId", DataType.LongType)}, new Object[]{0L});
		}

		// ****执行左外连接关联出一阶数据，将剩余金额按照比例被分摊****
		DataSetX finResultDsx = null;
		DataSetX productQtyDsx = null;
		if(SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(getCrParams().getCalDimension())) {
			// Completion details are summed per calculation result, cost object, product,
			// sub-material and element, so each combination appears once before the join.
			detailDsX = detailDsX.groupBy(new String[] { "id", "costobject", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId",
					"subMaterialId", "subMatUnitPrecision", "subMertialVerId", "subMerialAuxPropId",
					"subCalckeycolId", "elementId", "subElementId", "subElementType" }).sum("finishQty").sum("finishAmount");
			 
			invDsX = invDsX.groupBy(new String[] { "hid", "hcostobject", "hmaterialId", "hmaterialVerId", "hmaterialAuxPropId", "hcalckeycolId",
					"sourcebillentry", "helementId", "hsubElementId","hsubElementType","invOrgId"}).max("productQty").sum("pdFinAmount");
			

			// Left join on calculation result, cost object and sub-element. Inbound rows with no
			// matching detail keep empty detail columns, which the following map fills.
			DataSetX resultDsx = invDsX.leftJoin(detailDsX).on("hid", "id").on("hcostobject", "costobject")
					.on("hsubElementId", "subElementId")
					.select(invDsX.getRowMeta().getFieldNames(), detailDsX.getRowMeta().getFieldNames());
			
			resultDsx = DataSetXLogUtil.logDataSetX(resultDsx, getCrParams().getDebugColName(), getCrParams().getDebugColValue(),
					ResManager.loadKDString("入库数据与完工数据关联：","AcaCostRecDataInputService_0", "macc-sca-algox"), inMsgHandler);

			// ****未关联到完工明细的行取入库数据补齐****
			resultDsx = resultDsx.map(new MapFunction() {
				private static final long serialVersionUID = 1L;

				@Override
				public RowMeta getResultRowMeta() {
					return sourceRowMeta;
				}

				@Override
				public RowX map(RowX row) {
					Long materialId = row.getLong(sourceRowMeta.getFieldIndex("materialId"));
					if (!CadEmptyUtils.isEmpty(materialId)) {
						return row;
					}
					// ****始终取Input内入库的数据**** 
					row.set(sourceRowMeta.getFieldIndex("id"), row.get(sourceRowMeta.getFieldIndex("hid")));
					row.set(sourceRowMeta.getFieldIndex("costobject"), row.get(sourceRowMeta.getFieldIndex("hcostobject")));
					row.set(sourceRowMeta.getFieldIndex("materialId"), row.get(sourceRowMeta.getFieldIndex("hmaterialId")));
					row.set(sourceRowMeta.getFieldIndex("materialVerId"), row.get(sourceRowMeta.getFieldIndex("hmaterialVerId")));
					row.set(sourceRowMeta.getFieldIndex("materialAuxPropId"), row.get(sourceRowMeta.getFieldIndex("hmaterialAuxPropId")));
					row.set(sourceRowMeta.getFieldIndex("calckeycolId"), row.get(sourceRowMeta.getFieldIndex("hcalckeycolId")));

			 
					row.set(sourceRowMeta.getFieldIndex("elementId"), row.get(sourceRowMeta.getFieldIndex("helementId")));
					row.set(sourceRowMeta.getFieldIndex("subElementId"), row.get(sourceRowMeta.getFieldIndex("hsubElementId")));
					row.set(sourceRowMeta.getFieldIndex("subElementType"), row.get(sourceRowMeta.getFieldIndex("hsubElementType")));

					return row;
				}
			});
			
			resultDsx = DataSetXLogUtil.logDataSetX(resultDsx, getCrParams().getDebugColName(), getCrParams().getDebugColValue(),
					ResManager.loadKDString("按入库单折算前数据：","AcaCostRecDataInputService_1", "macc-sca-algox"), inMsgHandler);
			
			// Each calculation result, cost object and sub-element group is converted by
			// ActCalcFinishConvFunction, with the amount scale from the run parameters.
			resultDsx = resultDsx.groupBy(new String[] { "id", "costobject","subElementId" }).reduceGroup(new ActCalcFinishConvFunction(getCrParams().getAmtScale()));

			resultDsx = DataSetXLogUtil.logDataSetX(resultDsx, getCrParams().getDebugColName(), getCrParams().getDebugColValue(),
					ResManager.loadKDString("按入库单折算后数据：","AcaCostRecDataInputService_2", "macc-sca-algox"), inMsgHandler);
			
			// The first max keeps a source entry's quantity once even when the entry spans several
			// sub-element rows. The sum then totals the entries per product and inventory org.
			// Example: E2 40 on three rows plus E3 15 gives 55.
			productQtyDsx = resultDsx.groupBy(new String[] { "id", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId","invOrgId","sourcebillentry" }).max("productQty");
			productQtyDsx = productQtyDsx.groupBy(new String[] { "materialId", "materialVerId", "materialAuxPropId", "calckeycolId","invOrgId" }).sum("productQty");
			
			// Consumption is summed per inventory org, product, sub-material and element, dropping
			// the calculation-result and cost-object split.
			finResultDsx = resultDsx.groupBy(new String[] { "invOrgId","materialId", "materialVerId", "materialAuxPropId", "calckeycolId",
					"subMaterialId", "subMertialVerId","subMerialAuxPropId","subCalckeycolId","elementId", "subElementId", "subElementType" }).sum("finishQty").sum("finishAmount");

			// Each consumption row is joined with its product total for the same inventory org and
			// product keys, and rows without a total keep an empty productQty.
			finResultDsx = finResultDsx.leftJoin(productQtyDsx).on("invOrgId","invOrgId")
					.on("materialId", "materialId")
					.on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId")
					.select(finResultDsx.getRowMeta().getFieldNames(),new String[]{"productQty"});	
			
		}else {
			//合并所有的领料，作为用于分摊的原始数据。
			detailDsX = detailDsX.groupBy(new String[] { "materialId", "materialVerId", "materialAuxPropId", "calckeycolId",
					"subMaterialId", "subMatUnitPrecision", "subMertialVerId", "subMerialAuxPropId",
					"subCalckeycolId","elementId", "subElementId", "subElementType" }).sum("finishQty").sum("finishAmount");
			//按产品维度及来源分录去重
			invDsX = invDsX.groupBy(new String[] { "hmaterialId", "hmaterialVerId", "hmaterialAuxPropId",
					"hcalckeycolId","sourcebillentry" ,"invOrgId"}).max("productQty");
			invDsX = DataSetXLogUtil.logDataSetX(invDsX, getCrParams().getDebugColName(), getCrParams().getDebugColValue(),
					ResManager.loadKDString("入库单完工数量：","AcaCostRecDataInputService_3", "macc-sca-algox"), inMsgHandler);
			
			//将入库的产品列表合并到产品级时的结果，方便后续合并需要。
			productQtyDsx = invDsX.groupBy(new String[] { "hmaterialId", "hmaterialVerId", "hmaterialAuxPropId",
					"hcalckeycolId","invOrgId"}).sum("productQty");

			// The left join starts from the product totals, so a product with inbound quantity but
			// no detail still yields one row with empty detail columns.
			finResultDsx = productQtyDsx.leftJoin(detailDsX).on("hmaterialId", "materialId").on("hmaterialVerId", "materialVerId")
					.on("hmaterialAuxPropId", "materialAuxPropId").on("hcalckeycolId", "calckeycolId")
					.select(new String[]{"hmaterialId",
						"hmaterialVerId",
						"hmaterialAuxPropId",
						"hcalckeycolId",
						"invOrgId",
						"productQty"
					}, detailDsX.getRowMeta().getFieldNames());
			
			finResultDsx = DataSetXLogUtil.logDataSetX(finResultDsx, getCrParams().getDebugColName(), getCrParams().getDebugColValue(),
					ResManager.loadKDString("关联产品数量：","AcaCostRecDataInputService_4", "macc-sca-algox"), inMsgHandler);
			
			// The default element and sub-element are read once, and the map function below uses
			// them for rows that have no detail.
			Long elementId = getCrParams().getDefaultElementId();
			Long subelementId = getCrParams().getDefaultSubElementId();
			
			// For rows without a detail match, the product keys come from the inbound columns. The
			// default element and sub-element are applied with the fixed type code "001", so every
			// product row carries an element before output.
			finResultDsx = finResultDsx.map(new MapFunction() {
				private static final long serialVersionUID = 1L;

				@Override
				public RowMeta getResultRowMeta() {
					return sourceRowMeta;
				}

				@Override
				public RowX map(RowX row) {
					Long materialId = row.getLong(sourceRowMeta.getFieldIndex("materialId"));  
					if (!CadEmptyUtils.isEmpty(materialId)) {
						return row;
					} 
					// ****始终取Input内入库的数据**** 
			        row.set(sourceRowMeta.getFieldIndex("materialId"), row.get(sourceRowMeta.getFieldIndex("hmaterialId")));
					row.set(sourceRowMeta.getFieldIndex("materialVerId"), row.get(sourceRowMeta.getFieldIndex("hmaterialVerId")));
					row.set(sourceRowMeta.getFieldIndex("materialAuxPropId"), row.get(sourceRowMeta.getFieldIndex("hmaterialAuxPropId")));
					row.set(sourceRowMeta.getFieldIndex("calckeycolId"), row.get(sourceRowMeta.getFieldIndex("hcalckeycolId")));
					//未关联到领料时使用默认的要素及子要素
			        row.set(sourceRowMeta.getFieldIndex("elementId"), elementId);
			        row.set(sourceRowMeta.getFieldIndex("subElementId"), subelementId);
			        row.set(sourceRowMeta.getFieldIndex("subElementType"), "001");
					return row;
				}
			});
		}
		// Both branches mark every output row with isUnAbsorbd "A".
		finResultDsx = finResultDsx.addFields(new Field[] {new Field("isUnAbsorbd", DataType.StringType)}, new Object[]{"A"});

		// The output must be registered before commit, because its id is how the result is read
		// back from the session.
		DataSetOutput resultSet = new DataSetOutput(finResultDsx.getRowMeta());
		finResultDsx.output(resultSet);

		try {
			long start = System.currentTimeMillis();
			// The commit runs the whole job with a 20-minute limit. Any failure is logged and
			// rethrown, so callers never receive a partial dataset.
			session.commit(20, TimeUnit.MINUTES);
			logger.info("生成计算结果单耗时：{}", System.currentTimeMillis()-start);
		} catch (Exception e) {
			logger.error("生成计算结果单出错：", e);
			throw e;
		}
		// ****最后产生的物料的成本信息****
		return session.readDataSet(resultSet.getId());

	}
	/**
	 * 获取计算结果中的完工明细信息，用作消耗分配的基准。
	 * @param orgId
	 * @param costaccountId
	 * @param materialSet
	 * @return
	 */
	private DataSet getCalResultDetailDs(Long orgId,Long costaccountId, Set<String> materialSet) {
		// ****生产订单领料信息****
		QFilter filter = new QFilter("org.id", "=", orgId);
		filter.and("costaccount.id", "=", costaccountId);
		if (getCrParams().getManuOrgId() != 0L) {
			filter.and("entryentity.relacostobject.manuorg.id", "=",getCrParams().getManuOrgId());
		}
		filter.and("period.id", QCP.equals, getCrParams().getPeriodId());
		if (getCrParams().isCalcKeycol()) {
			filter.and(CostRecCalcHelper.getMatKeyQFilter(materialSet, "entryentity.relacostobject.material.id",
					"entryentity.relacostobject.calckeycol.id"));
		} else {
			filter.and(CostRecCalcHelper.getMatQFilter(materialSet, "entryentity.relacostobject.material.id"));
		}
		// 只取明细分录
		filter.and("entryentity.type", QCP.equals, "detail");
		filter.and("entryentity.relaproducttype", QCP.not_equals, "B");
		
		// With key columns on, the aux property comes from the calc key column rather than from
		// the cost object, for both the product and the sub-material.
		return QueryServiceHelper.queryDataSet(ALGOKEY, "aca_calcresult",
				"id," + "entryentity.relacostobject costobject,"
						+ "entryentity.relacostobject.material materialId,"
						+ "entryentity.relacostobject.bomversion  materialVerId,"
						+ (getCrParams().isCalcKeycol() ? "entryentity.relacostobject.calckeycol.auxproperty"
								: "entryentity.relacostobject.auxpty") + "  materialAuxPropId,"
						+ (getCrParams().isCalcKeycol() ? "entryentity.relacostobject.calckeycol" : "0L")
						+ "  calckeycolId,"
						+ "entryentity.submaterial  subMaterialId,"
						+ "entryentity.submaterial.baseunit.precision as subMatUnitPrecision,"
						+ "entryentity.submatversion  subMertialVerId,"
						+ (getCrParams().isCalcKeycol() ? "entryentity.calckeycol.auxproperty"
								: "entryentity.subauxpty")
						+ "  subMerialAuxPropId,"
						+ (getCrParams().isCalcKeycol() ? "entryentity.calckeycol" : "0L")
						+ "  subCalckeycolId,"
						+ "entryentity.element  elementId,"
						+ "entryentity.subelement  subElementId,"
						+ "entryentity.subelement.type  subElementType,"
						+ "entryentity.currcomqty finishQty,"
						+ "entryentity.currcomamount finishAmount",
						 filter.toArray(), null);
	}
	
	/**
	 * 获取计算结果中的入库信息
	 * @param orgId
	 * @param costaccountId
	 * @param materialSet
	 * @return
	 */
	private DataSet getCalResultFactDs(Long orgId,Long costaccountId, Set<String> materialSet) {
		// Reads the inbound entries of the run's calculation results for the given products, using
		// the same org, account, period, manufacturing-org and material rules as the detail query.
		QFilter filter = new QFilter("org.id", "=", orgId);
		filter.and("costaccount.id", "=", costaccountId);
		if (getCrParams().getManuOrgId() != 0L) {
			filter.and("inventoryentryentity.invcostobject.manuorg.id", "=",getCrParams().getManuOrgId());
		}
		filter.and("period.id", QCP.equals, getCrParams().getPeriodId());
		if (getCrParams().isCalcKeycol()) {
			filter.and(CostRecCalcHelper.getMatKeyQFilter(materialSet, "inventoryentryentity.invcostobject.material.id",
					"inventoryentryentity.invcostobject.calckeycol.id"));
		} else {
			filter.and(CostRecCalcHelper.getMatQFilter(materialSet, "inventoryentryentity.invcostobject.material.id"));
		}
		// Inbound entries with product type "B" or carry type "B" are excluded.
		filter.and("inventoryentryentity.invproducttype", QCP.not_equals, "B");
		
		filter.and("inventoryentryentity.carrytype", QCP.not_equals, "B");
		 

		// Columns are prefixed with h so that they stay distinct from the detail columns after the
		// two sides are joined.
		return QueryServiceHelper.queryDataSet(ALGOKEY, "aca_calcresult",
				"id hid," + "inventoryentryentity.invcostobject hcostobject,"
						+ "inventoryentryentity.invcostobject.material hmaterialId,"
						+ "inventoryentryentity.invcostobject.bomversion  hmaterialVerId,"
						+ (getCrParams().isCalcKeycol() ? "inventoryentryentity.invcostobject.calckeycol.auxproperty"
								: "inventoryentryentity.invcostobject.auxpty") + "  hmaterialAuxPropId,"
						+ (getCrParams().isCalcKeycol() ? "inventoryentryentity.invcostobject.calckeycol" : "0L")
						+ "  hcalckeycolId,"
						+ "inventoryentryentity.sourcebillentry sourcebillentry,"
						+ "inventoryentryentity.inventorysubelement  hsubElementId,"
						+ "inventoryentryentity.inventoryqty  productQty,"
						+ "inventoryentryentity.inventoryamount  pdFinAmount",
						filter.toArray(), null);
	}

	/**
	 * 获取要素明细中子要素与要素的对应关系
	 * @return
	 */
	public static DataSet getElementDs() {
		// The query has no filter, so every element-detail row is returned, mapping sub-element to
		// its type and element.
		DataSet eleDs = QueryServiceHelper.queryDataSet("AcaCostRecDataInputServicegetElement", "cad_elementdetail",
				"subelement,subelement.type subelementType, element", null, null);
		return eleDs;
	}
	//从成本记录中获取入库分录对应的库存组织
	private DataSet getCalCostRecordInfoByMaterialId(Long orgId, Long costaccountId, Set<String> materialIds) {
		// Matches inbound ("IN") cost records of the run's org, account, period and book-date
		// range, using material ids only. The bizbillentryid column is what the inbound entries'
		// sourcebillentry joins to.
		QFilter qFilter = new QFilter("calorg", "=", orgId);
		qFilter.and("costaccount", "=", costaccountId);
		qFilter.and("period", "=", getCrParams().getPeriodId());
		qFilter.and("bookdate", ">=", getCrParams().getStartDate());
		qFilter.and("bookdate", "<=", getCrParams().getEndDate());
		qFilter.and(CostRecCalcHelper.getMatQFilter(materialIds, "entry.material.id"));
		qFilter.and("calbilltype", "=", "IN");
		return QueryServiceHelper.queryDataSet("getCalCostRecord",
				"cal_costrecord_subentity", "id AS recordid,entry.bizbillentryid AS bizbillentryid,storageorgunit invOrgId",
				qFilter.toArray(), null);
	}

	@SuppressWarnings("unused")
	private DataSet getFinishDsFromThird(Long orgId, Long costaccountId, Set<Long> materialSet){
		logger.info("{}@{}:****factnedDataSet start****", getCrParams().getCalcReportId(), costaccountId);
		long start = System.currentTimeMillis();
		DataSet calResultDs = getCalResultDs(orgId, costaccountId, materialSet);
		logger.info("{}@{}:****factnedDataSet 获取数据****{}", getCrParams().getCalcReportId(), costaccountId,System.currentTimeMillis()-start);
			List<String> fieldNames = new ArrayList<String>(Arrays.asList(calResultDs.getRowMeta().getFieldNames()));
			fieldNames.remove("subMaterialId"); 
			fieldNames.remove("subMertialVerId"); 
			fieldNames.remove("subMerialAuxPropId"); 
			fieldNames.add("case when subMaterialId>0 then subMaterialId else materialId end subMaterialId");
			fieldNames.add("case when subMaterialId>0 then subMertialVerId else materialVerId end subMertialVerId");
			fieldNames.add("case when subMaterialId>0 then subMerialAuxPropId else materialAuxPropId end subMerialAuxPropId");
			//子材料为空时，子材料的材料、版本、辅助属性取产品自身的值
			calResultDs = calResultDs.select(fieldNames.toArray(new String[] {}));
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue()
				.equals(getCrParams().getCalDimension())) {
			//取出所有的入库分录id
			List<Long> sourceBillEntryId = new ArrayList<>();
			DataSet calResultEntryDs = calResultDs.copy().select("invEntryId").distinct();
			for(Row row : calResultEntryDs) {
				sourceBillEntryId.add(row.getLong("invEntryId"));
			}
			QFilter invQfilter = new QFilter("billentry.id","in",sourceBillEntryId);
			String invField = "org.id as invOrgId,id as invBillId,billentry.id as sourceBillEntryId";
			DataSet invDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "im_mdc_mftmanuinbill",
					invField, invQfilter.toArray(),null);
			DataSet invOvDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "im_mdc_omcmplinbill",
					invField, invQfilter.toArray(),null);
			DataSet prodinDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "im_productinbill",
					invField, invQfilter.toArray(),null);
			invDataSet = invDataSet.union(new DataSet[] {invOvDataSet,prodinDataSet}); 
			//****获取对应的库存组织信息**** 
			calResultDs = calResultDs.join(invDataSet).on("invBillId","invBillId").on("invEntryId","sourceBillEntryId")
					.select(new String[] {"invEntryId","materialId","materialVerId","materialAuxPropId","subMaterialId","subMertialVerId","subMerialAuxPropId","elementId","subElementId","subElementType",
							"finishQty","finishAmount","productQty"}, new String[] { "invOrgId" }).finish();
			 
			logger.info("{}@{}:****factnedDataSet 获取数据****{}", getCrParams().getCalcReportId(), costaccountId,System.currentTimeMillis()-start);
		}
		
		//将入库的产品列表合并到产品级时的结果，方便后续合并需要。
		DataSet productDs = calResultDs.copy().groupBy(new String[] {
				"invOrgId","invEntryId","materialId", "materialVerId","materialAuxPropId"
		}).max("productQty").finish().groupBy(new String[] {
				"invOrgId","materialId", "materialVerId","materialAuxPropId"
		}).sum("productQty").finish();

		//此处按领料的组合汇总
		DataSet subMaterialDs = calResultDs.groupBy(new String[] { "invOrgId","materialId", "materialVerId", "materialAuxPropId",
				"subMaterialId", "subMertialVerId","subMerialAuxPropId","elementId", "subElementId", "subElementType"}).sum("finishQty").sum("finishAmount").finish();
		subMaterialDs = subMaterialDs.join(productDs).on("invOrgId","invOrgId")
				.on("materialId", "materialId")
				.on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId")
				.select(new String[]{
						"invOrgId",
						"materialId",
						"materialVerId",
						"materialAuxPropId",
						"subMaterialId",
						"subMertialVerId",
						"subMerialAuxPropId",
						"elementId", 
						"subElementId",
						"subElementType",
						"finishQty",
						"finishAmount"
					}, new String[]{
						"productQty"
					}).finish();
		subMaterialDs = subMaterialDs.addField("'A'", "isUnAbsorbd");
		logger.info("{}@{}:****factnedDataSet end****{}", getCrParams().getCalcReportId(), costaccountId,System.currentTimeMillis()-start);
		return subMaterialDs;
	}
	@SuppressWarnings("unused")
	private DataSet getCalResultDs(Long orgId,Long costaccountId, Set<Long> materialSet) {
		QFilter filter = new QFilter("org.id", "=", orgId);
		filter.and("costaccount.id", "=", costaccountId);
		if (getCrParams().getManuOrgId() != 0L) {
			filter.and("convsubmatentryentity.convcostobject.manuorg.id", "=",getCrParams().getManuOrgId());
		}
		filter.and("period.id", QCP.equals, getCrParams().getPeriodId());
		filter.and("convsubmatentryentity.convcostobject.material.id", QCP.in,materialSet);
		filter.and("convsubmatentryentity.convproducttype", QCP.not_equals, "B");
		 

		return QueryServiceHelper.queryDataSet(ALGOKEY, "aca_calcresult",
				"convsubmatentryentity.convcostobject.material materialId,"
						+ "convsubmatentryentity.convcostobject.bomversion  materialVerId,"
						+ "convsubmatentryentity.convcostobject.auxpty  materialAuxPropId,"
						+ "convsubmatentryentity.convsubmat  subMaterialId,"
						+ "convsubmatentryentity.convsubmatver  subMertialVerId,"
						+ "convsubmatentryentity.convsubauxpty  subMerialAuxPropId,"
						+ "convsubmatentryentity.convelement  elementId,"
						+ "convsubmatentryentity.convsubelement  subElementId,"
						+ "convsubmatentryentity.convsubelement.type  subElementType,"
						+ "convsubmatentryentity.convproqty productQty,"
						+ "convsubmatentryentity.convqty finishQty,"
						+ "convsubmatentryentity.convamt finishAmount,"
						+ "convsubmatentryentity.convsrcbill invBillId,"
						+ "convsubmatentryentity.convsrcbillentry invEntryId,"
						//取数时invOrgId为0，关联入库单后才填为真实值
						+ "0L invOrgId,convsubmatentryentity.convcostobject costobject,billno",
						filter.toArray(), null);
	}

}
