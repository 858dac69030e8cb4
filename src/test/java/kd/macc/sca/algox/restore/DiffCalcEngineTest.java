/*
 * Runs the difference calculation engine from the diffcalc seed and checks the results it stores,
 * the allocation bills and the transfer-out bills it sends through buildDiffBill. It also checks
 * the task record with id 900. results flattens every result entry and allocation bill into a
 * sorted map keyed without generated ids, so a sequential and a parallel run can be compared
 * whole. batchedSeed grows the seed past batch sizes of 5 and sets the parallel switch.
 * taskClasses then checks that every scheduled task completed and reports which kinds ran.
 */
package kd.macc.sca.algox.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import launch.Launcher;
import standin.Store;

class DiffCalcEngineTest {

    private static JSONObject seed() throws Exception {
        return Launcher.seed("example/seeds/diffcalc.json");
    }

    /**
     * A failed launch becomes an assertion error. Otherwise the engine's return value is cast to
     * DiffCalcResult.
     */
    private static DiffCalcResult run(JSONObject seed) throws Exception {
        Launcher.Result r = Launcher.run(seed);
        if (r.error != null) {
            throw new AssertionError(r.error);
        }
        return (DiffCalcResult) r.value;
    }

    private static DynamicObject taskRecord() {
        return Store.get().find("sca_taskrecord", 900L);
    }

    /** The transfer-out maps sent to inventory accounting, by receipt entry and sub element. */
    private static Map<String, Map<?, ?>> transferOuts() {
        // Bills from every buildDiffBill call are gathered; a later bill with the same receipt
        // entry and sub element replaces an earlier one.
        Map<String, Map<?, ?>> bills = new TreeMap<>();
        for (Map<String, Object> call : Store.get().serviceCalls()) {
            if ("buildDiffBill".equals(call.get("method"))) {
                for (Object o : (Iterable<?>) ((List<?>) call.get("args")).get(0)) {
                    Map<?, ?> bill = (Map<?, ?>) o;
                    bills.put(bill.get("invbillentryid") + "/" + bill.get("costsubelement"), bill);
                }
            }
        }
        return bills;
    }

    /** Every result entry and allocation bill amount, keyed without the generated ids. */
    private static Map<String, Object> results() {
        Map<String, Object> all = new TreeMap<>();
        for (DynamicObject result : Store.get().all("sca_diffcalcresult")) {
            for (String entry : new String[] {"entryentity1", "entryentity2"}) {
                // n is the trailing digit of the entry name, which selects the suffixed columns,
                // for example type1 or type2.
                String n = entry.substring(entry.length() - 1);
                for (DynamicObject row : result.getDynamicObjectCollection(entry)) {
                    // Key is cost object/entry/type/element/material. Each value holds the
                    // completed and the end actual cost-update amounts, separated by a space.
                    String key = result.getLong("costobject") + "/" + entry + "/" + row.getString("type" + n) + "/"
                        + row.getLong("element" + n) + "/" + row.getLong("material" + n);
                    all.put(key, row.getBigDecimal("compactcostupamt" + n).stripTrailingZeros().toPlainString() + " "
                        + row.getBigDecimal("endactcostupamt" + n).stripTrailingZeros().toPlainString());
                }
            }
        }
        for (DynamicObject bill : Store.get().all("sca_purchdiffalloc")) {
            // Allocation bills are keyed by the receiving cost object, material and business type,
            // with the difference total as the value.
            all.put("alloc/" + bill.getLong("becostobject") + "/" + bill.getLong("material") + "/" + bill.getString("biztype"),
                bill.getBigDecimal("difftotal").stripTrailingZeros().toPlainString());
        }
        return all;
    }

    @Test
    void theCalculationCarriesTheDifferencesUpTheLevelsAndFinishesTheRecord() throws Exception {
        DiffCalcResult result = run(seed());
        assertTrue(result.isAllSuccess());
        assertEquals("4", taskRecord().getString("status"));
        Map<String, Object> results = results();
        // The raw material's 5.00 is 80% completed into the semi-finished product's cost object, whose order
        // difference then goes out on its receipt less the 1.50 already vouchered; its own quantity difference
        // and unabsorbed difference go out on the labour sub element.
        assertEquals("4", results.get("alloc/301/503/00"));
        assertEquals("1", results.get("alloc/301/503/01"));
        Map<String, Map<?, ?>> outs = transferOuts();
        // Amounts are compared with compareTo, so 2.50 matches however many decimals the bill map
        // carries.
        assertEquals(0, new BigDecimal("2.50").compareTo(new BigDecimal(outs.get("90031/701").get("ddiff_g").toString())));
        assertEquals(0, new BigDecimal("3.00").compareTo(new BigDecimal(outs.get("90031/702").get("adjustamt").toString())));
        // The semi-finished product's 3.50 consumed by the finished product: 2.80 completed, out to its receipt.
        assertEquals("2.8", results.get("alloc/302/501/00"));
        assertEquals(0, new BigDecimal("2.80").compareTo(new BigDecimal(outs.get("90041/701").get("adjustamt").toString())));
        // Completed actual cost of the finished product: 72 standard plus the 2.80 carried in.
        assertEquals("74.8 18.7", results.get("302/entryentity1/5/0/502"));
        assertEquals("50.8 12.7", results.get("302/entryentity2/5/601/501"));
        // The run writes the calc report with id 950, and it leaves no lock behind.
        assertTrue(Store.get().touched().contains("sca_calcreport#950"));
        assertTrue(Store.get().all("calc_mutex").isEmpty());
    }

    @Test
    void anOrgOtherThanTheCostAccountsEndsTheRecordFailed() throws Exception {
        JSONObject seed = seed();
        // An org id that does not match the cost account's org fails the run before anything else
        // happens.
        seed.getJSONObject("run").getJSONArray("args").getJSONObject(0).put("orgId", 999L);
        DiffCalcResult result = run(seed);
        assertFalse(result.isAllSuccess());
        DynamicObject record = taskRecord();
        assertEquals("3", record.getString("status"));
        // The failure is recorded on the first entry, with its message held in subparam_tag.
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(1, entry.getInt("seq"));
        String detail = entry.getString("subparam_tag");
        assertTrue(detail.startsWith("执行成本计算时，传入的核算组织参数值999"), detail);
        assertTrue(Store.get().all("sca_diffcalcresult").isEmpty());
        // No result and no service call means the check runs before any calculation or outside
        // call.
        assertTrue(Store.get().serviceCalls().isEmpty());
    }

    @Test
    void aRetryOfTheResultsOnlyRunsToTheEndOverAResultWithoutEntries() throws Exception {
        JSONObject seed = seed();
        // retryMode with a retryLevel of 99 starts past the seed's three levels, so only the
        // closing steps run.
        seed.getJSONObject("run").getJSONArray("args").getJSONObject(0).fluentPut("retryMode", true).put("retryLevel", 99);
        JSONObject e = seed.getJSONObject("entities");
        // An existing result with an empty first entry collection leaves the retry with no entry
        // ids to delete.
        e.put("sca_diffcalcresult", JSON.parseArray("[{\"id\": 7777, \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 10},"
            + "\"period\": {\"id\": 202601}, \"entryentity1\": []}]"));
        // The level codes of the last run, unchanged.
        e.put("cad_matlevelcode", JSON.parseArray("[{\"id\": 66, \"calcreport\": 950, \"nestgroups\": \"[]\","
            + "\"levelcode\": \"[[\\\"503@0@0@0@0@0@@0\\\"],[\\\"501@0@0@0@0@0@@0\\\"],[\\\"502@0@0@0@0@0@@0\\\"]]\"}]"));
        assertTrue(run(seed).isAllSuccess());
        assertEquals("4", taskRecord().getString("status"));
        // An empty id list reaches the SQL as "in (null)", which matches no rows rather than
        // failing.
        assertTrue(Store.get().sqlLog().contains("delete from t_sca_comdiffresultentry where fentryid in (null)"));
    }

    @Test
    void aSharedConsumptionIsSplitOverTheConsumingCostObjectsByQuantity() throws Exception {
        JSONObject seed = seed();
        JSONObject e = seed.getJSONObject("entities");
        // Sets the store parameter diffAllocDealUAlloc to "1" for this run.
        e.put("im_invdbparam", JSON.parseArray("[{\"id\": 1, \"key\": \"diffAllocDealUAlloc\", \"value\": \"1\"}]"));
        JSONObject alloc = e.getJSONArray("sca_matalloc").getJSONObject(0);
        alloc.put("costobject", JSON.parseObject("{\"id\": 0}"));
        // The allocation now has no single cost object; two entries take 7.0 and 3.0 of the
        // material.
        alloc.put("entryentity", JSON.parseArray("[{\"id\": 20011, \"costobejctentry\": {\"id\": 301, \"costcenter\": {\"id\": 401}},"
            + " \"qty\": 7.0, \"price\": 10.0, \"amount\": 70.00}, {\"id\": 20012, \"costobejctentry\": {\"id\": 302,"
            + " \"costcenter\": {\"id\": 401}}, \"qty\": 3.0, \"price\": 10.0, \"amount\": 30.00}]"));
        assertTrue(run(seed).isAllSuccess());
        Map<String, Object> results = results();
        // The raw material's 5.00 goes 3.50 and 1.50 to the two cost objects, each 80% completed.
        assertEquals("2.8", results.get("alloc/301/503/00"));
        assertEquals("1.2", results.get("alloc/302/503/00"));
        assertEquals("0.3", results.get("alloc/302/503/01"));
    }

    /**
     * Five more raw materials on the first level and four more cost objects with calc results go over the batch sizes
     * of 5, so the allocation and the results are split into batches.
     */
    private static JSONObject batchedSeed(boolean parallel) throws Exception {
        JSONObject seed = seed();
        JSONObject e = seed.getJSONObject("entities");
        for (int i = 0; i < 5; i++) {
            long m = 504 + i;
            e.getJSONArray("bd_material").add(JSON.parseObject(String.format(
                "{\"id\":%d,\"number\":\"R-%02d\",\"name\":\"Raw\",\"baseunit\":{\"id\":12,\"precision\":2}}", m, i + 2)));
            e.getJSONArray("sca_matusecollect").getJSONObject(0).getJSONArray("entryentity").add(JSON.parseObject(
                String.format("{\"id\":%d,\"material\":{\"id\":%d},\"sourcebillentryid\":%d}", 2110 + i, m, 9120 + i)));
            // Each copy goes through JSON text, so changes to it do not reach the allocation it
            // was copied from.
            JSONObject alloc = JSON.parseObject(e.getJSONArray("sca_matalloc").getJSONObject(0).toJSONString());
            alloc.put("id", 2010 + i);
            alloc.put("material", JSON.parseObject("{\"id\":" + m + "}"));
            alloc.put("matcollect", 2110 + i);
            alloc.put("useqty", BigDecimal.ONE);
            // Each new material is allocated to cost object 301 alone, one unit at price 10.0 and
            // amount 10.00.
            alloc.put("entryentity", JSON.parseArray(String.format("[{\"id\":%d,\"costobejctentry\":{\"id\":301,"
                + "\"costcenter\":{\"id\":401},\"manuorg\":{\"id\":0}},\"qty\":1.0,\"price\":10.0,\"amount\":10.00}]", 20110 + i)));
            e.getJSONArray("sca_matalloc").add(alloc);
            JSONObject record = JSON.parseObject(e.getJSONArray("cal_costrecord_subentity").getJSONObject(0).toJSONString());
            record.put("id", 9010 + i);
            record.put("entry", JSON.parseArray(String.format("[{\"id\":%d,\"seq\":1,\"bizbillentryid\":%d,\"material\":{\"id\":%d},"
                + "\"assist\":{\"id\":0},\"mversion\":{\"id\":0},\"baseunit\":{\"id\":12}}]", 90110 + i, 9120 + i, m)));
            e.getJSONArray("cal_costrecord_subentity").add(record);
            JSONObject bill = JSON.parseObject(e.getJSONArray("cal_stdcostdiffbill").getJSONObject(0).toJSONString());
            bill.put("id", 9510 + i);
            // Each new material gets a difference bill of 1.00 on sub element 701, pointing at its
            // own cost record entry.
            bill.put("entryentity", JSON.parseArray(String.format("[{\"id\":%d,\"seq\":1,\"adjustamt\":1.00,\"invbillid\":%d,"
                + "\"invbillentryid\":%d,\"material\":{\"id\":%d},\"mversion\":{\"id\":0},\"assist\":{\"id\":0},\"accounttype\":\"A\","
                + "\"subentryentity\":[{\"id\":%d,\"costelement\":{\"id\":601},\"costsubelement\":{\"id\":701},\"ddiff_g\":1.00}]}]",
                95110 + i, 9010 + i, 90110 + i, m, 951100 + i)));
            e.getJSONArray("cal_stdcostdiffbill").add(bill);
            // The sub element service stub must also know each new material, mapping it to element
            // 601 and sub element 701.
            seed.getJSONObject("services").getJSONObject("macc.cad.SubElementAndMatService.getSubElementByOrg")
                .getJSONObject("value").put(String.valueOf(m), JSON.parseArray("[601, 701]"));
        }
        for (int i = 0; i < 4; i++) {
            long co = 303 + i;
            // New cost objects copy the second seeded cost object and get empty calc results under
            // cost center 401.
            JSONObject costobject = JSON.parseObject(e.getJSONArray("cad_costobject").getJSONObject(1).toJSONString());
            costobject.put("id", co);
            costobject.put("srcbillnumber", "MO-" + co);
            e.getJSONArray("cad_costobject").add(costobject);
            e.getJSONArray("sca_calcresult").add(JSON.parseObject(String.format("{\"id\":%d,\"org\":{\"id\":100},\"costaccount\":{\"id\":10},"
                + "\"period\":{\"id\":202601},\"costobject\":{\"id\":%d},\"costcenter\":{\"id\":401},\"entryentity\":[],\"unabsorbentry\":[]}",
                8010 + i, co)));
        }
        JSONArray params = e.getJSONArray("cad_bgparam");
        // The two batch sizes are set to 5, and scaDiffAllocPair follows the parallel flag.
        params.add(JSON.parseObject("{\"id\":2,\"key\":\"scaDiffAllocBSize\",\"value\":\"5\"}"));
        params.add(JSON.parseObject("{\"id\":3,\"key\":\"sca_diffcostobjsize\",\"value\":\"5\"}"));
        params.add(JSON.parseObject("{\"id\":4,\"key\":\"scaDiffAllocPair\",\"value\":\"" + (parallel ? "1" : "0") + "\"}"));
        // The run argument also carries the parallel flag, so the setting and the request agree.
        seed.getJSONObject("run").getJSONArray("args").getJSONObject(0).put("parallel", parallel);
        return seed;
    }

    private static List<String> taskClasses() {
        List<String> classes = new ArrayList<>();
        for (DynamicObject task : Store.get().all("sch_task")) {
            // Every scheduled task must have completed; the test fails on any other status.
            assertEquals("COMPLETED", task.getString("status"));
            String name = task.getString("taskclassname");
            classes.add(name.substring(name.lastIndexOf('.') + 1));
        }
        return classes;
    }

    @Test
    void theParallelBatchesGiveTheResultsOfTheSequentialRun() throws Exception {
        // The sequential run is the reference; it must leave no scheduled tasks.
        assertTrue(run(batchedSeed(false)).isAllSuccess());
        Map<String, Object> sequential = results();
        assertTrue(taskClasses().isEmpty());
        assertTrue(run(batchedSeed(true)).isAllSuccess());
        // The parallel run must reproduce every result and allocation amount exactly, and it
        // schedules two allocation tasks and two result tasks.
        assertEquals(sequential, results());
        List<String> tasks = taskClasses();
        assertEquals(2, tasks.stream().filter("DiffAllocTaskAction"::equals).count());
        assertEquals(2, tasks.stream().filter("DiffCalcResultTaskAction"::equals).count());
        assertEquals("4", taskRecord().getString("status"));
    }
}
