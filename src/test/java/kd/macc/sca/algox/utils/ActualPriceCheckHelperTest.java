package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import launch.Launcher;

class ActualPriceCheckHelperTest {

    private static String run(JSONObject seed) throws Exception {
        Launcher.Result r = Launcher.run(seed);
        if (r.error != null) throw new AssertionError(r.error);
        return (String) r.value;
    }

    private static JSONObject balance(JSONObject seed, int i) {
        return seed.getJSONObject("entities").getJSONArray("cal_balance").getJSONObject(i);
    }

    @Test
    void oneMessagePerRangeWithAGapAboveOneTenth() throws Exception {
        // CR01: Bolt gaps out 0.5 / end -0.5 (the end gap is shown), Nut's gap adds nothing;
        // CR02 and CR03 (opening from an earlier covering row) agree; CR04 is not a detail row.
        assertEquals("核算范围【CR01/Range 1】—>物料:【M1/Bolt】价格差异：-0.50。",
            run(Launcher.seed("example/seeds/actualpricecheck.json")));
    }

    @Test
    void theGapMustExceedOneTenthAndNeedsAnInPrice() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/actualpricecheck.json");
        JSONArray rows = seed.getJSONObject("entities").getJSONArray("cal_balance");
        rows.remove(1);
        rows.remove(0);
        // Washer: in (100+100)/20 = 10, out 50.5/5 = 10.1: a gap of exactly 0.1 passes.
        balance(seed, 0).put("periodissuestandardcost", new java.math.BigDecimal("50.5"));
        assertEquals("", run(seed));
        // out 50.6/5 = 10.12 is flagged, rounded to the amount precision.
        balance(seed, 0).put("periodissuestandardcost", new java.math.BigDecimal("50.6"));
        seed.getJSONObject("run").getJSONArray("args").getJSONObject(0).put("amtprecision", 1);
        assertEquals("核算范围【CR02/Range 2】—>物料:【M2/Washer】价格差异：-0.1。", run(seed));
        // Without anything in, there is no in price and nothing is compared.
        for (String f : new String[] {"periodbeginqty", "beginstandardcost", "periodinqty", "periodinstandardcost", "periodincostdiff"}) {
            balance(seed, 0).put(f, java.math.BigDecimal.ZERO);
        }
        assertEquals("", run(seed));
    }

    @Test
    void theNewBalanceTableIsReadWhenTheInventorySystemSaysSo() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/actualpricecheck.json");
        seed.getJSONObject("services").put("fi.cal.CalBalanceService.isNewPeriodBal", true);
        assertEquals("", run(seed));
        JSONObject bal = JSONObject.parseObject("{\"id\": 8701, \"costaccount\": {\"id\": 10}, \"accounttype\": \"D\","
            + "\"period\": 202611, \"endperiod\": 202612, \"calrange\": {\"id\": 45, \"number\": \"CR05\", \"name\": \"Range 5\"},"
            + "\"material\": {\"id\": 805, \"number\": \"M5\", \"name\": \"Gear\"},"
            + "\"baseqty\": 0.0, \"standardcost\": 0.0, \"costdiff\": 0.0, \"baseqty_in\": 10.0, \"standardcost_in\": 100.0,"
            + "\"costdiff_in\": 20.0, \"baseqty_out\": 5.0, \"standardcost_out\": 50.0, \"costdiff_out\": 0.0,"
            + "\"baseqty_bal\": 5.0, \"standardcost_bal\": 50.0, \"costdiff_bal\": 20.0}");
        seed.getJSONObject("entities").put("cal_bal", new JSONArray(java.util.List.of(bal)));
        // in 120/10 = 12, out 50/5 = 10, end 70/5 = 14: both gaps are 2, the end gap is shown.
        assertEquals("核算范围【CR05/Range 5】—>物料:【M5/Gear】价格差异：-2.00。", run(seed));
    }
}
