/*
 * Runs the difference-calculation engine from a JSON seed through Launcher, then reads back what
 * it stored in Store: the check result, task record 702 and, for a full calculation, the
 * calculation report. Each test loads the seed anew and edits fields in the parsed JSON before
 * running it. Setting run.method to diffCalc turns the check-only run into a full calculation, and
 * the third test depends on that switch.
 */
package kd.macc.sca.algox.restore.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import launch.Launcher;
import standin.Store;

class DiffCalcCheckActionTest {

    private static JSONObject seed() throws Exception {
        return Launcher.seed("example/seeds/diffcalcengine-check.json");
    }

    /**
     * Fails the test if the launcher reported an error. The value is then cast to DiffCalcResult,
     * so a run that returns something else fails with ClassCastException, not with a misleading
     * assertion.
     */
    private static DiffCalcResult run(JSONObject seed) throws Exception {
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        return (DiffCalcResult) r.value;
    }

    /**
     * The check result is looked up by entity name and by the id that the engine put into its
     * result.
     */
    private static DynamicObject checkResult(DiffCalcResult result) {
        return Store.get().find("sca_restorecheckresult", result.getCheckResultId());
    }

    @Test
    void aFailingErrorCheckAndAFailingReminderAreCountedApart() throws Exception {
        // With the unchanged seed, the header and the first entry read 2 and the second entry
        // reads 3. The first entry's detail names the unaudited bill SCD-301.
        DiffCalcResult result = run(seed());
        DynamicObject check = checkResult(result);
        assertEquals("2", check.getString("result"));
        DynamicObjectCollection items = check.getDynamicObjectCollection("entryentity");
        assertEquals("2", items.get(0).getString("result"));
        assertEquals("单据“SCD-301”没有审核。",
            items.get(0).getDynamicObjectCollection("subentryentity").get(0).getString("checkdetail"));
        assertEquals("3", items.get(1).getString("result"));
        DynamicObject record = Store.get().find("sca_taskrecord", 702L);
        // A check-only run ends its record with the result id even when a check fails.
        assertEquals("4", record.getString("status"));
        // The comparison is exact text, so nextpagepara must hold checkResultId and no other key.
        assertEquals("{\"checkResultId\":" + result.getCheckResultId() + "}", record.getString("nextpagepara"));
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("3", entry.getString("substatus"));
        // The step detail reports one failed check and one reminder, matching the two entries
        // checked above.
        assertEquals("未通过1项，提醒1项。", entry.getString("detail"));
    }

    @Test
    void passingChecksLeaveTheStepSuccessful() throws Exception {
        JSONObject seed = seed();
        // These two edits are the only changes from the failing seed, so they alone turn both
        // checks into passes.
        seed.getJSONObject("entities").getJSONArray("cal_stdcostdiffbill").getJSONObject(0).put("billstatus", "C");
        seed.getJSONObject("entities").getJSONArray("cal_stdcostdiffbill").getJSONObject(1).put("isvoucher", false);
        DiffCalcResult result = run(seed);
        // A passing run gives 1 on the check result and 4 on the step substatus, against 2 and 3
        // when a check fails.
        assertEquals("1", checkResult(result).getString("result"));
        assertEquals("4", Store.get().find("sca_taskrecord", 702L).getDynamicObjectCollection("entryentity").get(0)
            .getString("substatus"));
    }

    @Test
    void aFailingErrorCheckStopsTheCalculation() throws Exception {
        JSONObject seed = seed();
        // The same failing seed now runs the full calculation instead of the checks only.
        seed.getJSONObject("run").put("method", "diffCalc");
        DiffCalcResult result = run(seed);
        assertFalse(result.isAllSuccess());
        DynamicObject record = Store.get().find("sca_taskrecord", 702L);
        // Status is 3 here, not the 4 of the check-only run, and nextpagepara carries the failure
        // count instead of the result id.
        assertEquals("3", record.getString("status"));
        // Only the legality check ran; no level calculation followed it.
        assertEquals(1, record.getDynamicObjectCollection("entryentity").size());
        assertTrue(record.getString("nextpagepara").contains("\"checkNoPassCount\":1"));
        // The calculation report is found by the id in the result; its type and its first entry's
        // status both read 3.
        DynamicObject report = Store.get().find("sca_calcreport", result.getCalcReportId());
        assertEquals("3", report.getString("reporttype"));
        assertEquals("3", report.getDynamicObjectCollection("entryentity").get(0).getString("status"));
    }
}
