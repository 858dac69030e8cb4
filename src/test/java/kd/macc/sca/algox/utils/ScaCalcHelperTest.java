/*
 * Checks three areas of ScaCalcHelper: how products are grouped under their main product, how
 * equivalent values are looked up with fallback, and how production allocation standards are
 * found. The first two tests launch seeds and cast Launcher.Result.value to the map the configured
 * call returns. The last test loads entities with Seed.load and calls getProAllocStd directly.
 * Expected decimals are compared with compareTo, so a different scale such as 80 against 80.00
 * does not fail a test.
 */
package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.macc.cad.common.constants.CalcTaskType;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import launch.Launcher;
import standin.Seed;

class ScaCalcHelperTest {

    private static BigDecimal bd(String v) {
        return new BigDecimal(v);
    }

    @Test
    @SuppressWarnings("unchecked")
    void mainJointAndByProductsGetTheirQuantitiesAndTheMainStatus() throws Exception {
        Launcher.Result r = Launcher.run("example/seeds/scacalchelper-mainjoin.json");
        assertNull(r.error);
        Map<Long, Map<Long, CalcResultObjectInfo>> map = (Map<Long, Map<Long, CalcResultObjectInfo>>) r.value;
        // The outer keys are the products each group is filed under: 9101 with its joint and
        // by-products, and 9104 standing alone.
        assertEquals(Set.of(9101L, 9104L), map.keySet());
        Map<Long, CalcResultObjectInfo> group = map.get(9101L);
        // 9102 names its main product; 9103 is matched by product group and source order number.
        assertEquals(Set.of(9101L, 9102L, 9103L), group.keySet());
        assertEquals(0, bd("80").compareTo(group.get(9101L).getEndQty()));
        assertEquals(0, bd("40").compareTo(group.get(9102L).getEndQty()));
        assertEquals("B", group.get(9103L).getBizStatus());
        assertEquals("B", group.get(9103L).getProductType());
        // The unaudited plan of 9104 is not counted and it has no settled account.
        assertEquals(0, bd("20").compareTo(map.get(9104L).get(9104L).getEndQty()));
        assertNull(map.get(9104L).get(9104L).getBizStatus());

        // In group 9101 at least one main or joint product is facted, but not all of them are.
        assertTrue(ScaCalcHelper.isHasMainJoinFacted(group));
        assertFalse(ScaCalcHelper.isMainJoinAllFacted(group));
        assertTrue(ScaCalcHelper.isContainsJoinProduct(group));
        // 120 = 80 (9101) + 40 (9102); by-product 9103, of type B, adds nothing to the sum.
        assertEquals(0, bd("120").compareTo(ScaCalcHelper.getMainAndJoinProEndQty(group)));
        assertEquals(0, bd("90").compareTo(ScaCalcHelper.getMainAndJoinProFinQty(group)));
        // 9104's only product has no business status, so the group counts as having nothing
        // facted.
        assertFalse(ScaCalcHelper.isHasMainJoinFacted(map.get(9104L)));
    }

    @Test
    void equivalentsKeepTheLatestPeriodAndFallBackLevelByLevel() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/scacalchelper-equivalent.json");
        Launcher.Result r = Launcher.run(seed);
        @SuppressWarnings("unchecked")
        Map<String, BigDecimal> map = (Map<String, BigDecimal>) r.value;
        // Keys are built from single arguments ("10", "5001", "301") or from a pair ("9101@601").
        // The lookups below try the most specific key first and then fall back one level at a
        // time.
        assertEquals(Map.of("301", bd("0.6"), "5001", bd("0.5"), "9101@601", bd("0.8"), "10", bd("0.4")), map);
        // 9101@602 was set in October and dropped by November's zero: the cost center's value applies.
        assertEquals(bd("0.8"), ScaCalcHelper.getCostobjectEquivalent(map, 10L, 5001L, 301L, 9101L, 601L));
        // There is no "9101@602" key, so the cost center key "301" gives 0.6.
        assertEquals(bd("0.6"), ScaCalcHelper.getCostobjectEquivalent(map, 10L, 5001L, 301L, 9101L, 602L));
        // Neither "9102@601" nor "302" exists, so "5001" gives 0.5.
        assertEquals(bd("0.5"), ScaCalcHelper.getCostobjectEquivalent(map, 10L, 5001L, 302L, 9102L, 601L));
        // With 5002 also missing, the lookup ends at "10" and gives 0.4; with 11 in that place as
        // well, nothing matches and the result is null.
        assertEquals(bd("0.4"), ScaCalcHelper.getCostobjectEquivalent(map, 10L, 5002L, 302L, 9102L, 601L));
        assertNull(ScaCalcHelper.getCostobjectEquivalent(map, 11L, 5002L, 302L, 9102L, 601L));

        // Setting the fifth call argument to true halves every value: 0.6 becomes 0.3, 0.5 becomes
        // 0.25, 0.8 becomes 0.4, and 0.4 becomes 0.2.
        seed.getJSONObject("run").getJSONArray("args").set(4, true);
        map = (Map<String, BigDecimal>) Launcher.run(seed).value;
        assertEquals(Map.of("301", bd("0.3"), "5001", bd("0.25"), "9101@601", bd("0.4"), "10", bd("0.2")), map);
    }

    @Test
    void productionStandardIs5ForFinishingAndTheConfiguredOneAtPeriodEnd() {
        Seed.load(JSON.parseObject("{\"entities\": {"
            + "\"bos_costcenter\": [{\"id\": 301, \"accountorg\": {\"id\": 100}, \"orgduty\": {\"id\": 4}},"
            + "{\"id\": 302, \"accountorg\": {\"id\": 100}, \"orgduty\": {\"id\": 4}},"
            + "{\"id\": 303, \"accountorg\": {\"id\": 100}, \"orgduty\": {\"id\": 2}}],"
            + "\"sca_proallocstd\": [{\"id\": 1, \"org\": {\"id\": 200}, \"costaccount\": {\"id\": 10}, \"type\": \"1\","
            + "\"costcenter\": {\"id\": 401}, \"subelement\": {\"id\": 0}, \"allocstd\": \"1\"}]}}"));
        // For RealtimeFinishCalc no standard row is needed: org 100's centers 301 and 302, both
        // with orgduty 4, get "5", while 303, with orgduty 2, is left out.
        assertEquals(Map.of("301", "5", "302", "5"), ScaCalcHelper.getProAllocStd(100L, 10L, CalcTaskType.RealtimeFinishCalc));
        // Org 100 has no sca_proallocstd row, so the period-end lookup gives null, not an empty
        // map.
        assertNull(ScaCalcHelper.getProAllocStd(100L, 10L, CalcTaskType.PeriodEndCalc));
        assertEquals(Map.of("401", "1"), ScaCalcHelper.getProAllocStd(200L, 10L, CalcTaskType.PeriodEndCalc));
        // For org 200 no bos_costcenter row exists, so FinishCalc gives an empty map rather than
        // null.
        assertEquals(Map.of(), ScaCalcHelper.getProAllocStd(200L, 10L, CalcTaskType.FinishCalc));
    }
}
