/*
 * Runs the difference-allocation voucher check on its seed. It expects bills of the period that
 * already have vouchers to be listed with their bill kind in the message, and a change of period
 * to clear the result. It borrows seed and details from ColleAuditCheckTest.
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

class DiffAllocVoucherCheckTest {

    @Test
    void voucheredBillsOfThePeriodAreListedByKind() throws Exception {
        SingleCalcCheckContext result =
            (SingleCalcCheckContext) Launcher.run(ColleAuditCheckTest.seed("diffallocvouchercheck.json")).value;
        assertFalse(result.isPass());
        assertEquals(List.of("差异分配单（完工）单据“PDA-001”已生成凭证。", "差异分配单（在制）单据“PDA-002”已生成凭证。"),
            ColleAuditCheckTest.details(result));
        // Here the first detail carries cost center 7001, whereas the audit check's detail carries
        // 0.
        assertEquals(7001L, result.getCheckDetailResult().get(0).getCostCenter());
        assertEquals("2张单据已生成凭证，请检查。", result.getCheckResult());
    }

    @Test
    void billsWithoutVoucherPass() throws Exception {
        JSONObject seed = ColleAuditCheckTest.seed("diffallocvouchercheck.json");
        // With periodId 202612 the check finds no vouchered bill, so it passes with an empty
        // detail list.
        seed.getJSONObject("run").getJSONObject("context").put("periodId", 202612);
        SingleCalcCheckContext result = (SingleCalcCheckContext) Launcher.run(seed).value;
        assertTrue(result.isPass());
        assertTrue(result.getCheckDetailResult().isEmpty());
    }
}
