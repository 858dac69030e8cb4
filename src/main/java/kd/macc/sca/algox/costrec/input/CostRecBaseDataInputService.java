/*
 * Builds the input DataSets for a cost recovery run: semi-finished product breakdown rows, opening
 * balances, transfer-in receipts and internal purchase receipts. The build methods read run
 * settings from the CostRecoveryParams given to setCrParams, so that setter must be called first.
 * Each build method queries platform entities through QueryServiceHelper. When calc keys are
 * configured, the result goes through an AlgoX JobSession: rows are grouped per material,
 * CostRecDealKeycolFunction fills a keycol string, a join with cad_keycol turns it into
 * calckeycolId, and the session is committed before the output is read back. Without calc keys,
 * calckeycolId is the constant 0L.
 */
package kd.macc.sca.algox.costrec.input;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.costrec.function.CostRecDealKeycolFunction;
import kd.macc.sca.algox.utils.DataSetHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.PeriodHelper;

/**
 * 回收过程中的基础数据服务
 */
public abstract class CostRecBaseDataInputService implements CostRecDataInputService {

	/**
	 * Tag passed to QueryServiceHelper by the semi-finished, balance and material queries; the
	 * transfer and purchase queries pass their own literal tags.
	 */
	private static final String ALGOKEY = "CostRecBaseDataInputService";
	private static final Log logger = LogFactory.getLog(CostRecBaseDataInputService.class);
	/**
	 * Run settings such as period, manufacturing org, calc keys and calc dimension; stays null
	 * until setCrParams is called, and every build path dereferences it.
	 */
	private CostRecoveryParams crParams;

	public CostRecoveryParams getCrParams() {
		return crParams;
	}

	public void setCrParams(CostRecoveryParams crParams) {
		this.crParams = crParams;
	}

	/**
	 * Returns one row per entry line of the sca_halfprdhide bills with billstatus C for the given
	 * org, cost account and period. Header fields such as storage org, material and calckeycol
	 * repeat on each entry row, next to the sub-material, element and quantity columns of that
	 * entry.
	 */
	@Override
	public DataSet buildPreConstrDataSet(Long orgId, Long costaccountId, Long periodId, Set<String> materialIdSet) {
		QFilter filter = new QFilter("org.id", "=", orgId);
		filter.and("billstatus", "=", "C");
		filter.and("costaccount.id", "=", costaccountId);
		// A manufacturing org id of 0 means no restriction on prdorg; any other value limits bills
		// to that production org.
		if (this.getCrParams().getManuOrgId() != 0) {
			filter.and("prdorg.id", "=", this.getCrParams().getManuOrgId());
		}
		filter.and("period.id", "=", periodId); // 成本期间
		// materialIdSet holds combined material/calckeycol key strings, so the helper builds a
		// filter over both material.id and calckeycol.id.
		filter.and(CostRecCalcHelper.getMatKeyQFilter(materialIdSet, "material.id", "calckeycol.id"));

		return QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdhide",
				"storageorgunit.id as invOrgId,entryentity.level as level,entryentity.treepath as treepath,"
						+ "entryentity.keytreepath as keytreepath,material.id as materialId,materialversion.id as materialVerId,"
						+ "auxprop.id as materialAuxPropId,calckeycol as calckeycolId,"
						+ "entryentity.submaterial.id  as subMaterialId,entryentity.submaterialversion.id as subMertialVerId,"
						+ "entryentity.submaterialauxprop.id as subMerialAuxPropId,entryentity.subcalckeycol.id as subCalckeycolId,"
						+ "entryentity.element.id as elementId,entryentity.subelement.id as subElementId,"
						+ "entryentity.subelement.type as subElementType,"
						+ "entryentity.qty as qty,entryentity.amountCoeff as amountCoeff,entryentity.isunabsorb as isUnAbsorbd",
				filter.toArray(), null);
	}

	/**
	 * Same columns as the four-argument version, but for materials that have no bill in this
	 * period it falls back to the latest bill of an earlier period. An empty material set, or a
	 * null or empty matQueryLastMap, skips the fallback and delegates to the four-argument
	 * version.
	 */
	@Override
	public DataSet buildPreConstrDataSet(Long orgId, Long costaccountId, Long periodId, Set<String> materialIdSet, 
			Map<String, Set<String>> matQueryLastMap) {
		if (materialIdSet.isEmpty() || matQueryLastMap==null || matQueryLastMap.isEmpty()) {
			return buildPreConstrDataSet(orgId, costaccountId, periodId, materialIdSet);
		}
		QFilter basefilter = new QFilter("org.id", "=", orgId);
		basefilter.and("billstatus", "=", "C");
		basefilter.and("costaccount.id", "=", costaccountId);
		if (this.getCrParams().getManuOrgId() != 0) {
			basefilter.and("prdorg.id", "=", this.getCrParams().getManuOrgId());
		}
		// 当前期间的单据
		QFilter filter2 = new QFilter("period.id", "=", periodId);
		filter2.and(CostRecCalcHelper.getMatKeyQFilter(materialIdSet, "material.id", "calckeycol.id"));
		// This first pass reads only bill ids and material keys, so the code can tell which
		// requested materials already have a current-period bill.
		DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdhide", "id,material.id as materialId,calckeycol as calckeycolId",
				new QFilter[] { basefilter, filter2 }, null);
		Set<Long> ids = new HashSet<>(10);
		Set<String> hasPrdMaterials = new HashSet<>(10);
		for (Row row : ds) {
			ids.add(row.getLong("id"));
			// The key must have the same format as the materialIdSet entries, or the removeAll
			// below would not subtract it.
			String materialKey = CostRecCalcHelper.getKeyIdStr(row.getLong("materialId"), row.getLong("calckeycolId"));
			hasPrdMaterials.add(materialKey);
		}
		// 当前期间没有半成品单，但是表体中有该物料，则取以前期间最新的半成品单
		Set<String> notHasPrdMat = new HashSet<>(materialIdSet);
		// What is left are requested material keys with no bill in the current period.
		notHasPrdMat.removeAll(hasPrdMaterials);
		Set<String> needQueryMat = new HashSet<>();
		// A key needs a fallback if it starts with any entry of any set in matQueryLastMap. For
		// example, a set entry "1001-" selects every key beginning with "1001-". The break only
		// leaves the inner loop, and adding a key twice to the set has no effect.
		for (String key : notHasPrdMat) {
			for (Map.Entry<String, Set<String>> entry : matQueryLastMap.entrySet()) {
				for (String mat : entry.getValue()) {
					if (key.startsWith(mat)) {
						needQueryMat.add(key);
						break;
					}
				}
			}
		}
		if (!needQueryMat.isEmpty()) {
			Map<String, Long> matPrdMap = new HashMap<>(10);
			// 之前期间的单据
			filter2 = new QFilter("period.id", "<", periodId);
			// Only earlier periods are read, ordered by period descending, so the first row met
			// for a material key comes from the latest earlier period.
			filter2.and(CostRecCalcHelper.getMatKeyQFilter(needQueryMat, "material.id", "calckeycol.id"));
			ds = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdhide", "id,org,storageorgunit,material.id as materialId,calckeycol as calckeycolId",
					new QFilter[] { basefilter, filter2 }, "period desc");
			for (Row row : ds) {
				// matQueryLastMap is keyed by org id and storage org id joined with "@", so its
				// keys must use that exact form to match.
				String orgKey = row.getString("org") + "@" + row.getString("storageorgunit");
				String materialKey = CostRecCalcHelper.getKeyIdStr(row.getLong("materialId"), row.getLong("calckeycolId"));
				// containsKey keeps only the first, and thus latest, bill per material key. The
				// bill's org/storage pair must also list the material as "materialId-" in the map.
				if (!matPrdMap.containsKey(materialKey) && matQueryLastMap.containsKey(orgKey) 
						&& matQueryLastMap.get(orgKey).contains(row.getString("materialId") + "-")) {
					matPrdMap.put(materialKey, row.getLong("id"));
				}
			}
			// Fallback bill ids are merged with the current-period ids, and both kinds are loaded
			// in one final query.
			ids.addAll(matPrdMap.values());
		}
		// The final query loads by id alone; basefilter is not repeated because every collected id
		// came from a query that already applied it.
		filter2 = new QFilter("id", "in", ids);
		return QueryServiceHelper.queryDataSet(ALGOKEY, "sca_halfprdhide",
				"storageorgunit.id as invOrgId,entryentity.level as level,entryentity.treepath as treepath,"
						+ "entryentity.keytreepath as keytreepath,material.id as materialId,materialversion.id as materialVerId,"
						+ "auxprop.id as materialAuxPropId,calckeycol as calckeycolId,"
						+ "entryentity.submaterial.id  as subMaterialId,entryentity.submaterialversion.id as subMertialVerId,"
						+ "entryentity.submaterialauxprop.id as subMerialAuxPropId,entryentity.subcalckeycol.id as subCalckeycolId,"
						+ "entryentity.element.id as elementId,entryentity.subelement.id as subElementId,"
						+ "entryentity.subelement.type as subElementType,"
						+ "entryentity.qty as qty,entryentity.amountCoeff as amountCoeff,entryentity.isunabsorb as isUnAbsorbd",
				filter2.toArray(), null);
	}
	
	/**
	 * Returns opening balance quantity and amount per storage org, material, version, aux property
	 * and calckeycol. A platform service call decides whether the new period balance table
	 * (cal_bal) or the old one (cal_balance) is read. Each returned row gets isUnAbsorbd = 'A'.
	 */
	@Override
	public DataSet buildBalanceDataSet(Long orgId, Long costaccountId, Set<String> materialIdSet) {
		boolean isNewPeriodBal = (boolean) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalanceService",
				"isNewPeriodBal", new Object[] {});
		DataSet balDataSet = null;
		Set<Long> materialIds = new HashSet<>(10);
		Set<Long> calckeyIds = new HashSet<>(10);
		// Splits the combined key strings into plain material ids and calckeycol ids, filling both
		// sets that are passed in.
		CostRecCalcHelper.getMaterialIdFromKey(materialIdSet, materialIds, calckeyIds);
		if (isNewPeriodBal) {
			// 如果是新期间余额表，则使用新期间余额表的逻辑获取期初期末余额信息
			balDataSet = getNewBalanceDataSet(orgId, costaccountId, materialIds, calckeyIds, this.getCrParams().getCalcKeys());
		} else {
			balDataSet = getOldBalanceDataSet(orgId, costaccountId, materialIds, calckeyIds, this.getCrParams().getCalcKeys());
		}
		if (!balDataSet.isEmpty()) {
			// Applies only when calckeycols are not calculated: materials whose aux properties
			// affect price keep their aux property id, and all other materials get 0L, so their
			// balances are not split by aux property.
			if (!this.getCrParams().isCalcKeycol()) {
				DataSet matAuxDs = getAffectPriceDs(materialIds);
				// getAffectPriceDs returns one row per material, so this left join does not
				// multiply balance rows. The select drops the joined column again.
				balDataSet = balDataSet.leftJoin(matAuxDs).on("materialId", "effectpricemat")
						.select(new String[] { "invOrgId", "materialId", "preProQty", "balanceAmount", "materialVerId", 
								"calckeycolId",
								// 如果辅助属性不参与计价，则辅助属性不区分，设为0L
								"case when effectpricemat>0 then materialAuxPropId else 0L end materialAuxPropId" })
						.finish();
			}
		} else {
			// With no balance rows, an empty DataSet with the same row meta is built, so the
			// returned set still has the expected columns plus isUnAbsorbd.
			balDataSet = Algo.create("dataset").createDataSet(new ArrayList(10).iterator(),
					balDataSet.getRowMeta());
		}
		balDataSet = balDataSet.addField("'A'", "isUnAbsorbd");
		return balDataSet;
	}

	/**
	 * 获取新期间余额表的期初期末余额信息
	 * @param orgId 核算组织
	 * @param costaccountId 成本核算账簿
	 * @param materialIdSet  物料ID
	 * @param calckeyIdSet 维度主键
	 * @param calcKeys 参与计算的维度
	 * @return 期初期末余额信息
	 */
	private DataSet getNewBalanceDataSet(Long orgId, Long costaccountId, Set<Long> materialIdSet, 
			Set<Long> calckeyIdSet,	Set<String> calcKeys) {
		// Reads cal_bal rows that are valid for the current period and reduces them to opening
		// quantity and amount per storage org, material, version, aux property and calckeycol. A
		// separate path handles the case with calc keys.
		QFilter balfilter = new QFilter("calorg.id", "=", orgId);
		balfilter.and("costaccount.id", "=", costaccountId);

		if (this.getCrParams().getManuOrgId() != 0) {
			// With a manufacturing org set, storage orgs are limited to those that
			// OrgUnitServiceHelper.getAllToOrg returns for it.
			List<Long> invLists = OrgUnitServiceHelper.getAllToOrg("04", "05",
					this.getCrParams().getManuOrgId());
			balfilter.and("storageorgunit.id", "in", invLists);
		}
		
		DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(this.getCrParams().getPeriodId(), "bd_period");
		// Turns the period into a sortable number, year * 100 + period number. For example, period
		// 3 of year N becomes N*100+3, which sorts above period 12 of year N-1.
		int periodNum = periodInfo.getInt("periodyear") * 100 + periodInfo.getInt("periodnumber");
		// A balance row applies when it starts at or before the current period and ends after it,
		// so exactly the rows in force for this period are read.
		balfilter.and("period", "<=", periodNum);
		balfilter.and("endperiod", ">", periodNum);
		
		balfilter.and("material.id", "in", materialIdSet);
		// invOrgId is the literal 0L unless the calc dimension is org plus manufacturing org. In
		// that case balances from different storage orgs stay apart; otherwise they merge when
		// grouped.
		String invOrgIdField = "0L invOrgId";
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(this.getCrParams().getCalDimension())) {
			invOrgIdField = "storageorgunit.id as invOrgId";
		}
		StringBuilder selectField = new StringBuilder();
		selectField.append(invOrgIdField);
		selectField.append(",material.id as materialId,mversion.id as materialVerId,assist.id as materialAuxPropId");
		selectField.append(",costsubelement");
		// For a row opened in the current period the plain baseqty/actualcost columns are read;
		// for a row carried over from an earlier period the _bal columns are read.
		selectField.append(",case when period = ").append(periodNum)
				.append(" then baseqty else baseqty_bal end as preProQty");
		selectField.append(",case when period = ").append(periodNum)
				.append(" then actualcost else actualcost_bal end as balanceAmount");
		if (!calcKeys.isEmpty()) {
			selectField.append(",caldimension.caldimension caldimension");
		}
		// Each calc key is added as a column of the same name. auxpty is skipped because the aux
		// property is already selected as assist.id.
		for (String key : calcKeys) {
			if ("auxpty".equals(key)) {
				continue;
			}
			selectField.append(",").append(key);
		}

		DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_bal", selectField.toString(),
				balfilter.toArray(), null);
		if (calcKeys.isEmpty()) {
			// Quantity is taken only from rows of the default cost subelement, while amount is
			// summed over all subelements. Example: subelement rows with amounts 30 and 70, and
			// the default row with quantity 5, give quantity 5 and amount 100.
			if (this.getCrParams().isCalbyCostElement()) {
				DataSet qtyDs = ds.copy().filter("costsubelement=" + crParams.getDefaultSubElementId())
						.select("invOrgId,materialId,materialVerId,materialAuxPropId,preProQty,0 as balanceAmount");
				// Each side carries 0 in the other measure, so the union followed by the group sum
				// merges them into one row per key.
				return ds.select("invOrgId,materialId,materialVerId,materialAuxPropId,0 as preProQty,balanceAmount")
						.union(qtyDs).groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId" })
						.sum("preProQty").sum("balanceAmount").finish().addField("0L", "calckeycolId");
			}
			return ds.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId" })
					.sum("preProQty").sum("balanceAmount").finish()
					.addField("0L", "calckeycolId");
		} else {
			JobSession session = AlgoX.createSession("CostRec-NewBalanceData");
			DataSetX invDsX = session.fromInput(new DataSetInput(ds));
			DataSetX keycolDsx = session.fromInput(getKeycolDs(calckeyIdSet));
			DataSetX resultDsx = null;
			
			// The remaining columns, including caldimension and each calc key column, are the
			// group keys of the first aggregation. Rows that differ in any dimension therefore
			// stay apart until the keycol is resolved.
			List<String> fields = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
			fields.remove("costsubelement");
			fields.remove("balanceAmount");
			fields.remove("preProQty");
			if (this.getCrParams().isCalbyCostElement()) {
				// Same split as the non-keyed path: quantity from the default subelement only,
				// amount from all rows. The missing measure is added as a BigDecimal field on each
				// side so the two sides can be unioned.
				DataSetX qtyDsx = invDsX.filter("costsubelement=" + crParams.getDefaultSubElementId()).select(
						CostRecCalcHelper.stringArrUnion(fields.toArray(new String[0]), new String[] {"preProQty"}));
				qtyDsx = DataSetXHelper.addBigDecimalFields(qtyDsx, new String[] {"balanceAmount"});
				
				DataSetX amtDsx = invDsX.select(
						CostRecCalcHelper.stringArrUnion(fields.toArray(new String[0]), new String[] {"balanceAmount"}));
				amtDsx = DataSetXHelper.addBigDecimalFields(amtDsx, new String[] {"preProQty"});
				
				resultDsx =  DataSetXHelper.union(qtyDsx, amtDsx);
			} else {
				resultDsx = invDsX;
			}
			resultDsx = resultDsx.groupBy(fields.toArray(new String[0])).sum("preProQty").sum("balanceAmount");
			// 过滤期初期末数量和金额都等于零的数据
			resultDsx = resultDsx.filter("preProQty<>0 or balanceAmount<>0");
			// keycol starts as an empty string, and CostRecDealKeycolFunction fills it for each
			// material group.
			resultDsx = resultDsx.addFields(new Field[] { new Field("keycol", DataType.StringType) }, new Object[] { "" });
			resultDsx = resultDsx.groupBy(new String[] { "materialId" }).reduceGroup(
					new CostRecDealKeycolFunction(this.getCrParams().getAppnum(), this.getCrParams().getCalcKeys(), this.getCrParams().getExKeycols()));
			// Rows whose keycol is not among the cad_keycol records loaded for calckeyIdSet find
			// no match in this left join.
			resultDsx = resultDsx.leftJoin(keycolDsx).on("keycol", "keycol").select(resultDsx.getRowMeta().getFieldNames(), 
					new String[] {"calckeycolId"});
			// The final grouping drops caldimension and the calc key columns, leaving one row per
			// org, material, version, aux property and calckeycolId.
			resultDsx = resultDsx.groupBy(new String[] {"invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId"})
					.sum("preProQty").sum("balanceAmount");
			// The output must be registered before commit; the job runs only at commit, with a
			// 20-minute limit. The result is read by output id afterwards, and any commit error is
			// logged and rethrown.
			DataSetOutput resultSet = new DataSetOutput(resultDsx.getRowMeta());
			resultDsx.output(resultSet);
			try {
				long start = System.currentTimeMillis();
				session.commit(20, TimeUnit.MINUTES);
				logger.info("期初余额匹配维度信息：{}", System.currentTimeMillis() - start);
			} catch (Exception e) {
				logger.error("期初余额匹配维度信息出错：", e);
				throw e;
			}
			return session.readDataSet(resultSet.getId());
		}
	}
	
	/**
	 * 获取旧期间余额表的期初期末余额信息
	 * @param orgId 核算组织
	 * @param costaccountId 成本核算账簿
	 * @param materialIdSet 物料ID
	 * @param calckeyIdSet 维度主键
	 * @param calcKeys 参与计算的维度
	 * @return 期初期末余额信息
	 */
	private DataSet getOldBalanceDataSet(Long orgId, Long costaccountId, Set<Long> materialIdSet, 
			Set<Long> calckeyIdSet,	Set<String> calcKeys) {
		// Old balance table counterpart of getNewBalanceDataSet. It reads period begin/end columns
		// from cal_balance and also carries calOrgId and period through the first grouping.
		QFilter balfilter = new QFilter("calorg.id", "=", orgId);
		balfilter.and("costaccount.id", "=", costaccountId);
		
		if (this.getCrParams().getManuOrgId() != 0)	{
			List<Long> invLists = OrgUnitServiceHelper.getAllToOrg("04", "05", this.getCrParams().getManuOrgId());
			balfilter.and("storageorgunit.id", "in", invLists);
		}
		
		DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(this.getCrParams().getPeriodId(), "bd_period");
		int periodNum = periodInfo.getInt("periodyear") * 100 + periodInfo.getInt("periodnumber");
		balfilter.and("period", "<=", periodNum);
		balfilter.and("endperiod", ">", periodNum);

		balfilter.and("material.id", "in", materialIdSet);

		String invOrgIdField = "0L invOrgId";
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(this.getCrParams().getCalDimension())) {
			invOrgIdField = "storageorgunit.id as invOrgId";
		}
		StringBuilder selectField = new StringBuilder();
		selectField.append(invOrgIdField);
		selectField.append(
				",calorg.id as calOrgId,material.id as materialId,mversion.id as materialVerId,assist.id as materialAuxPropId");
		selectField.append(",period");
		// A row of the current period gives its period-begin values, and an earlier row still in
		// force gives its period-end values as the opening balance.
		selectField.append(",case when period = ").append(periodNum)
				.append(" then periodbeginqty else periodendqty end as preProQty");
		selectField.append(",case when period = ").append(periodNum)
				.append(" then periodbeginactualcost else periodendactualcost end as balanceAmount");
		if (!calcKeys.isEmpty()) {
			selectField.append(",caldimension.caldimension caldimension");
		}
		for (String key : calcKeys) {
			if ("auxpty".equals(key)) {
				continue;
			}
			selectField.append(",").append(key);
		}

		DataSet balDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_balance", selectField.toString(),
				balfilter.toArray(), null);
		
		if (calcKeys.isEmpty()) {
			// Without calc keys, rows are kept only when the summed quantity is nonzero, so a row
			// with zero quantity but a nonzero amount is dropped. The keyed branch below keeps a
			// row if either measure is nonzero.
			return balDataSet.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId" })
					.sum("preProQty").sum("balanceAmount").finish().filter("preProQty<>0").addField("0L", "calckeycolId");
		} else {
			JobSession session = AlgoX.createSession("CostRec-OldBalanceData");
			DataSetX invDsX = session.fromInput(new DataSetInput(balDataSet));
			DataSetX keycolDsx = session.fromInput(getKeycolDs(calckeyIdSet));
			// Group keys here include calOrgId and period, so rows from different periods and calc
			// orgs are summed apart before the keycol step, then merged by the final grouping.
			List<String> fields = new ArrayList<>(Arrays.asList(invDsX.getRowMeta().getFieldNames()));
			fields.remove("balanceAmount");
			fields.remove("preProQty");
			DataSetX resultDsx = invDsX.groupBy(fields.toArray(new String[0])).sum("preProQty").sum("balanceAmount");
			// 过滤期初期末数量和金额都等于零的数据
			resultDsx = resultDsx.filter("preProQty<>0 or balanceAmount<>0");
			resultDsx = resultDsx.addFields(new Field[] { new Field("keycol", DataType.StringType) }, new Object[] { "" });
			resultDsx = resultDsx.groupBy(new String[] { "materialId" }).reduceGroup(
					new CostRecDealKeycolFunction(this.getCrParams().getAppnum(), this.getCrParams().getCalcKeys(), this.getCrParams().getExKeycols()));
			resultDsx = resultDsx.leftJoin(keycolDsx).on("keycol", "keycol").select(resultDsx.getRowMeta().getFieldNames(), 
					new String[] {"calckeycolId"});
			resultDsx = resultDsx.groupBy(new String[] {"invOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId"})
					.sum("preProQty").sum("balanceAmount");
			DataSetOutput resultSet = new DataSetOutput(resultDsx.getRowMeta());
			resultDsx.output(resultSet);
			try {
				long start = System.currentTimeMillis();
				session.commit(20, TimeUnit.MINUTES);
				logger.info("期初余额匹配维度信息：{}", System.currentTimeMillis() - start);
			} catch (Exception e) {
				logger.error("期初余额匹配维度信息出错：", e);
				throw e;
			}
			return session.readDataSet(resultSet.getId());
		}
	}

	/**
	 * 获取辅助属性参与计价的物料信息数据集
	 * 
	 * @param materialIdSet 物料ID集合
	 */
	private DataSet getAffectPriceDs(Set<Long> materialIdSet) {
		// Returns the ids of materials that have aux properties enabled and at least one aux
		// property entry that affects price. distinct keeps one row per material, even when
		// several entries match.
		QFilter filter = new QFilter("id", "in", materialIdSet);
		filter.and("isuseauxpty", "=", true);
		filter.and("auxptyentry.isaffectprice", "=", true);
		return QueryServiceHelper.queryDataSet(ALGOKEY, "bd_material", "id as effectpricemat",
				new QFilter[] { filter }, null).distinct();
	}

	/**
	 * 获取启用物料版本的物料信息数据集
	 * 
	 * @param materialIdSet 物料ID集合
	 */
	private DataSet getEnableMatVersionDs(Set<Long> materialIdSet) {
		// Returns one row per material that has material versions enabled, under the column
		// effectvermat.
		QFilter filter = new QFilter("id", "in", materialIdSet);
		filter.and("isenablematerialversion", "=", true);
		return QueryServiceHelper.queryDataSet(ALGOKEY, "bd_material", "id as effectvermat", new QFilter[] { filter },
				null).distinct();
	}

	/**
	 * 获取关键字段主键数据结构
	 * 
	 * @param calckeyIdSet 关键字段主键集合
	 */
	private OrmInput getKeycolDs(Set<Long> calckeyIdSet) {
		// Lazily read cad_keycol id and keycol pairs for the given ids, used as the right side of
		// the keycol-to-calckeycolId joins inside AlgoX sessions.
		QFilter filter = new QFilter("id", "in", calckeyIdSet);
		return new OrmInput("CostRecBaseDataInputServicecalcresult", "cad_keycol", "id calckeycolId,keycol",
				filter.toArray());
	}

	/**
	 * Collects transfer-in cost record entries (calBillType IN) of this period for direct
	 * transfers (im_transdirbill) and step transfers (im_transinbill). It adds the transfer-out
	 * org and the standard cost difference adjustments of each entry, and returns quantity and
	 * amount per org, period, material and calckeycol.
	 */
	@Override
	public DataSet buildTransInDataSet(Long costaccountId, Long calOrgId, Set<String> materialIdSet) {
		Set<Long> materialIds = new HashSet<>(10);
		Set<Long> calckeyIds = new HashSet<>(10);
		CostRecCalcHelper.getMaterialIdFromKey(materialIdSet, materialIds, calckeyIds);
		// calFilter works on cost record headers. coadjFilter applies the same org, account,
		// period and status conditions to cal_stdcostdiffbill, whose material sits under
		// entryentity.
		QFilter calFilter = new QFilter("calorg", "=", calOrgId);
		calFilter.and("costaccount", "=", costaccountId);
		calFilter.and("period", "=", this.crParams.getPeriodId());
		calFilter.and("billstatus", "=", 'C');
		calFilter.and("entry.material", "in", materialIds);
		
		QFilter coadjFilter = new QFilter("calorg", "=", calOrgId);
		coadjFilter.and("costaccount", "=", costaccountId);
		coadjFilter.and("period", "=", this.crParams.getPeriodId());
		coadjFilter.and("billstatus", "=", 'C');
		coadjFilter.and("entryentity.material", "in", materialIds);
		
		QFilter transFilter = new QFilter("bizentityobject", "=", "im_transdirbill");
		transFilter.and("transtype", "=", 'B');// 仓库直接调拨
		QFilter transInFilter = new QFilter("calBillType", "=", "IN");
		// This first pass collects only cost record entry ids, for the adjustment lookup, and the
		// transfer bill ids, for reloading the full rows.
		DataSet transInBillIdDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputService", "cal_costrecord_subentity",
				"entry.id as costRecordEntryId,bizbillid", new QFilter[] { calFilter, transFilter,
						transInFilter }, null);
		// 成本记录分录Id的set
		Set<Long> costRecordEntryIdSet = Sets.newHashSetWithExpectedSize(160);
		// 需要查询的单据BizBillId的set
		Set<Long> transDirBillIdSet = Sets.newHashSetWithExpectedSize(160);
		for (Row row : transInBillIdDs) {
			costRecordEntryIdSet.add(row.getLong("costRecordEntryId"));
			transDirBillIdSet.add(row.getLong("bizbillid"));
		}
		StringBuilder commonFilterSb = new StringBuilder();
		// For direct transfers, periodId and outPeriodId are both the record's period, and
		// getHalfHidePeriodId is 0.
		commonFilterSb.append("costaccount.id as costaccountId,calorg.id as calOrgId," // 核算账簿、核算组织
				+ "period.id as periodId,period.id as outPeriodId,"
				+ "0 as getHalfHidePeriodId");
		commonFilterSb.append(",entry.id as entryId," // 记录分录表ID
				+ "entry.material.id as materialId,entry.mversion.id as materialVerId," // 物料、版本号、辅助属性
				+ "entry.assist.id as materialAuxPropId");
		for (String key : this.getCrParams().getCalcKeys()) {
			if ("auxpty".equals(key)) {
				continue;
			}
			commonFilterSb.append(",").append("entry.").append(key).append(" as ").append(key);
		}
		StringBuilder commonSelectSb = new StringBuilder();
		commonSelectSb.append("costaccountId,calOrgId,periodId,outPeriodId,getHalfHidePeriodId");
		// transInAmt adds the summed adjustment when there is one. For example, standardCost 100
		// with adjustamt -8 gives 92, and a missing adjustment gives 100.
		commonSelectSb.append(",materialId,materialVerId," + // 物料、版本号
				"materialAuxPropId,transInOrgId," + // 辅助属性、调入组织
				"transInQty," + // 收货数量
				"bizBillId,case when adjustamt is null then standardCost else standardCost+adjustamt end transInAmt"); // 收货金额
		for (String key : this.getCrParams().getCalcKeys()) {
			if ("auxpty".equals(key)) {
				continue;
			}
			commonSelectSb.append(",").append(key);
		}
		// noupdatecalfields is selected only when calc keys are configured, so both select strings
		// stay consistent with each other.
		if (!this.getCrParams().getCalcKeys().isEmpty()) {
			commonFilterSb.append(",").append(
					"entry.noupdatecalfields noupdatecalfields");
			commonSelectSb.append(",").append("noupdatecalfields");
		}
		String commonFilter = commonFilterSb.toString();
		String commonSelect = commonSelectSb.toString();
		// Rows are reloaded by bill id and calBillType only, so the org, period and material
		// conditions of calFilter are not applied to this query.
		DataSet transInCostRecordDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputService", "cal_costrecord_subentity",
				commonFilter + 
				",storageorgunit.id as transInOrgId,entry.baseqty as transInQty," + // 调入组织,收货数量
				"case when entry.accounttype=='D' then entry.standardcost else entry.actualcost end as standardCost," + // 标准成本
				"bizbillid as bizBillId", // 即期成本记录单中的单据Id，仓库直接调拨单据Id
				new QFilter[] {	new QFilter("bizbillid", "in", transDirBillIdSet), transInFilter }, null);
		// 查询出这些单据在本月生成的成本调整单的调整金额
		QFilter caFilter = new QFilter("entryentity.invbillentryid", "in", costRecordEntryIdSet);
		// Only adjustment bills with create type W, Y or Z are counted.
		caFilter.and("createtype", "in", Sets.newHashSet("W", "Y", "Z"));
		DataSet caDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputService", "cal_stdcostdiffbill",
				"entryentity.invbillentryid as invbillentryid,entryentity.adjustamt as adjustamt",
				new QFilter[] { caFilter, coadjFilter }, null);
		// Summing per entry id makes the left join below one-to-one, so transfer rows are not
		// multiplied.
		caDs = caDs.groupBy(new String[] { "invbillentryid" }).sum("adjustamt").finish();
		transInCostRecordDs = transInCostRecordDs.leftJoin(caDs).on("entryId", "invbillentryid")
				.select(transInCostRecordDs.getRowMeta().getFieldNames(), new String[] { "adjustamt" }).finish();
		transInCostRecordDs = transInCostRecordDs.select(commonSelect);
		// 查询仓库直接调拨单据上方字段outorg.id
		DataSet invTransOutOrgDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputService", "im_transdirbill",
				"outorg.id as transOutOrgId,id as bizBillId", new QFilter[] { new QFilter("id",
						"in", transDirBillIdSet) }, null);
		// 去重为了和transInCostRecordDs中相同的bizBillId的做OneToOne关联
		invTransOutOrgDs = invTransOutOrgDs.groupBy(new String[] { "transOutOrgId", "bizBillId" }).finish();
		// 成本记录单仓库直接调拨跟调入仓库类型和对应的物料的数据集关联
		// 最后得到结果:调入组织，调入数量，调入金额以及对应调出组织，再加上核算账簿，核算组织
		DataSet transInDataSet = transInCostRecordDs.join(invTransOutOrgDs).on("bizBillId", "bizBillId")
				.select(transInCostRecordDs.getRowMeta().getFieldNames(), new String[] { "transOutOrgId" }).finish();
		// 查询分步调入单据
		transFilter = new QFilter("bizentityobject", "=", "im_transinbill");
		transFilter.and("transtype", "=", 'B');
		// Step transfers: same two-pass approach as direct transfers, but the transfer-out org and
		// period come from the source out bill.
		transInBillIdDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputService", "cal_costrecord_subentity",
				"entry.id as costRecordEntryId,bizbillid", new QFilter[] { calFilter, transFilter, transInFilter },
				null);
		// 需要查询的单据BizBillId的set
		Set<Long> transInBillIdSet = Sets.newHashSetWithExpectedSize(160);
		// The entry id set is reused, so it is cleared first; otherwise adjustments of direct
		// transfer entries would be looked up again.
		costRecordEntryIdSet.clear();
		for (Row row : transInBillIdDs) {
			costRecordEntryIdSet.add(row.getLong("costRecordEntryId"));
			transInBillIdSet.add(row.getLong("bizbillid"));
		}
		// Step transfer rows are built and unioned in only when at least one step transfer-in bill
		// exists.
		if (transInBillIdSet.size() > 0) {
			// Out-bill business dates are formatted as yyyyMM and joined on bd_period.number, so
			// only periods numbered in that form can match.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
			transInCostRecordDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputService", "cal_costrecord_subentity",
					commonFilter +
					",storageorgunit.id as transInOrgId," + // 调入组织
					"entry.baseqty as transInQty," + // 收货数量
					"case when entry.accounttype=='D' then entry.standardcost else entry.actualcost end as standardCost," + // 标准成本
					"bizbillid as bizBillId", // 即期成本记录单中的单据Id
					new QFilter[] { new QFilter("bizbillid", "in", transInBillIdSet), transInFilter }, null);
			caFilter = new QFilter("entryentity.invbillentryid", "in", costRecordEntryIdSet);
			caFilter.and("createtype", "in", Sets.newHashSet("W", "Y", "Z"));
			caDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputService", "cal_stdcostdiffbill",
					"entryentity.invbillentryid as invbillentryid,entryentity.adjustamt as adjustamt",
					new QFilter[] { caFilter, coadjFilter }, null);
			caDs = caDs.groupBy(new String[] { "invbillentryid" }).sum("adjustamt").finish();
			transInCostRecordDs = transInCostRecordDs.leftJoin(caDs).on("entryId", "invbillentryid")
					.select(transInCostRecordDs.getRowMeta().getFieldNames(), new String[] { "adjustamt" }).finish();
			transInCostRecordDs = transInCostRecordDs.select(commonSelect);
			// One row per entry, with the entry's source bill id and source entity name.
			invTransOutOrgDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputService", "im_transinbill",
					"id as bizBillId,outorg.id as transOutOrgId,billentry.srcbillId as srcbillId,"
					+ "billentry.srcbillentity as srcbillentity",
					new QFilter[] { new QFilter("id", "in", transInBillIdSet) }, null);
			// A transfer-in can come directly from an out bill, or from another transfer-in bill
			// whose own source must then be looked up.
			DataSet relTransOutDs = invTransOutOrgDs.copy().filter("srcbillentity='im_transoutbill'");
			DataSet relTransInDs = invTransOutOrgDs.copy().filter("srcbillentity='im_transinbill'");
			
			Set<Long> srcbillidSet = Sets.newLinkedHashSetWithExpectedSize(16);
			for (Row row : relTransInDs.copy()) {
				// srcbillId is read as a string; Long.parseLong throws if it is null or not
				// numeric.
				srcbillidSet.add(Long.parseLong(row.getString("srcbillId")));
			}
			DataSet tmpTransInBillDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputService", "im_transinbill", "id as bizBillId,"
					+ "billentry.srcbillId as srcbillId", new QFilter[] { new QFilter("id", "in", srcbillidSet) }, null);
			// Replaces srcbillId with the source bill's own source id, so the chain is followed
			// one hop back toward the out bill.
			relTransInDs = relTransInDs.join(tmpTransInBillDs).on("srcbillId", "bizBillId")
					.select(new String[] { "bizBillId", "transOutOrgId" }, new String[] { "srcbillId" }).finish();
			
			// srcbillentity is dropped so both sets have the same columns for the union.
			relTransOutDs = relTransOutDs.removeFields(new String[] { "srcbillentity" });
			invTransOutOrgDs = DataSetHelper.union(relTransOutDs, relTransInDs);
			srcbillidSet.clear();
			for (Row row : invTransOutOrgDs.copy()) {
				srcbillidSet.add(Long.parseLong(row.getString("srcbillId")));
			}
			// 查询出库单据
			DataSet transOutBillDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputService", "im_transoutbill",
					"id as bizBillId,biztime as bizDate", new QFilter[] { new QFilter("id", "in", srcbillidSet) }, null);
			List<Object[]> newValues = Lists.newArrayList();
			// Builds rows of out-bill id and yyyyMM business month for the period lookup.
			for (Row row : transOutBillDs.copy()) {
				Object [] values = new Object[2];
				values[0] = row.getLong("bizBillId");
				Date bizDate = row.getDate("bizDate");
				values[1] = sdf.format(bizDate);
				newValues.add(values);
			}
			RowMeta rm = new RowMeta(
					new String[] { "bizBillId", "periodNumber" },
					new DataType[] { DataType.LongType, DataType.StringType });
			DataSet periodIdDs = Algo.create("kd.macc.sca.algox.costrec.CostRecoveryDataInputFactory.buildTransInDataSet")
					.createDataSet(newValues.iterator(), rm);
			// All bd_period rows are read without a filter, and the join on number maps each month
			// to a period id.
			DataSet periodDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputService", "bd_period", "id as periodId,"
					+ "number as periodNumber", null, null);
			// Inner join: out bills whose month matches no period number are dropped here, and
			// their rows get the defaults applied below.
			periodIdDs = periodIdDs.join(periodDs).on("periodNumber", "periodNumber").select(new String[] { "bizBillId", "periodId" }).finish();
			
			newValues = Lists.newArrayList();
			for (Row row : periodIdDs) {
				Object [] values = new Object[3];
				values[0] = row.getLong("bizBillId");
				Long periodId = row.getLong("periodId");
				values[1] = periodId;
				// An out bill dated in another period marks a cross-period transfer, and
				// getHalfHidePeriodId becomes the period after the out bill's period. In the same
				// period it is 0.
				if (periodId != crParams.getPeriodId()) {
					logger.info("存在跨期的分布调入单：" + row.getLong("bizBillId"));
					values[2] = PeriodHelper.getNextPeriodId(periodId);
				} else {
					values[2] = 0L;
				}
				newValues.add(values);
			}
			rm = new RowMeta(
					new String[] { "bizBillId", "periodId", "getHalfHidePeriodId" },
					new DataType[] { DataType.LongType, DataType.LongType, DataType.LongType });
			periodIdDs = Algo.create("kd.macc.sca.algox.costrec.CostRe9coveryDataInputFactory.buildTransInDataSet")
					.createDataSet(newValues.iterator(), rm);
			// Left join on the source out-bill id; rows without a match get null period columns.
			invTransOutOrgDs = invTransOutOrgDs.leftJoin(periodIdDs).on("srcbillId", "bizBillId")
					.select(invTransOutOrgDs.getRowMeta().getFieldNames(), new String[] { "periodId", "getHalfHidePeriodId" }).finish();
			// Null periods fall back to the current period, and null getHalfHidePeriodId falls
			// back to 0. For example, with current period id 42 the expression contains the
			// literal 42L.
			invTransOutOrgDs = invTransOutOrgDs.select(new String[] { "bizBillId", "transOutOrgId", "srcbillId", 
					"case when periodId is null then " + crParams.getPeriodId() + "L else periodId end as periodId", 
					"case when getHalfHidePeriodId is null then 0L else getHalfHidePeriodId end as getHalfHidePeriodId" });
			// The bill query returns one row per entry, so grouping removes duplicates before
			// joining to cost records by bizBillId.
			invTransOutOrgDs = invTransOutOrgDs.groupBy(new String[] { "bizBillId", "transOutOrgId", "srcbillId", 
					"periodId", "getHalfHidePeriodId" }).finish();
			// 成本记录单即期调入分布调入单据跟调出组织的数据集关联，得到：调入组织、调出组织、调入数量、调入金额，再加上核算账簿，核算组织
			List<String> fieldArr = new ArrayList<>(Arrays.asList(
					new String[] {"costaccountId", "calOrgId", "periodId", "bizBillId", "materialId", 
									"materialVerId", "materialAuxPropId", "transInOrgId", "transInQty", 
									"transInAmt"}));
			for (String key : this.getCrParams().getCalcKeys()) {
				if ("auxpty".equals(key)) {
					continue;
				}
				fieldArr.add(key);
			}
			if (!this.getCrParams().getCalcKeys().isEmpty()) {
				fieldArr.add("noupdatecalfields");
			}
			// The out bill's periodId is renamed outPeriodId, while periodId keeps the cost
			// record's own period.
			transInCostRecordDs = transInCostRecordDs.join(invTransOutOrgDs).on("bizBillId", "bizBillId")
					.select(fieldArr.toArray(new String[0]), new String[] { "transOutOrgId", "periodId outPeriodId", "getHalfHidePeriodId" }).finish();
			transInDataSet = DataSetHelper.union(transInDataSet, transInCostRecordDs);
		}
		// Without calc keys, quantity and amount are summed per orgs, periods, material, version
		// and aux property, and calckeycolId is fixed at 0L.
		if (this.getCrParams().getCalcKeys().isEmpty()) {
			return transInDataSet
					.groupBy(new String[] { "calOrgId", "periodId", "outPeriodId", "getHalfHidePeriodId", "materialId", "materialVerId",
							"materialAuxPropId", "transInOrgId", "transOutOrgId" })
					.sum("transInQty").sum("transInAmt").finish()
					.addField("0L", "calckeycolId");
		} else {
			// Same keycol resolution as the balance readers, with transfer org and period columns
			// kept as group keys in the final sum.
			JobSession session = AlgoX.createSession("CostRec-buildTransInDataSet");
			DataSetX resultDsx = session.fromInput(new DataSetInput(transInDataSet));
			DataSetX keycolDsx = session.fromInput(getKeycolDs(calckeyIds));
			resultDsx = resultDsx.addFields(new Field[] { new Field("keycol", DataType.StringType) }, 
					new Object[] { "" });
			resultDsx = resultDsx.groupBy(new String[] { "materialId" }).reduceGroup(
					new CostRecDealKeycolFunction(this.getCrParams().getAppnum(), this.getCrParams().getCalcKeys(), this.getCrParams().getExKeycols()));
			resultDsx = resultDsx.leftJoin(keycolDsx).on("keycol", "keycol").select(resultDsx.getRowMeta().getFieldNames(), 
					new String[] { "calckeycolId" });
			resultDsx = resultDsx.groupBy(new String[] { "calOrgId", "periodId", "outPeriodId", "getHalfHidePeriodId", "materialId", "materialVerId",
					"materialAuxPropId", "calckeycolId", "transInOrgId", "transOutOrgId" }).sum("transInQty").sum("transInAmt");
			DataSetOutput resultSet = new DataSetOutput(resultDsx.getRowMeta());
			resultDsx.output(resultSet);
			try {
				long start = System.currentTimeMillis();
				session.commit(20, TimeUnit.MINUTES);
				logger.info("期初余额匹配维度信息：{}", System.currentTimeMillis() - start);
			} catch (Exception e) {
				logger.error("期初余额匹配维度信息出错：", e);
				throw e;
			}
			return session.readDataSet(resultSet.getId());
		}
	}

	/**
	 * Returns this period's purchase receipts from suppliers whose internal company is one of the
	 * relation calc orgs, summed per calc org, material, storage org and selling calc org.
	 * salesCalOrgId is the supplier's internal company.
	 */
	@Override
	public DataSet buildPurInDataSet(Set<String> materialIdSet) {
		Set<Long> materialIds = new HashSet<>(10);
		Set<Long> calckeyIds = new HashSet<>(10);
		CostRecCalcHelper.getMaterialIdFromKey(materialIdSet, materialIds, calckeyIds);
		// Only suppliers linked to one of the relation calc orgs count, so the receipts read are
		// purchases between related orgs.
		QFilter supFilter = new QFilter("internal_company.id", "in", this.crParams.getRelationCalOrgIds());
		DataSet supIdDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputServicesupplier", "bd_supplier",
				"id", new QFilter[] { supFilter }, null);
		Set<Long> supIdSet = Sets.newHashSetWithExpectedSize(16);
		for (Row row : supIdDs) {
			supIdSet.add(row.getLong("id"));
		}
		QFilter calFilter = new QFilter("calorg", "in", this.crParams.getRelationCalOrgIds());
		calFilter.and("costaccount", "in", this.crParams.getRelationCostAccountIds());
		calFilter.and("period", "=", this.crParams.getPeriodId());
		calFilter.and("billstatus", "=", 'C');
		// Cost records created by splitting are excluded.
		calFilter.and("issplitcreate", "=", false);
		calFilter.and("entry.material", "in", materialIds);
		QFilter pursFilter = new QFilter("bizentityobject", "=", "im_purinbill");
		pursFilter.and(new QFilter("supplier.id", "in", supIdSet));
		StringBuilder commonFilterSb = new StringBuilder();
		commonFilterSb.append("costaccount.id as costaccountId,calorg.id as calOrgId,period.id as periodId,"
				+ "calBillType,bizentityobject");
		commonFilterSb.append(",entry.material.id as materialId,entry.mversion.id as materialVerId,"
				+ "entry.assist.id as materialAuxPropId");
		for (String key : this.getCrParams().getCalcKeys()) {
			if ("auxpty".equals(key)) {
				continue;
			}
			commonFilterSb.append(",").append("entry.").append(key).append(" as ").append(key);
		}
		if (!this.getCrParams().getCalcKeys().isEmpty()) {
			commonFilterSb.append(",").append("entry.noupdatecalfields noupdatecalfields");
		}
		String commonFilter = commonFilterSb.toString();
		// Amount is the entry's actual cost. transType, calBillType, bizentityobject and bizBillId
		// are not group keys, so the aggregation below drops them.
		DataSet transInCostRecordDs = QueryServiceHelper.queryDataSet("CostRecBaseDataInputServicecostrecord", "cal_costrecord_subentity",
				commonFilter + ",storageorgunit.id as invOrgId," + // 仓库组织
						"entry.baseqty as pursInQty," + // 收货数量
						"entry.actualcost as pursInAmt," + // 实际成本，即收货金额
						"'P' as transType," + // 采购收货
						"supplier.internal_company.id as salesCalOrgId,bizbillid as bizBillId", // 销售核算组织，即供应商对应的内部交易组织
				new QFilter[] {	calFilter,	pursFilter }, null);
		// Without calc keys, calckeycolId is the constant 0L.
		if (this.getCrParams().getCalcKeys().isEmpty()) {
			return transInCostRecordDs.groupBy(new String[] { "calOrgId", "periodId", "materialId", 
							"materialVerId", "materialAuxPropId", "invOrgId", "salesCalOrgId"})
					.sum("pursInQty").sum("pursInAmt").finish()
					.addField("0L", "calckeycolId");
		} else {
			// Same keycol resolution as the other readers, with salesCalOrgId and invOrgId kept as
			// group keys.
			JobSession session = AlgoX.createSession("CostRec-buildPurInDataSet");
			DataSetX resultDsx = session.fromInput(new DataSetInput(transInCostRecordDs));
			DataSetX keycolDsx = session.fromInput(getKeycolDs(calckeyIds));
			resultDsx = resultDsx.addFields(new Field[] { new Field("keycol", DataType.StringType) }, new Object[] { "" });
			resultDsx = resultDsx.groupBy(new String[] { "materialId" }).reduceGroup(
					new CostRecDealKeycolFunction(this.getCrParams().getAppnum(), this.getCrParams().getCalcKeys(), this.getCrParams().getExKeycols()));
			resultDsx = resultDsx.leftJoin(keycolDsx).on("keycol", "keycol").select(resultDsx.getRowMeta().getFieldNames(), 
					new String[] { "calckeycolId" });
			resultDsx = resultDsx.groupBy(new String[] { "calOrgId", "periodId", "materialId", "materialVerId",
					"materialAuxPropId", "invOrgId", "salesCalOrgId", "calckeycolId" }).sum("pursInQty").sum("pursInAmt");
			DataSetOutput resultSet = new DataSetOutput(resultDsx.getRowMeta());
			resultDsx.output(resultSet);
			try {
				long start = System.currentTimeMillis();
				session.commit(20, TimeUnit.MINUTES);
				logger.info("期初余额匹配维度信息：{}", System.currentTimeMillis() - start);
			} catch (Exception e) {
				logger.error("期初余额匹配维度信息出错：", e);
				throw e;
			}
			return session.readDataSet(resultSet.getId());
		}
	}

	/**
	 * 获取物料分组数据中的物料ID
	 * 
	 * @param nestGroup 物料分组主键
	 */
	protected Long getMaterialIdFromNestGroup(String nestGroup) {
		// The first "@" segment is the material id. For example, "1001@5@..." gives 1001; a
		// non-numeric first segment throws NumberFormatException.
		String[] keyArr = nestGroup.split("@");
		return Long.parseLong(keyArr[0]);
	}

	/**
	 * 获取物料分组数据中的关键字段主键ID
	 * 
	 * @param nestGroup 物料分组主键
	 */
	protected Long getMatKeycolFromNestGroup(String nestGroup) {
		// The eighth "@" segment (index 7) is the calckeycol id when present; a key with seven or
		// fewer segments gives 0L.
		String[] keyArr = nestGroup.split("@");
		if (keyArr.length > 7) {
			return Long.parseLong(keyArr[7]);
		}
		return 0L;
	}
}
