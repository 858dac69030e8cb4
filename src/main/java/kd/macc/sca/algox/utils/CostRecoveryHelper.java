/*
 * Prepares and finishes cost recovery runs. It reads material reduction settings for a calculation
 * org, cost account and optional manufacturing org. It sorts material IDs into an unrecovered set,
 * a sub-item-unrecovered set and matIdQueryLastSet, expanding material categories recursively into
 * their materials. It derives leaf materials from parent/sub pairs, fills CostRecoveryParams with
 * period, currency, scale, date and related cost account and org data, and writes a summary JSON
 * to the task record after calculation. setCommonAttribute must run before getModifyMaterialIdSet,
 * which reads the nextPeriodId, relationCalOrgIds and relationCostAccountIds it sets.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;

import net.sf.json.JSONObject;

public class CostRecoveryHelper {

    /**
     * Algo key passed to the dataset queries in buildUnRecoveryMaterial and
     * getMaterialGroupSubData.
     */
    private static final String ALGOKEY = CostRecoveryHelper.class.getName();

    /**
     * 构建不参与还原的原料
     *
     * @param crParams
     * @param unRecoveryMaterialIdSet    不参与(不还原到上游材料)的原材料ID
     * @param unRecoverySubMaterialIdSet 需还原，但不参与(不还原到上游材料)的原材料ID （本身参与还原，但作为其他物料的子项时不参与还原）
     */
    public static void buildUnRecoveryMaterial(CostRecoveryParams crParams, Set<Long> unRecoveryMaterialIdSet, Set<Long> unRecoverySubMaterialIdSet) {

        // Passes null for matIdQueryLastSet, so rows with reductparaset "3" are ignored by this
        // overload.
        buildUnRecoveryMaterial(crParams.getCalOrgId(), crParams.getCostAccountId(), crParams.getManuOrgId(), unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet, null);
    }

    /**
     * 构建不参与还原的原料
     *
     * @param orgId
     * @param costaccountId
     * @param manuOrgId
     * @param unRecoveryMaterialIdSet
     * @param unRecoverySubMaterialIdSet
     * @param matIdQueryLastSet
     */
    public static void buildUnRecoveryMaterial(Long orgId, Long costaccountId, Long manuOrgId, Set<Long> unRecoveryMaterialIdSet, Set<Long> unRecoverySubMaterialIdSet, Set<Long> matIdQueryLastSet) {
        //不参与还原 SCA_MATREDUCTSET
        QFilter unRecoveryFilter = new QFilter("org.id", "=", orgId);
        unRecoveryFilter.and("costaccount.id", "=", costaccountId);
        // Zero or a negative id adds no prdorg condition, so settings of every manufacturing org
        // under the org and cost account match. A null manuOrgId throws NullPointerException when
        // unboxed here.
        if (manuOrgId > 0) {
            unRecoveryFilter.and("prdorg.id", "=", manuOrgId);
        }
        unRecoveryFilter.and("enable", "=", Boolean.TRUE);
        unRecoveryFilter.and("status", "=", 'C');
        // Each row is one entry line of a setting and carries either a material or a material
        // category, plus its reductparaset value.
        DataSet unRecoveryDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "sca_matreductset", "entryentity.material.id as materialId,entryentity.materialsort.id as materialsortId,entryentity.reductparaset as reductparaset", unRecoveryFilter.toArray(), null);
        Iterator<Row> unRecoveryIt = unRecoveryDataSet.iterator();
        while (unRecoveryIt.hasNext()) {
            Row row = unRecoveryIt.next();
            Long materialId = row.getLong("materialId");
            Long materialsortId = row.getLong("materialsortId");
            String reductparaset = row.getString("reductparaset");//本身参与还原,为子项时不参与还原
            // A material on the row takes precedence; the category is used only when materialId is
            // 0, and rows with neither are skipped.
            if (materialId != 0l) {
                // Value "1" goes to unRecoveryMaterialIdSet, "2" to unRecoverySubMaterialIdSet,
                // and "3" to matIdQueryLastSet when that set was supplied. Any other value is
                // dropped. One row fills at most one set, but the same material can reach several
                // sets through different rows.
                if ("1".equals(reductparaset)) {
                    unRecoveryMaterialIdSet.add(materialId);
                    continue;
                }
                if ("2".equals(reductparaset)) {
                    unRecoverySubMaterialIdSet.add(materialId);
                    continue;
                }
                if ("3".equals(reductparaset) && matIdQueryLastSet != null){
                    matIdQueryLastSet.add(materialId);
                }
            } else if (materialsortId != 0l) {
                // Seeding with the category itself keeps materials assigned directly to it. The
                // recursive call then adds every descendant category.
                Set<Long> groupIds = new HashSet<>();
                groupIds.add(materialsortId);
                getMaterialGroupSubData(materialsortId, groupIds);
                QFilter tmpFilter = new QFilter("group.id", "in", groupIds);
                // A single query fetches the materials of the whole category subtree, so one set
                // can hold many IDs.
                DataSet tmpDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "bd_materialgroupdetail", "material as id", tmpFilter.toArray(), null);
                Set<Long> tmpMatIdSet = Sets.newHashSet();
                Iterator<Row> tmpIt = tmpDataSet.iterator();
                while (tmpIt.hasNext()) {
                    Row tmpRow = tmpIt.next();
                    tmpMatIdSet.add(tmpRow.getLong("id"));
                }
                tmpDataSet.close();
                // Same "1"/"2"/"3" routing as for a single material, applied to all materials of
                // the subtree at once.
                if ("1".equals(reductparaset)) {
                    unRecoveryMaterialIdSet.addAll(tmpMatIdSet);
                    continue;
                }
                if ("2".equals(reductparaset)) {
                    unRecoverySubMaterialIdSet.addAll(tmpMatIdSet);
                    continue;
                }
                if ("3".equals(reductparaset) && matIdQueryLastSet != null){
                    matIdQueryLastSet.addAll(tmpMatIdSet);
                }
            }
        }
        // Closed only after the loop; the per-category datasets are closed inside it.
        unRecoveryDataSet.close();
    }

    //查询分类数据 id & isleaf
    private static void getMaterialGroupSubData(Long id, Set<Long> groupIds) {
        // Depth-first walk that queries the direct children of id and adds each child to groupIds.
        // It recurses into non-leaf children, so each non-leaf category costs one query. groupIds
        // doubles as the visited set that stops cycles.
        QFilter tmpFilter = new QFilter("parent", "=", id);
        DataSet tmpDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "bd_materialgroup", "id,isleaf", tmpFilter.toArray(), null);
        if (!tmpDataSet.isEmpty()) {
            while (tmpDataSet.hasNext()) {
                Row row = tmpDataSet.next();
                Long pkid = row.getLong("id");
                if (!groupIds.add(pkid)) {
                    //已处理过的分类不再递归，防止循环父子关系
                    continue;
                }
                // A null isleaf is treated as a leaf, so descent stops there.
                Boolean isleaf = row.getBoolean("isleaf");
                if (isleaf != null && !isleaf.booleanValue()) {
                    //非叶子节点需递归下级
                    getMaterialGroupSubData(pkid, groupIds);
                }
            }
        }
        tmpDataSet.close();
    }

    /**
     * 生产成本，无分批法，获取需参与还原的原料
     *
     * @param crParams
     * @return
     */
    @Deprecated
    public static Set<Long> getLeafMatIds(CostRecoveryParams crParams, Set<Long> manuCostObjectIdSet) {

        // Deprecated twin of the overload below with identical logic, reading org, cost account,
        // manufacturing org and period from crParams.
        Set<Long> leafMatIds = new HashSet<>();
        Set<Long> unRecoveryMaterialIdSet = new HashSet<>();
        Set<Long> unRecoverySubMaterialIdSet = new HashSet<>();
        buildUnRecoveryMaterial(crParams, unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet);

        //查询生产成本参与还原成本要素类别的需还原字段
        QFilter filter = new QFilter("costaccount", "=", crParams.getCostAccountId());
        filter.and("period", "=", crParams.getPeriodId());
        if (crParams.getManuOrgId() != 0) {
            filter.and("prdorg", "=", crParams.getManuOrgId());
        }
        //sca_halfprdhide 半成品隐藏数据
        DataSet bophalfStructureData = QueryServiceHelper.queryDataSet("", "sca_halfprdhide",
                "material as materialid,entryentity.submaterial as submaterialid", filter.toArray(), null);
        QFilter matFilter = new QFilter("costaccount", "=", crParams.getCostAccountId());
        matFilter.and("period", "=", crParams.getPeriodId());
        if (crParams.getManuOrgId() != 0) {
            matFilter.and("manuorg", "=", crParams.getManuOrgId());
        }
        DataSet matAllocData = QueryServiceHelper.queryDataSet("", "sca_matalloc", "entryentity.costobejctentry.material as materialid,material.id as submaterialid", matFilter.toArray(), null);
        // Both queries alias their columns to materialid and submaterialid so the union lines up.
        // Grouping on the pair removes duplicate parent/sub rows coming from either source.
        DataSet parentAndSubData1 = matAllocData.union(bophalfStructureData).groupBy(new String[]{"materialid", "submaterialid"}).finish();

        // Keeps a handle to the grouped set, because parentAndSubData1 is reassigned below and the
        // grouped set must still be closed.
        DataSet groupedData = parentAndSubData1;
        // Self-join needs copy() so the same dataset can appear on both sides.
        JoinDataSet joinData = parentAndSubData1.leftJoin(parentAndSubData1.copy()).on("submaterialid", "materialid");
        // A sub-material with no row where it is itself a parent is a leaf.
        parentAndSubData1 = joinData.select(new String[]{"submaterialid"}, new String[]{"materialid"}).finish().filter(" materialid is null");

        for (Row row : parentAndSubData1) {
            leafMatIds.add(row.getLong("submaterialid"));
        }
        parentAndSubData1.close();
        groupedData.close();
        matAllocData.close();
        bophalfStructureData.close();
        leafMatIds.addAll(unRecoveryMaterialIdSet);
        leafMatIds.addAll(unRecoverySubMaterialIdSet);
        return leafMatIds;
    }

    /**
     * 生产成本，无分批法，获取需参与还原的原料
     *
     * @param orgId
     * @param costaccountId
     * @param manuOrgId
     * @param periodId
     * @return
     */
    public static Set<Long> getLeafMatIds(Long orgId, Long costaccountId, Long manuOrgId, Long periodId) {

        // Leaf materials are the sub-materials that never appear as a parent in the period's
        // allocation or half-product data. The unrecovered materials from the settings are then
        // added regardless of structure.
        Set<Long> leafMatIds = new HashSet<>();
        Set<Long> unRecoveryMaterialIdSet = new HashSet<>();
        Set<Long> unRecoverySubMaterialIdSet = new HashSet<>();
        buildUnRecoveryMaterial(orgId, costaccountId, manuOrgId, unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet, null);

        //查询生产成本参与还原成本要素类别的需还原字段
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        if (manuOrgId != 0) {
            filter.and("prdorg", "=", manuOrgId);
        }
        //sca_halfprdhide 半成品隐藏数据
        DataSet bophalfStructureData = QueryServiceHelper.queryDataSet("", "sca_halfprdhide",
                "material as materialid,entryentity.submaterial as submaterialid", filter.toArray(), null);
        QFilter matFilter = new QFilter("costaccount", "=", costaccountId);
        matFilter.and("period", "=", periodId);
        if (manuOrgId != 0) {
            matFilter.and("manuorg", "=", manuOrgId);
        }
        DataSet matAllocData = QueryServiceHelper.queryDataSet("", "sca_matalloc", "entryentity.costobejctentry.material as materialid,material.id as submaterialid", matFilter.toArray(), null);
        // Union of material allocation pairs and half-product hidden pairs, deduplicated by
        // grouping on both columns.
        DataSet parentAndSubData1 = matAllocData.union(bophalfStructureData).groupBy(new String[]{"materialid", "submaterialid"}).finish();

        DataSet groupedData = parentAndSubData1;
        JoinDataSet joinData = parentAndSubData1.leftJoin(parentAndSubData1.copy()).on("submaterialid", "materialid");
        // Worked example: pairs (A,B) and (B,C). (A,B) finds B as a parent, so its right
        // materialid is B and the row is dropped. (B,C) finds no row whose parent is C, so
        // materialid is null and C is returned as a leaf.
        parentAndSubData1 = joinData.select(new String[]{"submaterialid"}, new String[]{"materialid"}).finish().filter(" materialid is null");

        for (Row row : parentAndSubData1) {
            leafMatIds.add(row.getLong("submaterialid"));
        }
        parentAndSubData1.close();
        groupedData.close();
        matAllocData.close();
        bophalfStructureData.close();
        // These materials count as leaves even if they have children of their own, so recovery
        // does not descend below them.
        leafMatIds.addAll(unRecoveryMaterialIdSet);
        leafMatIds.addAll(unRecoverySubMaterialIdSet);
        return leafMatIds;
    }

    /**
     * Returns the orgs reached from calorg through relation "10" to "05" minus those reached
     * through its "10" to "04" orgs and then "04" to "05". Example: if calorg reaches S1, S2 and
     * S3 directly and its productOrgs reach only S2, the result is [S1, S3].
     */
    public static List<Long> getOrgToStOrg(Long calorg) {
        Set<Long> prdStorgs = new HashSet<>();
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", calorg, true);
        for (Long porg : productOrgs) {
            prdStorgs.addAll(OrgUnitServiceHelper.getAllToOrg("04", "05", porg, true));
        }
        List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("10", "05", calorg, true);
        stOrgs.removeAll(prdStorgs);
        return stOrgs;
    }

    public static void afterCalc(boolean isFail, CostRecoveryParams args, Long checkResultId) {
        // The task record's time field carries the elapsed time of the previous page into the next
        // page's parameters.
        DynamicObject taskRecord = FactCostReductTaskHelper.getLastTaskRecord(args.getTaskRecordId());
        //上一页处理耗时
        Long time = taskRecord.getLong("time");

        // item1 is reported as checkFailCount and item2 as checkTipCount.
        Tuple<Integer, Integer> turper = ReductCheckHelper.getCostReductCalcReportEntryFailCount(checkResultId);
        Map<String, Integer> sucPrdMap = FactCostReductTaskHelper.getSucByCalcReportId(args.getCalcReportId());
        int sucOrgCnt = 0, sucPrdCnt = 0;
        // On failure the success counts stay 0. sucPrdCnt expects getSucByCalcReportId to return a
        // productsize entry.
        if(!isFail){
            sucPrdCnt = sucPrdMap.get("productsize").intValue();
        }
        // Org success is all-or-nothing. Example: 3 related cost accounts, no failure but item1 =
        // 2, gives sucOrgCnt 0 and failOrgCnt 3.
        if(!isFail && turper.item1 == 0){
            sucOrgCnt = args.getRelationCostAccountIds().size();
        }
        int failOrgCnt = args.getRelationCostAccountIds().size() - sucOrgCnt;
        JSONObject pagePara = new JSONObject();
        Set<Long> relaCostaccountIds = new HashSet<>();
        // Works on a copy so removing the own cost account leaves args' set, which the counts
        // above use in full, untouched.
        relaCostaccountIds.addAll(args.getRelationCostAccountIds());
        // 删除对象自己
        relaCostaccountIds.remove(args.getCostAccountId());
        // Keys are new on this fresh object, so accumulate behaves like a plain put.
        pagePara.accumulate("orgId",args.getCalOrgId());
        pagePara.accumulate("costAccountId",args.getCostAccountId());
        pagePara.accumulate("relaCostAccountIds",relaCostaccountIds);
        pagePara.accumulate("prdOrg",args.getManuOrgId());
        pagePara.accumulate("periodId",args.getPeriodId());
        pagePara.accumulate("time",time);
        pagePara.accumulate("checkFailCount",turper.item1);
        pagePara.accumulate("checkTipCount",turper.item2);
        pagePara.accumulate("isFail", isFail);
        pagePara.accumulate("checkResultId",checkResultId);
        pagePara.accumulate("calcReportId",args.getCalcReportId());
        pagePara.accumulate("sucOrgCnt",sucOrgCnt);
        pagePara.accumulate("failOrgCnt",failOrgCnt);
        pagePara.accumulate("sucPrdCnt",sucPrdCnt);
        pagePara.accumulate("calcManuOrgIds",args.getCalcManuOrgIds());
        pagePara.accumulate("currencyId",args.getCurrencyId());

        FactCostReductTaskHelper.updateNextPagePara(
                args.getTaskRecordId(),
                pagePara.toString()
        );
    }

    public static String changeSomeValue(String param) {
        JSONObject json = JSONObject.fromObject(param);
        // getLong throws if calOrgId, periodId, costAccountId or manuOrgId is missing. Because
        // accumulate turns an existing key into an array, the input must not already hold org,
        // period, costaccount or prdorg.
        json.accumulate("org", json.getLong("calOrgId"));
        json.accumulate("period", json.getLong("periodId"));
        json.accumulate("costaccount", json.getLong("costAccountId"));
        json.accumulate("prdorg", json.getLong("manuOrgId"));
        json.remove("startDate");
        return SerializationUtils.toJsonString(json);
    }

    public static void setDefaultElementId(CostRecoveryParams crParams){
        // With several matching default sub-elements, the "id asc" order makes the smallest id
        // win.
        QFilter eleFilter = new QFilter("type", "=", "001");
        eleFilter.and("defaultvalue", "=", Boolean.TRUE);
        DynamicObject[] dyo = BusinessDataServiceHelper.load("cad_subelement", "id", eleFilter.toArray(), "id asc");
        // At least one default sub-element of type "001" must exist, or indexing [0] throws
        // ArrayIndexOutOfBoundsException. The same holds for the element detail below.
        crParams.setDefaultSubElementId(dyo[0].getLong("id"));

        eleFilter = new QFilter("subelement.id", "=", crParams.getDefaultSubElementId());
        // No order is given here, so with several details the element taken depends on load order.
        dyo = BusinessDataServiceHelper.load("cad_elementdetail", "element.id", eleFilter.toArray());
        crParams.setDefaultElementId(dyo[0].getLong("element.id"));
    }

    public static void logInfoIdSet(Log logger, String alias, Set idSet){
        // Output looks like "***alias-->,1,2". Every id is preceded by a comma, including the
        // first, and a null set logs only the header.
        StringBuilder infoSb = new StringBuilder();
        infoSb.append("***");
        infoSb.append(alias);
        infoSb.append("-->");
        if (idSet != null) {
            for (Object id : idSet) {
                infoSb.append(",");
                infoSb.append(id);
            }
        }
        String tmp = infoSb.toString();
        // Splits long output into 8000-character pieces. Example: a 20000-character string logs as
        // 8000, 8000 and 4000 characters in three calls.
        while (tmp.length() > 8000) {
            logger.info(tmp.substring(0, 8000));
            tmp = tmp.substring(8000, tmp.length());
        }
        logger.info(tmp);
    }

    public static void setUnRecoveryMaterialIdSetting(Log logger, CostRecoveryParams crParams, Long reportId, DynamicObject[] costaccountColl, Map<Long, Set<Long>> unRecoveryMaterialIdMap, Map<Long, Set<Long>> unRecoverySubMaterialIdMap) {
        // Builds both sets per cost account, keyed by cost account id. crParams' manufacturing org
        // is used for every cost account, and a repeated cost account id overwrites the earlier
        // entry.
        for (DynamicObject costaccountDyo : costaccountColl) {
            Long orgId = costaccountDyo.getLong("calorg.id");
            Long costaccountId = costaccountDyo.getLong("id");
            Set<Long> unRecoveryMaterialIdSet = Sets.newHashSet();
            Set<Long> unRecoverySubMaterialIdSet = Sets.newHashSet();
            CostRecoveryHelper.buildUnRecoveryMaterial(orgId, costaccountId, crParams.getManuOrgId(), unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet, null);
            unRecoveryMaterialIdMap.put(costaccountId, unRecoveryMaterialIdSet);
            unRecoverySubMaterialIdMap.put(costaccountId, unRecoverySubMaterialIdSet);
            logInfoIdSet(logger, String.format(ResManager.loadKDString("%1$s:不参与还原的物料ID,unRecoveryMaterialIdSet,costaccountId:%2$s", "CostRecoveryHelper_4", "macc-sca-algox", new Object[0]), reportId, costaccountId), unRecoveryMaterialIdSet);
            logInfoIdSet(logger, String.format(ResManager.loadKDString("%1$s:本身参与还原，为子项时不参与还原的物料ID,unRecoverySubMaterialIdSet,costaccountId:%2$s", "CostRecoveryHelper_5", "macc-sca-algox", new Object[0]), reportId, costaccountId), unRecoverySubMaterialIdSet);
        }
    }

    public static void setUnRecoveryOrgMaterialIdSetting(Log logger, CostRecoveryParams crParams, Long reportId, DynamicObject[] costaccountColl, Map<String, Set<Long>> unRecoveryMaterialIdMap, Map<String, Set<Long>> unRecoverySubMaterialIdMap) {
        // Passes null for matIdQueryLastMap, so no matIdQueryLastSet entries are stored.
        setUnRecoveryOrgMaterialIdSetting(logger, crParams, reportId, costaccountColl, unRecoveryMaterialIdMap,  unRecoverySubMaterialIdMap,null);
    }
    public static void setUnRecoveryOrgMaterialIdSetting(Log logger, CostRecoveryParams crParams, Long reportId, DynamicObject[] costaccountColl, Map<String, Set<Long>> unRecoveryMaterialIdMap, Map<String, Set<Long>> unRecoverySubMaterialIdMap, Map<String, Set<Long>> matIdQueryLastMap) {
        for (DynamicObject costaccountDyo : costaccountColl) {
            Long orgId = costaccountDyo.getLong("calorg.id");
            Long costaccountId = costaccountDyo.getLong("id");

            // In org-and-manufacturing-org dimension the settings are read separately for each
            // manufacturing org under the calculation org (relation "10" to "04").
            if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(crParams.getCalDimension())) {
                List<Long> manuOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
                for (Long manuorg : manuOrgs) {
                    // longValue() forces a numeric comparison; a non-zero crParams manufacturing
                    // org limits the loop to that one org.
                    if (crParams.getManuOrgId() != 0 && crParams.getManuOrgId() != manuorg.longValue()) {
                        continue;
                    }
                    Set<Long> unRecoveryMaterialIdSet = Sets.newHashSet();
                    Set<Long> unRecoverySubMaterialIdSet = Sets.newHashSet();
                    Set<Long> matIdQueryLastSet = Sets.newHashSet();
                    CostRecoveryHelper.buildUnRecoveryMaterial(orgId, costaccountId, manuorg, unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet, matIdQueryLastSet);
                    // The same set instances are shared by every "orgId@storgId" key of this
                    // manufacturing org. Changing the set under one key changes it for all. When
                    // two manufacturing orgs reach the same storg, the later one overwrites the
                    // earlier.
                    List<Long> stOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", manuorg, true);
                    for (Long storg : stOrgs) {
                        String key = String.format("%s@%s", orgId, storg);
                        // Empty sets are stored in this branch, unlike the org-only branch below.
                        unRecoveryMaterialIdMap.put(key, unRecoveryMaterialIdSet);
                        unRecoverySubMaterialIdMap.put(key, unRecoverySubMaterialIdSet);
                        if(!CollectionUtils.isEmpty(matIdQueryLastSet) && matIdQueryLastMap != null){
                            matIdQueryLastMap.put(key, matIdQueryLastSet);
                        }
                    }
                    logInfoIdSet(logger, String.format(ResManager.loadKDString("%1$s:不参与还原的物料ID,unRecoveryMaterialIdSet,costaccountId:%2$s,manuorgId:%3$s", "CostRecoveryHelper_6", "macc-sca-algox", new Object[0]), reportId, costaccountId, manuorg), unRecoveryMaterialIdSet);
                    logInfoIdSet(logger, String.format(ResManager.loadKDString("%1$s:本身参与还原，为子项时不参与还原的物料ID,unRecoverySubMaterialIdSet,costaccountId:%2$s,manuorgId:%3$s", "CostRecoveryHelper_7", "macc-sca-algox", new Object[0]), reportId, costaccountId, manuorg), unRecoverySubMaterialIdSet);
                }
            } else {
                //待算成本核算组织下所有生产单元+所有专用仓的还原都遵循一样的处理规则
                Set<Long> unRecoveryMaterialIdSet = Sets.newHashSet();
                Set<Long> unRecoverySubMaterialIdSet = Sets.newHashSet();
                Set<Long> matIdQueryLastSet = Sets.newHashSet();
                // Org-only dimension uses one "orgId@0" key for the whole calculation org.
                String key = String.format("%s@0", orgId);
                // Passing 0 drops the prdorg condition, so settings of all manufacturing orgs
                // under the org and cost account are merged.
                CostRecoveryHelper.buildUnRecoveryMaterial(orgId, costaccountId, 0l, unRecoveryMaterialIdSet, unRecoverySubMaterialIdSet, matIdQueryLastSet);
                // Only non-empty sets are stored, so a missing key means nothing is configured for
                // that org.
                if(!CollectionUtils.isEmpty(unRecoveryMaterialIdSet)){
                    unRecoveryMaterialIdMap.put(key, unRecoveryMaterialIdSet);
                }
                if(!CollectionUtils.isEmpty(unRecoverySubMaterialIdSet)){
                    unRecoverySubMaterialIdMap.put(key, unRecoverySubMaterialIdSet);
                }
                if(!CollectionUtils.isEmpty(matIdQueryLastSet) && matIdQueryLastMap != null){
                    matIdQueryLastMap.put(key, matIdQueryLastSet);
                }
            }
        }
    }

    public static DynamicObject[]  setCommonAttribute(CostRecoveryParams crParams){
        // Needs a next period to exist for the current period; its id is later used by
        // getModifyMaterialIdSet.
        crParams.setNextPeriodId(PeriodHelper.getNextPeriod(crParams.getPeriodId()).getLong("id"));
        // Currency must be set first, because both scales below are read from it.
        crParams.setCurrencyId(CurrencyHelper.getCurrencyByCostAccountId(crParams.getCostAccountId()));
        crParams.setAmtScale(CurrencyHelper.getAmtSacleByCurrencyId(crParams.getCurrencyId()));
        crParams.setPriceScale(CurrencyHelper.getPriceSacleByCurrencyId(crParams.getCurrencyId()));
        // Price save scale defaults to the currency price scale. It is overridden only when
        // costrec_pripreci returns something other than the 999 default passed in.
        crParams.setPriceSaveScale(crParams.getPriceScale());
        //单价保存精度
        int preci = CadBgParamUtils.getCadParamForInt("costrec_pripreci",999);
        if(preci != 999){
            crParams.setPriceSaveScale(preci);
        }
        // Dates are filled only when no start date was supplied. If the period has no start and
        // end times, both stay unset.
        if(crParams.getStartDate() == null){
            Date[] dateArr = PeriodHelper.getPeriodStartAndEndTime(crParams.getPeriodId());
            if(dateArr != null){
                crParams.setStartDate(dateArr[0]);
                crParams.setEndDate(dateArr[1]);
            }
        }
        if(crParams.getRelationCostAccountIds() == null){
            crParams.setRelationCostAccountIds(Sets.newHashSet());
        }
        // The own cost account is always added to the related set, so later queries and counts
        // include it.
        crParams.getRelationCostAccountIds().add(crParams.getCostAccountId());

        Set<Long> calOrgIdSet = Sets.newHashSetWithExpectedSize(64);
        // Loads only calorg.id (besides id). The returned array feeds the setting methods above,
        // which read exactly id and calorg.id.
        DynamicObject[] costaccountColl = BusinessDataServiceHelper.load("cal_bd_costaccount", "calorg.id", new QFilter[]{new QFilter("id", "in", crParams.getRelationCostAccountIds())});
        for (DynamicObject dynamicObject : costaccountColl) {
            calOrgIdSet.add(dynamicObject.getLong("calorg.id"));
        }
        // relationCalOrgIds holds the distinct calculation orgs of all related cost accounts, the
        // own one included.
        crParams.setRelationCalOrgIds(calOrgIdSet);
        return costaccountColl;
    }

    public static Map<Long, Set<String>> getModifyMaterialIdSet(CostRecoveryParams crParams, Set<String> materialIdSet){
        // Relies on setCommonAttribute having filled relationCalOrgIds, relationCostAccountIds and
        // nextPeriodId.
        QFilter noAutoFilter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
        noAutoFilter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
        if (crParams.getManuOrgId() != 0) {
            noAutoFilter.and("prdorg.id", "=", crParams.getManuOrgId());
        }
        noAutoFilter.and("period.id", "=", crParams.getNextPeriodId());
        noAutoFilter.and("ismodify", "=", Boolean.TRUE);
        // A null materialIdSet leaves materials unrestricted. Otherwise the filter limits rows to
        // the given material and calckeycol key strings.
        if (materialIdSet != null) {
            noAutoFilter.and(CostRecCalcHelper.getMatKeyQFilter(materialIdSet, "material.id", "calckeycol.id"));
        }
        Map<Long, Set<String>> result = Maps.newHashMapWithExpectedSize(16);
        DataSet ds = QueryServiceHelper.queryDataSet(CostRecoveryHelper.class.getName() + "HALFPRDSTRUCTURE", "sca_halfprdstructure",
                "org,material,calckeycol", new QFilter[]{noAutoFilter}, null);
        for (Row row : ds) {
            Long calOrgId = row.getLong("org");
            // Groups the modified material keys by calculation org. Orgs without modified rows are
            // absent from the result rather than mapped to empty sets.
            Set<String> modifyMaterialIds = result.computeIfAbsent(calOrgId, p -> Sets.newHashSet());
            modifyMaterialIds.add(CostRecCalcHelper.getKeyIdStr(row.getLong("material"), row.getLong("calckeycol")));
        }
        ds.close();
        return result;
    }
}
