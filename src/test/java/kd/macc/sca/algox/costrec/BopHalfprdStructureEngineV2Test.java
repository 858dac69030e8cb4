/*
 * Runs the half-product structure engine through Launcher on a seeded store, then reads the stored
 * sca_halfprdhide bills back to check how the engine expanded each material's structure. The hide
 * helper turns the entry rows of one material's bills into level/treepath/amount/leaf strings, so
 * a whole structure can be compared as one ordered list. The first test runs the seed's own call.
 * The second swaps in an overload that takes CostRecoveryParams and adds a reduction setting
 * before running.
 */
package kd.macc.sca.algox.costrec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import launch.Launcher;
import standin.Store;

class BopHalfprdStructureEngineV2Test {

    /**
     * Turns a failed launch into a test failure that carries the launcher's error as its message.
     */
    static void run(JSONObject seed) throws Exception {
        Launcher.Result r = Launcher.run(seed);
        if (r.error != null) {
            throw new AssertionError(r.error);
        }
    }

    /** The hidden structure rows of a material as level/treepath/amount/leaf. */
    static List<String> hide(long material) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject bill : Store.get().all("sca_halfprdhide")) {
            // Bills of other materials are skipped, so a material with no bill yields an empty
            // list.
            if (bill.getLong("material") != material) {
                continue;
            }
            for (DynamicObject e : bill.getDynamicObjectCollection("entryentity")) {
                // stripTrailingZeros plus toPlainString renders 30.00 as 30, so the expected
                // strings do not depend on the stored scale.
                rows.add(e.getInt("level") + "/" + e.getString("treepath") + "/"
                    + e.getBigDecimal("amount").stripTrailingZeros().toPlainString() + "/" + e.getBoolean("isleaf"));
            }
        }
        return rows;
    }

    @Test
    void aStructureChainIsExpandedLevelByLevel() throws Exception {
        run(Launcher.seed("example/seeds/bophalfprdstructure.json"));
        // Each level's rows sum to their parent: level 1 gives 30+16+6=52, the two rows under
        // 1001@2001 give 25+5=30, and the two under 1001@2001@2002 give 20+5=25. Paths ending in
        // @0 are always leaves.
        assertEquals(List.of("1/1001@2001/30/false", "1/1001@3002/16/true", "1/1001@0/6/true",
            "2/1001@2001@2002/25/false", "2/1001@2001@0/5/true",
            "3/1001@2001@2002@3001/20/true", "3/1001@2001@2002@0/5/true"), hide(1001L));
        // The middle material 2002 gets its own structure bill, with the same 20/5 split that
        // appears under 1001 at level 3.
        assertEquals(List.of("1/2002@3001/20/true", "1/2002@0/5/true"), hide(2002L));
    }

    @Test
    void theRecoveryOverloadStopsAtAMaterialThatIsNotRecovered() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/bophalfprdstructure.json");
        // Adds a reduction setting for org 100 and account 10 whose single entry names material
        // 2002 with reductparaset "1".
        seed.getJSONObject("entities").put("sca_matreductset", JSONArray.parseArray("[{\"id\": 1, \"org\": {\"id\": 100},"
            + " \"costaccount\": {\"id\": 10}, \"enable\": true, \"status\": \"C\", \"entryentity\": [{\"id\": 11,"
            + " \"material\": {\"id\": 2002}, \"materialsort\": {\"id\": 0}, \"reductparaset\": \"1\"}]}]"));
        // calcKeys is empty and priceScale is 2. The period 202612 is passed explicitly instead of
        // coming from the seed.
        JSONObject params = JSONObject.parseObject("{\"calOrgId\": 100, \"costAccountId\": 10, \"periodId\": 202612,"
            + " \"calDimension\": \"1\", \"priceScale\": 2, \"calcKeys\": []}");
        JSONObject run = seed.getJSONObject("run");
        // Redirects the run to the engine's overload. paramTypes tells the launcher which
        // signature to pick, and the JSON object is converted to a CostRecoveryParams.
        run.put("class", "kd.macc.sca.algox.costrec.BopHalfprdStructureEngineV2");
        run.put("args", new JSONArray(List.of(params)));
        run.put("paramTypes", new JSONArray(List.of(CostRecoveryParams.class.getName())));
        Launcher.Result r = Launcher.run(seed);
        assertEquals(null, r.error);
        // Expansion stops at 2002: its row becomes a leaf at level 2, and no level-3 rows follow
        // it.
        assertEquals(List.of("1/1001@2001/30/false", "1/1001@3002/16/true", "1/1001@0/6/true",
            "2/1001@2001@2002/25/true", "2/1001@2001@0/5/true"), hide(1001L));
        // The material that is not recovered gets no structure bill of its own.
        assertEquals(List.of(), hide(2002L));
    }
}
