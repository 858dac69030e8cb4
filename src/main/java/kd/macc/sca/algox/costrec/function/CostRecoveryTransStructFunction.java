/*
 * Expands cost-recovery structure rows along chains of transfers or purchases between
 * organizations, within one reduce group that shares a single material, version, auxiliary
 * property and calckeycol. reduce buckets the incoming rows by the organization field chosen in
 * the constructor. copyToInInv looks up each bucket's sending organization in
 * keyOutOrgIdValInInvMap and copies every row to each receiving organization, stamping the
 * quantity and amount on each copy. Copies that reach an organization with no bucket yet are
 * queued in a second map, and a repeat loop merges and reprocesses them, recursing until a pass
 * queues nothing. A tree-path key set shared by the whole group stops the same path from being
 * copied twice, and only the copies are emitted, never the input rows.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 成本还原-按调出/调入组织递推复制结构数据
 */
public class CostRecoveryTransStructFunction extends GroupReduceFunction{
    private static final long serialVersionUID = 1L;
    private RowMeta srcMeta;
    /**
     * Keyed by "outOrgId@materialId@materialVerId@materialAuxPropId@calckeycolId"; the inner map
     * goes from receiving organization id to an array whose index 0 is read as quantity and index
     * 1 as cost amount.
     */
    private Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap;
    /**
     * Names the field holding a row's current organization: calOrgId for purchase-in, invOrgId
     * otherwise. It is both the grouping field in reduce and the field rewritten on rows passed to
     * the next recursion step.
     */
    private String orgIdKey;
    /**
     * Selects the target columns copyToInInv writes: calOrgId, salesCalOrgId and proPursIn* when
     * true, or invOrgId, transOutOrgId and proTransIn* when false.
     */
    private boolean isPurIn;
    /**
     * 成本还原-按调出/调入组织递推复制结构数据
     *
     * @param srcRowMeta            汇总数据rowMeta
     * @param keyOutOrgIdValInInvMap   key为（调出组织、物料、物料版本、辅助属性、核算维度），value为调入组织对应的数量跟成本金额
     * @param isPursIn        是否为采购入库
     */
    public CostRecoveryTransStructFunction(RowMeta srcRowMeta,  Map<String, Map<Long, BigDecimal[]>> keyOutOrgIdValInInvMap,
                                    boolean isPursIn) {
        this.keyOutOrgIdValInInvMap = keyOutOrgIdValInInvMap;
        this.orgIdKey = isPursIn?"calOrgId":"invOrgId";
        this.srcMeta = srcRowMeta;
        this.isPurIn = isPursIn;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows are copies of input rows, so they keep the input row layout.
        return srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector coll) {
        Map<Long, List<RowX>> outInvRowXMap = Maps.newHashMapWithExpectedSize(16);
        Long materialId = 0l;
        Long materialVerId = 0l;
        Long materialAuxPropId = 0l;
        Long calckeycolId = 0l;
        int index = 0;
        List<RowX> saveRowList = Lists.newArrayList();
        for (RowX row : iterable) {
            Long invOrgId = row.getLong(srcMeta.getFieldIndex(orgIdKey));
            // Material fields are read from the first row only, so the whole group is expected to
            // share them; they go into every lookup key below.
            if (index == 0) {
                materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
                materialVerId = row.getLong(srcMeta.getFieldIndex("materialVerId"));
                materialAuxPropId = row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
                calckeycolId = row.getLong(srcMeta.getFieldIndex("calckeycolId"));
            }
            // One bucket per organization value; a row whose organization is null falls into a
            // single null-keyed bucket.
            List<RowX> list = outInvRowXMap.computeIfAbsent(invOrgId, p -> Lists.newArrayList());
            list.add(row);
            index++;
        }
        Set<String> existsTreePathKeySet = Sets.newHashSetWithExpectedSize(16);
        //到首的循环增量数据
        Map<Long, List<RowX>> newOutInvRowXMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<Long, List<RowX>> entry : outInvRowXMap.entrySet()) {
            String materialKeyStr = materialId + "@" + materialVerId + "@" + materialAuxPropId + "@" + calckeycolId;
            List<RowX> srcRowList = entry.getValue();
            Set<String> existsKeySet = Sets.newHashSetWithExpectedSize(16);
            // First pass with isLoop false: each bucket is copied one hop to its direct receivers,
            // with no edge check and no recursion. Copies for organizations without a bucket go
            // into newOutInvRowXMap.
            copyToInInv(outInvRowXMap, newOutInvRowXMap,existsKeySet, existsTreePathKeySet,  srcRowList, materialKeyStr, saveRowList, entry.getKey(), false);
        }
        //到首的循环 begin 处理循环调拨
        int tmpIndex = 0;
        // tmpIndex forces at least one recursive pass even when the first pass queued nothing;
        // later passes run only while the previous pass queued rows for organizations that had no
        // bucket.
        while (tmpIndex == 0 || newOutInvRowXMap.size() >0) {//递推 循环
            // Merging before clearing lets this pass treat the newly reached organizations as
            // senders and append further copies to their existing lists instead of queueing them
            // again.
            outInvRowXMap.putAll(newOutInvRowXMap);
            newOutInvRowXMap.clear();

            for (Map.Entry<Long, List<RowX>> entry : outInvRowXMap.entrySet()) {
                String materialKeyStr = materialId + "@" + materialVerId + "@" + materialAuxPropId + "@" + calckeycolId;
                List<RowX> srcRowList = entry.getValue();
                // A fresh edge set for each starting bucket, so an out@in edge may be walked again
                // from another start, while existsTreePathKeySet still blocks repeated copies.
                Set<String> existsKeySet = Sets.newHashSetWithExpectedSize(16);
                copyToInInv(outInvRowXMap, newOutInvRowXMap,existsKeySet, existsTreePathKeySet, srcRowList, materialKeyStr, saveRowList, entry.getKey(), true);
            }
            tmpIndex++;
        }
        // Only the copied rows collected in saveRowList are emitted.
        for (RowX rowX : saveRowList) {
            coll.collect(rowX);
        }
    }
    /**
     * 递推调拨到首（按调出组织把数据复制到各调入组织，再以调入组织作为调出组织继续上面的操作）
     * @param newOutInvRowXMap   新的数据集合
     * @param existsKeySet   已存在的key集合，防止循环调拨,like a,b a,c a,d b,c b,e e,f...
     * @param srcRowList     源数据集合
     * @param materialKeyStr 物料+料号信息
     * @param saveRowList    最终保存数据集合
     * @param outInvOrgId    调出组织
     */
    private void copyToInInv(Map<Long, List<RowX>> outInvRowXMap, Map<Long, List<RowX>> newOutInvRowXMap, Set<String> existsKeySet,Set<String> existsTreePathKeySet, List<RowX> srcRowList, String materialKeyStr, List<RowX> saveRowList,
                             Long outInvOrgId, boolean isLoop) {
        // Example: outgoing org 100 with material key "10@0@0@5" looks up "100@10@0@0@5".
        String key = outInvOrgId + "@" + materialKeyStr;
        //from + 物料 + 核算维度 -> to -> 数量、成本金额
        Map<Long, BigDecimal[]> inInvMap = keyOutOrgIdValInInvMap.get(key);
        // No entry means this organization sends nothing for the material, so the chain stops
        // here.
        if (inInvMap != null) {
            // Created once per call, before the receiver loop, and holds source rows re-pointed at
            // receivers for the recursive call.
            List<RowX> newSrcRowList = Lists.newArrayList();
            for (Map.Entry<Long, BigDecimal[]> subEntry : inInvMap.entrySet()) {
                Long inInvOrgId = subEntry.getKey();
                String existsKey = outInvOrgId + "@" + inInvOrgId;
                //循环情况处理
                if (isLoop) {
                    // Only in recursive passes: an out@in edge already walked in this chain is
                    // skipped, which keeps cycles such as a→b→a from recursing without end.
                    if (existsKeySet.contains(existsKey)) {
                        continue;
                    } else {
                        existsKeySet.add(existsKey);
                    }
                }
                //数量 成本金额
                BigDecimal[] bgs = subEntry.getValue();
                for (int i = 0; i < srcRowList.size(); i++) {
                    RowX srcRow = srcRowList.get(i);
                    RowX destRow = srcRow.copy();
                    // 调出-调入 节点-树路径-子要素-是否未吸收  同样的不再下查
                    String treePathkey = existsKey + "@" + destRow.getString(srcMeta.getFieldIndex("keytreepath"))
                            + "@" + destRow.getString(srcMeta.getFieldIndex("subElementId")) + "@" + destRow.getString(srcMeta.getFieldIndex("isUnAbsorbd"));
                    // Deduplicates on the edge plus keytreepath, subElementId and isUnAbsorbd
                    // across the whole group, so a row that reaches the same edge by another route
                    // is neither saved nor queued again.
                    if (!existsTreePathKeySet.contains(treePathkey)) {
                        existsTreePathKeySet.add(treePathkey);
                    }else {
                        continue;
                    }
                    // The copy moves to the receiver, records the sender as its counterpart, and
                    // takes the receiver's quantity and amount from bgs.
                    if (isPurIn) {
                        //采购入库：计算组织为调入组织，销售计算组织为调出组织
                        destRow.set(srcMeta.getFieldIndex("calOrgId"), inInvOrgId);
                        destRow.set(srcMeta.getFieldIndex("salesCalOrgId"), outInvOrgId);
                        destRow.set(srcMeta.getFieldIndex("proPursInQty"), bgs[0]);
                        destRow.set(srcMeta.getFieldIndex("proPursInAmt"), bgs[1]);
                    }else {
                        //转移入库：库存组织为调入组织，转移出组织为调出组织
                        destRow.set(srcMeta.getFieldIndex("invOrgId"), inInvOrgId);
                        destRow.set(srcMeta.getFieldIndex("transOutOrgId"), outInvOrgId);
                        destRow.set(srcMeta.getFieldIndex("proTransInQty"), bgs[0]);
                        destRow.set(srcMeta.getFieldIndex("proTransInAmt"), bgs[1]);
                    }
                    // Each surviving copy is both saved for output and queued to be sent onward
                    // from the receiver.
                    saveRowList.add(destRow);
                    //有下级继续递推
                    if (outInvRowXMap.get(inInvOrgId) != null) {
                        //调入组织已存在，直接追加
                        List<RowX> list = outInvRowXMap.get(inInvOrgId);
                        // The receiver already has a bucket, so the copy is appended to it and a
                        // pass that is still iterating that bucket will handle it.
                        list.add(destRow);
                    } else {
                        // The receiver has no bucket yet, so the copy is queued and the while loop
                        // in reduce merges it on the next pass.
                        List<RowX> list = newOutInvRowXMap.computeIfAbsent(inInvOrgId, p -> Lists.newArrayList());
                        list.add(destRow);
                    }
                    // otherRow keeps the source quantity and amount but carries the receiver as
                    // its organization, and the recursive call copies it onward.
                    RowX otherRow = srcRow.copy();
                    otherRow.set(srcMeta.getFieldIndex(orgIdKey), inInvOrgId);
                    newSrcRowList.add(otherRow);
                }
                if (isLoop) {
                    // Depth-first walk from the receiver, sharing existsKeySet so that edges
                    // already seen in this chain are not revisited.
                    copyToInInv(outInvRowXMap, newOutInvRowXMap, existsKeySet,existsTreePathKeySet, newSrcRowList, materialKeyStr, saveRowList,
                            inInvOrgId, isLoop);
                }
            }
        }
    }
}
