/*
 * Tests FinishCalcHelper in two ways: by launching seeded scenarios through Launcher and checking
 * the value of the configured call, and by calling its static filter builders directly.
 * Launcher.Result carries that value plus an error field, which every launch here asserts is null.
 * The run helper rewrites the period of the first call argument before launching, so one seed
 * serves several periods. The filter test needs a seed launched first, because QueryServiceHelper
 * reads the entities that launch loaded.
 */
package kd.macc.sca.algox.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import launch.Launcher;

class FinishCalcHelperTest {

    /**
     * Treats the first call argument of the seed as a JSON object and overwrites its periodId; any
     * launch error fails the test before the value is returned.
     */
    private static Object run(String seedName, Object periodId) throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/" + seedName);
        seed.getJSONObject("run").getJSONArray("args").getJSONObject(0).put("periodId", periodId);
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        return r.value;
    }

    @Test
    void finishedRangeIsClosedPlansLessSettledPlusChangedAndLaterCompleted() throws Exception {
        // 9001/9002 closed in the period (9002 on its last day); 9003 settled but changed; 9004 settled;
        // 9005 settled before a completion audited later; 9006 is a joint product; 9007 was reopened.
        assertEquals(Set.of(9001L, 9002L, 9003L, 9005L), run("finishcalc-range-finished.json", 202611));
        // For period 202699 the finished range is null, while the WIP range for the same period is
        // an empty set, so callers of the two ranges see different results when nothing qualifies.
        assertNull(run("finishcalc-range-finished.json", 202699));
    }

    @Test
    void aChangeOnThePeriodsLastDayAfterMidnightBringsItsSettledObjectBack() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/finishcalc-range-finished.json");
        // Moves the first change record to 15:00 on the period's last day. The expected set still
        // holds 9003, so the period's upper bound covers that whole day and not just its midnight
        // start.
        seed.getJSONObject("entities").getJSONArray("sca_costchangerecord").getJSONObject(0)
            .put("sourcebiztime", "2026-11-30 15:00:00");
        Launcher.Result r = Launcher.run(seed);
        assertNull(r.error);
        assertEquals(Set.of(9001L, 9002L, 9003L, 9005L), r.value);
    }

    @Test
    void wipRangeUnitesTheSourcesLessSettled() throws Exception {
        // plans 9001, 9002, 9007; last period's open result 9008; material allocation 9009; absorbed cost
        // 9010; in-center allocation 9011 (9012 is not calculated); completions 9004/9005 are settled.
        assertEquals(Set.of(9001L, 9002L, 9007L, 9008L, 9009L, 9010L, 9011L), run("finishcalc-range-wip.json", 202611));
        assertEquals(Set.of(), run("finishcalc-range-wip.json", 202699));
    }

    @Test
    void theParameterKeysAreRenamedToTheArguments() {
        // The JSON keys org, costaccount, period, costcenters and costobjects land in the orgId,
        // costAcctId, periodId, costCenterIds and costObjects fields; the id lists come back as
        // sets of Long.
        CalcDataArgs args = FinishCalcHelper.getCalcDataArgs(
            "{\"org\":100,\"costaccount\":10,\"period\":202611,\"costcenters\":[301,302],\"costobjects\":[9001]}");
        assertEquals(100L, args.getOrgId());
        assertEquals(10L, args.getCostAcctId());
        assertEquals(202611, args.getPeriodId());
        assertEquals(Set.of(301L, 302L), args.getCostCenterIds());
        assertEquals(Set.of(9001L), args.getCostObjects());
    }

    @Test
    void filtersNeedAnOrgOrCostCenters() throws Exception {
        // Launched only to load the wip seed's entities into the store that the queries below
        // read; the result is ignored.
        Launcher.run("example/seeds/finishcalc-range-wip.json");
        CalcDataArgs args = new CalcDataArgs();
        // With neither an org nor cost centers set, each of the three builders returns null rather
        // than a filter.
        assertNull(FinishCalcHelper.getCommonFilter(args));
        assertNull(FinishCalcHelper.getOrgAndCostCenterFilter(args));
        assertNull(FinishCalcHelper.getCostCenterFilter(args));
        args.setOrgId(100L);
        args.setCostAcctId(10L);
        // Org 100 with cost account 10 matches calc results 3408 and 3407; ids keeps the order the
        // query returns them in.
        assertEquals(List.of(3408L, 3407L), ids("sca_calcresult", FinishCalcHelper.getCommonFilter(args)));
        args.setPeriodId(202610L);
        args.setCostObjects(Set.of(9008L));
        // Adding period 202610 and cost object 9008 narrows the match to 3408 alone.
        assertEquals(List.of(3408L), ids("sca_calcresult", FinishCalcHelper.getCommonFilter(args)));
        // With these three flags both rows match again, so at least one of the period and
        // cost-object conditions is left out of the filter.
        assertEquals(List.of(3408L, 3407L), ids("sca_calcresult", FinishCalcHelper.getCommonFilter(args, false, false, true)));
        args.setCostCenterIds(Set.of(302L));
        // For cost center 302, the org-and-center filter and the center-only filter select the
        // same change records, 3203 and 3204.
        assertEquals(List.of(3203L, 3204L), ids("sca_costchangerecord", FinishCalcHelper.getOrgAndCostCenterFilter(args)));
        assertEquals(List.of(3203L, 3204L), ids("sca_costchangerecord", FinishCalcHelper.getCostCenterFilter(args)));
    }

    /**
     * Queries only the id column of the entity with the filter's conditions and returns the ids as
     * Longs in query order.
     */
    private static List<Long> ids(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "id", filter.toArray()).stream().map(d -> d.getLong("id")).toList();
    }
}
