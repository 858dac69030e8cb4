/*
 * Exercises cost recovery end to end: each test loads a JSON seed, optionally edits it, runs it
 * through Launcher and then inspects what the run wrote to Store. That includes recovery bills,
 * half-product structure bills, the task record with id 900, the SQL log and recorded service
 * calls. The recovery and received helpers flatten recovery bills into sorted maps, so whole
 * results compare with one assertEquals. The steps helper renders the task record's entries as
 * name:status[:detail]. One test calls the diff calculation helper directly on in-memory rows,
 * without the launcher.
 */
package kd.macc.sca.algox.costrec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.sca.algox.costrec.function.CostRecoveryDiffCalculateHelper;
import launch.Launcher;
import standin.Store;

class CostRecoveryV2ServiceTest {

    /**
     * Seeds are resolved under example/seeds, so callers pass only the file name.
     */
    static JSONObject seed(String name) throws Exception {
        return Launcher.seed("example/seeds/" + name);
    }

    static void run(JSONObject seed) throws Exception {
        Launcher.Result r = Launcher.run(seed);
        if (r.error != null) {
            throw new AssertionError(r.error);
        }
    }

    /** The leaf entries of a product's recovery as tree path/sub-element -> amount, and its total. */
    static Map<String, String> recovery(long material) {
        // A TreeMap keeps the keys sorted, so comparisons with Map.of or another TreeMap do not
        // depend on bill or entry order.
        Map<String, String> m = new TreeMap<>();
        for (DynamicObject bill : Store.get().all("sca_costrecovry")) {
            if (bill.getLong("material") != material) {
                continue;
            }
            // If several bills share the material, the last one's headamount overwrites "total".
            // Leaf keys from all of them accumulate.
            m.put("total", bill.getBigDecimal("headamount").toPlainString());
            for (DynamicObject e : bill.getDynamicObjectCollection("entryentity")) {
                // isleaf is compared as the string "1"; entries with any other value are the
                // non-leaf nodes and are left out.
                if ("1".equals(e.getString("isleaf"))) {
                    m.put(e.getString("treepath") + "/" + e.getLong("subelement"), e.getBigDecimal("actamount").toPlainString());
                }
            }
        }
        return m;
    }

    static DynamicObject taskRecord() {
        // Every test's seed uses a task record with id 900, which the run updates in place.
        return Store.get().find("sca_taskrecord", 900L);
    }

    /** The task record's steps as name:status[:detail]. */
    static List<String> steps() {
        List<String> steps = new ArrayList<>();
        for (DynamicObject e : taskRecord().getDynamicObjectCollection("entryentity")) {
            String detail = e.getString("detail");
            // Only a step with a non-empty detail gets a third part, so a successful step reads
            // like "合法性检查:4".
            steps.add(e.getString("subname") + ":" + e.getString("substatus") + (detail.isEmpty() ? "" : ":" + detail));
        }
        return steps;
    }

    /**
     * The four leaves add up to the total: 30.00+80.00+25.00+100.00 = 235.00. Several tests reuse
     * this map to show that different paths reach the same split.
     */
    static final Map<String, String> PRODUCT_P = new TreeMap<>(Map.of(
        "total", "235.00",
        "1001@0/502", "30.00",
        "1001@3002/501", "80.00",
        "1001@2001@0/502", "25.00",
        "1001@2001@3001/501", "100.00"));

    @Test
    void standardCostRecoverySplitsEachProductDownToRawMaterialsAndElements() throws Exception {
        run(seed("costrecovery-sca.json"));
        assertEquals(PRODUCT_P, recovery(1001L));
        // The half product 2001 is recovered on its own as well: 50.00 + 200.00 = 250.00.
        assertEquals(Map.of("total", "250.00", "2001@0/502", "50.00", "2001@3001/501", "200.00"), recovery(2001L));
        assertEquals("4", taskRecord().getString("status"));
        assertEquals(100, taskRecord().getInt("progress"));
        // Status "4" on every step and on the record is what a completed run writes here. The
        // seven names are the fixed checks followed by one step per low-level-code layer.
        assertEquals(List.of("合法性检查:4", "清除下一期的期初半成品结构单:4", "清除本期成本还原结果单:4", "取物料低阶码:4",
            "第1层物料成本还原:4", "第2层物料成本还原:4", "第3层物料成本还原:4"), steps());
        // nextpagepara is JSON text, so the success count is checked as a substring.
        assertTrue(taskRecord().getString("nextpagepara").contains("\"sucPrdCnt\":2"));
        // The half product's structure for the next period carries its unit cost split.
        DynamicObject hide = Store.get().all("sca_halfprdhide").stream().filter(h -> h.getLong("material") == 2001L)
            .findFirst().get();
        assertEquals(202612L, hide.getLong("period"));
        assertEquals("25.0000", hide.getBigDecimal("totalamount").toPlainString());
        // An empty calc_mutex shows the run released every lock it took.
        assertTrue(Store.get().all("calc_mutex").isEmpty());
        // The structures' calc dimension (lot) is written back to their head and entry columns.
        assertEquals(5, Store.get().sqlLog().size());
        assertTrue(Store.get().sqlLog().get(0).startsWith("update t_sca_halfprdstructure set flot=? where fid=? [LH,"));
    }

    @Test
    void withoutCalcDimensionsTheSameSplitIsMadeAndNothingIsWrittenBack() throws Exception {
        JSONObject seed = seed("costrecovery-sca.json");
        // Removing caldimension from the cost account changes nothing in the split, but no
        // write-back SQL is issued.
        seed.getJSONObject("entities").getJSONArray("cal_bd_costaccount").getJSONObject(0).remove("caldimension");
        run(seed);
        assertEquals(PRODUCT_P, recovery(1001L));
        assertTrue(Store.get().sqlLog().isEmpty());
    }

    @Test
    void actualCostRecoveryReadsTheSameShapeTheActualCostWay() throws Exception {
        run(seed("costrecovery-aca.json"));
        assertEquals(PRODUCT_P, recovery(1001L));
        // The actual-cost path fetches its level data through the buildCostReductCalcLvl service,
        // so that is the first recorded service call.
        Map<String, Object> call = Store.get().serviceCalls().get(0);
        assertEquals("buildCostReductCalcLvl", call.get("method"));
        assertEquals("4", taskRecord().getString("status"));
    }

    /**
     * Per inventory org: what each leaf received (quantity / amount, from the given entry columns), the
     * recovered total for the quantity, and the structure's quantity per unit of each raw material.
     */
    static Map<String, String> received(String qty, String amount) {
        // qty and amount name the entry columns to read, so the same helper serves the transfer-in
        // and the purchase columns.
        Map<String, String> m = new TreeMap<>();
        for (DynamicObject bill : Store.get().all("sca_costrecovry")) {
            long org = bill.getLong("storageorgunit");
            // The total line pairs the head's total amount with its total quantity, with trailing
            // zeros stripped from the quantity only.
            m.put(org + " total", bill.getBigDecimal("headtotalamt") + " for " + bill.getBigDecimal("headtotalqty").stripTrailingZeros());
            for (DynamicObject e : bill.getDynamicObjectCollection("entryentity")) {
                if ("1".equals(e.getString("isleaf"))) {
                    m.put(org + " " + e.getString("treepath") + "/" + e.getLong("subelement"),
                        e.getBigDecimal(qty).stripTrailingZeros().toPlainString() + " / " + e.getBigDecimal(amount));
                }
            }
        }
        for (DynamicObject hide : Store.get().all("sca_halfprdhide")) {
            for (DynamicObject e : hide.getDynamicObjectCollection("entryentity")) {
                // The entry whose submaterial equals the bill's own material is skipped, leaving
                // only the per-unit quantities of the raw materials.
                if (e.getLong("submaterial") != hide.getLong("material")) {
                    m.put(hide.getLong("storageorgunit") + " per unit " + e.getLong("submaterial"), e.getBigDecimal("qty").stripTrailingZeros().toPlainString());
                }
            }
        }
        return m;
    }

    /** The two orgs supplying each other five SEMI-B: the figures worked out by hand. */
    static final Map<String, String> RECEIVED = new TreeMap<>(Map.ofEntries(
        Map.entry("310 total", "220.00 for 15"), Map.entry("310 per unit 3001", "1.5"), Map.entry("310 per unit 3002", "0.75"),
        Map.entry("310 2001@3001/501", "2.5 / 11.72"), Map.entry("310 2001@3002/501", "11.25 / 64.45"), Map.entry("310 2001@0/502", "0 / 23.83"),
        Map.entry("320 total", "260.00 for 15"), Map.entry("320 per unit 3001", "0.5"), Map.entry("320 per unit 3002", "2.25"),
        Map.entry("320 2001@3001/501", "7.5 / 30.47"), Map.entry("320 2001@3002/501", "3.75 / 17.58"), Map.entry("320 2001@0/502", "0 / 11.95")));

    @Test
    void transfersBetweenInventoryOrgsWithoutAdjustmentSolveEachOrgsShareOfTheOther() throws Exception {
        run(seed("costrecovery-transfer.json"));
        assertEquals(RECEIVED, received("transinqty", "transinamount"));
        assertEquals("4", taskRecord().getString("status"));
    }

    @Test
    void purchasesBetweenCalcOrgsWithoutTransfersSolveTheSameShares() throws Exception {
        run(seed("costrecovery-purchase.json"));
        // Purchase columns yield exactly the transfer figures, so one expected map serves both
        // tests.
        assertEquals(RECEIVED, received("purqty", "puramount"));
        assertEquals("4", taskRecord().getString("status"));
    }

    @Test
    void aCorrectedMiddleNodeIsSplitOverItsChildrenWithItsNewAmount() {
        // The helper addresses columns by position: 0 is the tree path, 1 the amount being split,
        // 2 the quantity.
        RowMeta meta = new RowMeta(new String[] {"keytreePath", "actAmountForFinish", "actQtyForFinish"},
            new DataType[] {DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType});
        List<RowX> rows = new ArrayList<>();
        // Rows are listed parent before children, and each child path extends its parent's path by
        // one segment.
        for (String[] r : new String[][] {{"P@H", "100.00"}, {"P@H@G", "60.00"}, {"P@H@0", "30.00"},
            {"P@H@G@R", "40.00"}, {"P@H@G@0", "20.00"}}) {
            rows.add(new RowX(new Object[] {r[0], new BigDecimal(r[1]), BigDecimal.ONE}));
        }
        // The 2 is passed as the scale; the results all have two decimals.
        CostRecoveryDiffCalculateHelper.diffCalculate(rows, 2, meta, CostRecoveryDiffCalculateHelper.FINISH_TYPE);
        // H's 100.00 over 60:30 gives G 66.67, and G's 66.67 over 40:20 gives 44.45 and 22.22.
        assertEquals(List.of("100.00", "66.67", "33.33", "44.45", "22.22"),
            rows.stream().map(r -> r.getBigDecimal(1).toPlainString()).toList());
    }

    @Test
    void aMaterialNotRecoveredAsSubItemStaysALeafOfTheProduct() throws Exception {
        JSONObject seed = seed("costrecovery-sca.json");
        // reductparaset "2" on material 2001 keeps it from being expanded as a sub item of other
        // products.
        seed.getJSONObject("entities").put("sca_matreductset", JSONArray.parseArray("[{\"id\": 1, \"org\": {\"id\": 100},"
            + " \"costaccount\": {\"id\": 10}, \"enable\": true, \"status\": \"C\", \"entryentity\": [{\"id\": 11,"
            + " \"material\": {\"id\": 2001}, \"materialsort\": {\"id\": 0}, \"reductparaset\": \"2\"}]}]"));
        run(seed);
        // 2001's former leaves collapse into one leaf, 100.00 + 25.00 = 125.00, and the total
        // stays 235.00.
        assertEquals(Map.of("total", "235.00", "1001@0/502", "30.00", "1001@3002/501", "80.00",
            "1001@2001/501", "125.00"), recovery(1001L));
        // The half product itself is still recovered.
        assertEquals("200.00", recovery(2001L).get("2001@3001/501"));
    }

    @Test
    void nestedMaterialsFailTheLegalityCheckAndNothingIsRecovered() throws Exception {
        JSONObject seed = seed("costrecovery-sca.json");
        // Makes the half product 2001 consume the finished product 1001, while 1001 already
        // consumes 2001, which closes a cycle.
        JSONObject loop = JSONObject.parseObject("{\"id\": 712, \"obj\": {\"id\": 7001, \"material\": {\"id\": 2001}},"
            + " \"datatype\": \"1\", \"material\": {\"id\": 1001}, \"subelement\": {\"id\": 501, \"type\": \"001\"}}");
        seed.getJSONObject("entities").getJSONArray("sca_calcresult").getJSONObject(0).getJSONArray("entryentity").add(loop);
        run(seed);
        // The message lists the cycle once from each end, FIN-P@HALF-H@FIN-P and
        // HALF-H@FIN-P@HALF-H. The step fails with "3" and no later step runs.
        assertEquals(List.of("合法性检查:3:物料存在嵌套关系，请检查。物料嵌套路径：FIN-P@HALF-H@FIN-P\n物料嵌套路径：HALF-H@FIN-P@HALF-H\n"),
            steps());
        // A failed legality check still completes the record with "4" and counts the failure in
        // nextpagepara. Locks are released and no recovery bill is written.
        assertEquals("4", taskRecord().getString("status"));
        assertTrue(Store.get().all("sca_costrecovry").isEmpty());
        assertTrue(taskRecord().getString("nextpagepara").contains("\"checkFailCount\":1"));
        assertTrue(Store.get().all("calc_mutex").isEmpty());
    }

    @Test
    void withoutLevelsTheLowLevelStepFailsAndTheRunEnds() throws Exception {
        JSONObject seed = seed("costrecovery-sca.json");
        // Both sources of level data are removed, so the fourth step finds no layers and the run
        // stops after it.
        seed.getJSONObject("entities").remove("sca_calcresult");
        seed.getJSONObject("entities").remove("cad_factnedoutputbill");
        run(seed);
        assertEquals("取物料低阶码:3:未获取到低阶码层级数据。", steps().get(3));
        assertEquals(4, steps().size());
        assertEquals("4", taskRecord().getString("status"));
    }

    @Test
    void withoutADefaultSubElementTheRunFailsAndStillReleasesItsLocks() throws Exception {
        JSONObject seed = seed("costrecovery-sca.json");
        // With no sub element marked as default, the first step fails, and this time the record
        // itself ends in "3" with isFail set.
        seed.getJSONObject("entities").getJSONArray("cad_subelement").getJSONObject(0).put("defaultvalue", false);
        run(seed);
        assertEquals("3", taskRecord().getString("status"));
        assertEquals(1, steps().size());
        assertTrue(steps().get(0).startsWith("合法性检查:3:"), steps().get(0));
        assertTrue(Store.get().all("sca_costrecovry").isEmpty());
        assertTrue(taskRecord().getString("nextpagepara").contains("\"isFail\":true"));
        assertTrue(Store.get().all("calc_mutex").isEmpty());
    }
}
