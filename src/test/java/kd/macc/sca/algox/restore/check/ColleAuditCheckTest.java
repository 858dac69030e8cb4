/*
 * Runs a seeded scenario through Launcher and checks the SingleCalcCheckContext it returns: the
 * pass flag, the summary text and the per-bill detail messages. The seed and details helpers are
 * shared with the other check tests in this package, so changing their path or mapping affects
 * those tests too.
 */
package kd.macc.sca.algox.restore.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.macc.cad.common.check.SingleCalcCheckContext;
import launch.Launcher;

class ColleAuditCheckTest {

    /**
     * Seeds are looked up by bare file name under example/seeds. The returned JSON can be edited
     * before Launcher.run, which is how the second test changes the scenario.
     */
    static JSONObject seed(String name) throws Exception {
        return Launcher.seed("example/seeds/" + name);
    }

    /**
     * Reduces each detail entry to its message string and keeps list order, so assertions compare
     * both the messages and their order.
     */
    static List<String> details(SingleCalcCheckContext result) {
        return result.getCheckDetailResult().stream().map(i -> i.getCheckDetailResult()).collect(Collectors.toList());
    }

    @Test
    void unauditedBillsOfThePeriodFailTheCheck() throws Exception {
        SingleCalcCheckContext result = (SingleCalcCheckContext) Launcher.run(seed("colleauditcheck.json")).value;
        assertFalse(result.isPass());
        // SCD-001: not audited; SCD-002: charged off; SCD-004 (Y, not charged off) and SCD-003 (audited) and
        // SCD-005 (next period) stay out.
        assertEquals(List.of("单据“SCD-001”没有审核。", "单据“SCD-002”没有审核。"), details(result));
        assertEquals("2张单据没有审核，请检查。", result.getCheckResult());
        assertEquals(0L, result.getCheckDetailResult().get(0).getCostCenter());
    }

    @Test
    void noMatchingBillPasses() throws Exception {
        JSONObject seed = seed("colleauditcheck.json");
        // Setting costAccountId to 11 leaves no seeded bill matching the run context, so the check
        // passes with a null summary and no details.
        seed.getJSONObject("run").getJSONObject("context").put("costAccountId", 11);
        SingleCalcCheckContext result = (SingleCalcCheckContext) Launcher.run(seed).value;
        assertTrue(result.isPass());
        assertNull(result.getCheckResult());
        assertTrue(result.getCheckDetailResult().isEmpty());
    }
}
