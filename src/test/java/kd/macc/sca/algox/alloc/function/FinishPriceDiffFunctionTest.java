/*
 * Tests the finish function that consumes price difference amounts. The first test feeds it the
 * rows emitted by the allocation function on the pricediff-function seed, then checks how the open
 * entries of each sca_pricediffbill are transferred and which bills are saved. entry() renders an
 * entry as intoamount/lastintoamt/intostatus/lastperiod, with trailing zeros stripped.
 */
package kd.macc.sca.algox.alloc.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import launch.Launcher;
import standin.Store;

class FinishPriceDiffFunctionTest {

    private static String entry(DynamicObject e) {
        return e.getBigDecimal("intoamount").stripTrailingZeros().toPlainString() + "/"
            + e.getBigDecimal("lastintoamt").stripTrailingZeros().toPlainString() + "/" + e.getString("intostatus") + "/"
            + e.getString("lastperiod");
    }

    private static List<String> entries(long billId) {
        List<String> r = new ArrayList<>();
        for (DynamicObject e : Store.get().find("sca_pricediffbill", billId).getDynamicObjectCollection("entryentity")) {
            r.add(entry(e));
        }
        return r;
    }

    @Test
    @SuppressWarnings("unchecked")
    void theAllocatedAmountsAreConsumedEntryByEntry() throws Exception {
        // The rows the allocation function emits are what the finish function consumes.
        List<Object[]> allocated = (List<Object[]>) Launcher.run("example/seeds/pricediff-function.json").value;
        JSONObject seed = Launcher.seed("example/seeds/pricediff-finish-function.json");
        JSONArray rows = seed.getJSONObject("run").getJSONArray("rows");
        // Field names come from the first seeded row's key order, and the seeded rows are then
        // replaced by the allocated rows, with values mapped by position.
        String[] fields = rows.getJSONObject(0).keySet().toArray(new String[0]);
        rows.clear();
        for (Object[] values : allocated) {
            // The ordered JSONObject keeps insertion order, so each row keeps the field order.
            JSONObject row = new JSONObject(true);
            for (int i = 0; i < fields.length; i++) row.put(fields[i], values[i]);
            rows.add(row);
        }
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        assertEquals(List.of(), r.value);
        // 100 for 501/601: the earliest bill (PD-0, seeded last) takes its open 30 first, then the first entry
        // of PD-1 its open 60 (all), the second 10 of its open 60 (part); 5 for 502/602 equals the open
        // amount. Fully transferred and other orgs' bills are not touched.
        assertEquals(List.of("30/30/2/202611"), entries(8600));
        // 30 + 60 + 10 make up the 100 for 501/601; the partly transferred entry shows intoamount
        // 20, lastintoamt 10 and status 1, the fully transferred ones status 2.
        assertEquals(List.of("60/60/2/202611", "20/10/1/202611", "5/5/2/202611"), entries(8601));
        // Only bills 8600 and 8601 are saved.
        assertEquals(List.of("sca_pricediffbill#8600", "sca_pricediffbill#8601"), List.copyOf(Store.get().touched()));
    }

    @Test
    void withoutOpenBillsNothingIsSaved() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/pricediff-finish-function.json");
        // Org 300 has no open bills, so the run saves nothing.
        seed.getJSONObject("run").getJSONObject("set").getJSONObject("setArgs").put("orgId", 300);
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        assertEquals(List.of(), List.copyOf(Store.get().touched()));
    }
}
