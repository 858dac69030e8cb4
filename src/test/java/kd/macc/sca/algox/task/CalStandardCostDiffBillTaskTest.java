/*
 * Runs the task that passes stored bill maps to CalStandardCostDiffBillService.buildDiffBill and
 * inspects the service calls recorded in Store. params.paramId in the seed picks which stored set
 * is sent. The task ends COMPLETED when the call succeeds or when there is nothing to send. When
 * the service throws, it ends FAILED, and the sch_task message names the service and method.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import launch.Launcher;
import standin.Store;

class CalStandardCostDiffBillTaskTest {

    private static JSONObject seed() throws Exception {
        return Launcher.seed("example/seeds/calstandardcostdiffbill-task.json");
    }

    @Test
    void storedBillMapsGoToTheDiffBillService() throws Exception {
        Launcher.Result r = Launcher.run(seed());
        assertEquals("COMPLETED", r.value);
        List<Map<String, Object>> calls = Store.get().serviceCalls();
        assertEquals(1, calls.size());
        assertEquals("CalStandardCostDiffBillService", calls.get(0).get("service"));
        assertEquals("buildDiffBill", calls.get(0).get("method"));
        // The first argument of the call is the collection of bill maps, and the seed yields two
        // of them.
        Collection<?> bills = (Collection<?>) ((List<?>) calls.get(0).get("args")).get(0);
        assertEquals(2, bills.size());
        Map<?, ?> first = (Map<?, ?>) bills.iterator().next();
        // fastjson parses small numbers as Integer, so this check catches ids that lost their Long
        // type on the way to the service.
        assertTrue(first.get("material") instanceof Long, "ids keep their Long type");
    }

    @Test
    void anEmptySetMakesNoCall() throws Exception {
        JSONObject seed = seed();
        // paramId 502 selects a set with no bills, so the task completes without calling the
        // service.
        seed.getJSONObject("run").getJSONObject("params").put("paramId", 502);
        assertEquals("COMPLETED", Launcher.run(seed).value);
        assertTrue(Store.get().serviceCalls().isEmpty());
    }

    @Test
    void aFailingServiceFailsTheTaskWithItsMessage() throws Exception {
        JSONObject seed = seed();
        // The services map is keyed by app, service and method joined with dots. A throw entry
        // makes that call fail with the given message.
        seed.put("services", JSON.parseObject("{\"fi.cal.CalStandardCostDiffBillService.buildDiffBill\": {\"throw\": \"down\"}}"));
        assertEquals("FAILED", Launcher.run(seed).value);
        String message = Store.get().all("sch_task").get(0).getString("message");
        assertTrue(message.contains("CalStandardCostDiffBillService.buildDiffBill"), message);
    }
}
