/*
 * Exercises the restore helper's calls through seeded Launcher runs. The calls covered are
 * deleting calc difference bills, sending all materials to difference allocation, reading material
 * dimensions from an org parameter and the recalculation check. billIds reads which
 * cal_stdcostdiffbill records remain, and methods lists the recorded service calls in order.
 * Service behavior is set in the seed's "services" object, as return values, a status and message,
 * or a throw.
 */
package kd.macc.sca.algox.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import launch.Launcher;
import standin.Store;

class CalServiceHelperTest {

    private static JSONObject seed(String name) throws Exception {
        return Launcher.seed("example/seeds/" + name);
    }

    private static Set<Long> billIds() {
        // Ids go into a set, so the assertions ignore store order.
        return Store.get().all("cal_stdcostdiffbill").stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
    }

    private static List<String> methods() {
        // Service calls are recorded in call order, so the list also checks sequencing.
        return Store.get().serviceCalls().stream().map(c -> (String) c.get("method")).collect(Collectors.toList());
    }

    @Test
    void oldBalanceModeDeletesBySqlAndRecalculates() throws Exception {
        Launcher.Result r = Launcher.run(seed("calservicehelper-deletecaldiffbills.json"));
        assertNull(r.error);
        // 301/302 (account type D) go by SQL, 303 (another account type) is unaudited and deleted; the vouchered
        // 304 and the next period's 305 stay.
        assertEquals(Set.of(304L, 305L), billIds());
        // Three SQL statements are logged, starting with the delete from the cost adjust detail
        // table.
        assertEquals(3, Store.get().sqlLog().size());
        assertTrue(Store.get().sqlLog().get(0).startsWith("delete from t_cal_costadjust_detail"));
        // In old balance mode, the balance-mode query is followed by two recalculations, purchase
        // differences first.
        assertEquals(List.of("isNewPeriodBal", "recalPurDiffBatch", "recalCalcBalanceBatch"), methods());
        List<?> args = (List<?>) Store.get().serviceCalls().get(2).get("args");
        // Argument 2 of the balance recalculation is a set of material ids that also contains 0.
        assertEquals(Set.of(0L, 1001L, 1002L), Set.copyOf((Set<?>) args.get(2)));
    }

    @Test
    void newBalanceModeUnauditsAndDeletesWithoutRecalculation() throws Exception {
        JSONObject seed = seed("calservicehelper-deletecaldiffbills.json");
        // The stubbed service answers true for new balance mode.
        seed.getJSONObject("services").put("fi.cal.CalBalanceService.isNewPeriodBal", true);
        JSONObject bill = seed.getJSONObject("entities").getJSONArray("cal_stdcostdiffbill").getJSONObject(1);
        // Sets the bill at index 1 to status "A"; deletion is still expected for it.
        bill.put("billstatus", "A");
        assertNull(Launcher.run(seed).error);
        assertEquals(Set.of(304L, 305L), billIds());
        // In new balance mode no SQL is run and nothing is recalculated after the mode query.
        assertTrue(Store.get().sqlLog().isEmpty());
        assertEquals(List.of("isNewPeriodBal"), methods());
    }

    @Test
    void aSpecifiedMaterialRunTouchesOnlyThatMaterial() throws Exception {
        JSONObject seed = seed("calservicehelper-deletecaldiffbills.json");
        JSONArray args = seed.getJSONObject("run").getJSONArray("args");
        // Restricts the run to one material key. The matching material list and id list in
        // arguments 1 and 2 are set to 1001 as well.
        args.getJSONObject(0).put("specifyMatIds", JSON.parseArray("[\"1001@0@0@0@0@0@@0\"]"));
        args.set(1, JSON.parseArray("[{\"material\": 1001, \"lot\": \"\"}]"));
        args.set(2, JSON.parseArray("[1001]"));
        assertNull(Launcher.run(seed).error);
        // Only 301 goes; 302 and 303, kept here, are removed when no material is specified.
        assertEquals(Set.of(302L, 303L, 304L, 305L), billIds());
        List<?> recalc = (List<?>) Store.get().serviceCalls().get(2).get("args");
        assertEquals(Set.of(1001L), Set.copyOf((Set<?>) recalc.get(2)));
    }

    @Test
    void allMaterialsGoToTheCollectionServiceWithTheFixedRules() throws Exception {
        assertNull(Launcher.run(seed("calservicehelper-putallmatalloc.json")).error);
        Map<String, Object> call = Store.get().serviceCalls().get(0);
        assertEquals("diffAllocForCal", call.get("method"));
        // Argument 0 is the common settings map, whose fixed flags and condition type are asserted
        // below.
        Map<?, ?> common = (Map<?, ?>) ((List<?>) call.get("args")).get(0);
        assertEquals("B", common.get("matconditiontype"));
        assertEquals(true, common.get("isFirstStep"));
        assertEquals(true, common.get("isParallel"));
        assertEquals(true, common.get("isLastLevel"));
        // Argument 1 is a list of business maps, one per cost account, each listing its materials.
        Map<?, ?> biz = (Map<?, ?>) ((List<?>) ((List<?>) call.get("args")).get(1)).get(0);
        assertEquals(10L, biz.get("costaccount"));
        assertEquals(2, ((List<?>) biz.get("materials")).size());
    }

    @Test
    void aFailingServiceBecomesACalBusinessError() throws Exception {
        JSONObject seed = seed("calservicehelper-putallmatalloc.json");
        // Replaces all services with one that throws "busy" for the allocation call.
        seed.put("services", JSON.parseObject("{\"fi.calx.DiffAllocService.diffAllocForCal\": {\"throw\": \"busy\"}}"));
        Throwable e = Launcher.run(seed).error;
        assertTrue(e instanceof KDBizException);
        // The wrapped error has code "cal", names the failing method in its message and keeps the
        // service exception as its cause.
        assertEquals("cal", ((KDBizException) e).getErrorCode().getCode());
        assertTrue(e.getMessage().contains("diffAllocForCal"), e.getMessage());
        assertEquals("busy", e.getCause().getMessage());
    }

    @Test
    void theMaterialDimensionsComeFromTheOrgParameter() throws Exception {
        // Org 100's parameter lists calorg, assist, lot and warehouse. Only assist and lot come
        // out, as auxpty and lot, and material is always added.
        JSONObject seed = JSON.parseObject("{\"entities\": {\"bos_appparam\": [{\"id\": 1, \"appid\": \"/KIUHEXROK3D\", "
            + "\"org\": 100, \"key\": \"diffalloccols\", \"value\": \"calorg,assist,lot,warehouse\"}]}, "
            + "\"run\": {\"class\": \"kd.macc.sca.algox.restore.CalServiceHelper\", \"method\": \"getDiffMaterialCalcDim\", "
            + "\"args\": [100]}}");
        assertEquals(Set.of("material", "auxpty", "lot"), Launcher.run(seed).value);
        seed.getJSONObject("run").put("args", JSON.parseArray("[200]"));
        // Org 200 has no parameter row, so only material is returned.
        assertEquals(Set.of("material"), Launcher.run(seed).value);
    }

    @Test
    void aReCalculationCheckReturnsTheServiceMessageOnlyWhenItFails() throws Exception {
        // The check service is stubbed with status "500" and a message, and the helper passes that
        // message back as its result.
        JSONObject seed = JSON.parseObject("{\"services\": {\"fi.calx.DiffAllocService.diffReCalculateCheck\": "
            + "{\"status\": \"500\", \"msg\": \"bills changed\"}}, \"run\": {\"class\": \"kd.macc.sca.algox.restore.CalServiceHelper\", "
            + "\"method\": \"ficalReCalculateCheck\", \"args\": [7, \"2026-11-30 10:00:00\", {\"orgId\": 100, \"costaccountId\": 10, "
            + "\"periodId\": 202611}]}}");
        assertEquals("bills changed", Launcher.run(seed).value);
        Map<?, ?> param = (Map<?, ?>) ((List<?>) Store.get().serviceCalls().get(0).get("args")).get(0);
        // The report id arrives as a long, and a check date is filled in from the date-time
        // string.
        assertEquals(7L, param.get("reportId"));
        assertNotNull(param.get("checkDate"));
        seed.getJSONObject("services").getJSONObject("fi.calx.DiffAllocService.diffReCalculateCheck").put("status", "200");
        // With status "200" the check passes and the helper returns null.
        assertNull(Launcher.run(seed).value);
    }
}
