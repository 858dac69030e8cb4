/*
 * Runs the period-end calculation task, whose parameter string goes unchanged to
 * CostCalcService.periodEndCalc. Unlike the finish task, it does not swallow a failure of that
 * call: the run ends with a KDBizException carrying the service's message.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import launch.Launcher;
import standin.Store;

class PeriodEndCalcTaskTest {

    @Test
    void theParameterGoesOnToThePeriodEndCalculation() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/periodendcalc-task.json");
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        assertEquals("periodEndCalc", Store.get().serviceCalls().get(0).get("method"));
        assertEquals(List.of(FinishCalcTaskTest.param(seed)), Store.get().serviceCalls().get(0).get("args"));
    }

    @Test
    void aFailingCalculationFailsTheRun() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/periodendcalc-task.json");
        seed.put("services", JSON.parseObject("{\"macc.sca.CostCalcService.periodEndCalc\": {\"throw\": \"locked\"}}"));
        Launcher.Result r = Launcher.run(seed);
        // The actual error text is passed as the assertion message, so a wrong exception type
        // shows what came out instead.
        assertTrue(r.error instanceof KDBizException, String.valueOf(r.error));
        assertEquals("locked", r.error.getMessage());
    }
}
