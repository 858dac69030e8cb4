/*
 * Builds query filters and cost-object ID sets for a cost calculation run, all driven by a
 * CalcDataArgs that holds org, cost account, period, cost centers, manufacturing orgs and cost
 * objects. getCalcDataArgs turns a JSON parameter string into those args, and the filter helpers
 * turn args into QFilters. getFinishedCostObject gathers cost objects from closed planned-output
 * bills, removes settled ones, then adds back settled ones that have in-period cost change records
 * or later completion audits. getWipCostObject unions cost objects from six in-period sources and
 * drops settled ones. Both load the period from bd_period and may rewrite the period ID held in
 * args to a Long.
 */
package kd.macc.sca.algox.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import org.apache.commons.lang3.time.DateUtils;

public class FinishCalcHelper {

	private static final Log logger = LogFactory.getLog(FinishCalcHelper.class);

	/**
	 * Shortcut that filters on org, cost account, period and cost objects, each only when its
	 * value in args is present.
	 */
	public static QFilter getCommonFilter(CalcDataArgs args) {
		return getCommonFilter(args, true);
	}

	public static QFilter getCommonFilter(CalcDataArgs args, boolean isPeriod) {
		return getCommonFilter(args, isPeriod, true, true);
	}

	/**
	 * Returns null when args has no org, so callers must handle a null filter. Each other
	 * condition is added only when its flag is true and its value is non-null. Cost objects go
	 * through a batched "in" filter with a batch size of 200000, which keeps one huge ID list from
	 * becoming a single clause.
	 */
	public static QFilter getCommonFilter(CalcDataArgs args, boolean isPeriod, boolean isCostoBject, boolean isCostAcct) {
		if (args.getOrgId() == null) {
			return null;
		}

		QFilter filter = new QFilter("org", "=", args.getOrgId());
		if (args.getCostAcctId() != null && isCostAcct) {
			filter.and(new QFilter("costaccount", "=", args.getCostAcctId()));
		}
		if (args.getPeriodId() != null && isPeriod) {
			filter.and(new QFilter("period", "=", args.getPeriodId()));
		}
		if (args.getCostObjects() != null && isCostoBject) {
			filter.and(InFilterHelper.getQFilterByBachSize("costobject", new ArrayList(args.getCostObjects()), "in", 200000));
		}

		return filter;
	}

	/**
	 * Returns null without an org; with no cost centers the filter holds only the org condition.
	 */
	public static QFilter getOrgAndCostCenterFilter(CalcDataArgs args) {
		if (args.getOrgId() == null) {
			return null;
		}

		QFilter filter = new QFilter("org", "=", args.getOrgId());
		if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
			filter.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
		}

		return filter;
	}

	/**
	 * Returns null, not an empty filter, when no cost centers are given.
	 */
	public static QFilter getCostCenterFilter(CalcDataArgs args) {
		QFilter filter = null;
		if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
			filter = new QFilter("costcenter", "in", args.getCostCenterIds());
		}

		return filter;
	}

	/**
	 * Maps incoming JSON keys onto CalcDataArgs property names before deserialising. Each
	 * replaceAll is a plain text substitution over the whole string, applied in this order, so it
	 * rewrites every match, including matches inside longer words or values.
	 */
	public static CalcDataArgs getCalcDataArgs(String calcParam) {
		calcParam = calcParam.replaceAll("org", "orgId");
		calcParam = calcParam.replaceAll("costaccount", "costAcctId");
		calcParam = calcParam.replaceAll("period", "periodId");
		calcParam = calcParam.replaceAll("costcenters", "costCenterIds");
		calcParam = calcParam.replaceAll("costobjects", "costObjects");
		calcParam = calcParam.replaceAll("costtypeid", "costTypeId");
		CalcDataArgs args = (CalcDataArgs) SerializationUtils.fromJsonString(calcParam, CalcDataArgs.class);
		return args;
	}

	public static Set<Long> getFinishedCostObject(CalcDataArgs args) {
		// Used as the query key for the planned-output query below.
		String algoKey = "kd.macc.sca.algox.utils.FinishCalcHelper.getFinishedCostObject";
		// 成本中心过滤
		QFilter costCenterFilter = null;
		if(!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
			costCenterFilter = new QFilter("costcenter", "in", args.getCostCenterIds());
		}

		// Planned-output bills must have status C, belong to the org as accounting org and have a
		// cost object with product type C.
		QFilter plannedoutputFilter = new QFilter("billstatus", "=", "C");
		plannedoutputFilter.and(new QFilter("accountorg", "=", args.getOrgId()));
		plannedoutputFilter.and(new QFilter("costobject.producttype", "=", "C"));
		// The period ID may come back from JSON as an Integer, so it is turned into a Long before
		// the cache load. This changes args itself, so later users of args see a Long.
		if (args.getPeriodId() instanceof Integer) {
			args.setPeriodId(Long.valueOf(args.getPeriodId().toString()));
		}
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(args.getPeriodId(), "bd_period");
		// Without a period this returns null, whereas getWipCostObject returns an empty set in the
		// same case.
		if (CadEmptyUtils.isEmpty(period)) {
			return null;
		}
		// The end date is cut to midnight and moved 24 hours ahead so that the strict "<" below
		// takes in the whole last day of the period, whatever time enddate holds.
		Date endDate = trimDate(period.getDate("enddate"));
		endDate = DateUtils.addHours(endDate, 24);
		plannedoutputFilter.and(new QFilter("closedatetime", "<", endDate));
		plannedoutputFilter.and(new QFilter("closedatetime", ">=", period.getDate("begindate")));

		if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
			plannedoutputFilter.and(new QFilter("manuorg", "in", args.getManuOrgIds()));
		}

		DataSet plannedoutputData = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
				"costobject.id costobjectid,closestatu,billstatus,closedatetime", new QFilter[] {plannedoutputFilter, costCenterFilter} , null);
		Set<Long> allcostObject = new HashSet<>();
		// Because && binds tighter than ||, a row is skipped when it is open with status C, or
		// when it is closed after endDate. Since the query already requires status C, only closed
		// rows reach the add.
		for (Row row : plannedoutputData) {
			// 未关闭的已审核计划，或在期间结束后关闭的计划，不计入完工范围
			if (!row.getBoolean("closestatu") && (("C").equals(row.getString("billstatus")))
					|| row.getBoolean("closestatu") && row.getDate("closedatetime").after(endDate)) {
				continue;
			}
			allcostObject.add(row.getLong("costobjectid"));
		}

		// Cost objects whose account for this cost account has bizstatus B count as already
		// settled and are taken out of the range.
		Set<Long> settleObjs = getHasSettleCostobjectIds(args, allcostObject);
		// 计算范围中去掉已经结算的范围
		allcostObject.removeAll(settleObjs);
		Set<Long> costChangeObjs = getCostChangeObjs(args, period);
		if(!costChangeObjs.isEmpty()){
			// Of the cost objects with in-period change records, only the settled ones are kept
			// and added back. Unsettled ones need no help, because they stay in the range only if
			// the planned-output step already found them.
			costChangeObjs = getHasSettleCostobjectIds(args, costChangeObjs);
			logger.info("完工产品结算增加成本变更记录的范围：{}", JSON.toJSONString(costChangeObjs));
			allcostObject.addAll(costChangeObjs);
		}

		// getFactNeedAddRange returns null when nothing matches, which is why the result is
		// checked with isEmpty and not used directly.
		Set<Long> factCostobjectIds = getFactNeedAddRange(args, period);
		if(!CadEmptyUtils.isEmpty(factCostobjectIds)){
			logger.info("完工产品结算增加完工单的范围：{}", JSON.toJSONString(factCostobjectIds));
			allcostObject.addAll(factCostobjectIds);
		}
		return allcostObject;
	}

	/**
	 * Finds cost objects with change records in the period whose bizstatus is not B. The filter is
	 * limited to the org and, when given, to cost centers and the cost object's manufacturing org.
	 */
	private static Set<Long> getCostChangeObjs(CalcDataArgs args, DynamicObject period){
		QFilter changeFilters = new QFilter("org", "=", args.getOrgId());
		if(!CadEmptyUtils.isEmpty(args.getCostCenterIds())){
			changeFilters.and(new QFilter("costcenter", "in", args.getCostCenterIds()));
		}
		changeFilters.and(new QFilter("bizstatus", "!=", "B"));
		// The range starts at the period's raw begin date, inclusive, and runs up to midnight after the period's last day.
		changeFilters.and(new QFilter("sourcebiztime", "<", DateUtils.addHours(trimDate(period.getDate("enddate")), 24)));
		changeFilters.and(new QFilter("sourcebiztime", ">=", period.getDate("begindate")));
		if(!CadEmptyUtils.isEmpty(args.getManuOrgIds())){
			changeFilters.and(new QFilter("costobject.manuorg","in",args.getManuOrgIds()));
		}
		DataSet changeRecord = QueryServiceHelper.queryDataSet("changeRecord", "sca_costchangerecord", "costobject.id costobjectid", new QFilter[]{changeFilters}, null );
		return ScaCalcHelper.getLongIdSetFromDs(changeRecord, "costobjectid", false);
	}

	/**
	 * Returns the subset of the given IDs whose cost object account under the current cost account
	 * has bizstatus B. The lookup is an "in" query on costobject.
	 */
	private static Set<Long> getHasSettleCostobjectIds(CalcDataArgs args, Set<Long> allcostObject) {
		QFilter filter = new QFilter("bizstatus", "=", "B");
		filter.and("costaccount", "=", args.getCostAcctId());
		DataSet costObjectData = InFilterHelper.queryDataSetIn("cad_costobjectaccount",
				"costobject costobjectid", filter, "costobject", new ArrayList(allcostObject));
		return ScaCalcHelper.getLongIdSetFromDs(costObjectData, "costobjectid", false);
	}

	/**
	 * Picks settled cost objects whose latest completion audit in the period comes after their
	 * latest cost object account was created. It returns null, not an empty set, when none
	 * qualify.
	 */
	private static Set<Long> getFactNeedAddRange(CalcDataArgs args, DynamicObject period){
		DataSet factDs = getFactDs(args, period, true);
		Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(factDs, "costobject", true);
		QFilter factFilter = new QFilter("bizstatus", "=", "B");
		factFilter.and("costaccount", "=", args.getCostAcctId());
		DataSet costObjectData = InFilterHelper.queryDataSetIn("cad_costobjectaccount",
				"costobject costobjectid,createtime", factFilter, "costobject", new ArrayList(costobjectIds));
		// Grouping keeps one row per cost object holding its latest createtime. The join then
		// pairs it with the latest auditdate from getFactDs. For example, an account created
		// before a completion bill was audited passes createtime<auditdate and comes back into the
		// range.
		costObjectData = costObjectData.groupBy(new String[] {"costobjectid"}).max("createtime").finish();
		costObjectData = costObjectData.join(factDs).on("costobjectid", "costobject").select(new String[] {"costobjectid", "createtime"}, new String[] {"auditdate"}).finish().filter("createtime<auditdate");
		if(!costObjectData.isEmpty()){
			return ScaCalcHelper.getLongIdSetFromDs(costObjectData, "costobjectid", false);
		}
		return null;
	}

	/**
	 * Unions cost objects from in-period planned-output bills, completion bills, last period's
	 * calculation results with bizstatus A, material allocations, absorbed-cost bills and
	 * in-cost-center allocations. It then removes those whose account has bizstatus B. Each step
	 * logs its elapsed time and resets start.
	 */
	public static Set<Long> getWipCostObject(CalcDataArgs args) {
		long start = System.currentTimeMillis();
		// Returned as is, still empty, when the period cannot be loaded.
		Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);

		// 获取计算期间
		if (args.getPeriodId() instanceof Integer) {
			args.setPeriodId(Long.valueOf(args.getPeriodId().toString()));
		}
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(args.getPeriodId(), "bd_period");
		if (CadEmptyUtils.isEmpty(period)) {
			return costobjectIds;
		}

		// 取【计划产量】单中，核算组织=当前组织，状态=已审核，业务日期在本期内的成本对象
		QFilter filter = new QFilter("accountorg", "=", args.getOrgId());
		if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
			filter.and("costobject.costcenter", "in", args.getCostCenterIds());
		}

		if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
			filter.and("manuorg", "in", args.getManuOrgIds());
		}

		filter.and("appnum", "=", "sca");
		filter.and("costobject.producttype", "=", "C");
		filter.and("bizdate", ">=", period.getDate("begindate"));
		// Both ends use "<=" and ">=" on the raw period dates, unlike the midnight-shifted end
		// used in getFinishedCostObject.
		filter.and("bizdate", "<=", period.getDate("enddate"));
		filter.and("billstatus", "=", "C");
		DataSet plannedDataSet = QueryServiceHelper.queryDataSet("plannedoutputbill",
				"cad_plannedoutputbill", "costobject", filter.toArray(), null);
		costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(plannedDataSet, "costobject", false));
		logger.info("期末计算范围-获取计划耗时：{}", Long.valueOf(System.currentTimeMillis() - start));
		start = System.currentTimeMillis();

		// 取本期已审核完工单中的成本对象
		costobjectIds.addAll(ScaCalcHelper
				.getLongIdSetFromDs(getFactDs(args, period, false), "costobject", false));
		logger.info("期末计算范围-获取完工耗时：{}", Long.valueOf(System.currentTimeMillis() - start));
		start = System.currentTimeMillis();

		// 取上期期末计算结果单中的成本对象。
		QFilter lastfilter = new QFilter("org", "=", args.getOrgId());
		if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
			lastfilter.and("costobject.costcenter", "in", args.getCostCenterIds());
		}
		if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
			lastfilter.and("costobject.manuorg", "in", args.getManuOrgIds());
		}
		lastfilter.and("costaccount", "=", args.getCostAcctId());
		// Results are read from the period that PeriodHelper reports as coming before the current
		// one.
		lastfilter.and("period", "=", PeriodHelper.getPrePeriodId(args.getPeriodId()));
		lastfilter.and("bizstatus", "=", "A");

		DataSet lastDataSet = QueryServiceHelper.queryDataSet("CALCRESULT",
				"sca_calcresult", "costobject", lastfilter.toArray(), null);
		costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(lastDataSet, "costobject", false));
		logger.info("期末计算范围-获取上期计算结果单耗时：{}", Long.valueOf(System.currentTimeMillis() - start));
		start = System.currentTimeMillis();

		// 取本期【材料费用分配单】中的成本对象
		DataSet matAllocDs = getMatAllocDs(args);
		costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(matAllocDs, "costobject", false));
		logger.info("期末计算范围-获取材料分配单耗时：{}", Long.valueOf(System.currentTimeMillis() - start));
		start = System.currentTimeMillis();

		// 取本期已审核【本期吸收成本单】中的成本对象
		DataSet feeDs = getFeeDs(args);
		costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(feeDs, "costobject", false));
		logger.info("期末计算范围-本期吸收成本单耗时：{}", Long.valueOf(System.currentTimeMillis() - start));
		start = System.currentTimeMillis();

		// 取本期【成本中心内分配】中的成本对象
		DataSet csInnerAllocDs = getCSInnerAllocDs(args);
		costobjectIds
				.addAll(ScaCalcHelper.getLongIdSetFromDs(csInnerAllocDs, "costobject", false));
		logger.info("期末计算范围-成本中心内分配单耗时：{}", Long.valueOf(System.currentTimeMillis() - start));
		start = System.currentTimeMillis();

		// 排除成本对象账户业务状态=已关闭的数据
		QFilter costAccountFilter = new QFilter("costaccount", "=", args.getCostAcctId());
		costAccountFilter.and("bizstatus", "=", "B");
		// The settled check runs over the full union, so an ID from any source is dropped if its
		// account has bizstatus B.
		DataSet closeCostObjectDs = InFilterHelper
				.queryDataSetIn("cad_costobjectaccount", "costobject", costAccountFilter,
						"costobject", new ArrayList(costobjectIds));
		Set<Long> settleCostobjectIds = ScaCalcHelper.getLongIdSetFromDs(closeCostObjectDs,
				"costobject", false);
		costobjectIds.removeAll(settleCostobjectIds);
		logger.info("期末计算范围-获取未结算的成本对象耗时：{}", Long.valueOf(System.currentTimeMillis() - start));
		return costobjectIds;
	}

	/**
	 * 获取材料费用分配数据
	 */
	private static DataSet getMatAllocDs(CalcDataArgs args) {
		// Reads cost objects from material allocation entries with allocstatus 2. Cost-center and
		// manufacturing-org conditions are applied on the entry's cost object.
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
			filter.and("entryentity.costobejctentry.costcenter", "in", args.getCostCenterIds());
		}

		if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
			filter.and("entryentity.costobejctentry.manuorg", "in", args.getManuOrgIds());
		}
		filter.and("costaccount", "=", args.getCostAcctId());
		filter.and("period", "=", args.getPeriodId());
		filter.and("allocstatus", "=", "2");
		return QueryServiceHelper.queryDataSet("getMatAllocDs", "sca_matalloc",
				"entryentity.costobejctentry costobject", filter.toArray(), null);
	}

	/**
	 * 获取本期吸收费用
	 */
	private static DataSet getFeeDs(CalcDataArgs args) {
		// Only absorbed-cost bills with status C are read, for this org, cost account and period.
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
			filter.and("costobject.costcenter", "in", args.getCostCenterIds());
		}

		if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
			filter.and("costobject.manuorg", "in", args.getManuOrgIds());
		}
		filter.and("costaccount", "=", args.getCostAcctId());
		filter.and("period", "=", args.getPeriodId());
		// 【本期吸收成本单】单据状态=已审核
		filter.and("billstatus", "=", "C");

		return QueryServiceHelper.queryDataSet("getFeeDs", "sca_resourceabsorb", "costobject",
				filter.toArray(), null);
	}

	/**
	 * 获取本期完工数据，isMaxAuditdate为true时按成本对象取最新审核日期
	 */
	private static DataSet getFactDs(CalcDataArgs args, DynamicObject period, boolean isMaxAuditdate) {
		// Completion bills are chosen by bookdate within the raw period bounds, status C and
		// source app sca, not by cost account.
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
			filter.and("entryentity.costobject.costcenter", "in", args.getCostCenterIds());
		}
		if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
			filter.and("entryentity.costobject.manuorg", "in", args.getManuOrgIds());
		}
		filter.and("billstatus", "=", "C");
		filter.and("bookdate", ">=", period.getDate("begindate"));
		filter.and("bookdate", "<=", period.getDate("enddate"));
		// 来源应用
		filter.and("appnum", "=", "sca");

		DataSet ds = QueryServiceHelper.queryDataSet("CAD_FACTNEDOUTPUTBILL",
				"cad_factnedoutputbill", "entryentity.costobject.mainproobj costobjectid,entryentity.costobject.id belongobj,auditdate", filter.toArray(), null);
		// When an entry's cost object has no main product object (0 or null), the entry's own cost
		// object ID is used. Otherwise its main product object stands in for it, so co-products
		// roll up to one ID.
		ds = ds.select("case when costobjectid=0 or costobjectid is null then belongobj else costobjectid end costobject,auditdate");
		if(isMaxAuditdate){
			// Grouping keeps one row per cost object with its latest audit date, still named
			// auditdate, which getFactNeedAddRange joins on.
			return ds.groupBy(new String[] { "costobject" }).max("auditdate").finish();
		}
		return ds;
	}

	/**
	 * 获取成本中心内分配数据
	 */
	private static DataSet getCSInnerAllocDs(CalcDataArgs args) {
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
			filter.and("entryentity.costobject.costcenter", "in", args.getCostCenterIds());
		}

		if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())) {
			filter.and("entryentity.costobject.manuorg", "in", args.getManuOrgIds());
		}
		filter.and("costaccount", "=", args.getCostAcctId());
		filter.and("period", "=", args.getPeriodId());
		filter.and("allocstatus", "=", "2");
		// Only allocations whose entry cost object has isactfeenocal set to 0 count, along with
		// allocstatus 2 for this org, cost account and period.
		filter.and("entryentity.costobject.isactfeenocal", "=", "0");
		return QueryServiceHelper.queryDataSet("getCSInnerAllocDs", "cad_mfgfeeallocco",
				"entryentity.costobject costobject", filter.toArray(), null);
	}

	/**
	 * Calendar fields 14, 13, 12 and 11 are MILLISECOND, SECOND, MINUTE and HOUR_OF_DAY, so this
	 * returns midnight at the start of the same day in the default time zone.
	 */
	private static Date trimDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		calendar.set(14, 0);
		calendar.set(13, 0);
		calendar.set(12, 0);
		calendar.set(11, 0);

		return calendar.getTime();
	}
}
