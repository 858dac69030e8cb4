/*
 * Copies a group's cost-structure rows into every organisation listed as receiving the group's
 * material, following the chain of receivers until no new combination appears. reduce keys the
 * rows by organisation, key tree path, sub-element and absorbed flag, and records each
 * organisation's first product actual quantity and amount. copyLoop looks up the receiving
 * organisations of each source row in keyOutCalOrgIdValInCalOrgMap and makes zeroed copies for
 * combinations not yet present. reduce feeds these copies back into copyLoop as the next set of
 * sources. Originals and copies are emitted together.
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
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * @description: 成本还原结构合并/传递，已有结构的可直接跳过
 */
public class CostRecoveryStructMergeFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -7270465439410173021L;

    /**
     * Row layout shared by input and output rows; it is returned unchanged as the result meta.
     */
    private RowMeta srcMeta;

    /**
     * Chooses the organisation column: calOrgId when true, invOrgId otherwise. It also decides
     * whether the proTransIn fields are reset on copies.
     */
    private boolean isPurIns;

    /**
     * Keyed by organisation@materialId@materialVerId@materialAuxPropId@calckeycolId. Each value is
     * the set of organisations a matching row is copied to. This class only reads it.
     */
    private Map<String, Set<Long>> keyOutCalOrgIdValInCalOrgMap;

    public RowMeta getSrcMeta() {
        return srcMeta;
    }

    public void setSrcMeta(RowMeta srcMeta) {
        this.srcMeta = srcMeta;
    }

    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }

    public CostRecoveryStructMergeFunction(RowMeta rowMeta, Map<String, Set<Long>> keyOutCalOrgIdValInCalOrgMap, boolean isPurIns) {
        this.srcMeta = rowMeta;
        this.keyOutCalOrgIdValInCalOrgMap = keyOutCalOrgIdValInCalOrgMap;
        this.isPurIns = isPurIns;
    }


    @Override
    public void reduce(Iterable<RowX> iterable, Collector coll) {
        String orgKey = isPurIns ? "calOrgId" : "invOrgId";

        // Every row to emit; copyLoop appends its copies here.
        List<RowX> saveList = Lists.newArrayList();

        // Key is organisation@keytreepath@subElementId@isUnAbsorbd. A later row with the same key
        // replaces the earlier one in this map, but both rows stay in saveList.
        Map<String, RowX> keyOrgIdAndTreepathMap = Maps.newHashMapWithExpectedSize(16);
        // The first row seen for each organisation supplies proActQty and proActAmt, with null
        // read as zero, for copies made into that organisation.
        Map<Long, BigDecimal[]> keyOrgIdValProQtyAmtMap = Maps.newHashMapWithExpectedSize(16);
        Long materialId = 0L;
        Long materialVerId = 0L;
        Long materialAuxPropId = 0L;
        Long calckeycolId = 0L;
        int index = 0;
        // Holds every key already present or created, so no combination is copied twice and the
        // propagation loop can end.
        Set<String> addedSet = Sets.newHashSetWithExpectedSize(160);
        for (RowX row : iterable) {
            saveList.add(row);
            // Material identity is read from the first row only, and copyLoop uses it for every
            // row's lookup key, so the group is expected to hold a single material.
            if (index == 0) {
                materialId = row.getLong(this.srcMeta.getFieldIndex("materialId"));
                materialVerId = row.getLong(this.srcMeta.getFieldIndex("materialVerId"));
                materialAuxPropId = row.getLong(this.srcMeta.getFieldIndex("materialAuxPropId"));
                calckeycolId = row.getLong(this.srcMeta.getFieldIndex("calckeycolId"));
            }
            Long calOrgId = row.getLong(this.srcMeta.getFieldIndex(orgKey));
            String treePath = row.getString(this.srcMeta.getFieldIndex("keytreepath"));

            Long subElementId = row.getLong(this.srcMeta.getFieldIndex("subElementId"));
            String isUnAbsorbd = row.getString(this.srcMeta.getFieldIndex("isUnAbsorbd"));

            String key = calOrgId + "@" + treePath + "@" + subElementId + "@" + isUnAbsorbd;
            keyOrgIdAndTreepathMap.put(key, row);
            addedSet.add(key);

            if (keyOrgIdValProQtyAmtMap.get(calOrgId) == null) {
                BigDecimal[] bgs = new BigDecimal[2];
                bgs[0] = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.srcMeta.getFieldIndex("proActQty")));
                bgs[1] = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.srcMeta.getFieldIndex("proActAmt")));
                keyOrgIdValProQtyAmtMap.put(calOrgId, bgs);
            }
            index++;
        }

        Map<String, RowX> newKeyOrgIdAndTreepathMap = Maps.newHashMapWithExpectedSize(16);
        this.copyLoop(orgKey, saveList, keyOrgIdAndTreepathMap,
                keyOrgIdValProQtyAmtMap, materialId, materialVerId,
                materialAuxPropId, calckeycolId, addedSet, newKeyOrgIdAndTreepathMap);

        // Copies made in one pass become the sources of the next. For example, a chain from org 10
        // to 20 to 30 yields rows for 20 in the first pass and for 30 in the second. addedSet
        // blocks repeats, so each pass adds only unseen keys.
        while (newKeyOrgIdAndTreepathMap.size() > 0) {
            // The frontier is copied before clearing because copyLoop writes into
            // newKeyOrgIdAndTreepathMap while it iterates its source map; passing the same map
            // would change it mid-iteration.
            Map<String, RowX> newMap = Maps.newLinkedHashMapWithExpectedSize(16);
            newMap.putAll(newKeyOrgIdAndTreepathMap);
            newKeyOrgIdAndTreepathMap.clear();
            copyLoop(orgKey, saveList, newMap,
                    keyOrgIdValProQtyAmtMap, materialId, materialVerId,
                    materialAuxPropId, calckeycolId, addedSet, newKeyOrgIdAndTreepathMap);
        }
        for (RowX rowX : saveList) {
            coll.collect(rowX);
        }
    }

    /**
     * Builds the lookup key from the row's organisation and the group's material fields; a row
     * with no entry is not passed on. For each receiving organisation, a copy is made unless that
     * organisation/path/sub-element/flag key is already in the source map or in addedSet. Each
     * copy goes into saveList, into addedSet and into the next set of sources.
     */
    private void copyLoop(String orgKey, List<RowX> saveList,
                          Map<String, RowX> keyOrgIdAndTreepathMap,
                          Map<Long, BigDecimal[]> keyOrgIdValProQtyAmtMap,
                          Long materialId,
                          Long materialVerId,
                          Long materialAuxPropId,
                          Long calckeycolId,
                          Set<String> addedSet,
                          Map<String, RowX> newKeyOrgIdAndTreepathMap) {
        for (Map.Entry<String, RowX> entry : keyOrgIdAndTreepathMap.entrySet()) {
            RowX row = entry.getValue();
            Long calOrgId = row.getLong(this.srcMeta.getFieldIndex(orgKey));

            String key = calOrgId + "@" + materialId + "@" + materialVerId + "@" + materialAuxPropId + "@" + calckeycolId;
            String treepath = row.getString(this.srcMeta.getFieldIndex("keytreepath"));

            Long subElementId = row.getLong(this.srcMeta.getFieldIndex("subElementId"));
            String isUnAbsorbd = row.getString(this.srcMeta.getFieldIndex("isUnAbsorbd"));

            if (keyOutCalOrgIdValInCalOrgMap.get(key) == null) {
                continue;
            }
            Set<Long> inCalOrgList = keyOutCalOrgIdValInCalOrgMap.get(key);
            for (Long inCalOrgId : inCalOrgList) {
                String tmpKey = inCalOrgId + "@" + treepath + "@" + subElementId + "@" + isUnAbsorbd;
                if (keyOrgIdAndTreepathMap.get(tmpKey) == null) {
                    if (!addedSet.contains(tmpKey)) {
                        // The copy keeps path, sub-element and other fields, but its organisation
                        // is replaced and its quantities and amounts are reset to zero, so that it
                        // carries only the structure.
                        RowX newRow = row.copy();
                        newRow.set(this.srcMeta.getFieldIndex(orgKey), inCalOrgId);
                        newRow.set(this.srcMeta.getFieldIndex("preQty"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("preAmount"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("finAmount"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("transInQty"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("transInAmt"), BigDecimal.ZERO);

                        //单据金额
                        newRow.set(this.srcMeta.getFieldIndex("actQtyForFinish"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("actAmountForFinish"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("actQtyForTrans"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("actAmountForTrans"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("actQtyForPurs"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("actAmountForPurs"), BigDecimal.ZERO);

                        newRow.set(this.srcMeta.getFieldIndex("preProQty"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("proQty"), BigDecimal.ZERO);

                        // The proTransIn quantity and amount are reset only when isPurIns is true.
                        if (isPurIns) {
                            newRow.set(this.srcMeta.getFieldIndex("proTransInQty"), BigDecimal.ZERO);
                            newRow.set(this.srcMeta.getFieldIndex("proTransInAmt"), BigDecimal.ZERO);
                        }

                        newRow.set(this.srcMeta.getFieldIndex("addPreQty"), BigDecimal.ZERO);

                        newRow.set(this.srcMeta.getFieldIndex("proActQty"), BigDecimal.ZERO);
                        newRow.set(this.srcMeta.getFieldIndex("proActAmt"), BigDecimal.ZERO);
                        // Product actuals come from the receiving organisation's own input rows.
                        // Copies never add to this map, so an organisation reached only through
                        // copies keeps zero.
                        BigDecimal[] bgs = keyOrgIdValProQtyAmtMap.get(inCalOrgId);

                        if (bgs != null) {
                            newRow.set(this.srcMeta.getFieldIndex("proActQty"), bgs[0]);
                            newRow.set(this.srcMeta.getFieldIndex("proActAmt"), bgs[1]);
                        }
                        newKeyOrgIdAndTreepathMap.put(tmpKey, newRow);
                        saveList.add(newRow);
                        addedSet.add(tmpKey);
                    }
                }
            }
        }
    }

}
