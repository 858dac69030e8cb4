/*
 * Runs the finish-calculation task. It checks that the parameter string, the first run arg, goes
 * unchanged as the only argument of CostCalcService.finishCalc. It also checks that a failure of
 * that call is only logged and does not fail the run. param is shared with CheckTaskTest and
 * PeriodEndCalcTaskTest.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import launch.Launcher;
import standin.Store;

class FinishCalcTaskTest {

    static String param(JSONObject seed) {
        return seed.getJSONObject("run").getJSONArray("args").getString(0);
    }

    @Test
    void theParameterGoesOnToTheFinishCalculation() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/finishcalc-task.json");
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        List<Map<String, Object>> calls = Store.get().serviceCalls();
        assertEquals(1, calls.size());
        assertEquals("finishCalc", calls.get(0).get("method"));
        assertEquals(List.of(param(seed)), calls.get(0).get("args"));
    }

    @Test
    void aFailingCalculationIsOnlyLogged() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/finishcalc-task.json");
        seed.put("services", JSON.parseObject("{\"macc.sca.CostCalcService.finishCalc\": {\"throw\": \"locked\"}}"));
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        // The throwing call is still recorded exactly once, so the task makes a single attempt and
        // moves on.
        assertEquals(1, Store.get().serviceCalls().size());
    }
}
