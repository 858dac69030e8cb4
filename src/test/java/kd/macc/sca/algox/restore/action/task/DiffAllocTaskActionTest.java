/*
 * Runs the difference-allocation batch from its seed and checks the bills it writes to
 * sca_purchdiffalloc, keyed by biztype, along with the lower-level row of diff calc result 7002.
 * The first test traces how the differences split between the completed bill (biztype 00) and the
 * ending bill (01). The second raises the finished quantity so that only the completed bill is
 * written.
 */
package kd.macc.sca.algox.restore.action.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import launch.Launcher;
import standin.Store;

class DiffAllocTaskActionTest {

    private static JSONObject seed() throws Exception {
        return Launcher.seed("example/seeds/diffalloc-task.json");
    }

    /**
     * Collectors.toMap throws IllegalStateException when two bills share a biztype, so these tests
     * hold only while there is at most one bill per biztype.
     */
    private static Map<String, DynamicObject> billsByBiztype() {
        return Store.get().all("sca_purchdiffalloc").stream().collect(Collectors.toMap(d -> d.getString("biztype"), d -> d));
    }

    @Test
    void theBatchSplitsTheConsumedDifferencesIntoCompletedAndEnding() throws Exception {
        assertEquals("COMPLETED", Launcher.run(seed()).value);
        // 8 of 10 planned were finished: 80% of the 4.00 order and 2.00 quantity differences is completed.
        Map<String, DynamicObject> bills = billsByBiztype();
        // Completed amount: 80% of the combined 4.00 + 2.00 = 6.00 gives 4.80, and the order
        // difference alone gives 4.00 × 0.8 = 3.20.
        DynamicObject comp = bills.get("00").getDynamicObjectCollection("entryentity").get(0);
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, and
        // 3.2 would not equal 3.20.
        assertEquals(0, new BigDecimal("3.20").compareTo(comp.getBigDecimal("orddiff")));
        assertEquals(0, new BigDecimal("4.80").compareTo(comp.getBigDecimal("amount")));
        DynamicObject end = bills.get("01").getDynamicObjectCollection("entryentity").get(0);
        // Ending keeps the remaining 20%: 6.00 − 4.80 = 1.20.
        assertEquals(0, new BigDecimal("1.20").compareTo(end.getBigDecimal("amount")));
        // Result 7002 ends up with exactly one lower-level row, whose completed actual cost is
        // 52.80.
        List<DynamicObject> sub = Store.get().find("sca_diffcalcresult", 7002L).getDynamicObjectCollection("entryentity2");
        assertEquals(1, sub.size());
        assertEquals(0, new BigDecimal("52.80").compareTo(sub.get(0).getBigDecimal("compactcostupamt2")));
    }

    @Test
    void everythingIsCompletedWhenNothingIsLeftInProcess() throws Exception {
        JSONObject seed = seed();
        // A finished quantity of 10.0 matches the planned 10, so nothing stays in process.
        seed.getJSONObject("entities").getJSONArray("cad_factnedoutputbill").getJSONObject(0)
            .getJSONArray("entryentity").getJSONObject(0).put("qty", new BigDecimal("10.0"));
        assertEquals("COMPLETED", Launcher.run(seed).value);
        Map<String, DynamicObject> bills = billsByBiztype();
        // Only the 00 bill is written, and it carries the whole 6.00.
        assertEquals(1, bills.size());
        assertEquals(0, new BigDecimal("6.00").compareTo(bills.get("00").getBigDecimal("difftotal")));
    }
}
