/*
 * Runs the forward-voucher check over standard cost difference bills and cost adjustment bills.
 * Between runs it switches the group mode held in the first cal_dbparam row between "false" and
 * "true". In "false" mode each difference bill is listed on its own, and in "true" mode merged
 * bills are listed instead. Adjustment bills appear in both modes. seed(groupMode) writes the mode
 * before each run, so every test starts from the same file with only that value changed.
 */
package kd.macc.sca.algox.restore.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.macc.cad.common.check.SingleCalcCheckContext;
import launch.Launcher;

class ForwardVoucherCheckTest {

    /**
     * Casts the run's value to the check context that every test in this class asserts on.
     */
    private static SingleCalcCheckContext run(JSONObject seed) throws Exception {
        return (SingleCalcCheckContext) Launcher.run(seed).value;
    }

    private static JSONObject seed(String groupMode) throws Exception {
        JSONObject seed = ColleAuditCheckTest.seed("forwardvouchercheck.json");
        // The group mode is stored as the string "true" or "false" in the value field of the first
        // parameter row, not as a boolean.
        seed.getJSONObject("entities").getJSONArray("cal_dbparam").getJSONObject(0).put("value", groupMode);
        return seed;
    }

    @Test
    void voucheredDifferenceAndAdjustmentBillsFailTheCheck() throws Exception {
        SingleCalcCheckContext result = run(seed("false"));
        assertFalse(result.isPass());
        // SCD-401 (G) and SCD-402 (W, not charged off) are listed; SCD-403 is charged off, SCD-404 is of another
        // creation type, SCD-405 has no voucher and SCD-406 lies in the next period. CAD-602 is charged off.
        assertEquals(List.of("标准成本差异单“SCD-401”已生成凭证。", "标准成本差异单“SCD-402”已生成凭证。",
            "成本调整单“CAD-601”已生成凭证。"), ColleAuditCheckTest.details(result));
        assertEquals("3张单据已生成凭证，请检查", result.getCheckResult());
    }

    @Test
    void inMergeModeTheMergedBillsOfThePeriodAreListed() throws Exception {
        SingleCalcCheckContext result = run(seed("true"));
        assertFalse(result.isPass());
        assertEquals(List.of("合并单据“CDG-501”已生成凭证。", "成本调整单“CAD-601”已生成凭证。"), ColleAuditCheckTest.details(result));
    }

    @Test
    void anUnchargedForwardBillOfTypeYIsListedOnce() throws Exception {
        JSONObject seed = seed("false");
        // Turning the first difference bill's creation type into Y still yields three details and
        // a count of 3 in the summary, so such a bill is not listed a second time.
        seed.getJSONObject("entities").getJSONArray("cal_stdcostdiffbill").getJSONObject(0).put("createtype", "Y");
        SingleCalcCheckContext result = run(seed);
        assertEquals(3, result.getCheckDetailResult().size());
        assertEquals("3张单据已生成凭证，请检查", result.getCheckResult());
    }

    @Test
    void nothingVoucheredPasses() throws Exception {
        JSONObject seed = seed("true");
        // With costAccountId 11, merge mode finds no vouchered bill, so no detail is produced.
        seed.getJSONObject("run").getJSONObject("context").put("costAccountId", 11);
        SingleCalcCheckContext result = run(seed);
        assertTrue(result.isPass());
        assertTrue(result.getCheckDetailResult().isEmpty());
    }
}
