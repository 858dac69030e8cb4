package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.util.bitset.LongBitSet;
import launch.Launcher;

class BasicProductMfgFeeAllocHelperTest {

    private static BasicProductMfgFeeAllocHelper run(Object orgId) throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/mfgfeeallochelper.json");
        seed.getJSONObject("run").getJSONArray("args").set(0, orgId);
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        return (BasicProductMfgFeeAllocHelper) r.value;
    }

    @Test
    void theReturnedHelperHoldsTheStandardsAndTheCostCentersOfThePeriod() throws Exception {
        BasicProductMfgFeeAllocHelper helper = run(100);
        // Only the audited standard of org 100 counts, one key per expense item entry.
        assertEquals(Set.of("100@301@11", "100@301@12"), helper.getOrgIdCostCenterExpenseItemIdAndMfgStdMap().keySet());
        Map<String, LongBitSet> centers = helper.getCostCenterShutProductInfo();
        // 301 twice in the period counts once; 302's collection was booked in October.
        assertEquals("[301]", centers.get(BasicProductMfgFeeAllocHelper.MAT_USE_COLLECT).toString());
        // Both bounds of the period count; org 200's resource use (401) does not.
        assertEquals("[302, 303]", centers.get(BasicProductMfgFeeAllocHelper.RESOURCE_USE_COLLECT).toString());
    }

    @Test
    void withoutAnOrgTheHelperStaysEmpty() throws Exception {
        BasicProductMfgFeeAllocHelper helper = run(0);
        assertTrue(helper.getOrgIdCostCenterExpenseItemIdAndMfgStdMap().isEmpty());
        assertTrue(helper.getCostCenterShutProductInfo().isEmpty());
    }
}
