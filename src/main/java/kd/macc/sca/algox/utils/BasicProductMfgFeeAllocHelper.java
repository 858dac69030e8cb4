/*
 * Gathers two lookups for one calculation organization: its manufacturing fee allocation
 * standards, and the cost centers that have material consumption or resource usage records in a
 * period. init creates an instance and fills both maps with queries, and callers then read them
 * through the getters. Standards are keyed by org@costCenter@expenseItem. Cost center ids are kept
 * as long bit sets under MAT_USE_COLLECT and RESOURCE_USE_COLLECT.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 *    制造费用分摊辅助：收集制造费用分摊标准及成本中心的物料消耗/资源使用信息
 * </p>
 *
 */
public class BasicProductMfgFeeAllocHelper {
    /**
     * These are the keys of the map from getCostCenterShutProductInfo; each maps to the cost
     * center ids found in its source.
     */
    public final static String MAT_USE_COLLECT = "matUseCollect";
    public final static String RESOURCE_USE_COLLECT = "resourceUseCollect";
    /**
     * Both maps begin as empty HashMaps, and init replaces them together.
     */
    private Map<String, DynamicObject> orgIdCostCenterExpenseItemIdAndMfgStdMap = new HashMap<>(16);
    private Map<String, LongBitSet> costCenterShutProductInfo = new HashMap<>(16);

    /**
     * Returns the filled helper; when orgId is empty according to CadEmptyUtils it stays unfilled and
     * its getters return empty maps.
     */
    public static BasicProductMfgFeeAllocHelper init(Long orgId, DynamicObject periodObj) {
        BasicProductMfgFeeAllocHelper basicProductMfgFeeAllocHelper = new BasicProductMfgFeeAllocHelper();
        // 计算组织不为空时，收集局部空间数据
        if (!CadEmptyUtils.isEmpty(orgId)) {
            basicProductMfgFeeAllocHelper.orgIdCostCenterExpenseItemIdAndMfgStdMap = getOrgIdCostCenterExpenseItemIdAndStdMap(orgId);
            // 过滤取数期间内的物料消耗/资源使用每月停产信息集合
            basicProductMfgFeeAllocHelper.costCenterShutProductInfo = getCostCenterShutProductInfo(periodObj, orgId);
        }
        return basicProductMfgFeeAllocHelper;
    }

    /**
     * <p>
     *    过滤取数期间内的物料消耗/资源使用每月停产信息集合
     * </p>
     * @param periodObj 取数期间
     * @param orgId  计算成本组织
     */
    private static Map<String, LongBitSet> getCostCenterShutProductInfo(DynamicObject periodObj, Long orgId) {
        // The period's begin and end dates bound the bookdate filter, inclusive at both ends.
        Map<String, Date> periodMap = PeriodHelper.getPeriodBeginDateAndEndDate(periodObj);
        Date startTime = periodMap.get("begindate");
        Date endTime = periodMap.get("enddate");

        String matUseCollect = "sca_matusecollect";
        String resourceUse = "sca_resourceuse";
        // A cost center is set once however many records it has, so duplicates collapse; each id
        // is used as a bit position.
        LongBitSet costCenterIdsWithMatUseCollect = BitSetFactory.createLong();
        LongBitSet costCenterIdsWithResourceUse = BitSetFactory.createLong();
        Map<String, LongBitSet> collectStrAndBigSetMap = new HashMap<>(16);

        // 构造查询条件
        QFilter bizDateFilter = new QFilter("bookdate",">=",startTime).and(new QFilter("bookdate","<=",endTime));
        QFilter orgFilter = new QFilter("org.id","=",orgId);
        // Both queries use the same filters, so the two sets cover the same dates and
        // organization.
        QFilter[] qFilters = new QFilter[]{bizDateFilter,orgFilter};

        // 1 查询物料消耗集合
        DynamicObjectCollection costCentersForMatUse = QueryServiceHelper.query(matUseCollect, "costcenter", qFilters);
        for(DynamicObject costCenterObj : costCentersForMatUse) {
            long costCenterId = costCenterObj.getLong("costcenter");
            costCenterIdsWithMatUseCollect.set(costCenterId);
        }

        // 2 查询资源使用集合
        DynamicObjectCollection costCentersForResourceUse = QueryServiceHelper.query(resourceUse, "costcenter", qFilters);
        for(DynamicObject costCenterObj : costCentersForResourceUse) {
            long costCenterId = costCenterObj.getLong("costcenter");
            costCenterIdsWithResourceUse.set(costCenterId);
        }
        collectStrAndBigSetMap.put(MAT_USE_COLLECT, costCenterIdsWithMatUseCollect);
        collectStrAndBigSetMap.put(RESOURCE_USE_COLLECT, costCenterIdsWithResourceUse);

        return collectStrAndBigSetMap;
    }

    /**
     * <p>
     *    获取制造费用分摊标准表单数据
     * </p>
     * @param orgId   计算组织
     */
    private static Map<String, DynamicObject> getOrgIdCostCenterExpenseItemIdAndStdMap(Long orgId) {
        // 组织@成本中心@费用项目 -> 费用分摊标准数据
        Map<String, DynamicObject> orgIdCostCenterIdAndStdMap = new HashMap<>(16);
        // 构造查询条件
        QFilter orgIdFilter = new QFilter("org","=",orgId);
        // Only standards with billstatus C are loaded.
        QFilter billStatusFilter = new QFilter("billstatus", "=","C");
        // Selecting the entry field expenseitem returns one row per entry, so a standard with
        // several expense items yields several rows and keys.
        String selectFields = "org,costcenter,noproduction,entryentity.expenseitem expenseitem";

        QFilter[] qFilters = new QFilter[]{orgIdFilter, billStatusFilter};
        DynamicObjectCollection stdList = QueryServiceHelper.query("sca_mfgfeeallocstdnew",selectFields, qFilters);
        if (stdList != null ) {
            for (DynamicObject entity : stdList) {
                Long org = entity.getLong("org");
                long costCenterId = entity.getLong("costcenter");
                long expenseItemId = entity.getLong("expenseitem");
                // For example, org 1, cost center 2 and expense item 3 give 1@2@3; a later row
                // with the same key replaces the earlier one.
                String key = org+"@"+costCenterId+"@"+expenseItemId;
                orgIdCostCenterIdAndStdMap.put(key, entity);
            }
        }
        
        return orgIdCostCenterIdAndStdMap;
    }

    /**
     * The internal map itself is returned, so a caller's changes are seen by later readers.
     */
    public Map<String, DynamicObject> getOrgIdCostCenterExpenseItemIdAndMfgStdMap() {
        return orgIdCostCenterExpenseItemIdAndMfgStdMap;
    }

    public Map<String, LongBitSet> getCostCenterShutProductInfo() {
        return costCenterShutProductInfo;
    }

}
