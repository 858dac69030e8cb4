/*
 * Builds multi-level hidden half-product cost structures (sca_halfprdhide) from one-level
 * half-product structures (sca_halfprdstructure). Each build covers one cost account, calculation
 * org, manufacturing org, storage org and period. The public entry splits a recovery request into
 * one build per org combination. Each build finds materials whose structure changed or vanished,
 * deletes their hidden bills and recreates level-1 hidden bills from the source structures. It
 * then walks down from top-level materials for at most 30 levels, expanding entries in place into
 * child rows scaled from the parent row. The sets existsTreepath and notDeleted are shared by all
 * levels of one build, so rows made earlier in the build are neither expanded twice nor removed.
 */
package kd.macc.sca.algox.costrec;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CostRecoveryHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state besides the logger and a constant. All per-build state lives in locals that the
 * private methods pass to each other.
 */
public class BopHalfprdStructureEngineV2 {
	
	private static final Log logger = LogFactory.getLog(BopHalfprdStructureEngineV2.class);
	/**
	 * Prefix used as the algo key of QueryServiceHelper.queryDataSet calls.
	 */
	private static final String ALGOKEY = "BopHalfprdStructureEngine.";
	/**
	 * 生成半成品加工结构
	 */
	public void genBopHalfprdStructure(CostRecoveryParams crParams) {
		// In org dimension one build runs with manufacturing org and storage org both 0, so
		// getBaseFilter then matches only rows with prdorg 0 and storageorgunit 0.
		if (SysParamEnum.RESTOREDIMENSION_ORG.getValue().equals(crParams.getCalDimension())) {
			HalfprdStructureParams hrParam = new HalfprdStructureParams();
			hrParam.setCalOrgId(crParams.getCalOrgId());
			hrParam.setCostAccountId(crParams.getCostAccountId());
			hrParam.setManuOrgId(0);
			hrParam.setStOrgId(0);
			hrParam.setPeriodId(crParams.getPeriodId());
			hrParam.setPriceScale(crParams.getPriceScale());
			// The flag is true whenever any calc keys are configured; nothing in this class reads
			// it back.
			hrParam.setCalcKeycol(!crParams.getCalcKeys().isEmpty());
			genBopHalfprdStructure(hrParam);
		} else {
			// A positive manufacturing org gets one build per storage org that getAllToOrg returns
			// for it. The same params object is reused, and only stOrgId changes between builds.
			if (crParams.getManuOrgId() > 0) {
				HalfprdStructureParams hrParam = new HalfprdStructureParams();
				hrParam.setCalOrgId(crParams.getCalOrgId());
				hrParam.setCostAccountId(crParams.getCostAccountId());
				hrParam.setManuOrgId(crParams.getManuOrgId());
                hrParam.setPeriodId(crParams.getPeriodId());
				hrParam.setPriceScale(crParams.getPriceScale());
				hrParam.setCalcKeycol(!crParams.getCalcKeys().isEmpty());
				List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("04", 
						"05", crParams.getManuOrgId(), true);
				for (Long storg : stOrgs) {// 按仓库组织
					hrParam.setStOrgId(storg);
					genBopHalfprdStructure(hrParam);
				}
			} else {
				// Otherwise each calculation org in the relation map is built with its mapped cost
				// account. It is built first with manufacturing org 0 across its own storage orgs,
				// then for each linked manufacturing org across that org's storage orgs.
				for (Map.Entry<Long, Long> entry : crParams.getRelaOrgCostAccountMap().entrySet()) {
					HalfprdStructureParams hrParam = new HalfprdStructureParams();
					//当前核算组织
					hrParam.setCalOrgId(entry.getKey());
					hrParam.setCostAccountId(entry.getValue());
                    hrParam.setPeriodId(crParams.getPeriodId());
					hrParam.setPriceScale(crParams.getPriceScale());
					// While manuOrgId is 0, getBaseFilter requires storageorgunit to equal the
					// storage org exactly.
					hrParam.setManuOrgId(0L);
					hrParam.setCalcKeycol(!crParams.getCalcKeys().isEmpty());
					//按仓库组织
					List<Long> orgToStOrgs = CostRecoveryHelper.getOrgToStOrg(entry.getKey());
					for (Long stOrg : orgToStOrgs) {// 按仓库组织
						hrParam.setStOrgId(stOrg);
						genBopHalfprdStructure(hrParam);
					}
					//生产组织
					List<Long> manuOrgs = OrgUnitServiceHelper.getAllToOrg("10", 
							"04", hrParam.getCalOrgId(), true);
					for (Long manuOrg : manuOrgs) {
						// From here manuOrgId is non-zero, so getBaseFilter accepts rows of the
						// current storage org and rows of storage org 0.
						hrParam.setManuOrgId(manuOrg);
						//仓库组织
						List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("04", 
								"05", manuOrg, true);
						for (Long storg : stOrgs) {// 按仓库组织
							hrParam.setStOrgId(storg);
							genBopHalfprdStructure(hrParam);
						}
					}
				}
			}
		}
	}


	/**
	 * The steps must run in this order. First the top keys are read, then the recalculated keys,
	 * then their hidden bills are deleted and the keys widened to surviving bills that use them as
	 * sub-materials. After that level-1 bills are recreated and the expansion set is derived. Only
	 * then does the level walk run, because it reads the bills created just before it.
	 */
	public void genBopHalfprdStructure(HalfprdStructureParams hrParam) {
		Set<Long> unRecoveryMaterialIdSet = new HashSet<Long>(); //不进行成本还原的成品
		Set<Long> unRecoverySubMaterialIdSet = new HashSet<Long>(); //不进行成本还原的子项
		// buildUnRecoveryMaterial fills both sets passed in. The material set stops hidden bills
		// being created for those parents and, like the sub set, stops entries with those
		// sub-materials from being expanded.
		CostRecoveryHelper.buildUnRecoveryMaterial(hrParam.getCalOrgId(), hrParam.getCostAccountId(),
				hrParam.getManuOrgId(), unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet,null);

		QFilter eleTypeFilter = this.getMatElementFilter(); //材料成本核算要素
		QFilter baseFilter = this.getBaseFilter(hrParam);

		// Top keys come from the source structures and are read before any hidden bill is touched.
		Set<String> matIds = getTopMatIds(baseFilter,eleTypeFilter); //获取顶层

		Set<String> reCalcMatIds = getRecalcMatIds(baseFilter);        //获取需要更新半成品成本的成品ids

		// Deletion runs before the next query. That query therefore finds only surviving hidden
		// bills that use a recalculated key as sub-material, and their own material keys join
		// reCalcMatIds so their affected entries are redone.
		clearHalfHide(reCalcMatIds,baseFilter);

		DataSet changedProducts = QueryServiceHelper.queryDataSet(ALGOKEY,
				"sca_halfprdhide", "material as materialId,calckeycol as calckeycolId",
				new QFilter[]{baseFilter,CostRecCalcHelper.getMatKeyQFilter(reCalcMatIds, "entryentity.submaterial","entryentity.subcalckeycol")},null);
		for (Row row : changedProducts) {
			reCalcMatIds.add(CostRecCalcHelper.getKeyIdStr(row.getLong("materialId"),row.getLong("calckeycolId")));
		}
		changedProducts.close();
		CostRecoveryHelper.logInfoIdSet(logger, "reCalcMatIds", reCalcMatIds);
		//基于更新的物料生成隐藏结构
		createHalfprdstructureInfos(hrParam,baseFilter, Sets.newHashSet(reCalcMatIds),unRecoveryMaterialIdSet);

		//初始化需要展开的下级物料
		Set<String> needExpendMatSet = Sets.newHashSet();
		// Sub-material keys of filtered entries in the recalculated source structures. They are
		// expanded inside the new bills even though their own structures did not change, so keys
		// already recalculated are removed from this set.
		DataSet changedProductsForMuilt = QueryServiceHelper.queryDataSet(ALGOKEY,
				"sca_halfprdstructure", "entryentity.submaterial as submaterialId,entryentity.subcalckeycol as subcalckeycolId",
				new QFilter[]{baseFilter, eleTypeFilter,CostRecCalcHelper.getMatKeyQFilter(reCalcMatIds, "material","calckeycol")},null);
		for (Row row : changedProductsForMuilt) {
			needExpendMatSet.add(CostRecCalcHelper.getKeyIdStr(row.getLong("submaterialId"),row.getLong("subcalckeycolId")));
		}
		changedProductsForMuilt.close();
		needExpendMatSet.removeAll(reCalcMatIds);
		CostRecoveryHelper.logInfoIdSet(logger, "needExpendMatSet", needExpendMatSet);

		Set<String> allRecalMatIds = Sets.newHashSet();
		allRecalMatIds.addAll(reCalcMatIds);
		allRecalMatIds.addAll(needExpendMatSet);

		//记录已生成的隐藏半成品结构路径
		Set<String> existsTreepath = Sets.newHashSet();
		//记录已生成的隐藏半成品结构路径,用于删除时过滤掉不需要删除
		Set<String> notDeleted = Sets.newHashSet();

		Set<String> nextLevelMatIds = null;
		int index = 0; //层级，防止死循环，最多30层半成品穿透
		while (index < 30) { //遍历层级
			// Each level keeps only keys that are recalculated or need expansion. An empty result
			// ends the walk, which also ends when a level yields no further sub-material keys.
			matIds.retainAll(allRecalMatIds);
			if (matIds.isEmpty()) {
				break; //已经遍历完成
			}
			// item1 holds the next level's sub keys and item2 the sub infos grouped by the full
			// key of each current-level parent.
			Tuple<HashSet<String>, HashMap<String, Set<HalfprdStructureInfo>>> result = getHalfprdstructureInfos(baseFilter, matIds);

			nextLevelMatIds = result.item1;

			Map<String, Set<HalfprdStructureInfo>> parentAndSubInfosMap = result.item2;
			try {
				updateHalfprdStrctHideNew(hrParam,baseFilter, eleTypeFilter, matIds,
						unRecoverySubMaterialIdSet, unRecoveryMaterialIdSet,
						parentAndSubInfosMap,reCalcMatIds,needExpendMatSet,allRecalMatIds,existsTreepath,notDeleted); //更新父项L-1层的amt
				// The current level's sub-materials become the parents walked at the next level.
				matIds = nextLevelMatIds; //更新子项作为下一层父项
				index++;
			} catch (Exception ex) {
				logger.error("实际成本还原-生成多级失败", ex);
				throw ex;
			}
		}
	}

	/**
	 * Deletes each hidden bill in the base filter whose material key is in reCalcMatIds, in
	 * batches of at most 100 ids; 250 matches give calls of 100, 100 and 50.
	 */
	private void clearHalfHide(Set<String> reCalcMatIds, QFilter baseFilter) {
		DataSet halfHidePrd = QueryServiceHelper.queryDataSet("BopHalfprdStructureEngine.clearHalfHide",
				"sca_halfprdhide", "id,material as materialId,calckeycol as calckeycolId", new QFilter[]{baseFilter},null);
		List<Long> billIds = new ArrayList<>();
		for (Row row : halfHidePrd) {
			if (reCalcMatIds.contains(CostRecCalcHelper.getKeyIdStr(row.getLong("materialId"),row.getLong("calckeycolId")))) {
				billIds.add(row.getLong("id"));
			}
		}
		halfHidePrd.close();
		List<List<Long>> spList = Lists.partition(billIds,100);
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("sca_halfprdhide");
		for (List<Long> sp :spList) {
			DeleteServiceHelper.delete(entityType,sp.toArray());
		}
	}

	/**
	 * Every query and load in this class combines this filter, so one build never reads or changes
	 * rows of another org, period or cost account combination.
	 */
	private QFilter getBaseFilter(HalfprdStructureParams hrParam) {
		QFilter baseFilter = new QFilter("costaccount", "=", hrParam.getCostAccountId());
		baseFilter.and("org", "=", hrParam.getCalOrgId());
		baseFilter.and("period", "=", hrParam.getPeriodId());
		baseFilter.and("prdorg", "=", hrParam.getManuOrgId());
		baseFilter.and("billstatus", "=", "C");
		// Storage org rule: stOrgId 0 matches only storageorgunit 0. With manuOrgId 0 and stOrgId
		// 9, only 9 matches. With a manufacturing org and stOrgId 9, both 9 and 0 match.
		QFilter stOrgFilter = new QFilter("storageorgunit", "=", 0L);
		if (hrParam.getStOrgId()!=0) {
			if (hrParam.getManuOrgId() == 0) {
				stOrgFilter = new QFilter("storageorgunit", "=", hrParam.getStOrgId());
			} else {
				stOrgFilter = new QFilter("storageorgunit", "in", new Long[] {hrParam.getStOrgId(), 0L});
			}
			baseFilter.and(stOrgFilter);
		} else {
			baseFilter.and(stOrgFilter);
		}
		return baseFilter;
	}

	//成本要素： 材料成本 不可吸收  否
	private QFilter getMatElementFilter() {
		// Applies to entry fields: an entry passes only with sub-element type "001" and isunabsorb
		// "A".
		QFilter eleTypeFilter = new QFilter("entryentity.subelement.type", "in",
				new String[] {"001"});
		eleTypeFilter.and("entryentity.isunabsorb", "=", "A");
		return eleTypeFilter;
	}

	/**
	 * Version and aux property of the top infos are dropped here, so two top infos that differ
	 * only in those give one key.
	 */
	public Set<String> getTopMatIds(QFilter baseFilter,QFilter eleTypeFilter) {
		//获取满足条件的最高级物料
		Set<HalfprdStructureInfo> hightMatInfos = getTopMatStructs(baseFilter,eleTypeFilter);
		Set<String> matIds = new HashSet<String>(5);
		for(HalfprdStructureInfo hightMatInfo : hightMatInfos) {
			matIds.add(CostRecCalcHelper.getKeyIdStr(hightMatInfo.getMaterialId(),hightMatInfo.getCalckeycolId()));
		}
		return matIds;
	}
	
	// 物料（id@版本id@辅助属性id@核算维度id）
	private String getMaterialKeyStr(Long materialId, Long versionId, Long auxptyId, Long calckeycolId) {
		return String.format("%s@%s@%s@%s", materialId, versionId, auxptyId, calckeycolId);
	}
	
	/**
	 * Collects the parent and sub infos of filtered entries, then removes each parent equal (by
	 * HalfprdStructureInfo.equals) to some sub. For rows A→B and B→C the parents are {A, B}, the
	 * subs {B, C} and the result {A}.
	 */
	private Set<HalfprdStructureInfo> getTopMatStructs(QFilter baseFilter,QFilter eleTypeFilter) {
		DataSet halfprdStructureData = QueryServiceHelper.queryDataSet(ALGOKEY,
				"sca_halfprdstructure",
				"material as materialId,materialversion matverId,auxprop.id as auxpropId,calckeycol as calckeycolId,entryentity.submaterial as submaterialId,"
						+ "entryentity.submaterialversion as submatverId,entryentity.submaterialauxprop as subauxpropId,entryentity.subcalckeycol as subcalckeycolId",
				new QFilter[] {baseFilter, eleTypeFilter}, null);
		Set<HalfprdStructureInfo> hightMatInfos = new HashSet<HalfprdStructureInfo>();
		Set<HalfprdStructureInfo> subMatInfos = new HashSet<HalfprdStructureInfo>();
		for (Row row : halfprdStructureData) {
			HalfprdStructureInfo parentMatInfo = new HalfprdStructureInfo();
			parentMatInfo.setMaterialId(row.getLong("materialId"));
			parentMatInfo.setMatverId(row.getLong("matverId"));
			parentMatInfo.setAuxpropId(row.getLong("auxpropId"));
			parentMatInfo.setCalckeycolId(row.getLong("calckeycolId"));
			hightMatInfos.add(parentMatInfo);

			HalfprdStructureInfo subMatInfo = new HalfprdStructureInfo();
			subMatInfo.setMaterialId(row.getLong("submaterialId"));
			subMatInfo.setMatverId(row.getLong("submatverId"));
			subMatInfo.setAuxpropId(row.getLong("subauxpropId"));
			subMatInfo.setCalckeycolId(row.getLong("subcalckeycolId"));
			subMatInfos.add(subMatInfo);
		}
		halfprdStructureData.close();
		for (HalfprdStructureInfo subMatInfo : subMatInfos) {
			hightMatInfos.remove(subMatInfo);
		}
		return hightMatInfos;
	}
	

	/**
	 * 取多级结构
	 * 
	 * @param baseFilter
	 * @param matIds
	 */
	private Tuple<HashSet<String>, HashMap<String, Set<HalfprdStructureInfo>>> getHalfprdstructureInfos(QFilter baseFilter,
			Set<String> matIds) {
		HashMap<String, Set<HalfprdStructureInfo>> parentAndSubInfosMap = new HashMap<String, Set<HalfprdStructureInfo>>();
		// Loads the source structure rows of the current-level keys; each row becomes one sub info
		// under its parent's full material key.
		QFilter parentMatFilter = CostRecCalcHelper.getMatKeyQFilter(matIds, "material","calckeycol");
		DataSet parentHalfprdStructureData = QueryServiceHelper.queryDataSet(ALGOKEY,
				"sca_halfprdstructure", getHalfprdstructurefields(),
				new QFilter[] { baseFilter, parentMatFilter }, null);
		// No rows gives an empty set and map, so the caller's next level is empty and the walk
		// ends.
		if (parentHalfprdStructureData.isEmpty()) {
			parentHalfprdStructureData.close();
			return new Tuple<HashSet<String>, HashMap<String, Set<HalfprdStructureInfo>>>(new HashSet<String>(16),
					new HashMap<String, Set<HalfprdStructureInfo>>(16));
		}
		HashSet<String> nextLevelMats = new HashSet<String>(16);
		for (Row row : parentHalfprdStructureData) {
			String key = getMaterialKeyStr(row.getLong("materialId"), row.getLong("matverId"), row.getLong("auxpropId"),row.getLong("calckeycolId"));
			HalfprdStructureInfo subMatInfo = buildHalfprdStructureInfo(row);

			String matKey = CostRecCalcHelper.getKeyIdStr(row.getLong("materialId"),row.getLong("calckeycolId"));
			String submatKey = CostRecCalcHelper.getKeyIdStr(row.getLong("submaterialId"),row.getLong("subcalckeycolId"));

			//返回的nextLevelMats不要带自己的结构 但是要返回到最底层
			if ("001".equals(row.getString("subelementType")) && !matKey.equals(submatKey)) {
				nextLevelMats.add(submatKey);
			}

			// Equal sub infos under the same parent are merged by summing amount, qty and
			// coefficient into the one already held. The add below then leaves the set
			// unchanged, because HashSet does not replace an equal element.
			if (parentAndSubInfosMap.containsKey(key)) {
				Set<HalfprdStructureInfo> submatInfos = parentAndSubInfosMap.get(key);
				if (submatInfos.contains(subMatInfo)) {
					for (HalfprdStructureInfo oldSubMatInfo : submatInfos) {
						if (oldSubMatInfo.equals(subMatInfo)) {
							BigDecimal newSubmatAmt = BigDecimalUtils.getBigDecimalOrZero(subMatInfo.getSubmatAmt());
							BigDecimal oldeSubmatAmt = BigDecimalUtils.getBigDecimalOrZero(oldSubMatInfo.getSubmatAmt());
							BigDecimal newSubmatQty = BigDecimalUtils.getBigDecimalOrZero(subMatInfo.getSubmatQty());
							BigDecimal oldSubmatQty = BigDecimalUtils.getBigDecimalOrZero(oldSubMatInfo.getSubmatQty());
							BigDecimal newSubmatAmtCoef = BigDecimalUtils.getBigDecimalOrZero(subMatInfo.getSubmatAmtCoef());
							BigDecimal oldSubmatAmtCoef = BigDecimalUtils.getBigDecimalOrZero(oldSubMatInfo.getSubmatAmtCoef());
							oldSubMatInfo.setSubmatAmt((newSubmatAmt.add(oldeSubmatAmt)));
							oldSubMatInfo.setSubmatQty((newSubmatQty.add(oldSubmatQty)));
							oldSubMatInfo.setSubmatAmtCoef((newSubmatAmtCoef.add(oldSubmatAmtCoef)));
							break;
						}
					}

				}
				submatInfos.add(subMatInfo);
			} else {
				Set<HalfprdStructureInfo> submatInfos = new HashSet<HalfprdStructureInfo>();
				submatInfos.add(subMatInfo);
				parentAndSubInfosMap.put(key, submatInfos);
			}
		}
		parentHalfprdStructureData.close();
		return new Tuple<HashSet<String>, HashMap<String, Set<HalfprdStructureInfo>>>(nextLevelMats,
				parentAndSubInfosMap);
	}
	
	/**
	 * The row must carry the aliases of getHalfprdstructurefields or getHalfprdStructureFileds;
	 * both supply level and treepath.
	 */
	private HalfprdStructureInfo buildHalfprdStructureInfo(Row row) {
		HalfprdStructureInfo subMatInfo = new HalfprdStructureInfo();
		subMatInfo.setElementId(row.getLong("elementId"));
		subMatInfo.setSubelementId(row.getLong("subelementId"));
		subMatInfo.setElementtype(row.getString("subelementType"));
		subMatInfo.setSubmaterialId(row.getLong("submaterialId"));
		subMatInfo.setSubmatverId(row.getLong("submatverId"));
		subMatInfo.setSubauxpropId(row.getLong("subauxpropId"));
		subMatInfo.setSubcalckeycolId(row.getLong("subcalckeycolId"));
		subMatInfo.setSubmatQty(row.getBigDecimal("subQty"));
		subMatInfo.setSubmatAmt(row.getBigDecimal("subAmt"));
		subMatInfo.setSubmatAmtCoef(row.getBigDecimal("subAmtCoef"));
		subMatInfo.setIsunabsorb(row.getString("isunabsorb"));
		subMatInfo.setLevel(row.getInteger("level"));
		subMatInfo.setTreepath(row.getString("treepath"));
		return subMatInfo;
	}
	

	/**
	 * Updates the hidden bills that use a current-level key as sub-material. In each bill it first
	 * removes stale rows below the keys being redone, then recomputes the total from level-1 rows.
	 * Each qualifying row is then expanded through generateSubNode. Leaf flags and coefficients
	 * are refreshed, and changed bills are saved.
	 */
	private void updateHalfprdStrctHideNew(HalfprdStructureParams hrParam, QFilter baseFilter, QFilter eleTypeFilter, Set<String> matIds,
			Set<Long> unRecoverySubMaterialIdSet, Set<Long> unRecoveryMaterialIdSet,
			Map<String, Set<HalfprdStructureInfo>> parentAndSubInfosMap, Set<String> reCalcMatIds, Set<String> needExpendMatSet,
			Set<String> allRecalMatIds,Set<String> existsTreepath,Set<String> notDeletedSet) {

		QFilter subMatFilter = CostRecCalcHelper.getMatQFilter(matIds, "entryentity.submaterial");
		// Only bills whose own material key is recalculated or being expanded are loaded.
		subMatFilter = subMatFilter.and(CostRecCalcHelper.getMatKeyQFilter(allRecalMatIds, "material", "calckeycol"));
		DynamicObject[] subHalfprdStructures = BusinessDataServiceHelper.load("sca_halfprdhide",
				getHalfprdStcHideFiledsByObj()+",level", new QFilter[] { baseFilter, subMatFilter, eleTypeFilter });
		if (subHalfprdStructures == null || subHalfprdStructures.length == 0) {
			return;
		}
		List<DynamicObject> saveList = new ArrayList<DynamicObject>(16);
		// One user and timestamp are stamped on every bill saved by this call.
		String userId = RequestContext.get().getUserId();
		Date date = TimeServiceHelper.now();
		for (DynamicObject subHalfprdStructure : subHalfprdStructures) {
			BigDecimal totalAmt = subHalfprdStructure.getBigDecimal("totalamount");
			DynamicObjectCollection entrys = subHalfprdStructure
					.getDynamicObjectCollection("entryentity");
			logger.info("BopHalfprdStructureEngine——>materialid:{},entrys:{}条",subHalfprdStructure.getString("material.id"),entrys.size());
			String materialKey = CostRecCalcHelper.getKeyIdStr(subHalfprdStructure.getLong("material.id"),subHalfprdStructure.getLong("calckeycol.id"));
			List<DynamicObject> removeEntrys = new ArrayList<>();
			Set<String> needGenSubMatSet = Sets.newHashSet();
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				String keytreepath = entry.getString("keytreepath");
				String treepath = entry.getString("treepath");
				// Rows without keytreepath get it derived from treepath and written back, so the
				// path checks below and the save both see it.
				if (StringUtils.isEmpty(keytreepath)) {
					keytreepath = CostRecCalcHelper.getKeytreepath(treepath);
					entry.set("keytreepath", keytreepath);
				}
				for (String matId : matIds) {
					if (reCalcMatIds.contains(matId) || (needExpendMatSet.contains(matId) && reCalcMatIds.contains(materialKey))) {
						// Prefixing "@" makes a match at index 0 mean the bill's own first
						// segment. For path K1@K2@K3: key K2 gives "@K1@K2@K3".indexOf("@K2@") = 3
						// and the row is removed; K1 gives 0 and K3 gives -1, so neither removes
						// it. Rows created earlier in this build are kept through notDeletedSet.
						if (("@" + keytreepath).indexOf("@" + matId + "@") > 0 && !notDeletedSet.contains(keytreepath)) {
							removeEntrys.add(entry);
						}
						// The key is marked for expansion in this bill even when no row below it
						// was removed.
						needGenSubMatSet.add(matId);
					}
				}
			}
			for (DynamicObject removeEntry : removeEntrys) {
				entrys.remove(removeEntry);
			}
			// Count after removal and before any expansion. The expansion loop visits only these
			// rows, because generateSubNode appends new rows at the end, and the count later shows
			// whether rows were added.
			int entryLenght = entrys.size();
			BigDecimal oneTotalAmt = BigDecimal.ZERO;
			for (int i = 0; i < entryLenght; i++) { //重新计算总成本
				if (entrys.get(i).getInt("level")==1) {
					// Only level-1 rows count; level-1 amounts of 60 and 40 give 100 whatever
					// deeper rows hold.
					oneTotalAmt = oneTotalAmt.add(entrys.get(i).getBigDecimal("amount"));
				}
			}
			if (totalAmt.compareTo(oneTotalAmt)!=0) {
				// Replaced only in memory for coefficient math; the bill's totalamount field is
				// not written here.
				totalAmt = oneTotalAmt;
			}
			boolean needSave = false;

			for (int i = 0; i < entryLenght; i++) {
				DynamicObject entry = entrys.get(i);
				String subMaterialKey = CostRecCalcHelper.getKeyIdStr(entry.getLong("submaterial.id"),entry.getLong("subcalckeycol.id"));
				// A row is expanded only if all of these hold: it is not a self-reference, its
				// sub-material is in neither excluded set, its key was marked above, its
				// sub-element type is "001", and isunabsorb is not "B".
				if(!materialKey.equals(subMaterialKey)
						&& !unRecoverySubMaterialIdSet.contains(entry.getLong("submaterial.id"))
						&& !unRecoveryMaterialIdSet.contains(entry.getLong("submaterial.id"))
                        && needGenSubMatSet.contains(subMaterialKey)
						&& "001".equals(entry.getString("subelement.type"))
						&& !entry.getString("isunabsorb").equals("B")) {
					String parentTreePath = entry.getString("keytreepath");
					// existsTreepath is shared across bills and levels, so each parent path is
					// expanded at most once per build.
					if (existsTreepath.contains(parentTreePath)) {
						continue;
					}

					// When the sub key was not recalculated, its existing hidden bill already
					// holds a full multi-level tree, which is read and spliced in whole. Otherwise
					// only the one-level sub infos from this level's structure query are used.
					boolean isMuilt = !reCalcMatIds.contains(subMaterialKey);
					List<Set<HalfprdStructureInfo>> subMatList = Lists.newArrayList();
					String key = getMaterialKeyStr(entry.getLong("submaterial.id"),
							entry.getLong("submaterialversion.id"), entry.getLong("submaterialauxprop.id"),entry.getLong("subcalckeycol.id"));
					if (isMuilt && parentAndSubInfosMap.containsKey(key)) {
						DataSet prdHideDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sca_halfprdhide",
								getHalfprdStructureFileds(), new QFilter[]{baseFilter, CostRecCalcHelper.getMatKeyQFilter(subMaterialKey,"material","calckeycol")}, "entryentity.level");
						for (Row row : prdHideDataSet) {
							int level = row.getInteger("level");
							// Adding one slot only when size is below level relies on ascending
							// order with no gaps. Levels 1, 1, 2, 3 grow the list to sizes 1, 1,
							// 2, 3.
							if (subMatList.size()<level) {
								subMatList.add(Sets.newHashSet());
							}
							Set<HalfprdStructureInfo> tmpSet = subMatList.get(level-1);
							HalfprdStructureInfo subMatInfo = buildHalfprdStructureInfo(row);
							subMatInfo.setKeytreepath(row.getString("keytreepath"));
							if (StringUtils.isEmpty(subMatInfo.getKeytreepath())) {
								subMatInfo.setKeytreepath(CostRecCalcHelper.getKeytreepath(subMatInfo.getTreepath()));
							}
							tmpSet.add(subMatInfo);
						}
						prdHideDataSet.close();
					} else {
                        Set<HalfprdStructureInfo> submatInfos = parentAndSubInfosMap.get(key);
                        if (submatInfos != null) {
							subMatList.add(submatInfos);
						}
                    }
					// Without sub data the row stays unexpanded and its path is not marked, so a
					// later level may still expand it.
					if (subMatList==null || subMatList.isEmpty()) {
						continue;
					}
					needSave = true;
					existsTreepath.add(parentTreePath);
					generateSubNode(hrParam,entry,entrys,subMatList,notDeletedSet,isMuilt,totalAmt);
					logger.info("BopHalfprdStructureEngine——>materialid:{},added new entrys:{}条",subHalfprdStructure.getString("material.id"),entrys.size());
				}
			}
			if (needSave) {
				// Leaf flags are recomputed only when rows were appended.
				if (entrys.size()-entryLenght>0) {
					reSetLeaf(entrys);
				}
				// Every row's coefficient is refreshed against the level-1 total after expansion,
				// including rows created by generateSubNode.
				setAmountCoeff(entrys,totalAmt);
				subHalfprdStructure.set("modifier", userId);
				subHalfprdStructure.set("modifytime", date);
				subHalfprdStructure.set("auditor", userId);
				subHalfprdStructure.set("auditdate", date);
				saveList.add(subHalfprdStructure);
			}

			// Bills are saved in groups of 10 while iterating, and the remainder is saved after
			// the loop.
			if (saveList.size() >= 10) {
				Long starttime = System.currentTimeMillis();
				logger.info("BopHalfprdStructureEngine——>saveList.size:{}",saveList.size());
				SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
				logger.info("BopHalfprdStructureEngine保存耗时：{}秒", (System.currentTimeMillis()-starttime)/1000);
				saveList.clear();
			}
		}
		if (!saveList.isEmpty()) {
			Long starttime = System.currentTimeMillis();
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
			logger.info("BopHalfprdStructureEngine保存耗时：{}秒", (System.currentTimeMillis()-starttime)/1000);
		}
	}

	/**
	 * Appends the rows of subMatList under parentEntry, one list element per level, outermost
	 * first. Each level's amounts are rounded shares of the parent row's amount, and each level's
	 * rounding gap is put on the largest new child of each parent path.
	 */
	private void generateSubNode(HalfprdStructureParams hrParam,DynamicObject parentEntry,DynamicObjectCollection entrys,
								 List<Set<HalfprdStructureInfo>> subMatList, Set<String> notDeletedSet, boolean isMuilt,BigDecimal totalAmt) {
		//首先比较下级各节点差异并分摊
		//将差异放入最大节点
		Long level = parentEntry.getLong("level");
		// Every level is scaled from these parent values, not from the intermediate child. With
		// parent qty 5 and amount 100, a level-2 info with qty 2 and coefficient 0.1 gives qty 10
		// and amount 10.00.
		BigDecimal unitQty = parentEntry.getBigDecimal("qty");
		BigDecimal unitAmt = parentEntry.getBigDecimal("amount");
		String parentTreePath = parentEntry.getString("treepath");
		String parentKeyTreePath = parentEntry.getString("keytreepath");
		if (StringUtils.isEmpty(parentKeyTreePath)) {
			parentKeyTreePath = CostRecCalcHelper.getKeytreepath(parentTreePath);
			parentEntry.set("keytreepath", parentKeyTreePath);
		}

		//当前差异金额
		Map<String, BigDecimal> currDifAmtMap = Maps.newHashMapWithExpectedSize(16);
		// The rounding gap is tracked per parent key tree path. It starts as the full parent
		// amount, and each child created under that path subtracts its share. Whatever remains is
		// added to the largest child in the redistribution below. With three children of 33.33 under 100.00, the
		// remaining 0.01 goes to one of them, so the children still sum to the parent.
		currDifAmtMap.put(parentKeyTreePath,unitAmt);

		// tmpRowMap and difAmtMap keep, per parent key path, the largest new child of this level.
		// currDifAmtMap holds the gap still open for each parent path.
		for (Set<HalfprdStructureInfo> tmpSubmatInfos : subMatList) {
			Map<String, DynamicObject> tmpRowMap = Maps.newHashMapWithExpectedSize(64);
			Map<String, BigDecimal> difAmtMap = Maps.newHashMapWithExpectedSize(64);
			List<DynamicObject> newEntrys = Lists.newArrayListWithExpectedSize(64);
			for (HalfprdStructureInfo submatInfo : tmpSubmatInfos) {
				// A coefficient of 0.3333333333 on 100.00 at price scale 2 gives 33.33. A child
				// that rounds to zero gets no row and takes no part in the gap.
				BigDecimal currAllocedAmt = submatInfo.getSubmatAmtCoef().multiply(unitAmt).setScale(hrParam.getPriceScale(), RoundingMode.HALF_UP);
				if (BigDecimal.ZERO.compareTo(currAllocedAmt) == 0) {
					continue;
				}
				DynamicObject newSubmatInfso = entrys.addNew();
				newEntrys.add(newSubmatInfso);

				// A parent at level 2 with a sub info at level 1 gives level 3.
				newSubmatInfso.set("level", level+submatInfo.getLevel());

				newSubmatInfso.set("element", submatInfo.getElementId());
				newSubmatInfso.set("subelement", submatInfo.getSubelementId());
				if (isMuilt) {
					newSubmatInfso.set("submaterial", submatInfo.getSubmaterialId());
					newSubmatInfso.set("subcalckeycol", submatInfo.getSubcalckeycolId());
					// Splices the stored path onto the parent: parent path P@S and stored path S@X
					// give P@S@X, because the stored path starts with the sub-material itself.
					newSubmatInfso.set("treepath", parentTreePath.substring(0,parentTreePath.lastIndexOf("@")) +"@"+submatInfo.getTreepath());
					newSubmatInfso.set("keytreepath", parentKeyTreePath.substring(0,parentKeyTreePath.lastIndexOf("@"))+"@"+submatInfo.getKeytreepath());
				} else {
					// Types "001" and "002" keep their own sub-material; any other type reuses the
					// parent row's sub-material. Only "001" extends the path with the
					// sub-material, other types with 0.
					if ("001".equals(submatInfo.getElementtype()) || "002".equals(submatInfo.getElementtype())) {
						newSubmatInfso.set("submaterial", submatInfo.getSubmaterialId());
						newSubmatInfso.set("subcalckeycol", submatInfo.getSubcalckeycolId());
					} else {
						newSubmatInfso.set("submaterial", parentEntry.getString("submaterial.id"));
						newSubmatInfso.set("subcalckeycol", parentEntry.getString("subcalckeycol.id"));
					}
					if ("001".equals(submatInfo.getElementtype())) {
						newSubmatInfso.set("treepath", parentTreePath+"@"+ submatInfo.getSubmaterialId());
						newSubmatInfso.set("keytreepath", parentKeyTreePath +"@"+ CostRecCalcHelper.getKeyIdStr(submatInfo.getSubmaterialId(), submatInfo.getSubcalckeycolId()));
					} else {
						newSubmatInfso.set("treepath", parentTreePath+"@0");
						newSubmatInfso.set("keytreepath", parentKeyTreePath+"@" +CostRecCalcHelper.getKeyIdStr(0L, 0L));
					}
				}
				// New paths are recorded so that later levels in the same run do not remove them
				// again in the removal loop of updateHalfprdStrctHideNew.
				notDeletedSet.add(newSubmatInfso.getString("keytreepath"));

				String treepath = newSubmatInfso.getString("keytreepath");
				// The new row's parent key path; for the first level this equals
				// parentKeyTreePath.
				String tmpTree = treepath.substring(0,treepath.lastIndexOf("@"));


				newSubmatInfso.set("submaterialversion", submatInfo.getSubmatverId());
				newSubmatInfso.set("submaterialauxprop", submatInfo.getSubauxpropId());
				newSubmatInfso.set("isunabsorb", submatInfo.getIsunabsorb());
				// Sub qty per unit times parent qty, e.g. 2 × 5 = 10.
				newSubmatInfso.set("qty", submatInfo.getSubmatQty().multiply(unitQty));
				newSubmatInfso.set("amount", currAllocedAmt);

				//计算成本系数
				if (totalAmt !=null && totalAmt.compareTo(BigDecimal.ZERO)!=0) {
					// Ratio to the bill's level-1 total at 10 decimals; 25 of 200 gives
					// 0.1250000000.
					BigDecimal amountcoeff = currAllocedAmt.divide(totalAmt,10,RoundingMode.HALF_UP);
					newSubmatInfso.set("amountcoeff", amountcoeff);
				}

				// Keeps the largest child per parent path; on equal amounts the first row stays.
				BigDecimal compareAmt = difAmtMap.computeIfAbsent(tmpTree, p-> BigDecimal.ZERO);

				if (compareAmt==null || currAllocedAmt.compareTo(compareAmt)>0) {
					difAmtMap.put(tmpTree, currAllocedAmt);
					tmpRowMap.put(tmpTree,newSubmatInfso);
				}
				BigDecimal tmp = currDifAmtMap.get(tmpTree);
				// The parent path must already be in currDifAmtMap. This holds at the first level,
				// where it is parentKeyTreePath, and at deeper levels through the reset below,
				// provided subMatList is ordered by level.
				currDifAmtMap.put(tmpTree,tmp.subtract(currAllocedAmt));
			}

			//重新分摊差异
			for (Map.Entry<String,BigDecimal> mapEntry : currDifAmtMap.entrySet()) {
				String tmpParentTreePath = mapEntry.getKey();
				BigDecimal difAmt = mapEntry.getValue();
				if (BigDecimal.ZERO.compareTo(difAmt)!=0) {
					// A path with no new child at this level has no row to take the gap, and its
					// gap is dropped.
					DynamicObject row = tmpRowMap.get(tmpParentTreePath);
					if (row==null) {
						//最后一级直接跳过
						continue;
					}
					BigDecimal bigde = row.getBigDecimal("amount");
					bigde = bigde.add(difAmt);
					row.set("amount",bigde);
					if (totalAmt !=null && totalAmt.compareTo(BigDecimal.ZERO)!=0) {
						row.set("amountcoeff", bigde.divide(totalAmt,10,BigDecimal.ROUND_HALF_UP));
					}
				}
			}
			// The next level balances against the final amounts of this level's rows, after their
			// own gap correction.
			currDifAmtMap.clear();
			for (DynamicObject dynamicObject : newEntrys) {
				currDifAmtMap.put(dynamicObject.getString("keytreepath"),dynamicObject.getBigDecimal("amount"));
			}
		}

	}

	//设置成本占比差异
	private void setAmountCoeff(DynamicObjectCollection entrys,BigDecimal totalAmt) {
		// With a null or zero total the coefficients are left as they are.
		if (totalAmt ==null || totalAmt.compareTo(BigDecimal.ZERO)==0) {
			return;
		}
		for (DynamicObject entry : entrys) {
			BigDecimal amountcoeff = entry.getBigDecimal("amountcoeff");
			// Amount 25 of total 200 gives 0.1250000000, rounded half up at 10 decimals.
			BigDecimal amountcoeffCr = entry.getBigDecimal("amount").divide(totalAmt,10,BigDecimal.ROUND_HALF_UP);
			if (amountcoeff.compareTo(amountcoeffCr)!=0) {
				entry.set("amountcoeff", amountcoeffCr);
			}
		}
	}

	//重设叶子标识
	private void reSetLeaf(DynamicObjectCollection entrys) {
		// A row is a parent if its treepath equals some row's treepath minus the last segment. For
		// paths P@A and P@A@X the parent set is {P, P@A}, so P@A is not a leaf and P@A@X is.
		Set<String> parentTreepathSet = new HashSet<>();
		for (DynamicObject newSubmatInfso : entrys) {
			String treepath = newSubmatInfso.getString("treepath");
			parentTreepathSet.add(treepath.substring(0,treepath.lastIndexOf("@")));
		}
		for (DynamicObject newSubmatInfso : entrys) {
			String isleaf = newSubmatInfso.getString("isleaf");
			if (parentTreepathSet.contains(newSubmatInfso.getString("treepath"))) {
				// Only flags that are empty or hold the opposite "true"/"false" text are
				// rewritten; "0" marks parents and "1" leaves.
				if (StringUtils.isEmpty(isleaf)||"true".equals(isleaf)) {
					newSubmatInfso.set("isleaf", "0");
				}
			} else {
				if (StringUtils.isEmpty(isleaf)||"false".equals(isleaf)) {
					newSubmatInfso.set("isleaf", "1");
				}
			}
		}
	}


	/**
	 * Creates level-1 hidden bills for the given keys, skipping keys that already have one and
	 * excluded materials. The argument set is changed in place. All new bills go into a single
	 * save call at the end.
	 */
	private void createHalfprdstructureInfos(HalfprdStructureParams hrParam,QFilter baseFilter, Set<String> matIds, Set<Long> unRecoveryMaterialIdSet) {
		QFilter parentMatFilter = CostRecCalcHelper.getMatKeyQFilter(matIds, "material","calckeycol");
		//已生成的，去掉
		DataSet parHalfprdStructuresDataSet = QueryServiceHelper.queryDataSet(ALGOKEY,
				"sca_halfprdhide", "material as materialId,calckeycol as calckeycolId",
				new QFilter[] { baseFilter, parentMatFilter }, null).distinct();
		for (Row row : parHalfprdStructuresDataSet) {
			matIds.remove(CostRecCalcHelper.getKeyIdStr(row.getLong("materialId"),row.getLong("calckeycolId")));
		}
		parHalfprdStructuresDataSet.close();
		// 去掉不进行成本还原的
		if (!CadEmptyUtils.isEmpty(unRecoveryMaterialIdSet)) {
			Set<String> needRemoveId = new HashSet<>();
			for (String matKey : matIds) {
				// Keys are split on "-" and the first part is read as the material id checked
				// against the excluded set.
				String[] matcols = matKey.split("-");
				if (unRecoveryMaterialIdSet.contains(Long.parseLong(matcols[0]))) {
					needRemoveId.add(matKey);
				}
			}
			matIds.removeAll(needRemoveId);
		}
		QFilter matFilter = CostRecCalcHelper.getMatKeyQFilter(matIds, "material","calckeycol");
		DynamicObject[] halfprdStructures = BusinessDataServiceHelper.load("sca_halfprdstructure",
				getHalfprdStcFiledsByObj(), new QFilter[] { baseFilter, matFilter });
		List<DynamicObject> halfprdhideInfos = new ArrayList<DynamicObject>(halfprdStructures.length);
		String userId = RequestContext.get().getUserId();
		Date date = TimeServiceHelper.now();

		for (DynamicObject halfprdStructure : halfprdStructures) {
			DynamicObject halfprdhideInfo = BusinessDataServiceHelper.newDynamicObject("sca_halfprdhide");
			halfprdhideInfo.set("billno",ID.genStringId());
			halfprdhideInfo.set("org", halfprdStructure.get("org"));
			halfprdhideInfo.set("costaccount", halfprdStructure.get("costaccount"));
			halfprdhideInfo.set("prdorg", halfprdStructure.get("prdorg"));
			// The storage org comes from the params, not from the source structure.
			halfprdhideInfo.set("storageorgunit", hrParam.getStOrgId());
			halfprdhideInfo.set("currency", halfprdStructure.get("currency"));
			halfprdhideInfo.set("period", halfprdStructure.get("period"));
			halfprdhideInfo.set("material", halfprdStructure.get("material"));
			halfprdhideInfo.set("materialversion", halfprdStructure.get("materialversion"));
			halfprdhideInfo.set("auxprop", halfprdStructure.get("auxprop"));
			halfprdhideInfo.set("calckeycol", halfprdStructure.get("calckeycol"));
			halfprdhideInfo.set("totalamount",
					halfprdStructure.get("totalamount"));
			halfprdhideInfo.set("billstatus", "C");
			halfprdhideInfo.set("creator", userId);
			halfprdhideInfo.set("createtime", date);
			halfprdhideInfo.set("modifier", userId);
			halfprdhideInfo.set("modifytime", date);
			halfprdhideInfo.set("auditor", userId);
			halfprdhideInfo.set("auditdate", date);
			DynamicObjectCollection entrys = halfprdStructure.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection entrysHides = halfprdhideInfo.getDynamicObjectCollection("entryentity");
			// A null total becomes zero, and with a zero total no coefficients are set.
			BigDecimal totalamount = BigDecimalUtils.getBigDecimalOrZero(halfprdStructure.getBigDecimal("totalamount"));
			Map<String, Integer> matAndIndexMap = new HashMap<String, Integer>(); //记录行号，归集相同物料等信息
			for (DynamicObject entry : entrys) {
				BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(entry.getBigDecimal("qty"));
				BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(entry.getBigDecimal("amount"));
				String matver = getStringIdDefaultZero(entry, "submaterialversion.id");
				String auxprop = getStringIdDefaultZero(entry, "submaterialauxprop.id");
				// Rows with both zero qty and zero amount are dropped.
				if (BigDecimal.ZERO.compareTo(qty) == 0 && BigDecimal.ZERO.compareTo(amt) == 0) {
					continue;
				}
				// Rows with the same sub-material, version, aux, element, subelement and
				// subcalckeycol merge into one row. Missing version or aux count as "0", e.g.
				// "55@0@0@3@4@7".
				String entryKey = entry.getString("submaterial.id") +"@"+ matver +"@"+auxprop
						+"@"+entry.getString("element.id")+"@"+entry.getString("subelement.id")
						+"@"+entry.getString("subcalckeycol.id");
				// Qty and amount are added into the row first created for the key, found through
				// the index stored when that row was added.
				if (matAndIndexMap.containsKey(entryKey)) {
					DynamicObject oldEntry = entrysHides.get(matAndIndexMap.get(entryKey));
					oldEntry.set("qty",oldEntry.getBigDecimal("qty").add(qty));
					BigDecimal entryAmount = oldEntry.getBigDecimal("amount").add(amt);
					oldEntry.set("amount",entryAmount);
					if (BigDecimal.ZERO.compareTo(totalamount) != 0) {
						oldEntry.set("amountcoeff",entryAmount.divide(totalamount,10,BigDecimal.ROUND_HALF_UP));
					}
					continue;
				}

				DynamicObject entryHide = entrysHides.addNew();
				matAndIndexMap.put(entryKey, entrysHides.size()-1);
				entryHide.set("element", entry.get("element"));
				entryHide.set("subelement", entry.get("subelement"));
				entryHide.set("level", 1);
				// For sub-element types other than "001" and "002" the bill's own material stands
				// in as sub-material.
				if (!"001".equals(
						entry.getString("subelement.type"))
						&& !"002".equals(entry.getString("subelement.type"))) {
					entryHide.set("submaterial", halfprdStructure.get("material.id"));
					entryHide.set("subcalckeycol", halfprdStructure.get("calckeycol.id"));
				} else {
					entryHide.set("submaterial", entry.get("submaterial"));
					entryHide.set("subcalckeycol", entry.get("subcalckeycol"));
				}

				// Type "001" gives paths M@S; other types give M@0, with the key path built from
				// material and calckeycol keys.
				if ("001".equals(entry.getString("subelement.type"))) {
					entryHide.set("treepath", halfprdhideInfo.get("material.id") + "@"
							+ entry.get("submaterial.id"));
					entryHide.set("keytreepath", CostRecCalcHelper.getKeyIdStr(halfprdhideInfo.getLong("material.id"),
							halfprdhideInfo.getLong("calckeycol.id"))
							+ "@" + CostRecCalcHelper.getKeyIdStr(entry.getLong("submaterial.id"),
							entry.getLong("subcalckeycol.id")));
				} else {
					entryHide.set("treepath", halfprdhideInfo.get("material.id") + "@" + 0);
					entryHide.set("keytreepath", CostRecCalcHelper.getKeyIdStr(halfprdhideInfo.getLong("material.id"),
							halfprdhideInfo.getLong("calckeycol.id")) + "@" +CostRecCalcHelper.getKeyIdStr(0L, 0L));
				}
				entryHide.set("isleaf", 1);
				entryHide.set("isunabsorb", entry.getString("isunabsorb"));
				entryHide.set("submaterialversion", entry.get("submaterialversion"));
				entryHide.set("submaterialauxprop", entry.get("submaterialauxprop"));
				entryHide.set("qty", qty);
				entryHide.set("amount", amt);
				entryHide.set("vrtdionno", entry.get("vrtdionno"));
				entryHide.set("issprit", 1); //标记是拆分生成
				//计算成本系数
				if (BigDecimal.ZERO.compareTo(totalamount) != 0) {
					entryHide.set("amountcoeff", entry.getBigDecimal("amount").divide(totalamount,10,BigDecimal.ROUND_HALF_UP));
				}
			}
			// Sums coefficients and finds the row with the largest amount, keeping the first on
			// ties. If the sum is not 1, the difference goes to that row: three rows of
			// 0.3333333333 sum to 0.9999999999, so the largest gains 0.0000000001.
			BigDecimal sumcoeff = BigDecimal.ZERO;
			int maxAmountIndex = 0;
			for (int i = 0; i < entrysHides.size(); i++) {
				sumcoeff = sumcoeff.add(entrysHides.get(i).getBigDecimal("amountcoeff"));
				if (entrysHides.get(maxAmountIndex).getBigDecimal("amount").compareTo(entrysHides.get(i).getBigDecimal("amount")) < 0) {
					maxAmountIndex = i;
				}
			}
			//尾差放入金额最大的行
			if (!entrysHides.isEmpty() && sumcoeff.compareTo(new BigDecimal(1))!=0) {
				sumcoeff = new BigDecimal(1).subtract(sumcoeff);
				entrysHides.get(maxAmountIndex).set("amountcoeff", sumcoeff.add(entrysHides.get(maxAmountIndex).getBigDecimal("amountcoeff")));
			}

			halfprdhideInfos.add(halfprdhideInfo);
		}
		SaveServiceHelper.save(halfprdhideInfos.toArray(new DynamicObject[0]));
	}

	/**
	 * Returns the keys whose source structure is flagged ismodify, plus the keys that still have a
	 * hidden bill but no source structure left, so clearHalfHide removes those bills.
	 */
	private Set<String> getRecalcMatIds(QFilter baseFilter) {
		Set<String> reqRecalcMatIds = new HashSet<>();
		Set<String> prdMatIds = new HashSet<>();
		Set<String> prdHideMatIds = new HashSet<>();
		DataSet halfprdStructureData = QueryServiceHelper.queryDataSet(ALGOKEY,
				"sca_halfprdstructure", "material as materialId,calckeycol as calckeycolId,ismodify", new QFilter[]{baseFilter},null).distinct();
		for (Row row : halfprdStructureData) {
			String matIdKey = CostRecCalcHelper.getKeyIdStr(row.getLong("materialId"),row.getLong("calckeycolId"));
			if (Boolean.TRUE.equals(row.getBoolean("ismodify"))) {
				reqRecalcMatIds.add(matIdKey);
			}
			prdMatIds.add(matIdKey);
		}
		halfprdStructureData.close();
		DataSet halfHidePrd = QueryServiceHelper.queryDataSet(ALGOKEY,
				"sca_halfprdhide", "material as materialId,calckeycol as calckeycolId", new QFilter[]{baseFilter},null).distinct();
		for (Row row : halfHidePrd) {
			prdHideMatIds.add(CostRecCalcHelper.getKeyIdStr(row.getLong("materialId"),row.getLong("calckeycolId")));
		}
		halfHidePrd.close();
		prdHideMatIds.removeAll(prdMatIds);
		reqRecalcMatIds.addAll(prdHideMatIds);
		return reqRecalcMatIds;
	}
	
	
	/**
	 * A missing id gives "0" rather than "null" in merge keys.
	 */
	private String getStringIdDefaultZero(DynamicObject entry, String key) {
		return entry.getString(key)==null ? "0" : entry.getString(key) ;
	}
	
	/**
	 * Fields for the level walk. subAmtCoef is computed in the query as entry amount over total,
	 * level is always 1, and treepath is only the sub-material id without a parent prefix.
	 */
	private String getHalfprdstructurefields() {
		String selectFields = "material as materialId,materialversion matverId,auxprop.id as auxpropId,calckeycol calckeycolId,totalamount,"
				+ "entryentity.submaterial as submaterialId,entryentity.submaterialversion as submatverId,"
				+ "entryentity.submaterialauxprop as subauxpropId,entryentity.subcalckeycol as subcalckeycolId,entryentity.element as elementId,"
				+ "entryentity.subelement.id as subelementId,entryentity.qty as subQty,"
				+ "entryentity.subelement.type as subelementType,entryentity.amount as subAmt,"
				+ "entryentity.amount/totalamount as subAmtCoef,entryentity.vrtdionno as vrtdionno,entryentity.isunabsorb as isunabsorb,1 as level,entryentity.submaterial as treepath";
		return selectFields;
	}

	/**
	 * Reads the stored levels, coefficients and both paths of hidden bills, which are needed to
	 * splice a whole existing tree under a new parent.
	 */
	private String getHalfprdStructureFileds() {
		String selectFields = "material as materialId,materialversion matverId,auxprop.id as auxpropId,calckeycol calckeycolId,totalamount,"
				+ "entryentity.submaterial as submaterialId,entryentity.submaterialversion as submatverId,"
				+ "entryentity.submaterialauxprop as subauxpropId,entryentity.subcalckeycol as subcalckeycolId,entryentity.element as elementId,"
				+ "entryentity.subelement.id as subelementId,entryentity.qty as subQty,"
				+ "entryentity.subelement.type as subelementType,entryentity.amount as subAmt,"
				+ "entryentity.amountcoeff as subAmtCoef,entryentity.treepath as treepath,entryentity.keytreepath  as keytreepath,"
				+ "entryentity.vrtdionno as vrtdionno,entryentity.isunabsorb as isunabsorb,entryentity.level as level";
		return selectFields;
	}
	/**
	 * Load fields of hidden bills for updateHalfprdStrctHideNew; the caller appends level.
	 */
	private String getHalfprdStcHideFiledsByObj() {
		String selectFields = "org,costaccount,prdorg,currency,period,material,materialversion,auxprop.id,calckeycol,totalamount,"
				+ "creator,createtime,modifier,modifytime,auditor,auditdate,"
				+ "entryentity.submaterial,entryentity.submaterialversion,"
				+ "entryentity.submaterialauxprop,entryentity.subcalckeycol,entryentity.element ,entryentity.subelement,entryentity.subelement.type as subelementType,"
				+ "entryentity.qty,entryentity.amount,entryentity.amountcoeff,entryentity.keytreepath,entryentity.treepath,entryentity.vrtdionno,entryentity.isunabsorb,"
				+ "entryentity.isleaf,entryentity.issprit,entryentity.isunabsorb";
		return selectFields;
	}
	

	/**
	 * Load fields of source structures copied into new hidden bills by
	 * createHalfprdstructureInfos.
	 */
	private String getHalfprdStcFiledsByObj() {
		String selectFields = "org,costaccount,prdorg,currency,period,material,materialversion,auxprop.id,calckeycol,totalamount,"
				+ "creator,createtime,modifier,modifytime,auditor,auditdate,"
				+ "entryentity.submaterial,entryentity.submaterialversion,"
				+ "entryentity.submaterialauxprop,entryentity.subcalckeycol,entryentity.element ,entryentity.subelement,"
				+ "entryentity.qty,entryentity.amount,entryentity.amountcoeff,entryentity.treepath,entryentity.keytreepath,entryentity.vrtdionno,entryentity.isunabsorb,"
				+ "entryentity.isleaf";
		return selectFields;
	}

}
