/*
 * Runs the calc-complete check from calccompletecheck.json, using the seed and details helpers of
 * ColleAuditCheckTest, and reads the SingleCalcCheckContext that the launcher returns. With
 * organisations listed in context.manuOrgIds, each organisation's last run is judged, and any
 * organisation that fails adds its own detail line. With an empty list, only the newest report
 * decides the result. A failed last run, a missing report and a last run that is not a period-end
 * calculation each fail the check, each with its own message.
 */
package kd.macc.sca.algox.restore.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.macc.cad.common.check.SingleCalcCheckContext;
import launch.Launcher;

class CalcCompleteCheckTest {

    /**
     * Unlike the action tests, this helper does not assert that the run's error is null before
     * casting the value.
     */
    private static SingleCalcCheckContext run(JSONObject seed) throws Exception {
        return (SingleCalcCheckContext) Launcher.run(seed).value;
    }

    @Test
    void aFailedLastRunOfOneFactoryFailsTheCheck() throws Exception {
        SingleCalcCheckContext result = run(ColleAuditCheckTest.seed("calccompletecheck.json"));
        assertFalse(result.isPass());
        // F01's last run that is not a check run succeeded; F02's last period-end run failed (type 3).
        assertEquals(List.of("本期生产组织“F02/Machining plant”期末成本计算未成功，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。"),
            ColleAuditCheckTest.details(result));
        // When some organisation fails, the summary says that a production organisation did no
        // period-end work-in-process calculation.
        assertEquals("本期有生产组织未进行期末在产品计算。", result.getCheckResult());
    }

    @Test
    void withoutFactoriesTheNewestRunDecides() throws Exception {
        JSONObject seed = ColleAuditCheckTest.seed("calccompletecheck.json");
        // An empty manuOrgIds list makes the check judge the newest report overall instead of each
        // organisation.
        seed.getJSONObject("run").getJSONObject("context").put("manuOrgIds", new JSONArray());
        // The newest report (id 23) failed.
        SingleCalcCheckContext result = run(seed);
        assertFalse(result.isPass());
        assertEquals("本期未进行期末在产品计算", result.getCheckResult());
        // The third seeded report is the one being judged; giving it type 5 lets the check pass.
        seed.getJSONObject("entities").getJSONArray("sca_calcreport").getJSONObject(2).put("type", "5");
        assertTrue(run(seed).isPass());
    }

    @Test
    void noReportOrANonPeriodEndRunFails() throws Exception {
        JSONObject seed = ColleAuditCheckTest.seed("calccompletecheck.json");
        // Period 202612 has no reports, so both organisations, F01 and F02, get a detail line.
        seed.getJSONObject("run").getJSONObject("context").put("periodId", 202612);
        SingleCalcCheckContext result = run(seed);
        assertEquals(2, result.getCheckDetailResult().size());
        assertTrue(ColleAuditCheckTest.details(result).get(0).startsWith("本期生产组织“F0"));

        seed = ColleAuditCheckTest.seed("calccompletecheck.json");
        // Setting reporttype 2 on that report makes F02's last run a non-period-end calculation,
        // which produces a different message from a failed run.
        seed.getJSONObject("entities").getJSONArray("sca_calcreport").getJSONObject(2).put("reporttype", "2");
        result = run(seed);
        assertEquals(List.of("本期生产组织“F02/Machining plant”最后一次核算不为期末成本计算，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。"),
            ColleAuditCheckTest.details(result));
    }
}
