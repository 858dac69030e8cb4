/*
 * End-to-end tests of the material allocation import: each test loads a JSON seed, runs it through
 * Launcher and checks the AllocResult and the bills left in the Store. The same data runs on the
 * AlgoX path or, after the tests set the im_invdbparam value to "0", on the direct path, and the
 * results of both are compared. bills() flattens every saved sca_matalloc bill into one string, so
 * most assertions compare a map of billno to that string.
 */
package kd.macc.sca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.output.AllocResult;
import launch.Launcher;
import standin.Store;

class ScaMatAllocHelperTest {

    /**
     * Seeds are read as UTF-8 from example/seeds, relative to the working directory.
     */
    static JSONObject seed(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/seeds/" + name)), "UTF-8"));
    }

    static AllocResult run(JSONObject seed) throws Exception {
        // Any run error fails the test at once, so callers only see a successful run's
        // AllocResult.
        Launcher.Result r = Launcher.run(seed);
        if (r.error != null) {
            throw new AssertionError(r.error);
        }
        return (AllocResult) r.value;
    }

    /**
     * The first saved bill with that billno, or null when none was saved.
     */
    static DynamicObject bill(String billno) {
        return Store.get().all("sca_matalloc").stream().filter(b -> billno.equals(b.getString("billno"))).findFirst()
            .orElse(null);
    }

    static JSONArray entities(JSONObject seed, String entity) {
        return seed.getJSONObject("entities").getJSONArray(entity);
    }

    /** Each saved bill as billno -> allocstatus, usetype, useamount and its entries (cost object, qty, amount). */
    static Map<String, String> bills() {
        // The TreeMap sorts by billno, which makes maps from two runs directly comparable.
        Map<String, String> m = new TreeMap<>();
        for (DynamicObject b : Store.get().all("sca_matalloc")) {
            List<String> entries = new ArrayList<>();
            for (DynamicObject e : b.getDynamicObjectCollection("entryentity")) {
                // Each entry is costobject:qty:amount; qty loses trailing zeros (4.50 becomes 4.5)
                // but amount keeps its scale, so 30.00 and 30.0 stay distinct.
                entries.add(e.getLong("costobejctentry") + ":" + e.getBigDecimal("qty").stripTrailingZeros().toPlainString()
                    + ":" + e.getBigDecimal("amount").toPlainString());
            }
            // The bill string is allocstatus/usetype/useamount/entries, e.g.
            // "2/1/30.00/[51:10:30.00]" is status 2, use type 1, amount 30.00 and one entry.
            m.put(b.getString("billno"), b.getString("allocstatus") + "/" + b.getString("usetype") + "/"
                + b.getBigDecimal("useamount").toPlainString() + "/" + entries);
        }
        return m;
    }

    @Test
    void directPathImportsPricesAndAllocates() throws Exception {
        AllocResult res = run(seed("matalloc-import.json"));
        assertTrue(res.isSuccess());
        assertEquals(6, res.getTotalCount());
        assertEquals(6, res.getSuccessCount());
        assertEquals("导入成功。成功【6】条，失败【0】条。", res.getReasonMap().get("success"));
        assertEquals("6", res.getReasonMap().get("successQty"));
        // For MU-001_2_CA01, 18.3 split 30:10 gives 13.725, rounded to 13.73, for the first entry,
        // and the last entry takes 18.3 - 13.73 = 4.57.
        assertEquals(Map.of(
            // direct use priced by the material cost information: 3.0 x 10
            "MU-001_1_CA01", "2/1/30.00/[51:10:30.00]",
            // public use priced by its cost record (18.3), spread 30:10 by the cost driver, the rest on the last
            "MU-001_2_CA01", "2/0/18.3/[51:4.5:13.73, 52:1.5:4.57]",
            // actual cost from the cost record, direct and public
            "MU-001_3_CA01", "2/1/48.0/[52:4:48.0]",
            "MU-001_4_CA01", "2/0/36.0/[51:2.25:27.00, 52:0.75:9.00]",
            "MU-003_1_CA02", "2/1/10.00/[53:8:10.00]",
            // no allocation standard for the cost center: left unallocated
            "MU-003_2_CA02", "0/0/2.50/[]"), bills());
        DynamicObject direct = bill("MU-001_1_CA01");
        // The direct bill has tracknumber 0 and the seeded ext_remark, while ext_level has no
        // value.
        assertEquals(0L, direct.getLong("tracknumber"));
        assertEquals("night shift", direct.getString("ext_remark"));
        assertFalse(direct.hasValue("ext_level"));
        // The first entry of the actual cost bill holds two subentries.
        assertEquals(2, bill("MU-001_3_CA01").getDynamicObjectCollection("entryentity").get(0)
            .getDynamicObjectCollection("subentryentity").size());
    }

    @Test
    void algoxPathReportsTheMaterialWithoutCostInfoAndSavesWhatTheDirectPathSaves() throws Exception {
        JSONObject seed = seed("matalloc-import-algox.json");
        AllocResult res = run(seed);
        // One material lacks cost information, so the result fails overall while six bills still
        // import; the first error row is the summary and the second names the material.
        assertFalse(res.isSuccess());
        assertEquals(7, res.getTotalCount());
        assertEquals(6, res.getSuccessCount());
        assertEquals(1, res.getFailCount());
        assertEquals(List.of("导入成功。成功【6】条，失败【1】条。", "MU-003 :物料“Glue”的物料成本信息不存在。"),
            res.getErrorList().stream().map(r -> r[2]).collect(java.util.stream.Collectors.toList()));
        assertEquals("6", res.getReasonMap().get("successQty"));
        Map<String, String> algoxBills = bills();

        // With the parameter at "0" the same seed reruns on the direct path, and both the whole
        // AllocResult as JSON and the saved bills must equal the AlgoX run.
        entities(seed, "im_invdbparam").getJSONObject(0).put("value", "0");
        AllocResult direct = run(seed);
        assertEquals(JSON.toJSONString(res), JSON.toJSONString(direct));
        assertEquals(algoxBills, bills());
    }

    @Test
    void nothingToImportFails() throws Exception {
        for (String name : new String[] {"matalloc-import.json", "matalloc-import-algox.json"}) {
            JSONObject seed = seed(name);
            // Moving the period to dates away from the seeded data leaves nothing to import on
            // either path, and no bill is saved.
            entities(seed, "bd_period").getJSONObject(0).put("begindate", "2026-10-01");
            entities(seed, "bd_period").getJSONObject(0).put("enddate", "2026-10-31");
            AllocResult res = run(seed);
            assertFalse(res.isSuccess());
            assertEquals("导入失败。当前期间内没有可导入的数据。", res.getReasonMap().get("false"));
            assertEquals("0", res.getReasonMap().get("successQty"));
            assertTrue(Store.get().all("sca_matalloc").isEmpty());
        }
    }

    @Test
    void missingCostRecordAndZeroActualCostAreReportedPerPath() throws Exception {
        JSONObject seed = seed("matalloc-import-algox.json");
        JSONObject record = entities(seed, "cal_costrecord_subentity").getJSONObject(0);
        JSONArray recEntries = record.getJSONArray("entry");
        // The seed is edited so that the AlgoX run reports a missing cost record for MU-001 and an
        // empty-amount tip for MU-001_3_CA01.
        recEntries.remove(3);
        recEntries.getJSONObject(2).put("actualcost", 0);
        // record2 is a deep copy made by a JSON round trip, given a new id, cost account and bill
        // id and one entry of material 503 with actual cost 0; the added use entry 70034 points at
        // it through sourcebillentryid 90034.
        JSONObject record2 = JSON.parseObject(JSON.toJSONString(record));
        record2.put("id", 1200);
        record2.put("costaccount", JSON.parseObject("{\"id\":3000000202}"));
        record2.put("bizbillid", 9003);
        record2.put("entry", JSON.parseArray("[{\"id\":1201,\"bizbillentryid\":90034,\"accounttype\":\"A\","
            + "\"material\":{\"id\":503},\"actualcost\":0,\"subentryentity\":[{\"id\":12011,\"element\":{\"id\":901},"
            + "\"subelement\":{\"id\":921},\"actualcost\":0,\"unitactualcost\":0}]}]"));
        entities(seed, "cal_costrecord_subentity").add(record2);
        entities(seed, "sca_matusecollect").getJSONObject(1).getJSONArray("entryentity").add(JSON.parseObject(
            "{\"id\":70034,\"seq\":4,\"material\":{\"id\":503},\"qty\":1.0,\"costobject\":{\"id\":53},"
            + "\"sourcebillentryid\":90034}"));

        AllocResult algox = run(seed);
        assertFalse(algox.isSuccess());
        assertEquals("导入成功。成功【6】条，失败【2】条。", algox.getErrorList().get(0)[2]);
        assertEquals(List.of("MU-001 :存在分录未找到关联的核算成本记录。", "MU-003 :物料“Glue”的物料成本信息不存在。"),
            algox.getErrorList().stream().skip(1).map(r -> r[2]).sorted().collect(java.util.stream.Collectors.toList()));
        String tip1 = "“MU-001_3_CA01”金额为空，请检查相应的核算成本记录实际成本。\r\n";
        String tip2 = "“MU-003_4_CA02”金额为空，请检查相应的核算成本记录实际成本。\r\n";
        // AlgoX joins the groups' tips; the direct path keeps the last batch's
        assertEquals(tip1 + "\r\n" + tip2, algox.getReasonMap().get("useAmountIsEmptyTip"));
        // A zero actual cost still saves the bill, with amount 0 on cost object 53.
        assertEquals("2/1/0/[53:1:0]", bills().get("MU-003_4_CA02"));
        assertNull(bill("MU-001_4_CA01"));

        entities(seed, "im_invdbparam").getJSONObject(0).put("value", "0");
        AllocResult direct = run(seed);
        // The direct path keeps only tip2 yet reports the same number of error rows.
        assertEquals(tip2, direct.getReasonMap().get("useAmountIsEmptyTip"));
        assertEquals(algox.getErrorList().size(), direct.getErrorList().size());
    }

    @Test
    void publicUseStaysUnallocatedWithoutAuditedDriverQuantities() throws Exception {
        JSONObject seed = seed("matalloc-import.json");
        // Driver data with billstatus "A" leaves the public bills at status 0 with their amounts
        // and no entries.
        entities(seed, "sca_costdriverdata").getJSONObject(0).put("billstatus", "A");
        assertTrue(run(seed).isSuccess());
        assertEquals("0/0/18.3/[]", bills().get("MU-001_2_CA01"));
        assertEquals("0/0/36.0/[]", bills().get("MU-001_4_CA01"));
        // change records of the three direct bills only
        assertEquals(3, Store.get().all("sca_costchangerecord").size());
    }
}
