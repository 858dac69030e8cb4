/*
 * Tests the difference result check task in two ways. One goes through Launcher, which runs the
 * task named in run.params.task against task record 701. The other goes through check, which loads
 * the seed into Store, calls DiffResultCheckTask.check directly and returns its int, which the
 * tests compare with 0 and 1. Helpers edit the parsed seed before each run: params reaches the run
 * parameters, entity picks a seeded row, and add appends rows. A failing check appends an entry to
 * task record 701, and a per-cost-object check also writes a sca_checkreportdetail row that shares
 * that entry's id.
 */
package kd.macc.sca.algox.restore.action.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import launch.Launcher;
import standin.Seed;
import standin.Store;

class DiffResultCheckTaskTest {

    private static JSONObject seed() throws Exception {
        return Launcher.seed("example/seeds/diffresultcheck-task.json");
    }

    /**
     * Tests remove and set task, param and paramId on this object to change how the task gets its
     * arguments.
     */
    private static JSONObject params(JSONObject seed) {
        return seed.getJSONObject("run").getJSONObject("params");
    }

    private static JSONObject entity(JSONObject seed, String name, int i) {
        return seed.getJSONObject("entities").getJSONArray(name).getJSONObject(i);
    }

    /**
     * When the seed has no array for the entity, add creates one and stores it, so the parsed rows
     * always have a list to go into. New rows come after any seeded ones.
     */
    private static void add(JSONObject seed, String name, String json) {
        JSONArray rows = seed.getJSONObject("entities").getJSONArray(name);
        if (rows == null) {
            rows = new JSONArray();
            seed.getJSONObject("entities").put(name, rows);
        }
        rows.addAll(JSON.parseArray(json));
    }

    /**
     * One entry means no check appended a failure; each failing check adds a further entry.
     */
    private static DynamicObjectCollection taskEntries() {
        return Store.get().find("sca_taskrecord", 701L).getDynamicObjectCollection("entryentity");
    }

    /** Loads the seed and runs one check directly, as the sequential result check does. */
    private static int check(JSONObject seed, String task) {
        // The seed must be loaded before the task runs so its queries see the edited entities. The
        // param object is turned into JSON text and parsed again to bind it to DiffCheckArgs.
        Seed.load(seed);
        DiffCheckArgs args = JSON.parseObject(params(seed).getJSONObject("param").toJSONString(), DiffCheckArgs.class);
        // A new task instance is created on each call.
        return new DiffResultCheckTask().check(args, task);
    }

    @Test
    void aBrokenEndOfPeriodIdentityIsRecordedWithItsDetail() throws Exception {
        // The unchanged seed breaks the end-of-period identity once: 50 against 40 + 2 + 5 = 47.
        assertEquals("COMPLETED", Launcher.run(seed()).value);
        DynamicObjectCollection entries = taskEntries();
        assertEquals(2, entries.size());
        DynamicObject entry = entries.get(1);
        assertEquals("3", entry.getString("substatus"));
        // The failing entry comes second, after the seed's own entry, and its detail text 详情 marks
        // that a detail report exists.
        assertEquals("详情", entry.getString("detail"));
        assertEquals(2, entry.getInt("seq"));
        assertTrue(entry.getString("subname").startsWith("检查“期末在产品="), entry.getString("subname"));
        List<DynamicObject> details = Store.get().all("sca_checkreportdetail");
        assertEquals(1, details.size());
        // The detail report reuses the entry's id, and the entry points back to it through
        // detailconfig.
        assertEquals(entry.getLong("id"), details.get(0).getLong("id"));
        assertEquals(entry.getLong("id"), entry.getLong("detailconfig"));
        // The detail line names cost object 9001 and spells out both sides of the identity.
        DynamicObject line = details.get(0).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(9001L, line.getLong("costobject"));
        assertEquals("【实际成本】【SE-62/Direct material】不满足“期末在产品【50】=计算结果单•期末在产品【40】"
            + "+未吸收费用差异•期末在产品【2】+下阶差异•期末在产品【5】”。", line.getString("checkdetail"));
    }

    @Test
    void theArgumentsCanComeFromAStoredParameterRow() throws Exception {
        JSONObject seed = seed();
        // The param text is encoded as a JSON string literal, so param_tag holds the same JSON
        // that the inline param held.
        add(seed, "sca_parparam", "[{\"id\": 501, \"type\": \"diffcheck\", \"param_tag\": "
            + JSON.toJSONString(params(seed).getJSONObject("param").toJSONString()) + "}]");
        // With param removed and paramId 501 set, the task can only get its arguments from the
        // sca_parparam row, and still finds the same one failure.
        params(seed).remove("param");
        params(seed).put("paramId", 501);
        assertEquals("COMPLETED", Launcher.run(seed).value);
        assertEquals(2, taskEntries().size());
        assertEquals(1, Store.get().all("sca_checkreportdetail").size());
    }

    @Test
    void balancedResultsAndUnknownChecksRecordNothing() throws Exception {
        JSONObject seed = seed();
        for (int i = 0; i < 2; i++) {
            // Setting ending actual cost to 47.00 on the first two rows makes 47 = 40 + 2 + 5
            // hold, so the check returns 0.
            entity(seed, "sca_diffcalcresult", 0).getJSONArray("entryentity1").getJSONObject(i).put("endactcostupamt1", 47.00);
        }
        assertEquals(0, check(seed, "diffMergeDataCheck"));
        assertEquals(1, taskEntries().size());
        assertTrue(Store.get().all("sca_checkreportdetail").isEmpty());

        // An unknown task name returns 0 and adds no entry, exactly like a passing check.
        assertEquals(0, check(seed(), "noSuchCheck"));
        assertEquals(1, taskEntries().size());
    }

    @Test
    void withoutATaskNothingRunsAndABadParameterFailsTheTask() throws Exception {
        JSONObject seed = seed();
        params(seed).remove("task");
        // Without a task name the run completes and appends nothing.
        assertEquals("COMPLETED", Launcher.run(seed).value);
        assertEquals(1, taskEntries().size());

        params(seed).put("task", "diffMergeDataCheck");
        params(seed).put("param", "{not json");
        // A param that is not valid JSON makes the run FAILED, and it still appends no entry.
        assertEquals("FAILED", Launcher.run(seed).value);
        assertEquals(1, taskEntries().size());
    }

    @Test
    void theLowerLevelInputMustEqualTheAdjustmentsOfTheDifferenceBills() throws Exception {
        JSONObject seed = seed();
        // The added rows chain by id: matcollect 12011 is the usage entry whose sourcebillentryid
        // 13011 is the bizbillentryid of cost record entry 13012. The difference bill entry points
        // at 13012 with adjustamt 4.00.
        add(seed, "sca_matalloc", "[{\"id\": 1101, \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202611},"
            + "\"appnum\": \"sca\", \"allocstatus\": \"2\", \"matcollect\": 12011, \"material\": {\"id\": 1001}}]");
        add(seed, "sca_matusecollect", "[{\"id\": 1201, \"org\": {\"id\": 100}, \"bookdate\": \"2026-11-10\", \"billstatus\": \"C\","
            + "\"entryentity\": [{\"id\": 12011, \"sourcebillentryid\": 13011}]}]");
        add(seed, "cal_costrecord_subentity", "[{\"id\": 1301, \"calorg\": {\"id\": 100}, \"costaccount\": {\"id\": 10},"
            + "\"period\": {\"id\": 202611}, \"bookdate\": \"2026-11-10\", \"calbilltype\": \"OUT\","
            + "\"entry\": [{\"id\": 13012, \"bizbillentryid\": 13011}]}]");
        add(seed, "cal_stdcostdiffbill", "[{\"id\": 1401, \"biztype\": \"B\", \"calorg\": {\"id\": 100}, \"costaccount\": {\"id\": 10},"
            + "\"bookdate\": \"2026-11-12\", \"entryentity\": [{\"id\": 14011, \"invbillid\": 1301, \"invbillentryid\": 13012,"
            + "\"adjustamt\": 4.00}]}]");
        // Material 1001: the bills adjust 4.00, the lower-level input is 14 - 10 = 4.
        assertEquals(0, check(seed, "diffInAmtCheck"));
        // A second material with input but no bill breaks it.
        entity(seed, "sca_diffcalcresult", 0).getJSONArray("entryentity2").add(JSON.parseObject(
            "{\"id\": 9022, \"type2\": \"5\", \"material2\": {\"id\": 1002}, \"curramt2\": 3.00, \"curractcostupamt2\": 5.00}"));
        // Material 1002 has lower-level input, but no difference bill adjusts it, so the totals no
        // longer match.
        assertEquals(1, check(seed, "diffInAmtCheck"));
        // This check records its message in subparam and writes no detail report, unlike the
        // per-cost-object checks.
        assertEquals("本期生成的下阶差异与下阶差异•本期投入存在差异。", taskEntries().get(1).getString("subparam"));
        assertTrue(Store.get().all("sca_checkreportdetail").isEmpty());
    }

    @Test
    void theTransferredOutDifferenceMustEqualTheCompletionAllocationBills() throws Exception {
        JSONObject seed = seed();
        add(seed, "sca_purchdiffalloc", "[{\"id\": 1501, \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202611},"
            + "\"billstatus\": \"C\", \"biztype\": \"00\", \"difftotal\": 1.00, \"costcenter\": {\"id\": 7001},"
            + "\"becostobject\": {\"id\": 9001}, \"entryentity\": [{\"id\": 15011, \"subelement\": {\"id\": 62}, \"amount\": 1.00}]}]");
        // The result transfers out 12 - 10 = 2 against the bill's 1.
        assertEquals(1, check(seed, "downDiffAllocFactCheck"));
        // The failure writes a detail line for cost object 9001 that states both amounts, 2 and 1.
        DynamicObject line = Store.get().all("sca_checkreportdetail").get(0).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(9001L, line.getLong("costobject"));
        assertEquals("【差异总额】【SE-62/Direct material】下阶差异•本期差异转出为【2】，差异分配单（完工）为【1】，存在差异。",
            line.getString("checkdetail"));
    }

    @Test
    void theReconciliationReportComparesEachMaterialsAllocationsWithItsBills() throws Exception {
        JSONObject seed = seed();
        // There are two completed allocation bills: 6.00 for cost object 9001 and 5.00 for 9002.
        // Material 1001 of cost object 9001 also has a finish bill of 3.00 and an unabsorbed bill
        // of 1.00.
        add(seed, "sca_purchdiffalloc", "[{\"id\": 1501, \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202611},"
            + "\"biztype\": \"00\", \"becostobject\": {\"id\": 9001}, \"entryentity\": [{\"id\": 15011, \"amount\": 6.00}]},"
            + "{\"id\": 1502, \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202611},"
            + "\"biztype\": \"00\", \"becostobject\": {\"id\": 9002}, \"entryentity\": [{\"id\": 15021, \"amount\": 5.00}]}]");
        add(seed, "sca_finishdiffbill", "[{\"id\": 1601, \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202611},"
            + "\"costobject\": {\"id\": 9001, \"material\": {\"id\": 1001}}, \"entryentity\": [{\"id\": 16011, \"amount\": 3.00}]}]");
        add(seed, "sca_unabsorbdiff", "[{\"id\": 1701, \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"period\": {\"id\": 202611},"
            + "\"costobject\": {\"id\": 9001, \"material\": {\"id\": 1001}}, \"entryentity\": [{\"id\": 17011, \"amount\": 1.00}]}]");
        // The standard cost difference bill supplies the other side: 10.00 for material 1001 and
        // 5.00 for material 1002.
        add(seed, "cal_stdcostdiffbill", "[{\"id\": 1801, \"biztype\": \"A\", \"srcsys\": \"B\", \"createtype\": \"Y\","
            + "\"calorg\": {\"id\": 100}, \"costaccount\": {\"id\": 10}, \"bookdate\": \"2026-11-30\","
            + "\"entryentity\": [{\"id\": 18011, \"material\": {\"id\": 1001}, \"adjustamt\": 10.00},"
            + "{\"id\": 18012, \"material\": {\"id\": 1002}, \"adjustamt\": 5.00}]}]");
        // 1001: 6 + 3 + 1 = 10, 1002: 5 = 5.
        assertEquals(0, check(seed, "diffReportCheck"));
        // Lowering the bill for material 1002 to 4.00 leaves 5 against 4, so one material fails.
        entity(seed, "cal_stdcostdiffbill", 0).getJSONArray("entryentity").getJSONObject(1).put("adjustamt", 4.00);
        assertEquals(1, check(seed, "diffReportCheck"));
        // The failure is recorded under a fixed subname, with no detail report.
        assertEquals("检查差异分摊对数报表", taskEntries().get(1).getString("subname"));
        assertTrue(Store.get().all("sca_checkreportdetail").isEmpty());
    }
}
