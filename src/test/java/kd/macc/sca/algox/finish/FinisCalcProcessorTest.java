/*
 * Runs the finish-calc processor's difference update from a seed and checks the calc-result
 * entries it adds and the total entry it rewrites. entries copies a result's entry collection into
 * a list so that positions and subList can be used. assertAmount compares BigDecimal values by
 * compareTo, so scale does not matter. The second test narrows the cost-object list and checks,
 * through Store's touched set, which results were written.
 */
package kd.macc.sca.algox.finish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import launch.Launcher;
import standin.Store;

class FinisCalcProcessorTest {

    private static List<DynamicObject> entries(long resultId) {
        // Copying into an ArrayList gives index access and subList over the stored collection.
        return new ArrayList<>(Store.get().find("sca_calcresult", resultId).getDynamicObjectCollection("entryentity"));
    }

    private static void assertAmount(String expected, DynamicObject entry, String field) {
        // compareTo treats 6 and 6.00 as equal. The failure message shows the field and its stored
        // value.
        assertEquals(0, new BigDecimal(expected).compareTo(entry.getBigDecimal(field)), field + " " + entry.get(field));
    }

    @Test
    void differencesAreAddedAsDataTypes1And2AndTheTotalIsRewritten() throws Exception {
        Launcher.Result r = Launcher.run("example/seeds/finiscalcprocessor-updatediff.json");
        assertNull(r.error);
        // 10 and -4 on one key sum to 6; the zero difference adds nothing; last period's 99 is not read.
        List<DynamicObject> first = entries(7001);
        // Two entries existed before; the run appends two more.
        assertEquals(4, first.size());
        // Both appended entries carry the same calc type, difference type, material and amounts,
        // and differ only in data type.
        for (DynamicObject added : first.subList(2, 4)) {
            assertEquals("3", added.getString("caltype"));
            assertEquals("3", added.getString("difftype"));
            assertEquals("801", added.getString("material"));
            assertEquals("", added.getString("calcbasis"));
            assertAmount("6", added, "costupdatediffamt");
            assertAmount("6", added, "pdendamount");
        }
        assertEquals(Set.of("1", "2"), Set.of(first.get(2).getString("datatype"), first.get(3).getString("datatype")));
        // Index 1 is the total entry: its difference becomes 6, and its end and current amounts
        // are asserted as 106.
        DynamicObject total = first.get(1);
        assertAmount("6", total, "costupdatediffamt");
        assertAmount("106", total, "pdendamount");
        assertAmount("106", total, "pdcurramount");
        List<DynamicObject> second = entries(7002);
        assertEquals(4, second.size());
        // The second result's added entry keeps resource 701 and calc basis "2", unlike the first
        // result's empty calc basis.
        assertEquals("701", second.get(2).getString("resource"));
        assertEquals("2", second.get(2).getString("calcbasis"));
        assertAmount("45.5", second.get(1), "pdendamount");
    }

    @Test
    void onlyTheListedCostObjectsOfTheCenterKeyAreChanged() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/finiscalcprocessor-updatediff.json");
        // Argument 1 is the list of cost objects to process, narrowed here to 9002 alone.
        seed.getJSONObject("run").getJSONArray("args").set(1, new JSONArray(List.of(9002)));
        // The result of 9001 sits under cost center 301, the differences of 9002 under 302.
        seed.getJSONObject("entities").getJSONArray("sca_calcresult").getJSONObject(1).put("costcenter", new JSONObject().fluentPut("id", 301));
        assertNull(Launcher.run(seed).error);
        // Neither result gains entries under this setup, yet 7002 is still the only record
        // written.
        assertEquals(2, entries(7002).size());
        assertEquals(2, entries(7001).size());
        assertEquals(List.of("sca_calcresult#7002"), new ArrayList<>(Store.get().touched()));
    }
}
