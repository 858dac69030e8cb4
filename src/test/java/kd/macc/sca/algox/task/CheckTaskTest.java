/*
 * Runs the check task with a JSON parameter string as its first arg and reads which
 * CostCalcService method it called. The wizard form named in that string picks the check: the
 * finish wizard gives finishCalcCheck, and the period-end wizard gives periodEndCalcCheck. A
 * failing check, or a parameter without calType, still ends the run without error.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import launch.Launcher;
import standin.Store;

class CheckTaskTest {

    /**
     * Each run must end without error and make exactly one service call. The method name of that
     * call is returned.
     */
    private static String checkCalled(JSONObject seed) throws Exception {
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        assertEquals(1, Store.get().serviceCalls().size());
        return (String) Store.get().serviceCalls().get(0).get("method");
    }

    @Test
    void theCalculationTypeChoosesTheCheck() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/check-task.json");
        assertEquals("finishCalcCheck", checkCalled(seed));
        // Swapping the wizard form id inside the parameter string is enough to switch which check
        // is called.
        String periodEnd = FinishCalcTaskTest.param(seed).replace("sca_finishcalwizards", "sca_periodendcalwizards");
        seed.getJSONObject("run").getJSONArray("args").set(0, periodEnd);
        assertEquals("periodEndCalcCheck", checkCalled(seed));
    }

    @Test
    void aFailingCheckOrAParameterWithoutTypeIsOnlyLogged() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/check-task.json");
        seed.put("services", JSON.parseObject("{\"macc.sca.CostCalcService.finishCalcCheck\": {\"throw\": \"locked\"}}"));
        assertEquals("finishCalcCheck", checkCalled(seed));
        // json-lib's getString throws when calType is missing: nothing is called and nothing comes out.
        seed.getJSONObject("run").getJSONArray("args").set(0, "{\"org\":100}");
        assertNull(Launcher.run(seed).error);
        assertEquals(0, Store.get().serviceCalls().size());
    }
}
