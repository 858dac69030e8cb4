/*
 * Tests the price difference allocation function on the pricediff-function seed. It checks the
 * rows the function returns and the sca_pricediffalloc bills it stores, which allocations() groups
 * as costcenter@costobject to element to amount. The seed's costObjectUseMatQtyMap gives each
 * usage key a map of costcenter@costobject to quantity, and the later tests replace the 801@0@0
 * usage to cover a zero total and negative quantities.
 */
package kd.macc.sca.algox.alloc.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import launch.Launcher;
import standin.Store;

class PriceDiffFunctionTest {

    /** costcenter@costobject -> element -> amount, over every stored allocation bill. */
    static Map<String, Map<Long, BigDecimal>> allocations() {
        Map<String, Map<Long, BigDecimal>> r = new TreeMap<>();
        for (DynamicObject bill : Store.get().all("sca_pricediffalloc")) {
            // Amounts for one cost center and object from several bills go into one inner map,
            // where a later entry of the same element replaces an earlier one.
            Map<Long, BigDecimal> amounts = r.computeIfAbsent(bill.getString("costcenter.id") + "@" + bill.getString("costobject.id"), k -> new TreeMap<>());
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                amounts.put(entry.getLong("element.id"), entry.getBigDecimal("amount").stripTrailingZeros());
            }
        }
        return r;
    }

    @Test
    @SuppressWarnings("unchecked")
    void theTransferredAmountIsSplitByUsageAndTheLargestUserTakesTheRemainder() throws Exception {
        Launcher.Result r = Launcher.run("example/seeds/pricediff-function.json");
        assertNull(r.error);
        // 802 has a rate but no usage and 803 no rate: both rows are dropped.
        List<Object[]> rows = (List<Object[]>) r.value;
        assertEquals(2, rows.size());
        // Column 9 of each row is the transferred amount; compareTo ignores scale, so 100.00
        // equals 100.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) rows.get(0)[9]));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) rows.get(1)[9]));
        // 100 over 1:1:4 gives 16.67, 16.67 and 66.67; the largest user gives back the extra cent.
        // 301@9001 already had a bill: it gets entries, the others get new bills.
        assertEquals(Map.of(
            "301@9001", Map.of(500L, new BigDecimal("7"), 501L, new BigDecimal("16.67"), 502L, new BigDecimal("0.83")),
            "301@9002", Map.of(501L, new BigDecimal("16.67"), 502L, new BigDecimal("0.83")),
            "302@9003", Map.of(501L, new BigDecimal("66.66"), 502L, new BigDecimal("3.34"))), allocations());
        // Three bills: the existing one for 301@9001 and two new ones.
        assertEquals(3, Store.get().all("sca_pricediffalloc").size());
    }

    @Test
    void aZeroTotalUsageDropsTheRow() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/pricediff-function.json");
        JSONObject usage = seed.getJSONObject("run").getJSONObject("set").getJSONObject("setAllocParam")
            .getJSONObject("costObjectUseMatQtyMap");
        // With a total usage of 0 there is no share to compute, so the row is dropped and nothing
        // is saved.
        usage.put("801@0@0", JSONObject.parseObject("{\"301@9001\": 0, \"301@9002\": 0}"));
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        assertEquals(List.of(), r.value);
        assertEquals(List.of(), List.copyOf(Store.get().touched()));
    }

    @Test
    void negativeUsagesStillGiveTheRemainderToOneUser() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/pricediff-function.json");
        JSONObject usage = seed.getJSONObject("run").getJSONObject("set").getJSONObject("setAllocParam")
            .getJSONObject("costObjectUseMatQtyMap");
        // Three shares of -1 out of -3 give 33.33 each, or 99.99 in total, and one user takes the
        // missing cent; sorting makes the check independent of which one.
        usage.put("801@0@0", JSONObject.parseObject("{\"301@9001\": -1, \"301@9002\": -1, \"302@9003\": -1}"));
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        // 100 over -1:-1:-1 gives 33.33 each; one of them takes the extra cent.
        List<BigDecimal> amounts = allocations().values().stream().map(m -> m.get(501L)).sorted().toList();
        assertEquals(List.of(new BigDecimal("33.33"), new BigDecimal("33.33"), new BigDecimal("33.34")), amounts);
    }
}
