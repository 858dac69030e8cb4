/*
 * Static helpers for cost calculation. They read production allocation standards by task type,
 * build an equivalent-coefficient map and resolve one coefficient from it through fallback keys,
 * and assemble main, joint and by-product cost object data by left-joining several query DataSets.
 * The map from getEquivalentMap is the input that getCostobjectEquivalent reads.
 * getMainJoinSideCostobjDsFromMainId builds the main-to-related cost object DataSet that the
 * id-set methods and getMainJoinSideCalcResultInfo start from. The boolean and sum methods at the
 * end inspect one product group's map of CalcResultObjectInfo, keyed by cost object id.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CalcTaskType;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

public class ScaCalcHelper {

    private static final Log logger = LogFactory.getLog(ScaCalcHelper.class);

    /**
     * 取成本辅助资料生产分摊标准
     * 
     * @param orgId
     * @param costAccountId
     * @param taskType
     * @return 期末处理未找到生产分摊标准时返回null
     */
    public static Map<String, String> getProAllocStd(Long orgId, Long costAccountId, CalcTaskType taskType) {
        // 生产分摊标准-默认
        Map<String, String> resultMap = new HashMap<>(16);
        // 完工计算：组织下成本中心的生产分摊标准统一取"5"
        switch (taskType) {
            // Both finish-calculation task types share this branch. Every cost center returned for
            // the org with the {4L} argument is mapped from its id string to "5". An empty or
            // missing list leaves the result as an empty map, not null.
            case FinishCalc:
            case RealtimeFinishCalc: {
                List<Long> costCenters = CostCenterHelper.getCostCenterByOrg(orgId, new Long[] {4L});
                if (!CadEmptyUtils.isEmpty(costCenters)) {
                    Map<String, String> proAllocStdMap = new HashMap<>(costCenters.size());
                    for (Iterator<Long> iterator = costCenters.iterator(); iterator.hasNext();) {
                        Long costCenter = iterator.next();
                        proAllocStdMap.put(String.valueOf(costCenter), "5");
                    }

                    resultMap.putAll(proAllocStdMap);
                }
                break;
            }
            // Period-end is the only branch that can return null. Callers therefore have to tell a
            // null result (no standard configured) apart from the empty map that the other
            // branches return.
            case PeriodEndCalc: {
                // 期末处理
                Map<String, String> proAllocStdMap =
                        ProAllocStdHelper.getProAllocStdMap(orgId, costAccountId, "1", "sca");
                // 如果没有找到生产分摊标准则返回null
                if (CadEmptyUtils.isEmpty(proAllocStdMap)) {
                    return null;
                }
                resultMap.putAll(proAllocStdMap);
                break;
            }
            // Any other task type gets an empty, non-null map.
            default:
                break;
        }

        return resultMap;
    }

    /**
     * 取得成本对象按成本项目的约当系数
     * 
     * @param orgId
     * @param costAccountId
     * @param manuOrgIds
     * @param costObjectIds
     * @return Map（key为costObjectId@subElementId、成本中心、制造组织或成本账簿，value为约当系数）
     */
    public static Map<String, BigDecimal> getEquivalentMap(Long orgId, Long costAccountId, Set<Long> manuOrgIds,
            List costObjectIds) {
        // Passing false makes the query read the normal totalvalen/detailvalen columns rather than
        // the difference-calculation ones.
        return getEquivalentMap(orgId, costAccountId, manuOrgIds, costObjectIds, false);
    }

    /**
     * 取得成本对象按成本项目的约当系数
     * 
     * @param orgId
     * @param costAccountId
     * @param manuOrgIds
     * @param costObjectIds
     * @param isDiff 是否取差异计算的约当系数
     * @return Map（key为costObjectId@subElementId、成本中心、制造组织或成本账簿，value为约当系数）
     */
    public static Map<String, BigDecimal> getEquivalentMap(Long orgId, Long costAccountId, Set<Long> manuOrgIds,
            Collection<Object> costObjectIds, boolean isDiff) {
        Map<String, BigDecimal> resultMap = new HashMap<>(16);
        // 等价系数表
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        // The manufacturing-org condition is added only for a non-empty set, so null or empty
        // means no restriction on manuorg.
        if (!CadEmptyUtils.isEmpty(manuOrgIds))
            filter.and("manuorg", "in", manuOrgIds);
        filter.and("entryentity.costobject", "in", costObjectIds);
        // isDiff only swaps the source columns. The aliases stay totalvalen and detailvalen, so
        // the row loop below reads the same names in both modes.
        String selectFields =
                "billno,period as periodId,manuorg,entryentity.costcenter as costCenterId,entryentity.costobject as costObjectId,entryentity."
                        + (isDiff ? "diffcalctotalvalen" : "totalvalen") + " as totalvalen,"
                        + "entryentity.entryentitydetail.element as elementId,entryentity.entryentitydetail.subelement as subElementId,"
                        + "entryentity.entryentitydetail." + (isDiff ? "diffcalcdetailvalen" : "detailvalen")
                        + " as detailvalen";
        // Rows come in ascending period order. A later period's put overwrites an earlier one for
        // the same key, and its zero detail value removes the key, so the latest period decides.
        DataSet equivalentsDs = QueryServiceHelper.queryDataSet("CalcAction.initialEquivalent",
                "sca_equivalent", selectFields, filter.toArray(), "period asc");
        String costObjectId = null;
        String costCenterId = null;
        String manuOrgId = null;
        if (!equivalentsDs.isEmpty()) {
            for (Row equivalent : equivalentsDs) {
                // Null ids become "0", so a row with no cost object, cost center or manufacturing
                // org is recognised by string comparison with "0".
                costObjectId =
                        equivalent.get("costObjectId") == null ? "0" : equivalent.getString("costObjectId");
                costCenterId =
                        equivalent.get("costCenterId") == null ? "0" : equivalent.getString("costCenterId");
                manuOrgId = equivalent.get("manuorg") == null ? "0" : equivalent.getString("manuorg");
                BigDecimal totalValen = equivalent.getBigDecimal("totalvalen");

                boolean noCostObject = "0".equals(costObjectId);
                boolean noCostCenter = "0".equals(costCenterId);
                boolean noManuOrg = "0".equals(manuOrgId);
                // 按成本中心
                if (noCostObject && !noCostCenter) {
                    resultMap.put(costCenterId, totalValen);
                }
                // 按制造组织
                if (noCostObject && noCostCenter && !noManuOrg) {
                    resultMap.put(manuOrgId, totalValen);
                }
                // 仅按期间
                if (noCostObject && noCostCenter && noManuOrg) {
                    resultMap.put(String.valueOf(costAccountId), totalValen);
                }

                // 成本对象分录(值为0时，记录在细化Map中移除)
                BigDecimal detailValen = equivalent.getBigDecimal("detailvalen");
                // A non-zero detail value is stored under "costObjectId@subElementId", e.g.
                // "2001@31" -> 0.6. A null or zero value instead removes that key, which clears a
                // value that an earlier period row put there. Header rows produce keys of the form
                // "0@subElementId".
                if (!(detailValen == null || BigDecimal.ZERO.compareTo(detailValen) == 0)) {
                    String subElementId = equivalent.getString("subElementId");
                    String key = String.format("%s@%s", costObjectId, subElementId);
                    resultMap.put(key, detailValen);
                    continue;
                }
                String subElementId = equivalent.getString("subElementId");
                String key = String.format("%s@%s", costObjectId, subElementId);
                resultMap.remove(key);
            }
        }
        return resultMap;
    }

    /**
     * 取得成本对象的约当系数
     * 
     * @param resultMap
     * @param costAccountId
     * @param manoOrgId
     * @param costcenterId
     * @param costobjectId
     * @param subelementId
     * @return
     */
    public static BigDecimal getCostobjectEquivalent(Map<String, BigDecimal> resultMap, Long costAccountId,
            Long manoOrgId, Long costcenterId, Long costobjectId, Long subelementId) {
        // 按成本对象取值
        String key = String.format("%s@%s", costobjectId, subelementId);
        // An exact cost object plus sub-element entry takes priority over every fallback level.
        if (resultMap.containsKey(key)) {
            return resultMap.get(key);
        }
        // 循环根据额定信息取值 成本对象->成本中心->制造部门->账户
        BigDecimal equivalent = resultMap.get(String.valueOf(costobjectId));
        if (CadEmptyUtils.isEmpty(equivalent)) {
            equivalent = resultMap.get(String.valueOf(costcenterId));
        }
        if (CadEmptyUtils.isEmpty(equivalent)) {
            equivalent = resultMap.get(String.valueOf(manoOrgId));
        }
        if (CadEmptyUtils.isEmpty(equivalent)) {
            equivalent = resultMap.get(String.valueOf(costAccountId));
        }
        return equivalent;
    }

    /**
     * 获取主联产品 成本中心、产量信息、状态、期初半成品
     * 
     * @param orgId
     * @param costAccountId
     * @param periodId
     * @param prePeriodId
     * @param costobjectIds
     * @return map key1: mainCostObjectId
     * key2: costObjectId
     */
    public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(Long orgId,
            Long costAccountId, Long periodId, Long prePeriodId, Set<Long> costobjectIds) {
        // Passing null dates makes the full overload derive the start and end times from periodId.
        return getMainJoinSideCalcResultInfo(orgId, costAccountId, periodId, prePeriodId, costobjectIds, null,
                null);
    }

    /**
     * 获取主副联产品成本对象的ids
     * 
     * @param orgId
     * @param costobjectIds
     * @return
     */
    public static Set<Long> getMainJoinSideCostObjectIds(Long orgId, Set<Long> costobjectIds) {
        // Product types C, A and B (main, joint, by-product) are all requested. The DataSet is
        // read directly (isCopy false) because it is not used afterwards.
        DataSet mainJoinSideDs =
                getMainJoinSideCostobjDsFromMainId(orgId, costobjectIds, new String[] {"C", "A", "B"});
        return getLongIdSetFromDs(mainJoinSideDs, "costObjectId", false);
    }

    /**
     * 获取主要联产品成本对象的ids
     * 
     * @param orgId
     * @param costobjectIds
     * @return
     */
    public static Set<Long> getMainJoinCostObjectIds(Long orgId, Set<Long> costobjectIds) {
        // Only main (C) and joint (A) products are requested, so by-products are excluded from the
        // id set.
        DataSet mainJoinSideDs =
                getMainJoinSideCostobjDsFromMainId(orgId, costobjectIds, new String[] {"C", "A"});
        return getLongIdSetFromDs(mainJoinSideDs, "costObjectId", false);
    }

    /**
     * 获取主联产品 成本中心、产量信息、状态、期初半成品
     * 
     * @param orgId
     * @param costAccountId
     * @param periodId
     * @param prePeriodId
     * @param costobjectIds
     * @param startDate
     * @param endDate
     * @return map key1: mainCostObjectId
     * key2: costObjectId
     */
    public static Map<Long, Map<Long, CalcResultObjectInfo>> getMainJoinSideCalcResultInfo(Long orgId,
            Long costAccountId, Long periodId, Long prePeriodId, Set<Long> costobjectIds, Date startDate,
            Date endDate) {
        // Only startDate is tested. If it is given, endDate is used exactly as passed.
        if (startDate == null) {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
            startDate = dates[0];
            endDate = dates[1];
        }
        DataSet mainJoinSideDs =
                getMainJoinSideCostobjDsFromMainId(orgId, costobjectIds, new String[] {"C", "A", "B"});
        // A copy is read here so that mainJoinSideDs stays usable for the joins that follow.
        Set<Long> calcMainJoinSideCostObjectSet = getLongIdSetFromDs(mainJoinSideDs, "costObjectId", true);
        DataSet costObjectStatusDs = getCostObjectStatus(costAccountId, costobjectIds);
        // Status is joined on mainCostObjectId, so every member row takes the status of its
        // group's main cost object. getCostObjectStatus only returns status "B", so other statuses
        // arrive as null.
        mainJoinSideDs = mainJoinSideDs.leftJoin(costObjectStatusDs).on("mainCostObjectId", "costobject")
                .select(mainJoinSideDs.getRowMeta().getFieldNames(), new String[] {"bizstatus"}).finish();
        // Planned output summed per cost object within the date range. Cost objects without plan
        // bills get null pdcurrqty, which is later read as zero.
        DataSet planDs = queryPlanDs(orgId, startDate, endDate, calcMainJoinSideCostObjectSet);
        mainJoinSideDs = mainJoinSideDs.leftJoin(planDs).on("costObjectId", "costObjectId")
                .select(mainJoinSideDs.getRowMeta().getFieldNames(), new String[] {"pdcurrqty"}).finish();
        // Actual completed output is summed per cost object the same way as the plan quantities.
        DataSet factDs = queryFactDs(orgId, startDate, endDate, calcMainJoinSideCostObjectSet);
        mainJoinSideDs = mainJoinSideDs.leftJoin(factDs).on("costObjectId", "costObjectId")
                .select(mainJoinSideDs.getRowMeta().getFieldNames(), new String[] {"pdcompqty"}).finish();
        // The previous period's quantities are matched on both the main and the member cost
        // object, so a member is matched only under the same main object.
        DataSet preCalResultDs = queryPrePeriodDs(orgId, costAccountId, prePeriodId, costobjectIds);
        // pdendqty of the previous period arrives aliased as pdstartqty and becomes this period's
        // opening quantity.
        mainJoinSideDs = mainJoinSideDs.leftJoin(preCalResultDs).on("mainCostObjectId", "mainCostObjectId")
                .on("costObjectId", "costObjectId")
                .select(mainJoinSideDs.getRowMeta().getFieldNames(),
                        new String[] {"totalqty", "stdqty", "pdstartqty"})
                .finish();

        // The outer key is the main cost object and the inner key is the member cost object. The
        // main object itself appears in its own inner map when type C was requested.
        Map<Long, Map<Long, CalcResultObjectInfo>> resultMap =
                Maps.newHashMapWithExpectedSize(costobjectIds.size());
        for (Row row : mainJoinSideDs) {
            Long mainCostObjectId = row.getLong("mainCostObjectId");
            Long costobjectId = row.getLong("costObjectId");
            Long costcenterId = row.getLong("costcenter");
            Long materialId = row.getLong("material");

            // If several rows share a main and member pair, the add* quantities accumulate across
            // them. The set* fields keep the values of the last row read.
            Map<Long, CalcResultObjectInfo> detailMap = resultMap.computeIfAbsent(mainCostObjectId,
                    t -> Maps.newHashMapWithExpectedSize(10));
            CalcResultObjectInfo resultVo =
                    detailMap.computeIfAbsent(costobjectId, t -> new CalcResultObjectInfo());
            // A blank status leaves whatever status the info object already holds.
            String bizStatus = row.getString("bizStatus");
            if (!CadEmptyUtils.isEmpty(bizStatus)) {
                resultVo.setBizStatus(bizStatus);
            }
            resultVo.setCostObjectId(costobjectId);
            resultVo.setCostCenterId(costcenterId);
            resultVo.setMaterialId(materialId);
            resultVo.setWeight(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("weight")));
            resultVo.setProductgroupId(row.getLong("productgroup"));
            resultVo.addStartQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdstartqty")));
            resultVo.addPlanQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcurrqty")));
            resultVo.addFinishQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("pdcompqty")));
            resultVo.addStdQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("stdqty")));
            resultVo.addTotalQty(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("totalqty")));
            resultVo.setProductType(row.getString("producttype"));
        }
        return resultMap;
    }

    /**
     * Sums qty of planned output bills with status C, a bizdate inside [startDate, endDate], this
     * accounting org and app "sca". InFilterHelper applies the cost object id list as an
     * in-condition on costobject. The result has one row per costObjectId.
     */
    private static DataSet queryPlanDs(Long orgId, Date startDate, Date endDate,
            Set<Long> costobjectIds) {
        QFilter qFilter = new QFilter("bizdate", "<=", endDate);
        qFilter.and("bizdate", ">=", startDate);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("accountorg", "=", orgId);
        qFilter.and("appnum", "=", "sca");

        DataSet ds = InFilterHelper.queryDataSetIn("cad_plannedoutputbill",
                "costobject costObjectId,qty pdcurrqty", qFilter, "costobject",
                new ArrayList<>(costobjectIds));
        return ds.groupBy(new String[] {"costObjectId"}).sum("pdcurrqty").finish();
    }

    /**
     * Same pattern as queryPlanDs but for actual output bills. It filters on bookdate and org,
     * reads entry-level cost object and qty, and sums them into pdcompqty.
     */
    private static DataSet queryFactDs(Long orgId, Date startDate, Date endDate,
            Set<Long> costobjectIds) {
        QFilter qFilter = new QFilter("bookdate", "<=", endDate);
        qFilter.and("bookdate", ">=", startDate);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("org", "=", orgId);
        qFilter.and("appnum", "=", "sca");

        DataSet ds = InFilterHelper.queryDataSetIn("cad_factnedoutputbill",
                "entryentity.costobject costObjectId,entryentity.qty pdcompqty", qFilter,
                "entryentity.costobject", new ArrayList<>(costobjectIds));
        return ds.groupBy(new String[] {"costObjectId"}).sum("pdcompqty").finish();
    }

    /**
     * Reads previous-period calculation results whose entry caltype is "5", filtering on the
     * header cost object (the main object). Grouping by main and member pair with max keeps one
     * row per pair, so duplicate entries collapse instead of adding up.
     */
    private static DataSet queryPrePeriodDs(Long orgId, Long costaccountId, Long prePeriodId,
            Set<Long> costobjectIds) {
        QFilter qFilter = new QFilter("period", "=", prePeriodId);
        qFilter.and("costaccount", "=", costaccountId);
        qFilter.and("org", "=", orgId);
        qFilter.and("entryentity.caltype", "=", "5");
        DataSet ds = InFilterHelper.queryDataSetIn("sca_calcresult",
                "costobject mainCostObjectId,entryentity.obj costObjectId, entryentity.totalqty totalqty,entryentity.stdqty stdqty,entryentity.pdendqty pdstartqty",
                qFilter, "costobject",
                new ArrayList<>(costobjectIds));
        return ds
                .groupBy(new String[] {"mainCostObjectId", "costObjectId"}).max("totalqty").max("stdqty")
                .max("pdstartqty").finish();
    }

    /**
     * Only status "B" rows are queried. Grouping by costobject and bizstatus removes duplicate
     * account rows so the left join above does not multiply member rows.
     */
    private static DataSet getCostObjectStatus(Long costaccountId, Set<Long> costObjectIds) {
        QFilter commonQF = new QFilter("costaccount", "=", costaccountId);
        commonQF.and("bizstatus", "=", "B");
        DataSet ds = InFilterHelper.queryDataSetIn("cad_costobjectaccount", "id, costobject,bizstatus",
                commonQF, "costobject", new ArrayList<>(costObjectIds));
        return ds.groupBy(new String[] {"costobject", "bizstatus"}).finish();
    }

    /**
     * isCopy controls whether the caller's DataSet is read directly or through a copy. Duplicate
     * ids collapse in the set.
     */
    public static Set<Long> getLongIdSetFromDs(DataSet ds, String colField, boolean isCopy) {
        DataSet result = ds;
        if (isCopy) {
            result = ds.copy();
        }
        Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }

    /**
     * Same as getLongIdSetFromDs but keeps row order and duplicates.
     */
    public static List<Long> getLongIdListFromDs(DataSet ds, String colField, boolean isCopy) {
        DataSet result = ds;
        if (isCopy) {
            result = ds.copy();
        }
        List<Long> longIdList = Lists.newArrayList();
        for (Row row : result) {
            longIdList.add(row.getLong(colField));
        }
        return longIdList;
    }

    /**
     * 获取主副联产品成本对象Ds
     * 
     * @param orgId
     * @param mainCostobjectIds
     * @param productTypes 产品类型（C主产品，A联产品，B副产品）
     * @return 返回字段：mainCostCenterId, mainCostObjectId, costcenter, costObjectId, billno, srcbillnumber,
     *         productgroup, producttype, material, materialnumber, matunitprecision, matversion, auxpty,
     *         weight, probill, isoutsource
     */
    public static DataSet getMainJoinSideCostobjDsFromMainId(Long orgId, Set<Long> mainCostobjectIds,
            String[] productTypes) {
        // The requested ids are loaded as main rows. Both mainCostCenterId and costcenter come
        // from costcenter, and both mainCostObjectId and costObjectId come from id, so a main row
        // refers to itself.
        List<Object> costObjectInIds = new ArrayList<>(mainCostobjectIds);
        DataSet mainCostobjectDs = InFilterHelper.queryDataSetIn("cad_costobject",
                "costcenter,costcenter mainCostCenterId,id mainCostObjectId,id costObjectId,billno,"
                        + "srcbillnumber,productgroup,producttype,material,material.number AS materialnumber,"
                        + "material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,isoutsource",
                null, "id", costObjectInIds);

        DataSet mainJoinSideDs = null;// 主副联产品Ds
        // When C is requested, the unfiltered mainCostobjectDs is needed again for the union at
        // the end, so the filter runs on a copy.
        if (Arrays.asList(productTypes).contains("C")) {// 包含主产品
            // Only main cost objects with productgroup > 0 take part in finding related joint or
            // by-products.
            mainJoinSideDs = mainCostobjectDs.copy().filter("productgroup>0");
        } else {
            mainJoinSideDs = mainCostobjectDs.filter("productgroup>0");
        }
        // 收集产品组和来源单据编号
        Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<String> poNos = Sets.newHashSetWithExpectedSize(16);
        // Collection reads a copy so that mainJoinSideDs can still be joined below.
        for (Row row : mainJoinSideDs.copy()) {
            productgroupIds.add(row.getLong("productgroup"));
            poNos.add(row.getString("srcbillnumber"));
        }
        DataSet relaCostobjectDs = null;
        // Both sets are empty only when no main row passed the product-group filter, so the empty
        // filtered DataSet stands in as the related result.
        if (productgroupIds.isEmpty() && poNos.isEmpty()) {
            relaCostobjectDs = mainJoinSideDs;
        } else {
            // 查询产品类型属于副产品、联产品的其他成本对象信息，条件：组织、productgroup、srcbillnumber、producttype
            List<String> productTypeList = new ArrayList<>();
            productTypeList.addAll(Arrays.asList(productTypes));
            // "C" is removed so the related query asks only for joint and by-product types from
            // productTypes.
            productTypeList.remove("C");// 副/联产品
            QFilter relaFilter = new QFilter("org", "=", orgId);
            relaFilter.and("productgroup", "in", productgroupIds);
            relaFilter.and("srcbillnumber", "in", poNos);
            relaFilter.and("producttype", "in", productTypeList);
            relaCostobjectDs =
                    QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject",
                            "costcenter,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,"
                                    + "material.number AS materialnumber,material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,isoutsource,mainproobj",
                            relaFilter.toArray(), null);
            // 未指定主产品成本对象的，按产品组和来源单据编号关联
            DataSet notHasRelaMainDs = relaCostobjectDs.copy().filter("mainproobj=0");
            if (!notHasRelaMainDs.isEmpty()) {
                notHasRelaMainDs =
                        mainJoinSideDs.copy().join(notHasRelaMainDs).on("productgroup", "productgroup")
                                .on("srcbillnumber", "srcbillnumber").select(
                                        new String[] {"mainCostCenterId", "mainCostObjectId"},
                                        new String[] {"costcenter", "costObjectId", "billno", "srcbillnumber",
                                                "productgroup", "producttype", "material", "materialnumber",
                                                "matunitprecision", "matversion", "auxpty", "weight", "probill",
                                                "isoutsource"})
                                .finish();
            } else {
                notHasRelaMainDs = null;
            }

            // Related rows that name their main through mainproobj are joined to it directly. Each
            // output row carries the main's cost center and id plus the related object's own
            // fields.
            relaCostobjectDs = mainJoinSideDs.join(relaCostobjectDs).on("mainCostObjectId", "mainproobj")
                    .select(new String[] {"mainCostCenterId", "mainCostObjectId"},
                            new String[] {"costcenter", "costObjectId", "billno", "srcbillnumber",
                                    "productgroup", "producttype", "material", "materialnumber",
                                    "matunitprecision", "matversion", "auxpty", "weight", "probill",
                                    "isoutsource"})
                    .finish();
            // Group-and-bill matches are appended to the explicit matches when there were any.
            if (notHasRelaMainDs != null)
                relaCostobjectDs = relaCostobjectDs.union(notHasRelaMainDs);

        }
        // Main cost objects are added back, including those without a product group. Their main
        // and member ids are equal.
        if (Arrays.asList(productTypes).contains("C"))
            relaCostobjectDs = DataSetHelper.union(relaCostobjectDs, mainCostobjectDs);
        return relaCostobjectDs;
    }

    /**
     * 获取产品组中是否存在指定的产品类型且成本对象完工有值
     * 
     * @param productGroupCostObjMap
     * @param productType
     */
    public static boolean isContainsProductFacted(Map<Long, CalcResultObjectInfo> productGroupCostObjMap,
            String productType) {
        // A product counts as completed when its finishQty is non-zero, so negative quantities
        // also qualify. The first matching entry ends the scan.
        for (Map.Entry<Long, CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
            if (productType.equals(entry.getValue().getProductType())
                    && !(BigDecimal.ZERO.compareTo(entry.getValue().getFinishQty()) == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取产品组中是否存在主产品、联产品或其中一个产品完工有值 （不包括副产品）
     * 
     * @param productGroupCostObjMap
     */
    public static boolean isHasMainJoinFacted(Map<Long, CalcResultObjectInfo> productGroupCostObjMap) {
        // By-products (B) are ignored. True if either a main or a joint product has a non-zero
        // finished quantity.
        return isContainsProductFacted(productGroupCostObjMap, "C")
                || isContainsProductFacted(productGroupCostObjMap, "A");
    }

    /**
     * 获取产品组中主(联)产品是否都已完工（期末数量均不大于0）
     * 
     * @param productGroupCostObjMap
     */
    public static boolean isMainJoinAllFacted(Map<Long, CalcResultObjectInfo> productGroupCostObjMap) {
        // Returns false as soon as a main or joint product has an end quantity above zero. An
        // empty map, or one holding only other types, gives true.
        for (CalcResultObjectInfo costobjectInfo : productGroupCostObjMap.values()) {
            if ("C".equals(costobjectInfo.getProductType()) || "A".equals(costobjectInfo.getProductType())) {
                if (BigDecimal.ZERO.compareTo(costobjectInfo.getEndQty()) < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取产品组中是否存在联产品
     * 
     * @param productGroupCostObjMap
     */
    public static boolean isContainsJoinProduct(Map<Long, CalcResultObjectInfo> productGroupCostObjMap) {
        // Looks only at product type "A", whatever the quantities.
        for (Map.Entry<Long, CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
            if ("A".equals(entry.getValue().getProductType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取产品组中主(联)产品的期末数量合计
     * 
     * @param productGroupCostObjMap
     */
    public static BigDecimal getMainAndJoinProEndQty(Map<Long, CalcResultObjectInfo> productGroupCostObjMap) {
        // Every entry whose type is not "B" is summed, including null or other types. For example,
        // C end 10, A end 5 and B end 3 give 15.
        BigDecimal proEndQty = BigDecimal.ZERO;
        for (Map.Entry<Long, CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
            if (!"B".equals(entry.getValue().getProductType())) {
                proEndQty = proEndQty.add(entry.getValue().getEndQty());
            }
        }
        return proEndQty;
    }

    /**
     * 获取产品组中主(联)产品的本期完工数量合计
     * 
     * @param productGroupCostObjMap
     */
    public static BigDecimal getMainAndJoinProFinQty(Map<Long, CalcResultObjectInfo> productGroupCostObjMap) {
        // Same exclusion as getMainAndJoinProEndQty, applied to finished quantities. For example,
        // C 8, A 2 and B 4 give 10.
        BigDecimal proFinQty = BigDecimal.ZERO;
        for (Map.Entry<Long, CalcResultObjectInfo> entry : productGroupCostObjMap.entrySet()) {
            if (!"B".equals(entry.getValue().getProductType())) {
                proFinQty = proFinQty.add(entry.getValue().getFinishQty());
            }
        }
        return proFinQty;
    }
}
