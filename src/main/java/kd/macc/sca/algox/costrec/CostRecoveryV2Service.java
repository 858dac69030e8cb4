/*
 * Runs cost recovery for a cost account, breaking the cost of finished materials back down through
 * their sub-material structure and saving the results. costRecovery is the entry point: init loads
 * debug settings, precision and key columns into CostRecoveryParams, and costRecoveryCalc then
 * runs the check, the clearing of earlier results, the material level lookup and the
 * level-by-level calculation. For each level and batch, costRecAccountCalc runs an AlgoX pipeline
 * per cost account, merging finished output, opening balances and opening structures, and
 * optionally transfers between inventory orgs. costRecPurAndSave unions those per-account results,
 * applies cross-org purchase receipts and the not-recovered settings, and hands the rows to a save
 * function. CostRecoveryParams carries the state that passes between steps: setOrgParam must fill
 * its org maps before costRecCalc, because pursInProcess reads them.
 */
package kd.macc.sca.algox.costrec;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.enums.AcaMutexEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.AcaMutexHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.constants.FactCostReductCalcCheck;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForPursFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForTransInFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateForTransSumFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryCalculateFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryFlagEquationFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryNotRecFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryPreConstrBillSaveFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryProMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryStructMergeFunction;
import kd.macc.sca.algox.costrec.function.CostRecoverySubMatAmtProcessFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryTransCalcFunction;
import kd.macc.sca.algox.costrec.function.CostRecoveryTransStructFunction;
import kd.macc.sca.algox.costrec.input.AcaCostRecDataInputService;
import kd.macc.sca.algox.costrec.input.CostRecBaseDataInputService;
import kd.macc.sca.algox.costrec.input.CostRecDataInputService;
import kd.macc.sca.algox.costrec.input.ScaCostRecDataInputService;
import kd.macc.sca.algox.enums.FactCostReductItemEnum;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CostAccountHelper;
import kd.macc.sca.algox.utils.CostRecoveryHelper;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.FactCostReductTaskHelper;
import kd.macc.sca.algox.utils.IInfoMsgHandler;
import kd.macc.sca.algox.utils.ReductCheckHelper;
import kd.macc.sca.algox.utils.ScaDebugHelper;
import kd.macc.sca.algox.wip.CalcMutexHelper;

/**
 * @Description : 成本还原计算逻辑
 */
public class CostRecoveryV2Service {

	/**
	 * Prefix for the names of AlgoX sessions, ORM inputs and queries started here, so each name
	 * carries the same lead-in and a step suffix.
	 */
	private final static String ALGOKEY_PRE = "CostRec-";


	/**
	 * 日志
	 */
	private final static Log logger = LogFactory.getLog(CostRecoveryV2Service.class);
	/**
	 * 单账簿结果合并字段
	 */
	private final static String[] unionSelect = new String[]{"invOrgId", "level", "treepath", "keytreepath", "materialId", "materialVerId" ,"materialAuxPropId","calckeycolId" ,
			"subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId",
			"elementId" ,"subElementId","isUnAbsorbd","preQty"  ,"preAmount","finQty", "finAmount" , "preProQty" ,  "proQty", "amountCoeff"};

	/**
	 * getRsDataSet projects the first per-account result onto these columns and unions the rest
	 * onto it. Every result from costRecAccountCalc must therefore carry all of them, including
	 * the transfer columns that are zero-filled when there are no transfers.
	 */
	private final static String[] calOrgUnionFields = {"calOrgId", "invOrgId", "periodId", "level", "treepath", "keytreepath", "materialId", "materialVerId",
			"materialAuxPropId", "calckeycolId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd",
			"preQty", "preAmount", "finQty", "finAmount", "transInQty", "transInAmt", "actQtyForFinish", "actAmountForFinish", "actQtyForTrans", "actAmountForTrans", "actQtyForPurs",
			"actAmountForPurs", "preProQty", "proQty", "proTransInQty", "proTransInAmt", "subEntryType", "transOutOrgId"};

	/**
	 * 成本还原计算过程
	 * @param crParams
	 */
	public void costRecovery(CostRecoveryParams crParams) {
		// Read in the finally block to choose the task status and to tell afterCalc whether the
		// run failed.
		boolean isFail = false;
		// init must run first because costRecoveryCalc and the pipeline functions read the debug
		// column, material precision and calc key settings that it stores in crParams.
		try {
			init(crParams);
			costRecoveryCalc(crParams);
		} catch (Exception e1) {
			// Any exception from init or the calculation lands here and is logged under the calc
			// report id.
			logger.error(crParams.getCalcReportId()+":成本还原出现错误", e1);
			isFail = true;
			// The error is written to the task record entry. The return inside catch still runs
			// the finally block, so status, afterCalc and lock release happen on both paths.
			FactCostReductTaskHelper.writeErroToTaskRecordEntry(crParams.getTaskRecordId(), e1);
			return;
		} finally {
			// Called whether or not the run failed; the flag tells it which path was taken.
			CostRecoveryHelper.afterCalc(isFail, crParams, crParams.getCheckResultId());
			// Sets the task to progress 100 with status "3" when isFail is set and "4" otherwise.
			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(),100, isFail ? "3": "4");

			// 计算完毕后释放互斥锁
			long costAccountId = crParams.getCostAccountId();
			// The lock key is the decimal text of the account id with the manufacturing org id
			// appended when that id is positive. For example, account 100 and manuOrg 200 give
			// "100200", whose hashCode is the mutex key; with manuOrg 0 the key is just "100".
			long manuOrgId = crParams.getManuOrgId();
			String lockStr = String.valueOf(costAccountId);
			if (manuOrgId > 0) {
				lockStr = lockStr + manuOrgId;
			}
			// The release uses the same hashCode key derivation, so it only frees the mutex taken
			// under that derived key.
			CalcMutexHelper.releaseXMutex("reductcalc",lockStr.hashCode());
			//解锁启动成本还原
			AcaMutexHelper.releaseMutex(AcaMutexEnum.CALC_COSTREDC, costAccountId);

			// When the period is flagged "Y", a second reductcalc mutex keyed directly by the cost
			// account id is also released.
			String periodIsCurrent = crParams.getPeriodIsCurrent();
			if (!CadEmptyUtils.isEmpty(periodIsCurrent) && "Y".equals(periodIsCurrent)) {
				CalcMutexHelper.releaseXMutex("reductcalc", costAccountId);
			}

		}
	}

	/**
	 * Fixed order: check, pick the input service, set defaults and common attributes, clear old
	 * results, rebuild structures, load levels, set org maps, then calculate. Clearing comes
	 * before the level lookup and calculation so that leftover rows from an earlier run are not
	 * read back in.
	 */
	private void costRecoveryCalc(CostRecoveryParams crParams) {

		//1. 前置检查
		boolean checkFlag = this.costRecCheck(crParams);
		// A failed check returns quietly; costRecCheck has already written the failure message
		// onto its task entry.
		if(!checkFlag)
		{
			return;
		}
		//2. 构建数据服务句柄

		CostRecDataInputService dataInputService = this.getDataInputService(crParams);

		//3. 数据服务初始化
		CostRecoveryHelper.setDefaultElementId(crParams);
		//3.1 设置通用字段
		DynamicObject[] costaccountColl = CostRecoveryHelper.setCommonAttribute(crParams);
	 	//清理之前结果
		clearData(crParams, null);
		// Runs after clearData so that regenerated half-product structures are not deleted by the
		// clear.
		reCalcReductParam(crParams);
		//5.1 获取物料级次
		List<List<String>> nestMatGroupsIds = new ArrayList<>() ;
		// Besides returning the level list, getMatLvlList fills nestMatGroupsIds with the nest
		// groups that later levels pull in.
		List<Set<String>> matList =  getMatLvlList(crParams,  dataInputService, nestMatGroupsIds);
		// No levels means nothing to compute; getMatLvlList has already marked its task entry with
		// status "3" and an error message.
		if(CollectionUtils.isEmpty(matList))
		{
			return;
		}
		//5.2 设置组织上的参数
		setOrgParam(crParams, costaccountColl);
		costRecCalc(crParams, dataInputService, matList, nestMatGroupsIds, costaccountColl);
	}


	/**
	 * Builds two org lookups on crParams that are used later: calc org to cost account (by the
	 * save function) and inventory org to calc org (by pursInProcess).
	 */
	private void setOrgParam(CostRecoveryParams crParams, DynamicObject[] costaccountColl) {
		//按成本核算账簿分组计算
		Map<Long, Long> keyCalOrgIdValCostAccountIdMap =  Maps.newHashMapWithExpectedSize(16);
		// If two accounts share a calc org, the later account in costaccountColl replaces the
		// earlier one in the map.
		for (DynamicObject costaccountDyo : costaccountColl) {
			keyCalOrgIdValCostAccountIdMap.put(costaccountDyo.getLong("calorg.id"), costaccountDyo.getLong("id"));
		}
		crParams.setKeyCalOrgIdValCostAccountIdMap(keyCalOrgIdValCostAccountIdMap);
		//在05组织  根据10组织去找10 05 org的对应关系
		Map<Long, Long> keyInvOrgIdValCalOrgIdMap = Maps.newHashMapWithExpectedSize(16);
		// The inventory-to-calc-org map is filled only when the calc range includes PURINBILL.
		// Otherwise it stays empty, which matches costRecPurAndSave skipping the purchase step.
		if(crParams.getCalRange()!=null && crParams.getCalRange().indexOf("PURINBILL" )>-1)
		{
			for(Long calOrgId: crParams.getRelationCalOrgIds())
			{
				//找到05组织下对应的10组织
				List<Long> invOrgIdList = OrgUnitServiceHelper.getAllToOrg("10", "05", calOrgId, true);
				for(Long invOrgId: invOrgIdList)
				{
					keyInvOrgIdValCalOrgIdMap.put(invOrgId, calOrgId);
				}
			}
		}

		crParams.setKeyInvOrgIdValCalOrgIdMap(keyInvOrgIdValCalOrgIdMap);
	}

	/**
	 * Processes levels in list order. For each level it pulls in any nest groups, splits the
	 * materials into batches, runs every cost account per batch, and saves. The save session of
	 * one level is committed before the next level starts.
	 */
	private void costRecCalc(CostRecoveryParams crParams, CostRecDataInputService dataInputService, List<Set<String>> matList, List<List<String>> nestMatGroupsIds, DynamicObject[] costaccountColl) {

		// 开始计算
		int progess = (int) Math.floor(57D / (matList.size() + 1));
		// 获取未还原原料设置
		Map<String, Set<Long>> unRecoveryMaterialIdMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<String>> unRecoverySubMaterialIdParternMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<String>> matQueryLastMap = new HashMap<>(10);
		// Fills the not-recovered material map, the sub-material patterns used by
		// CostRecoveryNotRecFunction, and matQueryLastMap, which costRecAccountCalc passes to the
		// next-period structure lookup.
		buildMatNotRecMap(crParams, costaccountColl, unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap, matQueryLastMap);

		String lvlMatMsg = ResManager.loadKDString("第%s层物料", "CostRecoveryV2Service_0", "macc-sca-algox", new Object[0]);

		// One ORM input covering every material across all levels and nest groups, reused by each
		// save step to join unit and precision onto sub-material rows.
		OrmInput materialDs = getMaterialDs(matList, nestMatGroupsIds);
		// 版本参数
		boolean costRecNestTwoCalc =  "1".equals(CadBgParamUtils.getCadBgParamForString("costRecNestTwoCalc", "0"));
		// 批次大小分批计算
		int costRecLevelBatch = CadBgParamUtils.getCadParamForInt("costRecLevelBatch", 1);
		for (int i = 0; i < matList.size(); i++) {
			Set<String> materialIdSet = matList.get(i);
			List<Set<String>> curNestGroupIdList = new ArrayList<>() ;
			// getLvlNestGroupMatList adds nest group members to this set in place, so the set held
			// in matList also grows.
			materialIdSet = getLvlNestGroupMatList(materialIdSet, nestMatGroupsIds, curNestGroupIdList);
			Set<String> nestMatIds = getNestGroupMats(curNestGroupIdList);
			// The tip text is stored with the task entry so that a failing level can be traced to
			// its material numbers.
			StringBuilder tipMsg = getReportRowTipMsg(materialIdSet, curNestGroupIdList, crParams.getCalcKeys());
			String curItem = String.format(lvlMatMsg,i + 1) + FactCostReductItemEnum.getName(FactCostReductItemEnum.COSTREDUCT.getValue());
			// Opens a task entry with status "2" for this level; the returned seq is used to close
			// it with status "4" at the end of the iteration.
			int seq =  FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),FactCostReductCalcCheck.COSTREDUCT,curItem, "2",  tipMsg.toString());
			IInfoMsgHandler inMsgHandler = new DebugInfoMsgHandler(crParams.getTaskRecordId(),seq);
			int productCount = materialIdSet.size();

			logger.info("{}:****setup {},productCount {}****", crParams.getCalcReportId(), i, productCount);
			CostRecoveryHelper.logInfoIdSet(logger, String.format("%s:materialRange %s", crParams.getCalcReportId(),
					i), materialIdSet);
			// With costRecLevelBatch at 1 this returns a single batch holding the level's own set.
			List<Set<String>> batchList = getBatchList(materialIdSet, costRecLevelBatch);

			for(Set<String> batchMaterial : batchList)
			{
				List<DataSet> dataSetList = Lists.newArrayList();
				for (DynamicObject costaccountDyo : costaccountColl ) {
					// Each cost account is calculated separately for the batch, and each call
					// commits its own AlgoX session.
					DataSet ds =costRecAccountCalc(dataInputService, crParams, costaccountDyo, batchMaterial, curNestGroupIdList, i, inMsgHandler, costRecNestTwoCalc, matQueryLastMap);
					// Null or empty account results are dropped. If all are dropped, getRsDataSet
					// returns null and costRecPurAndSave saves nothing for the batch.
					if(ds!=null && !ds.isEmpty())
					{
						dataSetList.add(ds);
					}
				}
				// 获取结果集
				costRecPurAndSave(crParams, unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap, batchMaterial, getRsDataSet(dataSetList), materialDs, inMsgHandler, i, dataInputService);
			}
			// The nest materials were already in the level set and were saved above. This pass
			// recomputes them, deletes their earlier saved rows for both periods through
			// clearData, and saves the new results.
			if(!nestMatIds.isEmpty() && costRecNestTwoCalc)
			{
				List<DataSet> dataSetList = Lists.newArrayList();
				for (DynamicObject costaccountDyo : costaccountColl ) {
					DataSet ds =costRecAccountCalc(dataInputService, crParams, costaccountDyo, nestMatIds, curNestGroupIdList, i, inMsgHandler, costRecNestTwoCalc, matQueryLastMap);
					if(ds!=null && !ds.isEmpty())
					{
						dataSetList.add(ds);
					}
				}
				// 清理之前结果
				clearData(crParams, nestMatIds);
				//存储还原
				costRecPurAndSave(crParams, unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap, nestMatIds, getRsDataSet(dataSetList), materialDs, inMsgHandler, i, dataInputService);
			}
			// 更新物料对象上的分批计算结构
			if(crParams.isCalcKeycol()) {
				CostRecCalcHelper.updatePrdStructCalcKeycolInfo(crParams, materialIdSet, crParams.getCalcKeys());
			}
			// 物料维度成本还原完成后更新任务进度，最后一层额外加10
			if(i == matList.size() - 1)
			{
				progess = progess + 10;
			}
			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(), progess, "2");
			// Closes this level's task entry opened above with status "4".
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.COSTREDUCT, seq, "4");
		}
	}

	/**
	 * 分批计算
	 * @param materialSet
	 * @param batch
	 * @return
	 */
	private List<Set<String>> getBatchList(Set<String> materialSet , int batch )
	{
		// The level is split into partitions of size/batch items. For 10 materials and batch 3 the
		// size is 3, giving parts of 3, 3, 3 and 1; the part at index 3 equals batch and is merged
		// into the previous one, leaving 3, 3 and 4.
		List<Set<String>> batchList  = new ArrayList<>(10);
		// A batch count of 1 or less returns one batch that is the caller's own set object, not a
		// copy.
		if(batch<=1 )
		{
			batchList.add(materialSet);
		}else {
			int batchSize = materialSet.size()/batch;
			// When there are too few materials for the batch count, for example 5 materials and
			// batch 3 (size 1), no split happens.
			if(batchSize<=1)
			{
				batchList.add(materialSet);
			}else {
				List<List<String>> splitList = Lists.partition(new ArrayList<String>(materialSet), batchSize);
				for(int i=0;i<splitList.size();i++)
				{
					// 余数部分并入最后一批
					if(i==batch )
					{
						// Only the partition whose index equals batch is merged into the one
						// before it; any later partitions are added as batches of their own.
						batchList.get(i-1).addAll(splitList.get(i));
					}else {
						Set<String> mSet = new HashSet<>(splitList.get(i));
						batchList.add(mSet);
					}
				}
			}
		}
		return batchList;
	}

	/**
	 * 获取进度条中的物料提示
	 * @param materialIdSet
	 * @param curNestGroupIdList
	 * @param calcKeys
	 */
	private StringBuilder getReportRowTipMsg(Set<String> materialIdSet, List<Set<String>> curNestGroupIdList, Set<String> calcKeys) {

		// Material keys take the form material id and key-column id joined by "-". The helper
		// splits them into these two id sets.
		Set<Long> materialIds = new HashSet<>(10)  ;
		Set<Long> calckeyIds = new HashSet<>(10)	;
		CostRecCalcHelper.getMaterialIdFromKey(materialIdSet, materialIds, calckeyIds);
		// 获取该批次下的所有物料编码 ，主要用于生成错误消息
		Map<Long, String> curCalMatNumbers = getMateralMap(materialIds);
		// Key-column display names are looked up only when calc key columns are configured;
		// otherwise the map stays null and only material numbers are printed.
		Map<Long, String> keyColNameMap = null;
		if(!calcKeys.isEmpty())
		{
			keyColNameMap = 	CostRecCalcHelper.getKeyColNameMap( calckeyIds, calcKeys);
		}



		StringBuilder tipMsg = new StringBuilder();
		if(!calcKeys.isEmpty())
		{
			// Lists the key columns the level is split by, so the tip shows which dimensions the
			// keys carry.
			tipMsg.append("calcKeys:material");
			for(String key : calcKeys)
			{
				tipMsg.append(",").append(key) ;
			}
			tipMsg.append("\n") ;
		}

		// Each nest group is printed in brackets as comma-separated material numbers, each
		// followed by its key-column name when one is known.
		if(!CadEmptyUtils.isEmpty(curNestGroupIdList))
		{
			tipMsg.append(ResManager.loadKDString("本层嵌套组：", "CostRecoveryV2Service_6", "macc-sca-algox", new Object[0]) ).append("\n") ;
			for(Set<String> nestGroup : curNestGroupIdList)
			{
				int i =0 ;
				tipMsg.append("[") ;
				for(String mat: nestGroup)
				{
					if(i!=0)  tipMsg.append(",") ;
					Tuple2<Long, Long> materialTuple = CostRecCalcHelper.getMaterialKeyId( mat) ;
					// Falls back to the raw material id when bd_material returned no number for
					// it.
					tipMsg.append(curCalMatNumbers.get(materialTuple.t1) ==null ? materialTuple.t1 : curCalMatNumbers.get(materialTuple.t1)   );
					if(keyColNameMap!=null && keyColNameMap.containsKey(materialTuple.t2))
					{
						tipMsg.append(keyColNameMap.get(materialTuple.t2)) ;
					}
					i++;
				}
				tipMsg.append("]\n") ;
			}
		}

		tipMsg.append(ResManager.loadKDString("本层计算物料编码范围：", "CostRecoveryV2Service_1", "macc-sca-algox", new Object[0])).append("\n");
		// Every material in the level is listed with a trailing comma, including the last one.
		for(String matKey : materialIdSet)
		{
			Tuple2<Long, Long> materialTuple = CostRecCalcHelper.getMaterialKeyId( matKey) ;
			tipMsg.append(curCalMatNumbers.get(materialTuple.t1) ==null ? materialTuple.t1 : curCalMatNumbers.get(materialTuple.t1)   );
			if(keyColNameMap!=null && keyColNameMap.containsKey(materialTuple.t2))
			{
				tipMsg.append(keyColNameMap.get(materialTuple.t2)) ;
			}
			tipMsg.append(",");
		}
		return tipMsg;
	}

	/**
	 * 获取本层计算的嵌套物料
	 * @param curNestGroupIdList
	 * @return
	 */
	private Set<String> getNestGroupMats(List<Set<String>> curNestGroupIdList)
	{
		// Flattens this level's nest groups into one set. An empty set means the second nest pass
		// in costRecCalc is skipped.
		Set<String> nestGroupMatIds = Sets.newHashSetWithExpectedSize(10) ;
		for(Set<String> matIds : curNestGroupIdList)
		{
			nestGroupMatIds.addAll(matIds) ;
		}
		return nestGroupMatIds ;
	}


	/**
	 * 获取本层使用的嵌套组， 支持同一环节的嵌套
	 * @param lvlmats
	 * @param nestMatGroupsIds
	 * @param curNestGroupIdList
	 * @return
	 */
	private Set<String> getLvlNestGroupMatList(Set<String> lvlmats, List<List<String>> nestMatGroupsIds,
			List<Set<String>> curNestGroupIdList)
	{
		// Without nest groups the level set is returned unchanged and curNestGroupIdList stays
		// empty.
		if (nestMatGroupsIds == null || nestMatGroupsIds.isEmpty()) {
			return lvlmats;
		}
		// A group touching the level through any member is pulled in whole. For example, level
		// {A-0, B-0} and group [B-0, C-0] give the level {A-0, B-0, C-0} and record {B-0, C-0}.
		// Groups are checked once in list order, so a group can match members added by an earlier
		// group but not by a later one.
		for(List<String> nestGroup : nestMatGroupsIds)
		{
			boolean isNeedAdd = false;
			for(String matId : nestGroup)
			{
				if(lvlmats.contains(matId))
				{
					isNeedAdd = true ;
					break;
				}
			}
			if(isNeedAdd)
			{
				lvlmats.addAll(nestGroup) ;
				curNestGroupIdList.add(new HashSet<String>(nestGroup)) ;
			}
		}
		return lvlmats;
	}

	/**
	 * 构建物料查询信息
	 * @param matList
	 * @param nestMatGroupsIds
	 * @return
	 */
	public static OrmInput getMaterialDs(List<Set<String>> matList, List<List<String>> nestMatGroupsIds) {
		// Collects the material id, the part before "-", from every level key and every nest group
		// key. A key whose first part is not a number makes parseLong throw.
		Set<Long> allMatIds = Sets.newHashSet();
		for (Set<String> mats : matList) {
			for (String mat : mats) {
				allMatIds.add(Long.parseLong(mat.split("-")[0]));
			}
		}

		if (!CadEmptyUtils.isEmpty(nestMatGroupsIds)) {
			for (List<String> nestGroup : nestMatGroupsIds) {
				for (String mat : nestGroup) {
					allMatIds.add(Long.parseLong(mat.split("-")[0]));
				}
			}
		}
		// Reads id, base unit and unit precision; costRecPurAndSave joins these onto rows by
		// sub-material id.
		return new OrmInput(ALGOKEY_PRE + "getMaterialInfo", "bd_material", "id,baseunit,baseunit.precision precision",

				new QFilter("id", "in", allMatIds).toArray());
	}

	/**
	 * 合并结果集
	 * @param dataSetList
	 * @return
	 */
	private DataSet getRsDataSet(List<DataSet> dataSetList) {
		// Returns null for an empty list. The first result is projected to calOrgUnionFields to
		// fix the column order, and later results are unioned onto it through DataSetHelper.union.
		DataSet rsDataSet = null;
		for (int j = 0; j < dataSetList.size(); j++) {
			if (j == 0) {
				rsDataSet = dataSetList.get(j).select(calOrgUnionFields);
			} else {
				rsDataSet = DataSetHelper.union(rsDataSet, dataSetList.get(j));
			}
		}
		return rsDataSet;
	}

	/**
	 * 采购与包装保存
	 * @param crParams
	 * @param unRecoveryMaterialIdMap
	 * @param unRecoverySubMaterialIdParternMap
	 * @param materialIdSet
	 * @param rsDataSet
	 * @param materialDs
	 * @param inMsgHandler
	 * @param i
	 * @param dataInputService
	 */
	private void costRecPurAndSave(CostRecoveryParams crParams, Map<String, Set<Long>> unRecoveryMaterialIdMap,
			Map<String, Set<String>> unRecoverySubMaterialIdParternMap, Set<String> materialIdSet, DataSet rsDataSet,
			OrmInput materialDs, IInfoMsgHandler inMsgHandler, int i, CostRecDataInputService dataInputService) {
		// Null or empty input means the batch produced nothing, so no session is opened and
		// nothing is saved.
		if (rsDataSet == null || rsDataSet.isEmpty()) {
			return;
		}
		// One AlgoX session per call. It is committed at the end, which runs the save function.
		JobSession session = AlgoX.createSession(ALGOKEY_PRE + "purAndSave");
		DataSetX rsDataSetX = session.fromInput(new DataSetInput(rsDataSet));
		DataSetX materialDsX = session.fromInput(materialDs);
		// With purchase receipts in range, rows with subEntryType above zero are kept apart from
		// purchase processing. Those are the transfer detail rows (1) and parent transfer totals
		// (11) added by transInProcess. Only the main rows (0) go through pursInProcess.
		if (crParams.getCalRange() != null && crParams.getCalRange().indexOf("PURINBILL") > -1) {
			//子项类型>0
			DataSetX otherSubEntryTypeDsx = rsDataSetX.filter("subEntryType>0");
			// The set-aside rows get zero purchase columns so that they line up with the
			// purchase-processed rows when unioned back.
			otherSubEntryTypeDsx = otherSubEntryTypeDsx.addFields(
					new Field[] { new Field("pursInQty", DataType.BigDecimalType),
							new Field("pursInAmt", DataType.BigDecimalType),
							new Field("proPursInQty", DataType.BigDecimalType),
							new Field("proPursInAmt", DataType.BigDecimalType),
							new Field("salesCalOrgId", DataType.LongType) },
					new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0L });
			//子项类型=0
			rsDataSetX = rsDataSetX.filter("subEntryType=0");
			DataSet purInDataSet = dataInputService.buildPurInDataSet(materialIdSet);
			// pursInProcess runs only when purchase receipts exist for this batch's materials.
			if (!purInDataSet.isEmpty()) {
				rsDataSetX = pursInProcess(crParams, crParams.getCalcReportId(), session, i, rsDataSetX,
						purInDataSet, crParams.getKeyInvOrgIdValCalOrgIdMap(), crParams.getDebugColName(),
						crParams.getDebugColValue(), inMsgHandler);
			}
			// The set-aside transfer rows are merged back with the main rows before the save
			// steps.
			rsDataSetX = DataSetXHelper.unionIfRowDiff(otherSubEntryTypeDsx, rsDataSetX);
		} else { // 不含采购入库时，在成本还原结果上补齐采购相关字段
			// Without purchase receipts the same purchase columns are added as zero, so the save
			// function always sees these fields.
			rsDataSetX = rsDataSetX.addFields(
					new Field[] { new Field("pursInQty", DataType.BigDecimalType),
							new Field("pursInAmt", DataType.BigDecimalType),
							new Field("proPursInQty", DataType.BigDecimalType),
							new Field("proPursInAmt", DataType.BigDecimalType),
							new Field("salesCalOrgId", DataType.LongType) },
					new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0L });
		}
		// The materials the user has modified, keyed by a Long id, are passed to the save
		// function.
		Map<Long, Set<String>> userModifyMaterialIdSetMap =  CostRecoveryHelper.getModifyMaterialIdSet(crParams, materialIdSet);
		// The not-recovered step runs only when some not-recovered material or sub-material
		// setting exists; each group is one calc org, inventory org and material key.
		if (!unRecoveryMaterialIdMap.isEmpty() || !unRecoverySubMaterialIdParternMap.isEmpty()) {
			rsDataSetX = rsDataSetX
					.groupBy(new String[] { "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId","calckeycolId" }).
					reduceGroup(new CostRecoveryNotRecFunction(unRecoveryMaterialIdMap, unRecoverySubMaterialIdParternMap));
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(),
					"CostRecoveryNotRec-after:", inMsgHandler);
		}
		// Working columns the save function expects; they start at zero.
		rsDataSetX = rsDataSetX.addFields(
				new Field[] { new Field("addPreQty", DataType.BigDecimalType), new Field("actQty", DataType.BigDecimalType),
						new Field("actAmount", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
		// 关联子项物料的基本单位和精度
		rsDataSetX = rsDataSetX.leftJoin(materialDsX).on("subMaterialId", "id")
				.select(rsDataSetX.getRowMeta().getFieldNames(), new String[] { "baseunit", "precision"});
		// One save call per calc org, inventory org and material key, given the
		// calc-org-to-account map so that each group can be tied to its cost account.
		rsDataSetX = rsDataSetX
				.groupBy(new String[] { "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId","calckeycolId" })
				.reduceGroup(new CostRecoveryPreConstrBillSaveFunction(rsDataSetX.getRowMeta(), crParams, userModifyMaterialIdSetMap, crParams.getKeyCalOrgIdValCostAccountIdMap()));
		// The data has no consumer, so it is sent to IgnoreOutput; the output is still needed so
		// that commit runs the reduce step that saves.
		rsDataSetX.output(new IgnoreOutput());
		// Commit runs the pipeline, waiting up to two hours.
		session.commit(2, TimeUnit.HOURS);
	}

	/**
	 * 单成本核算账簿计算
	 * @param dataInputService
	 * @param crParams
	 * @param costaccountDyo
	 * @param materialIdSet
	 * @param curNestGroupIdList
	 * @param i
	 * @param inMsgHandler
	 * @param costRecNestTwoCalc
	 * @param matQueryLastMap
	 * @return
	 */
	private DataSet costRecAccountCalc(CostRecDataInputService dataInputService, CostRecoveryParams crParams,
			DynamicObject costaccountDyo, Set<String> materialIdSet, List<Set<String>> curNestGroupIdList,
			int i, IInfoMsgHandler inMsgHandler, boolean costRecNestTwoCalc, Map<String, Set<String>> matQueryLastMap) {
		// Builds the recovery rows for one cost account and one material batch. It merges finished
		// output, next-period or current-period opening structures of sub-materials, and opening
		// balances, then runs the calculation and the transfer step, and returns a materialized
		// DataSet tagged with the calc org.
		Long costaccountId = costaccountDyo.getLong("id");
		Long calOrgId = costaccountDyo.getLong("calorg.id");
		DataSet finishDataSet = dataInputService.buildFinishDataSet(calOrgId, costaccountId, materialIdSet, inMsgHandler);
		DataSetXLogUtil.logDataSet(finishDataSet, crParams.getDebugColName(), crParams.getDebugColValue(),
				ResManager.loadKDString("完工取数：", "CostRecoveryV2Service_2", "macc-sca-algox", new Object[0]), inMsgHandler);
		//剔除数量和金额都为零的行
		finishDataSet = finishDataSet.filter("!(finishQty=0 and finishAmount=0)");
		//获取完工子项物料
		DataSet subMaterialDataSet = finishDataSet.copy().filter("isUnAbsorbd='A' and subElementType ='001'")
				.select("materialId,calckeycolId,subMaterialId,subCalckeycolId").distinct();
		DataSetXLogUtil.logDataSet(subMaterialDataSet, crParams.getDebugColName(), crParams.getDebugColValue(),
				ResManager.loadKDString("完工子项物料：", "CostRecoveryV2Service_3", "macc-sca-algox", new Object[0]), inMsgHandler);
		//获取日计算期初对应的子项物料ID
		Set<String> subMaterialIdSet = Sets.newHashSet();
		Set<String> reWorkSubMaterialIdSet = Sets.newHashSet();
		// In two-pass nest mode every sub-material key is looked up in the next period. Otherwise,
		// a sub-material equal to its parent or in the same nest group as its parent goes to the
		// rework set, which is looked up in the current period instead.
		if(costRecNestTwoCalc)
		{
			for (Row row : subMaterialDataSet) {
				subMaterialIdSet.add( CostRecCalcHelper.getKeyIdStr(row.getLong("subMaterialId") , row.getLong("subCalckeycolId"))) ;
			}
		}else{
			for(Row row : subMaterialDataSet)
			{
				String materialKey = CostRecCalcHelper.getKeyIdStr( row.getLong("materialId") , row.getLong("calckeycolId")) ;
				String subMaterialKey = CostRecCalcHelper.getKeyIdStr(row.getLong("subMaterialId") , row.getLong("subCalckeycolId")) ;
				// For example, parent 5-0 with sub-material 5-0 is self-referencing and goes to
				// reWorkSubMaterialIdSet, as does a sub-material sharing a nest group with its
				// parent.
				if( !subMaterialKey.equals(materialKey) &&
						!CostRecCalcHelper.isNestMat(curNestGroupIdList, materialKey, subMaterialKey)) {
					subMaterialIdSet.add(subMaterialKey) ;
				}else {
					reWorkSubMaterialIdSet.add(subMaterialKey) ;
				}
			}
		}

		// step 3
		DataSet tmpFinishDataSet = finishDataSet.copy().filter("isUnAbsorbd='A' and subElementType ='001'").groupBy(
				new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId",
						"subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId","isUnAbsorbd"}).
				sum("finishQty").sum("finishAmount").max("productQty").finish();

		// This overload also takes matQueryLastMap, the material prefixes built in
		// buildMatNotRecMap.
		DataSet preConstrDataSet = dataInputService.buildPreConstrDataSet(calOrgId, costaccountId,  Long.valueOf(crParams.getNextPeriodId()),
				subMaterialIdSet, matQueryLastMap);

		// The rework lookup uses the current period and the four-argument overload; it is unioned
		// in, so both lookups must return the same columns.
		if(!costRecNestTwoCalc && !reWorkSubMaterialIdSet.isEmpty())
		{
			//  嵌套组件
			DataSet reWorkPreConstrDataSet = dataInputService.buildPreConstrDataSet(calOrgId, costaccountId,  Long.valueOf(crParams.getPeriodId()),
					reWorkSubMaterialIdSet);
			preConstrDataSet = preConstrDataSet.union(reWorkPreConstrDataSet) ;
		}


		// Each opening structure row of a sub-material is matched to the finished rows where that
		// sub-material was consumed, and the consuming parent comes in as tmpMaterialId. Left
		// join: structure rows with no consumption keep null tmp fields.
		DataSet subPreConstrDataSet = preConstrDataSet.leftJoin(tmpFinishDataSet)
				.on("invOrgId", "invOrgId")
				.on("materialId", "subMaterialId")
				.on("materialVerId", "subMertialVerId")
				.on("materialAuxPropId", "subMerialAuxPropId")
				.on("calckeycolId", "subCalckeycolId")
				.select(preConstrDataSet.getRowMeta().getFieldNames(),
						new String[] { "finishQty as tmpQty", "finishAmount as tmpAmount", "materialId as tmpMaterialId",
								"materialVerId as tmpMaterialVerId", "materialAuxPropId as tmpMaterialAuxPropId","calckeycolId as tmpCalckeycolId",
								"productQty as tmpProductQty"})
				.finish();

		// Recasts finished rows as level-1 rows. For example, material 11 with key column 0 and
		// sub-material 22 with key column 0 gives treepath "11@22" and keytreepath "11-0@22-0". A
		// row that is not type '001' gives "11@0" and "11-0@0-0". Opening columns are set to 0.00.
		finishDataSet = finishDataSet.select("invOrgId,1 as level,"
				+ "case when subElementType ='001' then concat(cast(materialId as String),'@',cast(subMaterialId as String)) else concat(cast(materialId as String),'@0') end as treepath,"
				+ "case when subElementType ='001' then concat(cast(materialId as String),'-',cast(calckeycolId as String),'@',cast(subMaterialId as String),'-',cast(subCalckeycolId as String)) else concat(cast(materialId as String),'-',cast(calckeycolId as String),'@0-0') end as keytreepath,"+
				"materialId,materialVerId,materialAuxPropId,calckeycolId,subMaterialId,subMertialVerId,subMerialAuxPropId,subCalckeycolId,elementId,subElementId,isUnAbsorbd,0.00 as preQty,0.00 as preAmount,0.00 as amountCoeff,"
				+ "finishQty as finQty,finishAmount as finAmount,0.00 as preProQty,productQty as proQty");


		// Opening balances of the batch's own materials. They are joined below with the materials'
		// current-period structures.
		DataSet balDataSet = dataInputService.buildBalanceDataSet(calOrgId, costaccountId, materialIdSet);
		DataSetXLogUtil.logDataSet(balDataSet, crParams.getDebugColName(), crParams.getDebugColValue(),
				ResManager.loadKDString("期初数据：", "CostRecoveryV2Service_4", "macc-sca-algox", new Object[0]), inMsgHandler);

		// 获取日计算期初，准备step2推进使用
		DataSet productPreConstrDataSet = dataInputService.buildPreConstrDataSet(calOrgId, costaccountId, Long.valueOf(crParams.getPeriodId()),
				materialIdSet);

		// The session name includes the account id and level index. One session serves this
		// account's pipeline and is committed at the end of this method.
		JobSession subSession  = AlgoX.createSession(ALGOKEY_PRE + "Lvl-"+costaccountId+"-"+i);
		// step4
		DataSetX subMatFinishDataSetX = subSession.fromInput(new DataSetInput(subPreConstrDataSet));

		//增加完工字段
		subMatFinishDataSetX = subMatFinishDataSetX
				.addFields(
						new Field[] { new Field("finQty", DataType.BigDecimalType),
								new Field("finAmount", DataType.BigDecimalType) },
						new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });

		subMatFinishDataSetX = DataSetXLogUtil.logDataSetX(subMatFinishDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(),
				"subMatFinishDataSetX-before:", inMsgHandler);

		// One group per consuming parent and sub-material key, so
		// CostRecoverySubMatAmtProcessFunction sees the parent's finished figures next to the
		// sub-material's structure rows.
		subMatFinishDataSetX = subMatFinishDataSetX
				.groupBy(new String[] { "invOrgId", "tmpMaterialId", "tmpMaterialVerId", "tmpMaterialAuxPropId", "tmpCalckeycolId", "materialId",
						"materialVerId", "materialAuxPropId", "calckeycolId" })
				.reduceGroup(new CostRecoverySubMatAmtProcessFunction(subMatFinishDataSetX.getRowMeta(), crParams));
		subMatFinishDataSetX = DataSetXLogUtil.logDataSetX(subMatFinishDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(),
				"subMatFinishDataSetX-after:", inMsgHandler);
		// Join helper columns and the structure qty are removed so that the set can be projected
		// to unionSelect.
		subMatFinishDataSetX = subMatFinishDataSetX.removeFields(
				new String[] { "tmpQty", "tmpAmount", "tmpMaterialId",
						"tmpMaterialVerId", "tmpMaterialAuxPropId", "tmpCalckeycolId",
						"qty", "tmpProductQty" });

		// 期初产成品
		DataSetX balDataSetX = subSession.fromInput(new DataSetInput(balDataSet));
		DataSetX productPreConstrDataSetX = subSession.fromInput(new DataSetInput(productPreConstrDataSet));

		// Inner join: only materials that have both a current-period structure and an opening
		// balance produce opening rows.
		DataSetX proMatDataSetX = productPreConstrDataSetX
				.join(balDataSetX)
				.on("invOrgId", "invOrgId").on("materialId", "materialId")
				.on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId")
				.select(productPreConstrDataSetX.getRowMeta().getFieldNames(), new String[]{"preProQty", "balanceAmount"});

		proMatDataSetX = proMatDataSetX.addFields(
				new Field[] { new Field("preQty", DataType.BigDecimalType),
						new Field("preAmount", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });

		// Tells the shared ProMatAmtProcess function which columns hold the parent quantity and
		// amount, the per-unit structure quantity and amount coefficient, and where to write the
		// results. transInProcess and pursInProcess reuse the function with different maps.
		Map<String,String> fieldKey = Maps.newHashMapWithExpectedSize(16);
		fieldKey.put("proQtyKey", "preProQty");
		fieldKey.put("proAmtKey", "balanceAmount");
		fieldKey.put("unitQtyKey", "qty");
		fieldKey.put("unitAmountCoeffKey", "amountCoeff");
		fieldKey.put("saveQtyKey", "preQty");
		fieldKey.put("saveAmtKey", "preAmount");
		proMatDataSetX = DataSetXLogUtil.logDataSetX(proMatDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(),
				"proMatDataSetX-before", inMsgHandler);

		proMatDataSetX = proMatDataSetX
				.groupBy(new String[] {"invOrgId", "materialId",  "materialVerId", "materialAuxPropId", "calckeycolId" })
				.reduceGroup(new CostRecoveryProMatAmtProcessFunction(proMatDataSetX.getRowMeta(), crParams, fieldKey));
		proMatDataSetX = DataSetXLogUtil.logDataSetX(proMatDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(),
				"proMatDataSetX-after", inMsgHandler);

		// The structure quantity is dropped after use so that the column set can match
		// unionSelect.
		proMatDataSetX = proMatDataSetX.removeFields(new String[] { "qty"});
		DataSetX finishDataSetX = subSession.fromInput(new DataSetInput(finishDataSet));

		//增加完工字段
		proMatDataSetX = proMatDataSetX
				.addFields(
						new Field[] { new Field("finQty", DataType.BigDecimalType),
								new Field("finAmount", DataType.BigDecimalType),new Field("proQty", DataType.BigDecimalType)},
						new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
		subMatFinishDataSetX = subMatFinishDataSetX
				.addFields(
						new Field[] { new Field("preQty", DataType.BigDecimalType),
								new Field("preAmount", DataType.BigDecimalType),new Field("preProQty", DataType.BigDecimalType),
								new Field("proQty", DataType.BigDecimalType)},
						new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
		//移除产成品期初余额
		proMatDataSetX = proMatDataSetX
				.removeFields(new String[] { "balanceAmount" });

		// All three are projected to the same ordered list; a union needs matching column order.
		finishDataSetX = finishDataSetX.select(unionSelect);
		proMatDataSetX = proMatDataSetX.select(unionSelect);
		subMatFinishDataSetX = subMatFinishDataSetX.select(unionSelect);

		DataSetX rsDataSetX = finishDataSetX.union(subMatFinishDataSetX).union(proMatDataSetX);
		rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(),
				"rsDataSetX-befer:", inMsgHandler);

		// preProQty and proQty repeat on each row of a parent, so the max per material is kept
		// aside. For example, three rows each with preProQty 10 would sum to 30; the max keeps 10.
		// The columns are then removed and joined back after the sum.
		DataSetX groupByDataSetXForQty = rsDataSetX.groupBy("invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId")
				.max("preProQty")
				.max("proQty");

		rsDataSetX = rsDataSetX
				.removeFields(new String[]{"preProQty", "proQty"});

		// Finished, subMatFinish and opening rows for the same structure line are summed into one
		// row; amountCoeff takes the max.
		rsDataSetX = rsDataSetX.groupBy(new String[] { "invOrgId", "level", "treepath", "keytreepath", "materialId", "materialVerId", "materialAuxPropId","calckeycolId",
				"subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("preQty").sum("preAmount").max("amountCoeff").sum("finQty").sum("finAmount");
		rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(),
				"rsDataSetX-after:", inMsgHandler);

		// Left join, so every summed row keeps its place even without a quantity row; the rows
		// re-gain the per-material quantities set aside above.
		rsDataSetX = rsDataSetX.leftJoin(groupByDataSetXForQty).on("invOrgId","invOrgId").on("materialId", "materialId").on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId")
				.select(rsDataSetX.getRowMeta().getFieldNames(), new String[] {"preProQty", "proQty"});

		// Sorted by org, material, level and path ahead of the calculation step.
		rsDataSetX = rsDataSetX.orderBy(new String[] { "invOrgId", "materialId", "level", "treepath", "keytreepath", "subMaterialId" });



		// step5
		rsDataSetX = rsDataSetX.addFields(
				new Field[] { new Field("unitQty", DataType.BigDecimalType),
						new Field("unitAmt", DataType.BigDecimalType),
						new Field("actQtyForFinish", DataType.BigDecimalType),
						new Field("actAmountForFinish", DataType.BigDecimalType),
						new Field("actQtyForTrans", DataType.BigDecimalType),
						new Field("actAmountForTrans", DataType.BigDecimalType),
						new Field("actQtyForPurs", DataType.BigDecimalType),
						new Field("actAmountForPurs", DataType.BigDecimalType),
						new Field("transInQty", DataType.BigDecimalType),
						new Field("transInAmt", DataType.BigDecimalType),
						new Field("proActAmt", DataType.BigDecimalType),
						new Field("proActQty", DataType.BigDecimalType)
				},
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });
		// The calculation runs once per inventory org and material key over that material's
		// structure lines.
		rsDataSetX = rsDataSetX
				.groupBy(new String[]{"invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId"})
				.reduceGroup(new CostRecoveryCalculateFunction(rsDataSetX.getRowMeta(), crParams));
		rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(), crParams.getDebugColValue(),
				"CostRecoveryCalculate-after:", inMsgHandler);

		// 计算转入帐期的金额和数量
		rsDataSetX = rsDataSetX.addFields(
				new Field[] { new Field("periodId", DataType.LongType) }, new Object[] { crParams.getPeriodId() });

		//存在转入确认过程需要循环替换
		boolean isContainsTransIn  = false ;
		// Transfers are processed only when TRANSDIRBILL is in the calc range and transfer rows
		// exist for this account and batch.
		if (crParams.getCalRange() != null && crParams.getCalRange().indexOf("TRANSDIRBILL") > -1) {

			DataSet transInDataSet = dataInputService.buildTransInDataSet(costaccountId, calOrgId, materialIdSet);

			if (!transInDataSet.isEmpty()) {

				isContainsTransIn  =true ;
				rsDataSetX = transInProcess(crParams, crParams.getCalcReportId(), calOrgId, subSession, i, rsDataSetX,
						transInDataSet, crParams.getDebugColName(), crParams.getDebugColValue(), inMsgHandler);
				// After transInProcess merges transfer rows, the transfer calculation runs per
				// period, inventory org and material key.
				rsDataSetX = rsDataSetX
						.groupBy(new String[] { "periodId", "invOrgId", "materialId", "materialVerId",
								"materialAuxPropId","calckeycolId"})
						.reduceGroup(new CostRecoveryCalculateForTransInFunction(rsDataSetX.getRowMeta(), crParams));

				rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, crParams.getDebugColName(),
						crParams.getDebugColValue(),
						String.format("index:%s@reportId:%s@calOrgId:%s@trans-xxxxx-final", i, crParams.getCalcReportId(), calOrgId),
						inMsgHandler);
			}
		}
		// Without transfers, the same four columns are added as zero so every result has the
		// calOrgUnionFields layout, and the transfer step runs with nothing transferred, so the
		// transfer columns carry the finished figures as they do for untransferred materials.
		if(!isContainsTransIn)
		{
			rsDataSetX = rsDataSetX.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType),
					new Field("transOutOrgId", DataType.LongType) ,  new Field("proTransInQty", DataType.BigDecimalType),
					new Field("proTransInAmt", DataType.BigDecimalType)},
					new Object[] { 0, 0L ,BigDecimal.ZERO , BigDecimal.ZERO});
			rsDataSetX = rsDataSetX
					.groupBy(new String[] { "periodId", "invOrgId", "materialId", "materialVerId",
							"materialAuxPropId","calckeycolId"})
					.reduceGroup(new CostRecoveryCalculateForTransInFunction(rsDataSetX.getRowMeta(), crParams));
		}

		// Tags every row with this account's calc org. The rows of all accounts are later unioned
		// and grouped by calc org.
		rsDataSetX = rsDataSetX.addFields(new Field[] { new Field("calOrgId", DataType.LongType) },
				new Object[] { calOrgId });
		// The result is written to a DataSetOutput, the session is committed, and the rows are
		// read back by id as a plain DataSet, so the caller can hold the results of several
		// accounts beyond this session.
		DataSetOutput resultSet = new DataSetOutput(rsDataSetX.getRowMeta());
		String resultId = resultSet.getId();
		rsDataSetX.output(resultSet);
		subSession.commit(2, TimeUnit.HOURS);
		DataSet rsDataSet = subSession.readDataSet(resultId);
		return rsDataSet;
	}

	/**
	 * 转入逻辑  金额和数量反写
	 *
	 * @param crParams
	 *            参数
	 * @param reportId
	 *            ID
	 * @param calOrgId
	 * @param session
	 *            会话
	 * @param index
	 *            INDEX
	 * @param rsDataSetX
	 *            单体结果DataSetX
	 * @param transInDataSet
	 *            转入
	 * @param debugColName
	 *            biz
	 * @param debugValue
	 *            biz
	 * @param inMsgHandler
	 * @return DataSetX
	 */
	@SuppressWarnings("unchecked")
	private DataSetX transInProcess(CostRecoveryParams crParams, Long reportId, Long calOrgId, JobSession session,
			int index, DataSetX rsDataSetX, DataSet transInDataSet, String debugColName, String debugValue,
			IInfoMsgHandler inMsgHandler) {
		// Three lookups are built from current-period transfers. invOrgRelationMap maps receiving
		// org plus material key to sending org and [qty, amt]. keyOutOrgIdValInInvMap maps sending
		// org plus material key to receiving org and the same pair. keyOutOrgIdValInInvOrgSetMap
		// holds only the receiving org set per sending key.
		Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<Long>> keyOutOrgIdValInInvOrgSetMap = Maps.newHashMapWithExpectedSize(16);

		// 获取需要用未还原结果进行还原的单体id	outPeriodId
		DataSet nowTransInDataSet = transInDataSet.copy().filter("outPeriodId="+crParams.getPeriodId());
		// 获取需要用前期结果进行还原的单体id
		DataSet preTransInDataSet = transInDataSet.copy().filter("outPeriodId<"+crParams.getPeriodId());

		// 本期转移单的计算
		for (Row row : nowTransInDataSet.copy()) {
			Long materialId = row.getLong("materialId");
			Long materialVerId = row.getLong("materialVerId");
			Long materialAuxPropId = row.getLong("materialAuxPropId");
			Long calckeycolId = row.getLong("calckeycolId");
			Long inInvOrgId = row.getLong("transInOrgId");
			Long outInvOrgId = row.getLong("transOutOrgId");
			// Keys join org and material key with "@". For example, receiving org 7, material 11,
			// version 0, aux 0 and key column 0 give "7@11@0@0@0".
			String inKey = inInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId + "@" + calckeycolId;
			String outKey = outInvOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId + "@" + calckeycolId;
			BigDecimal transInQty = row.getBigDecimal("transInQty");
			BigDecimal transInAmt = row.getBigDecimal("transInAmt");
			// The same two-slot array goes into both maps. A later row for the same org pair
			// replaces the earlier one rather than adding to it.
			BigDecimal[] bgs = new BigDecimal[2];
			bgs[0] = transInQty;
			bgs[1] = transInAmt;
			Map<Long, BigDecimal[]> inMap = invOrgRelationMap.computeIfAbsent(inKey, p -> Maps.newHashMapWithExpectedSize(16));
			inMap.put(outInvOrgId, bgs);
			Map<Long, BigDecimal[]> outMap = keyOutOrgIdValInInvMap.computeIfAbsent(outKey, p -> Maps.newHashMapWithExpectedSize(16));
			outMap.put(inInvOrgId, bgs);
			Set<Long> invOrgSet = keyOutOrgIdValInInvOrgSetMap.computeIfAbsent(outKey, p -> Sets.newHashSetWithExpectedSize(16));
			invOrgSet.add(inInvOrgId);

		}
		//outKey  转出逻辑    inKey 转入逻辑  inInvOrgId 转入组织    outInvOrgId 转出组织

		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-00000", inMsgHandler);
		}


		// 结构融合
		rsDataSetX = rsDataSetX.addFields(new Field[] { new Field("addPreQty", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO });
		// Grouped by material key without the inventory org, so the function can merge a
		// material's structure across the sending and receiving orgs listed in the set map.
		rsDataSetX = rsDataSetX
				.groupBy(new String[] { "materialId", "materialVerId", "materialAuxPropId","calckeycolId" })
				.reduceGroup(new CostRecoveryStructMergeFunction(rsDataSetX.getRowMeta(), keyOutOrgIdValInInvOrgSetMap, false));
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@trans-StructMerge", inMsgHandler);
		}

		// Flag columns filled by CostRecoveryFlagEquationFunction; false selects its transfer
		// mode, while pursInProcess passes true.
		rsDataSetX = rsDataSetX.addFields(new Field[] { new Field("isLeaf", DataType.IntegerType),
				new Field("isFlagEquation", DataType.IntegerType) }, new Object[] { 0, 0 });
		// 打标
		rsDataSetX = rsDataSetX
				.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId","calckeycolId" })
				.reduceGroup(new CostRecoveryFlagEquationFunction(rsDataSetX.getRowMeta(), false));
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-FlagEquation",
					inMsgHandler);
		}
		// trans
		rsDataSetX = rsDataSetX
				.groupBy(new String[] { "level", "treepath", "materialId",  "materialVerId", "materialAuxPropId","calckeycolId",
						"subMaterialId", "subMertialVerId", "subMerialAuxPropId","subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.reduceGroup(new CostRecoveryTransCalcFunction(rsDataSetX.getRowMeta(),
						invOrgRelationMap, false));
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-11111-pre",
					inMsgHandler);
		}
		// 转出数据集
		DataSetX transOutDataSetX = rsDataSetX.select(new String[] { "periodId", "invOrgId",
				"level", "treepath", "keytreepath","materialId",  "materialVerId", "materialAuxPropId","calckeycolId",
				"subMaterialId", "subMertialVerId", "subMerialAuxPropId","subCalckeycolId",
				"elementId", "subElementId", "isUnAbsorbd", "unitQty", "amountCoeff" });
		// transOutOrgId and the parent received figures start at zero and are filled by
		// CostRecoveryTransStructFunction.
		transOutDataSetX = transOutDataSetX.addFields(new Field[] { new Field("transOutOrgId", DataType.LongType),
				new Field("proTransInQty", DataType.BigDecimalType),
				new Field("proTransInAmt", DataType.BigDecimalType) }, new Object[] { 0L, BigDecimal.ZERO, BigDecimal.ZERO });

		// One group per material key, using the sending-key to receiving-org quantities map built
		// above.
		transOutDataSetX = transOutDataSetX
				.groupBy(new String[] { "materialId", "materialVerId", "materialAuxPropId","calckeycolId" })
				.reduceGroup(new CostRecoveryTransStructFunction(transOutDataSetX.getRowMeta(), keyOutOrgIdValInInvMap, false));
		if (StringUtils.isNotEmpty(debugValue)) {
			transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-22222",
					inMsgHandler);
		}

		transOutDataSetX = transOutDataSetX.addFields(
				new Field[] { new Field("transInQty", DataType.BigDecimalType),
						new Field("transInAmt", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		// Same function as the opening-balance step, but with the received parent quantity and
		// amount as input and transInQty/transInAmt as the target.
		Map<String,String> fieldKey = Maps.newHashMapWithExpectedSize(16);
		fieldKey.put("proQtyKey", "proTransInQty");
		fieldKey.put("proAmtKey", "proTransInAmt");
		fieldKey.put("unitQtyKey", "unitQty");
		fieldKey.put("unitAmountCoeffKey", "amountCoeff");
		fieldKey.put("saveQtyKey", "transInQty");
		fieldKey.put("saveAmtKey", "transInAmt");
		transOutDataSetX = transOutDataSetX
				.groupBy(new String[] { "invOrgId", "transOutOrgId", "materialId", "materialVerId", "materialAuxPropId","calckeycolId" })
				.reduceGroup(new CostRecoveryProMatAmtProcessFunction(transOutDataSetX.getRowMeta(), crParams, fieldKey));
		if (StringUtils.isNotEmpty(debugValue)) {
			transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-33333",
					inMsgHandler);
		}

		// 本期以前转移单的计算
		Set<Long> outMatIdSet = Sets.newHashSetWithExpectedSize(16);
		Set<Long> outPerIdSet = Sets.newHashSetWithExpectedSize(16);
		Set<Long> outInvOrgIdSet = Sets.newHashSetWithExpectedSize(16);
		for (Row row : preTransInDataSet.copy()) {
			outMatIdSet.add(row.getLong("materialId"));
			outInvOrgIdSet.add(row.getLong("transOutOrgId"));
			outPerIdSet.add(row.getLong("getHalfHidePeriodId"));
			// Logged inside the loop, so the growing set is written once per earlier transfer row.
			logger.info("分布调入存在往期的物料：" + outMatIdSet.toString());
		}

		QFilter preHalfprdhideFilter = new QFilter("storageorgunit.id", "in", outInvOrgIdSet);
		preHalfprdhideFilter.and("period.id", "in", outPerIdSet);
		preHalfprdhideFilter.and("material.id", "in", outMatIdSet);

		// Reads the saved structure lines in the same column names as the current pipeline, with
		// qty as unitQty, so they can run through the same ProMatAmtProcess step.
		DataSet preHalfprdhideDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "halfprdhide",
				"sca_halfprdhide",
				"storageorgunit.id as invOrgId,entryentity.level as level,entryentity.treepath as treepath,entryentity.keytreepath as keytreepath,period.id as periodId"
						+ ",material.id as materialId,materialversion.id as materialVerId,auxprop.id as materialAuxPropId,calckeycol.id as calckeycolId,entryentity.submaterial.id as subMaterialId"
						+ ",entryentity.submaterialversion.id as subMertialVerId,entryentity.submaterialauxprop.id as subMerialAuxPropId,entryentity.subcalckeycol.id as subCalckeycolId"
						+ ",entryentity.element.id as elementId,entryentity.subelement.id as subElementId,entryentity.isunabsorb as isUnAbsorbd"
						+ ",entryentity.qty as unitQty,entryentity.amountcoeff as amountCoeff",
				preHalfprdhideFilter.toArray(), null);

		// Inner join on sending org, material key and structure period. The select relabels each
		// line to the receiving org and the transfer period, and brings the transferred quantity
		// and amount in as the parent figures.
		DataSet preTransOutDataSet = preHalfprdhideDataSet.join(preTransInDataSet)
				.on("invOrgId", "transOutOrgId")
				.on("materialId", "materialId")
				.on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId")
				.on("calckeycolId", "calckeycolId")
				.on("periodId", "getHalfHidePeriodId")
				.select(new String[] { "level", "treepath", "keytreepath",   "materialId", "materialVerId",
								"materialAuxPropId","calckeycolId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId","subCalckeycolId",
								"elementId", "subElementId", "isUnAbsorbd", "unitQty", "amountCoeff" },
						new String[] { "outPeriodId periodId", "transInOrgId invOrgId", "transOutOrgId", "transInQty proTransInQty", "transInAmt proTransInAmt"})
				.finish();

		if (StringUtils.isNotEmpty(debugValue)) {
			DataSetXLogUtil.logDataSet(preTransOutDataSet, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutData",
					inMsgHandler);
		}

		DataSetX preTransOutDataSetX = session.fromInput(new DataSetInput(preTransOutDataSet));

		preTransOutDataSetX = preTransOutDataSetX
				.addFields(new Field[] { new Field("transInQty", DataType.BigDecimalType),
						new Field("transInAmt", DataType.BigDecimalType) }, new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		// The same fieldKey mapping as the current-period transfers, so both sets end up with
		// transInQty/transInAmt.
		preTransOutDataSetX = preTransOutDataSetX
				.groupBy(new String[] { "invOrgId", "transOutOrgId",  "materialId", "materialVerId", "materialAuxPropId","calckeycolId" })
				.reduceGroup(new CostRecoveryProMatAmtProcessFunction(preTransOutDataSetX.getRowMeta(), crParams, fieldKey));

		if (StringUtils.isNotEmpty(debugValue)) {
			preTransOutDataSetX = DataSetXLogUtil.logDataSetX(preTransOutDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutDataSetX",
					inMsgHandler);
		}

		// Current-period and earlier-period transfer lines are handled together from here on.
		transOutDataSetX = DataSetXHelper.union(transOutDataSetX, preTransOutDataSetX);

		if (StringUtils.isNotEmpty(debugValue)) {
			transOutDataSetX = DataSetXLogUtil.logDataSetX(transOutDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-preTransOutDataSetX-merge",
					inMsgHandler);
		}

		// 获取转入需要在主流程推进的数据集
		DataSetX transInQtyAmtForProDsx = transOutDataSetX
				.groupBy(new String[] { "periodId", "invOrgId", "transOutOrgId", "materialId",  "materialVerId", "materialAuxPropId","calckeycolId" })
				.max("proTransInQty").max("proTransInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			transInQtyAmtForProDsx = DataSetXLogUtil.logDataSetX(transInQtyAmtForProDsx, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-44444",
					inMsgHandler);
		}

		// 父项转入处理
		DataSetX sumGroupByTransInQtyDataSetX = transInQtyAmtForProDsx
				.groupBy(new String[] { "invOrgId",  "materialId",  "materialVerId", "materialAuxPropId","calckeycolId", })
				.sum("proTransInQty").sum("proTransInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			sumGroupByTransInQtyDataSetX = DataSetXLogUtil.logDataSetX(sumGroupByTransInQtyDataSetX, debugColName,
					debugValue, "index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-55555",
					inMsgHandler);
		}
		// 子项转出处理
		DataSetX sumTransOutDataSetX = transOutDataSetX
				.groupBy(new String[] { "invOrgId", "level", "treepath", "keytreepath",  "materialId", "materialVerId","materialAuxPropId","calckeycolId",
						"subMaterialId", "subMertialVerId","subMerialAuxPropId","subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("transInQty").sum("transInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			sumTransOutDataSetX = DataSetXLogUtil.logDataSetX(sumTransOutDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-66666",
					inMsgHandler);
		}


		// 还原前追加待回写的数据
		DataSetX cacheProQtyDataSetX = rsDataSetX
				.groupBy(new String[] { "invOrgId",  "materialId", "materialVerId", "materialAuxPropId","calckeycolId" })
				.max("preProQty").max("proQty");

		// Transferred child lines are merged into the main rows so they are summed with them by
		// structure line.
		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, sumTransOutDataSetX);
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-77777",
					inMsgHandler);
		}


		// Columns that are neither in the key nor summed, including periodId and the zero working
		// fields, are dropped here and added back below.
		rsDataSetX = rsDataSetX.groupBy(new String[] { "invOrgId", "level", "treepath", "keytreepath", "materialId", "materialVerId", "materialAuxPropId","calckeycolId",
				"subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("preQty").sum("preAmount").sum("finQty").sum("finAmount").sum("transInQty").sum("transInAmt")
				.sum("actQtyForFinish").sum("actAmountForFinish").sum("actQtyForTrans").sum("actAmountForTrans")
				.sum("actQtyForPurs").sum("actAmountForPurs");



		// Left join restores the per-material quantities cached before the union.
		rsDataSetX = rsDataSetX
				.leftJoin(cacheProQtyDataSetX)
				.on("invOrgId", "invOrgId")
				.on("materialId", "materialId")
				.on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId")
				.on("calckeycolId", "calckeycolId")
				.select(rsDataSetX.getRowMeta().getFieldNames(), new String[] {"preProQty", "proQty"});


		// 关联推进父项转入还原数量并更新原
		rsDataSetX = rsDataSetX.leftJoin(sumGroupByTransInQtyDataSetX)
				.on("invOrgId", "invOrgId")
				.on("materialId", "materialId")
				.on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId")
				.on("calckeycolId", "calckeycolId")
				.select(rsDataSetX.getRowMeta().getFieldNames(), new String[] { "proTransInQty", "proTransInAmt" });

		// Main rows are tagged subEntryType 0 with no sending org, and get back the periodId
		// dropped by the grouping. Transfer detail rows are tagged 1.
		rsDataSetX = rsDataSetX.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType),
				new Field("transOutOrgId", DataType.LongType), new Field("periodId", DataType.LongType) },
				new Object[] { 0, 0L, crParams.getPeriodId() });
		transOutDataSetX = transOutDataSetX
				.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType) }, new Object[] { 1 });

		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, transOutDataSetX);

		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-88888",
					inMsgHandler);
		}

		// Per-pair parent received totals are tagged 11 and kept as their own rows;
		// costRecPurAndSave keeps every row with a type above 0 out of purchase processing.
		transInQtyAmtForProDsx = transInQtyAmtForProDsx
				.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType) }, new Object[] { 11 });
		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, transInQtyAmtForProDsx);

		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@calOrgId:" + calOrgId + "@trans-99999",
					inMsgHandler);
		}

		// 基础的数据处理
		rsDataSetX = rsDataSetX.addFields(new Field[] { new Field("addPreQty", DataType.BigDecimalType),
				new Field("unitQty", DataType.BigDecimalType), new Field("amountCoeff", DataType.BigDecimalType),
				new Field("proActAmt", DataType.BigDecimalType), new Field("proActQty", DataType.BigDecimalType)},
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });

		return rsDataSetX;
	}



	/**
	 * 采购入库， 包装  step 2
	 *
	 * @param crParams crParams
	 * @param reportId reportId
	 * @param session session
	 * @param index    index
	 * @param rsDataSetX rsDataSetX
	 * @param purInDataSet purInDataSet
	 * @param keyInvOrgIdValCalOrgIdMap keyInvOrgIdValCalOrgIdMap
	 * @param debugColName debugColName
	 * @param debugValue debugValue
	 * @param inMsgHandler inMsgHandler
	 * @return rsDataSetX
	 */
	private DataSetX pursInProcess(CostRecoveryParams crParams, Long reportId, JobSession session, int index,
			DataSetX rsDataSetX, DataSet purInDataSet, Map<Long, Long> keyInvOrgIdValCalOrgIdMap, String debugColName,
			String debugValue, IInfoMsgHandler inMsgHandler) {
		// Cross-org purchase step. Receipt rows give, per receiving calc org and selling calc org,
		// the purchased quantity and amount. Main rows are regrouped per calc org, merged and
		// traced back through the seller's structure, and the resulting lines are attributed to
		// the buyer.
		long start = System.currentTimeMillis();
		logger.info(reportId + "@" + index + "@" + ":****跨组织采购  step1 -> start****");
		Map<String, Map<Long, BigDecimal[]>> invOrgRelationMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Map<Long, BigDecimal[]>> calOrgRelationMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Set<Long>> keyOutCalOrgIdValInCalOrgMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, Map<Long, BigDecimal[]>> keyOutCalOrgIdValInCalOrgQtyAmtMap = Maps.newHashMapWithExpectedSize(16);
		for (Row row : purInDataSet.copy()) {
			Long materialId = row.getLong("materialId");
			Long materialVerId = row.getLong("materialVerId");
			Long materialAuxPropId = row.getLong("materialAuxPropId");
			Long calckeycolId = row.getLong("calckeycolId");

			Long inInvOrgId = row.getLong("invOrgId");
			// The selling calc org comes from the receipt row, and the receiving calc org is
			// looked up from the receiving inventory org through the map built in setOrgParam.
			Long outCalOrgId = row.getLong("salesCalOrgId");
			// An inventory org missing from the map gives a null receiving calc org, which then
			// appears in the keys as "null".
			Long inCalOrgId = keyInvOrgIdValCalOrgIdMap.get(inInvOrgId);
			// For example, material 11 with version 0, aux 0 and key column 0 gives "11@0@0@0";
			// inKey, outKey and calOrgInKey prefix it with an org id and "@".
			String materialKey    = materialId+"@"+materialVerId+"@"+materialAuxPropId+"@"+calckeycolId;

			String inKey = inInvOrgId + "@" + materialKey;
			String outKey = outCalOrgId + "@" + materialKey;
			String calOrgInKey = inCalOrgId + "@" + materialKey;

			BigDecimal pursInQty = row.getBigDecimal("pursInQty");
			BigDecimal pursInAmt = row.getBigDecimal("pursInAmt");
			BigDecimal[] bgs = new BigDecimal[2];
			bgs[0] = pursInQty;
			bgs[1] = pursInAmt;
			Map<Long, BigDecimal[]> inMap = invOrgRelationMap.computeIfAbsent(inKey, p -> Maps.newHashMapWithExpectedSize(16));
			inMap.put(outCalOrgId, bgs);
			Map<Long, BigDecimal[]> calOrgInMap = calOrgRelationMap.computeIfAbsent(calOrgInKey, p -> Maps.newHashMapWithExpectedSize(16));
			// Used by the trans calculation: per receiving calc org and material key, the
			// purchased pair for each selling calc org. Rows for the same pair overwrite each
			// other here.
			calOrgInMap.put(outCalOrgId, bgs);

			Map<Long, BigDecimal[]> outMap = keyOutOrgIdValInInvMap.computeIfAbsent(outKey, p -> Maps.newHashMapWithExpectedSize(16));
			outMap.put(inInvOrgId, bgs);

			// Per selling org and material key, the set of buying calc orgs, used by the struct
			// merge.
			Set<Long> inCalOrgSet = keyOutCalOrgIdValInCalOrgMap.computeIfAbsent(outKey, p -> Sets.newHashSetWithExpectedSize(16));
			inCalOrgSet.add(inCalOrgId);

			Map<Long, BigDecimal[]> outQtyAmtMap = keyOutCalOrgIdValInCalOrgQtyAmtMap.computeIfAbsent(outKey, p -> Maps.newHashMapWithExpectedSize(16));
			// Unlike the map above, this one accumulates: two receipts for the same pair with
			// quantities 3 and 5 give 8. The fresh array starts with null slots, which are passed
			// through getBigDecimalOrZero before each add.
			BigDecimal[] tmpBgs = outQtyAmtMap.computeIfAbsent(inCalOrgId, p -> new BigDecimal[2]);
			tmpBgs[0] = BigDecimalUtils.getBigDecimalOrZero(tmpBgs[0]).add(pursInQty);
			tmpBgs[1] = BigDecimalUtils.getBigDecimalOrZero(tmpBgs[1]).add(pursInAmt);
			outQtyAmtMap.put(inCalOrgId, tmpBgs);
		}

		DataSetX calOrgIdRsDsx = rsDataSetX;

		// Parent quantities repeat on each structure row, so max per inventory org first, then sum
		// over the inventory orgs of a calc org. For example, org A with preProQty 10 on three
		// rows and org B with 4 give 14.
		DataSetX  proQtyRsDsx= calOrgIdRsDsx
				.groupBy(new String[] { "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId","calckeycolId" })
				.max("preProQty").max("proQty").max("proTransInQty").max("proTransInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			proQtyRsDsx = DataSetXLogUtil.logDataSetX(proQtyRsDsx, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-aaaaa", inMsgHandler);
		}

		proQtyRsDsx = proQtyRsDsx
				.groupBy(new String[] { "calOrgId",  "materialId", "materialVerId", "materialAuxPropId","calckeycolId" })
				.sum("preProQty").sum("proQty").sum("proTransInQty").sum("proTransInAmt");

		if (StringUtils.isNotEmpty(debugValue)) {
			proQtyRsDsx = DataSetXLogUtil.logDataSetX(proQtyRsDsx, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-aaaaa-1", inMsgHandler);
		}

		// Structure lines are summed per calc org, dropping the inventory org.
		calOrgIdRsDsx = calOrgIdRsDsx
				.groupBy(new String[] { "calOrgId", "level", "treepath", "keytreepath",  "materialId", "materialVerId", "materialAuxPropId","calckeycolId",
						"subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("preQty").sum("preAmount").sum("finQty").sum("finAmount").sum("transInQty").sum("transInAmt")
				.sum("actQtyForFinish").sum("actAmountForFinish").sum("actQtyForTrans").sum("actAmountForTrans")
				.sum("actQtyForPurs").sum("actAmountForPurs");
		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-bbbbb-0", inMsgHandler);
		}
		// Inner join: only calc-org lines whose material has a quantity row continue.
		calOrgIdRsDsx = calOrgIdRsDsx.join(proQtyRsDsx)
				.on("calOrgId","calOrgId")
				.on("materialId", "materialId")
				.on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId")
				.on("calckeycolId", "calckeycolId")
				.select(calOrgIdRsDsx.getRowMeta().getFieldNames(), new String[] {"preProQty", "proQty", "proTransInQty", "proTransInAmt"});
		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-bbbbb-1", inMsgHandler);
		}
		// Working columns the following reduce functions fill, all starting at zero.
		calOrgIdRsDsx = calOrgIdRsDsx.addFields(
				new Field[] { new Field("addPreQty", DataType.BigDecimalType),
						new Field("unitQty", DataType.BigDecimalType),
						new Field("amountCoeff", DataType.BigDecimalType),
						new Field("proActAmt", DataType.BigDecimalType),
						new Field("proActQty", DataType.BigDecimalType)
				},
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });



		// 计算受托方数据 CostRecoveryCalculateForTransSum
		calOrgIdRsDsx = calOrgIdRsDsx
				.groupBy(new String[] {"calOrgId", "materialId",  "materialVerId","materialAuxPropId","calckeycolId"})
				.reduceGroup(new CostRecoveryCalculateForTransSumFunction(calOrgIdRsDsx.getRowMeta(), crParams));
		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-ccccc-CalculateForTransSum",
					inMsgHandler);
		}
		// 结构
		calOrgIdRsDsx = calOrgIdRsDsx
				.groupBy(new String[] { "materialId", "materialVerId","materialAuxPropId","calckeycolId"})
				.reduceGroup(new CostRecoveryStructMergeFunction(calOrgIdRsDsx.getRowMeta(), keyOutCalOrgIdValInCalOrgMap, true));

		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-ccccc-StructMerge", inMsgHandler);
		}
		// isFlagEquation starts at 1 here, while the transfer path starts it at 0.
		calOrgIdRsDsx = calOrgIdRsDsx.addFields(new Field[] { new Field("isLeaf", DataType.IntegerType),
				new Field("isFlagEquation", DataType.IntegerType) }, new Object[] { 0, 1 });
		// 打标
		calOrgIdRsDsx = calOrgIdRsDsx
				.groupBy(new String[] { "calOrgId", "materialId",  "materialVerId", "materialAuxPropId","calckeycolId" })
				.reduceGroup(new CostRecoveryFlagEquationFunction(calOrgIdRsDsx.getRowMeta(), true));
		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-ccccc-FlagEquation", inMsgHandler);
		}

		// trans
		calOrgIdRsDsx = calOrgIdRsDsx
				.groupBy(new String[] { "level", "treepath","keytreepath", "materialId", "materialVerId",
						"materialAuxPropId", "calckeycolId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "elementId",
						"subElementId", "isUnAbsorbd" })
				.reduceGroup(new CostRecoveryTransCalcFunction(calOrgIdRsDsx.getRowMeta(), calOrgRelationMap, true));
		if (StringUtils.isNotEmpty(debugValue)) {
			calOrgIdRsDsx = DataSetXLogUtil.logDataSetX(calOrgIdRsDsx, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-ddddd-pre", inMsgHandler);
		}

		// 转出数据集
		DataSetX salesOutDataSetX = calOrgIdRsDsx.select(new String[] { "calOrgId", "level", "treepath", "keytreepath", "materialId", "materialVerId", "materialAuxPropId","calckeycolId",
				"subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd", "unitQty", "amountCoeff" });

		salesOutDataSetX = salesOutDataSetX.addFields(new Field[] { new Field("salesCalOrgId", DataType.LongType  ),
				new Field("proPursInQty", DataType.BigDecimalType), new Field("proPursInAmt", DataType.BigDecimalType) }, new Object[] { 0L, BigDecimal.ZERO, BigDecimal.ZERO });

		// Uses the summed seller-to-buyer quantities map, so several receipts between the same
		// calc org pair count as one total.
		salesOutDataSetX = salesOutDataSetX
				.groupBy(new String[] { "materialId", "materialVerId","materialAuxPropId","calckeycolId" })
				.reduceGroup(new CostRecoveryTransStructFunction(salesOutDataSetX.getRowMeta(), keyOutCalOrgIdValInCalOrgQtyAmtMap, true));

		if (StringUtils.isNotEmpty(debugValue)) {
			salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-eeeee-pre", inMsgHandler);
		}

		// 获取采购入库数据并与子项转出做关联处理
		DataSetX pursDataSetX = session.fromInput(new DataSetInput(purInDataSet));
		if (StringUtils.isNotEmpty(debugValue)) {
			pursDataSetX = DataSetXLogUtil.logDataSetX(pursDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-eeeee-pre-2", inMsgHandler);
		}
		// Inner join with the receipts on selling org and material key. The buyer's calc and
		// inventory org replace the row's org, and the purchased quantity and amount become the
		// parent figures.
		salesOutDataSetX = salesOutDataSetX.join(pursDataSetX)
				.on("salesCalOrgId", "salesCalOrgId")
				.on("materialId", "materialId")
				.on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId")
				.on("calckeycolId", "calckeycolId")
				.select(new String[] { "level", "treepath", "keytreepath", "materialId", "materialVerId",
						"materialAuxPropId","calckeycolId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd",
						"unitQty", "amountCoeff" }, new String[] { "calOrgId", "invOrgId", "salesCalOrgId", "pursInQty proPursInQty", "pursInAmt proPursInAmt" });
		if (StringUtils.isNotEmpty(debugValue)) {
			salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-eeeee-final", inMsgHandler);
		}

		salesOutDataSetX = salesOutDataSetX
				.addFields(
						new Field[] { new Field("pursInQty", DataType.BigDecimalType),
								new Field("pursInAmt", DataType.BigDecimalType) },
						new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });
		// Parent figures are the purchased quantity and amount, and results go to
		// pursInQty/pursInAmt.
		Map<String,String> fieldKey = Maps.newHashMapWithExpectedSize(16);
		fieldKey.put("proQtyKey", "proPursInQty");
		fieldKey.put("proAmtKey", "proPursInAmt");
		fieldKey.put("unitQtyKey", "unitQty");
		fieldKey.put("unitAmountCoeffKey", "amountCoeff");
		fieldKey.put("saveQtyKey", "pursInQty");
		fieldKey.put("saveAmtKey", "pursInAmt");
		salesOutDataSetX = salesOutDataSetX
				.groupBy(new String[] { "calOrgId", "invOrgId", "salesCalOrgId", "materialId", "materialVerId", "materialAuxPropId","calckeycolId" })
				.reduceGroup(new CostRecoveryProMatAmtProcessFunction(salesOutDataSetX.getRowMeta(), crParams, fieldKey));
		if (StringUtils.isNotEmpty(debugValue)) {
			salesOutDataSetX = DataSetXLogUtil.logDataSetX(salesOutDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-fffff", inMsgHandler);
		}


		// The parent purchase figures repeat on each line, so max keeps one value per buyer,
		// seller and material key.
		DataSetX pursInQtyAmtForProDsx = salesOutDataSetX
				.groupBy(new String[] { "calOrgId", "invOrgId", "salesCalOrgId", "materialId",  "materialVerId", "materialAuxPropId","calckeycolId" })
				.max("proPursInQty").max("proPursInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			pursInQtyAmtForProDsx = DataSetXLogUtil.logDataSetX(pursInQtyAmtForProDsx, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-ggggg", inMsgHandler);
		}

		// 父项转入处理
		DataSetX sumGroupByPursInQtyDataSetX = pursInQtyAmtForProDsx
				.groupBy(new String[] { "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId","calckeycolId" })
				.sum("proPursInQty").sum("proPursInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			sumGroupByPursInQtyDataSetX = DataSetXLogUtil.logDataSetX(sumGroupByPursInQtyDataSetX, debugColName,
					debugValue, "index:" + index + "@reportId:" + reportId + "@purins-hhhhh", inMsgHandler);
		}

		// 子项转出处理
		DataSetX sumSalesOutDataSetX = salesOutDataSetX
				.groupBy(new String[] { "calOrgId", "invOrgId", "level", "treepath","keytreepath", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId",
						"subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("pursInQty").sum("pursInAmt");
		if (StringUtils.isNotEmpty(debugValue)) {
			sumSalesOutDataSetX = DataSetXLogUtil.logDataSetX(sumSalesOutDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-iiiii", inMsgHandler);
		}


		// 增加还原后字段
		rsDataSetX = rsDataSetX.addFields(
				new Field[] { new Field("pursInQty", DataType.BigDecimalType),
						new Field("pursInAmt", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });

		// 还原前追加待回写的数据
		DataSetX cacheProQtyDataSetX = rsDataSetX
				.groupBy(new String[] { "calOrgId", "invOrgId", "materialId",  "materialVerId", "materialAuxPropId","calckeycolId" })
				.max("preProQty").max("proQty").max("proTransInQty");
		// Purchased child lines are merged into the buyer's main rows so they are summed by
		// structure line.
		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, sumSalesOutDataSetX);
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-jjjjj", inMsgHandler);
		}


		rsDataSetX = rsDataSetX
				.groupBy(new String[] { "calOrgId", "invOrgId", "level", "treepath", "keytreepath", "materialId", "materialVerId", "materialAuxPropId","calckeycolId",
						"subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId", "isUnAbsorbd" })
				.sum("preQty").sum("preAmount").sum("finQty").sum("finAmount").sum("transInQty").sum("transInAmt")
				.sum("pursInQty").sum("pursInAmt").sum("actQtyForFinish").sum("actAmountForFinish").sum("actQtyForTrans")
				.sum("actAmountForTrans").sum("actQtyForPurs").sum("actAmountForPurs");


		// Left join restores the cached per-material quantities onto every summed row.
		rsDataSetX = rsDataSetX
				.leftJoin(cacheProQtyDataSetX)
				.on("calOrgId", "calOrgId")
				.on("invOrgId", "invOrgId")
				.on("materialId", "materialId")
				.on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId")
				.on("calckeycolId", "calckeycolId")
				.select(rsDataSetX.getRowMeta().getFieldNames(), new String[] {"preProQty", "proQty", "proTransInQty"});

		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-kkkkk", inMsgHandler);
		}

		// 关联推进父项转入还原数量并更新原
		rsDataSetX = rsDataSetX.leftJoin(sumGroupByPursInQtyDataSetX)
				.on("calOrgId", "calOrgId")
				.on("invOrgId", "invOrgId")
				.on("materialId", "materialId")
				.on("materialVerId", "materialVerId")
				.on("materialAuxPropId", "materialAuxPropId")
				.on("calckeycolId", "calckeycolId")
				.select(rsDataSetX.getRowMeta().getFieldNames(), new String[] { "proPursInQty", "proPursInAmt" });

		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-lllll", inMsgHandler);
		}
		// Main rows are tagged subEntryType 0 with no selling org; purchased detail lines are
		// tagged 2 below and parent purchase totals 22.
		rsDataSetX = rsDataSetX
				.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType) },
						new Object[] { 0 });
		rsDataSetX = rsDataSetX
				.addFields(new Field[] { new Field("salesCalOrgId",DataType.LongType) },
						new Object[] { 0L });
		salesOutDataSetX = salesOutDataSetX
				.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType) }, new Object[] { 2 });


		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, salesOutDataSetX);
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-mmmmm", inMsgHandler);
		}

		pursInQtyAmtForProDsx = pursInQtyAmtForProDsx
				.addFields(new Field[] { new Field("subEntryType", DataType.IntegerType) }, new Object[] { 22 });
		rsDataSetX = DataSetXHelper.unionIfRowDiff(rsDataSetX, pursInQtyAmtForProDsx);
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-nnnnn", inMsgHandler);
		}

		// 基础的数据处理
		rsDataSetX = rsDataSetX.addFields(new Field[] { new Field("addPreQty", DataType.BigDecimalType),
				new Field("unitQty", DataType.BigDecimalType), new Field("amountCoeff", DataType.BigDecimalType),
				new Field("proActAmt", DataType.BigDecimalType), new Field("proActQty", DataType.BigDecimalType)},
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO });


		// Final purchase calculation, once per calc org, inventory org and material key.
		rsDataSetX = rsDataSetX.groupBy(new String[] { "calOrgId", "invOrgId", "materialId", "materialVerId", "materialAuxPropId" ,"calckeycolId"})
				.reduceGroup(new CostRecoveryCalculateForPursFunction(rsDataSetX.getRowMeta(), crParams));
		if (StringUtils.isNotEmpty(debugValue)) {
			rsDataSetX = DataSetXLogUtil.logDataSetX(rsDataSetX, debugColName, debugValue,
					"index:" + index + "@reportId:" + reportId + "@purins-xxxxx", inMsgHandler);
		}
		// Logs the elapsed milliseconds of the purchase step.
		logger.info(reportId + "@" + index + "@" + ":****跨组织采购  step1 -> end****" + (System.currentTimeMillis() - start));
		return rsDataSetX;
	}

	private void buildMatNotRecMap(CostRecoveryParams crParams, DynamicObject[] costaccountColl,
			Map<String, Set<Long>> unRecoveryMaterialIdMap, Map<String, Set<String>> unRecoverySubMaterialIdParternMap,
			Map<String, Set<String>> matQueryLastMap) {
		Map<String, Set<Long>> unRecoverySubMaterialIdMap =  Maps.newHashMapWithExpectedSize(16) ;
		Map<String, Set<Long>> matIdQueryLastMap =  Maps.newHashMapWithExpectedSize(16) ;
		// Fills the not-recovered parent map directly, plus the two id maps converted below.
		CostRecoveryHelper.setUnRecoveryOrgMaterialIdSetting(logger, crParams ,crParams.getCalcReportId(), costaccountColl, unRecoveryMaterialIdMap, unRecoverySubMaterialIdMap, matIdQueryLastMap);
		for(Map.Entry<String, Set<Long>> entry : unRecoverySubMaterialIdMap.entrySet())		{
			Set<String> unReducSubMaterialStrs = new HashSet<>(entry.getValue().size());
			for(Long materialId : entry.getValue())
			{
				unReducSubMaterialStrs.add(String.format("@%s@", materialId));
			}
			unRecoverySubMaterialIdParternMap.put(entry.getKey(), unReducSubMaterialStrs) ;
		}

		for(Map.Entry<String, Set<Long>> entry : matIdQueryLastMap.entrySet())		{
			Set<String> unReducSubMaterialStrs = new HashSet<>(entry.getValue().size());
			for(Long materialId : entry.getValue())
			{
				unReducSubMaterialStrs.add(String.format("%s-", materialId));
			}
			matQueryLastMap.put(entry.getKey(), unReducSubMaterialStrs) ;
		}
	}



	/**
	 * 获取低阶码层级数据
	 */
	private List<Set<String>> getMatLvlList(CostRecoveryParams crParams, CostRecDataInputService dataInputService, List<List<String>> nestMatGroupsIds) {

		// Opens a task entry for the level lookup; it is closed with status "3" plus a message
		// when no levels are found, and "4" otherwise.
		String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.GETMATLOWLEVEL.getValue());
		int seq =  FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),FactCostReductCalcCheck.GETMATLOWLEVEL,curItem, "2", null);
		Set<String> nestMatTreePaths = new HashSet<>(10) ;
		// The service fills nestMatGroupsIds and nestMatTreePaths as side effects besides
		// returning the level sets.
		List<Set<String>> matList =  dataInputService.getMatLvlList(nestMatGroupsIds,nestMatTreePaths);
		if (matList != null){
			// 剔除空集合的情况
			List<Set<String>> removeList = Lists.newArrayList();
			for (Set<String> set : matList)
			{
				if (set.isEmpty())
				{
					removeList.add(set);
				}
			}
			matList.removeAll(removeList);
		}
		// Progress 10 is set whether or not levels were found.
		FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(),10, "2");
		if(CollectionUtils.isEmpty(matList))
		{
			String errorMsg = ResManager.loadKDString("未获取到低阶码层级数据。", "CostRecoveryV2Service_5", "macc-sca-algox", new Object[0]);
			FactCostReductTaskHelper.upateTaskRecordEntryWithMsg(crParams.getTaskRecordId(), FactCostReductCalcCheck.GETMATLOWLEVEL, seq,errorMsg,0L,"3");
		}else{
			// The tip lists nest paths and groups, and is null when there are no nest paths.
			String tipStr=getNestGroupTip(nestMatTreePaths, nestMatGroupsIds);
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(),FactCostReductCalcCheck.GETMATLOWLEVEL, seq, "4", tipStr);
		}
		return matList;
	}

	private String getNestGroupTip(Set<String> nestMatTreePaths, List<List<String>> nestMatGroupsIds)
	{
		// No nest paths means no tip, even if nest groups exist.
		if(CadEmptyUtils.isEmpty(nestMatTreePaths))
		{
			return null ;
		}
		StringBuilder nestGroupTip = new StringBuilder();
		nestGroupTip.append(ResManager.loadKDString("嵌套路径Num：", "CostRecoveryV2Service_7", "macc-sca-algox", new Object[0])) ;
		nestGroupTip.append("\n");
		for(String path : nestMatTreePaths)
		{
			nestGroupTip.append(path).append('\n') ;
		}
		if(CadEmptyUtils.isEmpty(nestMatGroupsIds))
		{
			return nestGroupTip.toString() ;
		}

		// Material ids from all groups are gathered so that their numbers can be fetched in one
		// query.
		Set<Long> materialIdSet = Sets.newHashSetWithExpectedSize(10) ;
		for(List<String> nestGroup : nestMatGroupsIds)
		{
			for(String matKey : nestGroup)
			{
				materialIdSet.add(Long.parseLong(matKey.split("-")[0])) ;
			}
		}
		// 获取嵌套组物料的物料编码
		Map<Long, String> curCalMatNumbers = getMateralMap(materialIdSet);

		nestGroupTip.append(ResManager.loadKDString("嵌套组：", "CostRecoveryV2Service_8", "macc-sca-algox", new Object[0])) ;
		nestGroupTip.append("\n");
		for(List<String> nestGroup : nestMatGroupsIds)
		{
			int i =0 ;
			nestGroupTip.append("[") ;
			for(String matKey : nestGroup)
			{
				// Group keys must have the form "materialId-keycolId"; a key without "-" makes
				// cols[1] throw.
				String[] cols = matKey.split("-") ;
				Long matId = Long.parseLong(cols[0]) ;
				Long keycolId = Long.parseLong(cols[1]) ;
				if(i!=0)  nestGroupTip.append(",") ;
				nestGroupTip.append(curCalMatNumbers.get(matId)==null? matId : curCalMatNumbers.get(matId)    );
				// The key-column id is appended after "-" only when CadEmptyUtils does not treat
				// it as empty.
				if(!CadEmptyUtils.isEmpty(keycolId))
				{
					nestGroupTip.append("-").append(keycolId) ;
				}
				i++;
			}
			nestGroupTip.append("]\n") ;
		}
		return nestGroupTip.toString();
	}

	/**
	 * 使用期初结构时，先生成半成品虚拟结构
	 * @param crParams
	 */
	private void reCalcReductParam(CostRecoveryParams crParams) {
		// Runs only when opening structures are used, building half-product structures through
		// BopHalfprdStructureEngineV2 before any level reads them.
		if (!crParams.isUsePreConstr()){
			return;
		}
		String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.RECALCREDUCTPARAM.getValue());
		// The entry type here is the COSTREDUCT value from FactCostReductItemEnum, while the item
		// name comes from RECALCREDUCTPARAM.
		int seq =  FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductItemEnum.COSTREDUCT.getValue(),
				curItem,
				"2", null);
		BopHalfprdStructureEngineV2 bopHalfprdStructureEngine = new BopHalfprdStructureEngineV2();
		bopHalfprdStructureEngine.genBopHalfprdStructure(crParams);

		FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(),1, "2");
		FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductItemEnum.COSTREDUCT.getValue(),seq,"4");
	}

	/**
	 * 清理之前结果
	 */
	private void clearData(CostRecoveryParams crParams,Set<String> materialIds) {
		// With no material set it clears everything in scope and reports the clearing as two task
		// entries. With a set it clears only those material keys and opens no task entries;
		// costRecCalc uses this form for the nest pass.
		String curItem = null;
		int seq = 0 ;
		if(CadEmptyUtils.isEmpty(materialIds))
		{
			curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CLEARPREDATA.getValue());
			 seq =  FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
					FactCostReductCalcCheck.CLEARPREDATA,
					curItem,
					"2", null);
		}

		// Number of ids per delete call, default 200.
		int batchSize = CadBgParamUtils.getCadParamForInt("costRecDelBatchSize", 200);

		// Next-period structure rows are matched by calc org, cost account, prdorg and the next
		// period id.
		QFilter clearFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
		clearFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
		if (crParams.getManuOrgId() != 0L) {
			clearFilter.and("prdorg.id", "=", crParams.getManuOrgId());
		}
		clearFilter.and("period.id", "=", crParams.getNextPeriodId());

		if(!CadEmptyUtils.isEmpty(materialIds))
		{
			clearFilter.and( CostRecCalcHelper.getMatKeyQFilter(materialIds, "material.id", "calckeycol.id")) ;
		}

		// The hide rows are deleted with the filter before ismodify is added, so modified and
		// unmodified hide rows are removed alike.
		batchDelete(clearFilter, "sca_halfprdhide", batchSize);

		// The filter object is changed in place, so this condition applies only to the structure
		// delete: structures with ismodify set to true are kept.
		clearFilter.and("ismodify", "=", Boolean.FALSE);

		batchDelete(clearFilter, "sca_halfprdstructure", batchSize);

		if(CadEmptyUtils.isEmpty(materialIds))
		{
			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(),10, "2");
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.CLEARPREDATA, seq, "4");

			curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CLEARCURRDATA.getValue());
			 seq =  FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),FactCostReductCalcCheck.CLEARCURRDATA,curItem,
					"2", null);
		}

		// The recovery result rows use manuorg instead of prdorg and the current period rather
		// than the next, so a new filter is built.
		clearFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
		clearFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
		if (crParams.getManuOrgId() != 0L) {
			clearFilter.and("manuorg.id", "=", crParams.getManuOrgId());
		}
		clearFilter.and("period.id", "=", crParams.getPeriodId());

		if(!CadEmptyUtils.isEmpty(materialIds))
		{
			clearFilter.and( CostRecCalcHelper.getMatKeyQFilter(materialIds, "material.id", "calckeycol.id")) ;
		}

		batchDelete(clearFilter, "sca_costrecovry", batchSize);

		if(CadEmptyUtils.isEmpty(materialIds))
		{
			FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(),10, "2");
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.CLEARCURRDATA, seq, "4");
		}

	}

	private void batchDelete(QFilter clearFilter, String entity, int batchSize) {
		// All matching ids are read and the dataset closed before deleting, so no delete runs
		// while the query is still open.
		List<Long> idList = Lists.newArrayListWithCapacity(1000);
		DataSet ds = QueryServiceHelper.queryDataSet("batchDelete", entity, "id", clearFilter.toArray(), null);
		try {
			for(Row row : ds){
				idList.add(row.getLong("id"));
			}
		} finally {
			ds.close();
		}
		logger.info("成本还原单据删除：{},{},{}",clearFilter,entity,idList.size());
		// For example, 450 ids with batch size 200 give delete calls of 200, 200 and 50; no ids
		// means no calls.
		List<List<Long>> spList = Lists.partition(idList, batchSize);
		for (List<Long> listTmp : spList) {
			DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(entity), listTmp.toArray());
		}
	}

	/**
	 * The check helper reads a JSON copy of the params that changeSomeValue has adjusted, and
	 * records its result on crParams through the no-pass count.
	 */
	private boolean costRecCheck(CostRecoveryParams crParams) {
		String curItem = FactCostReductItemEnum.getName(FactCostReductItemEnum.CALCTASKCHECK.getValue());
		int seq =  FactCostReductTaskHelper.saveTaskRecordEntry(crParams.getTaskRecordId(),
				FactCostReductCalcCheck.CALCTASKCHECK,
				curItem,
				"2", null);
		String param = SerializationUtils.toJsonString(crParams);
		param = CostRecoveryHelper.changeSomeValue(param);
		ReductCheckHelper.doCheck(param,crParams);
		int failCount = crParams.getCheckNoPassCount();
		// Progress 10 is set before the outcome is known; the extra false argument is passed to
		// this upateTaskRecord overload.
		FactCostReductTaskHelper.upateTaskRecord(crParams.getTaskRecordId(),10, "2", false);
		if (failCount == 0) {
			FactCostReductTaskHelper.upateTaskRecordEntry(crParams.getTaskRecordId(), FactCostReductCalcCheck.CALCTASKCHECK, seq, "4");
		}else {
			// On failure the message saved for the check result id is copied into the task entry
			// with status "3".
			Map<String,String> failMap = ReductCheckHelper.getCostReductCalcReportEntryFailInfo(crParams.getCheckResultId());
			String notPassMsg = String.valueOf(failMap.get("notPassMsg"));
			FactCostReductTaskHelper.upateTaskRecordEntryWithMsg(crParams.getTaskRecordId(),FactCostReductCalcCheck.CALCTASKCHECK, seq, notPassMsg,crParams.getCheckResultId(),"3");
		}
		return failCount == 0 ;
	}

	/**
	 * init
	 * @param crParams crParams
	 */
	private void init(CostRecoveryParams crParams) {

		// 初始化debug
		String debugString = ScaDebugHelper.getDebugKeyword("sca_costrecovery");
		if (StringUtils.isNotEmpty(debugString)) {

			// The debug keyword must take the form column=value. Without "=", no debug column is
			// set; with more than one "=", only the first two parts are used.
			String[] ss = debugString.split("=");
			if (ss.length > 1) {
				crParams.setDebugColName(ss[0]);
				crParams.setDebugColValue(ss[1]);
			}
		}


		// Material precision comes from the im_invdbparam row keyed costrec_matpreci; a missing
		// row leaves crParams unchanged.
		QFilter filter = new QFilter("key", "=", "costrec_matpreci");
		DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter[] { filter });
		if ((param != null)) {
			try{
				// A value that getInt cannot read is logged and skipped, keeping the earlier
				// precision.
				crParams.setMatPricise(param.getInt("value"));
			}catch(Exception ex){
				logger.error("后台参数维护的类型不匹配：{}","costrec_matpreci");
			}
		}

		// A null result is replaced by an empty TreeSet, so the isEmpty checks below and in
		// getReportRowTipMsg do not meet null.
		Set<String> calcKeys = CalcKeycolHelper.getCostaccountReductKeyCols(crParams.getCalOrgId(), crParams.getCostAccountId(), crParams.getAppnum());
		if(calcKeys ==null)
		{
			calcKeys = new TreeSet<>() ;
		}

		crParams.setCalcKeys(calcKeys);
		// Key-column handling is on exactly when at least one calc key column is configured.
		crParams.setCalcKeycol(!calcKeys.isEmpty());
		crParams.setExKeycols ( CalcKeycolHelper.getExtendKeyCol(calcKeys)) ;
		crParams.setCalbyCostElement(CostAccountHelper.getCostElementByCostAccount(crParams.getCostAccountId()));
	}

	/**
	 * 批量获取物料基本信息
	 * @param allMaterialIdSet
	 * @return  map id  物料编码
	 */
	private Map<Long, String> getMateralMap(
			Set<Long> allMaterialIdSet) {

		// Maps material id to its number; ids with no bd_material row are absent, and callers fall
		// back to printing the raw id.
		Map<Long, String> result = Maps.newHashMapWithExpectedSize(10);
		DataSet matDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "",
				"bd_material",
				"id,number",
				new QFilter[] {new QFilter("id","in", allMaterialIdSet)}, null);
		try {
			for (Row row : matDs) {
				result.put(row.getLong("id"), String.format("%s",row.getString("number")));
			}
		} finally {
			if(matDs != null) {
				matDs.close();
			}
		}
		return result;
	}

	/**
	 * 获取抽象的服务句柄
	 * @param crParams
	 * @return
	 */
	private CostRecDataInputService getDataInputService(CostRecoveryParams crParams) {
		// App number "aca" selects the ACA data source, and any other value selects SCA. The
		// params are set on the service before it is returned so that every build call sees them.
		CostRecBaseDataInputService service = null;
		if("aca".equals(crParams.getAppnum()))
		{
			service = new AcaCostRecDataInputService();
		}else{
			service = new ScaCostRecDataInputService();
		}
		service.setCrParams(crParams);
		return service;
	}

}
