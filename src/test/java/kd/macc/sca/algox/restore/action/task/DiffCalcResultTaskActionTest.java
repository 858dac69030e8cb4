/*
 * Runs the diff-calc-result batch from its seed and reads back the entryentity1 rows written to
 * result 7001, picking each row by its type1 and element1 keys. The first test traces the
 * completed cost and the quantity differences of the material row, then the totals and the balance
 * of opening plus input on the sum row. The second test shows that a task record with status 6
 * makes the batch fail before any SQL is logged.
 */
package kd.macc.sca.algox.restore.action.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import launch.Launcher;
import standin.Store;

class DiffCalcResultTaskActionTest {

    private static JSONObject seed() throws Exception {
        return Launcher.seed("example/seeds/diffcalcresult-task.json");
    }

    /**
     * Returns the first row matching both keys. When no row matches, it fails the test and names
     * the missing pair, rather than returning null.
     */
    private static DynamicObject row(List<DynamicObject> rows, String type, long element) {
        for (DynamicObject r : rows) {
            if (type.equals(r.getString("type1")) && r.getLong("element1") == element) {
                return r;
            }
        }
        throw new AssertionError("no row " + type + "/" + element);
    }

    @Test
    void aBatchWritesTheResultRowsOfItsCostObjects() throws Exception {
        Launcher.Result r = Launcher.run(seed());
        assertEquals("COMPLETED", r.value);
        List<DynamicObject> rows = Store.get().find("sca_diffcalcresult", 7001L).getDynamicObjectCollection("entryentity1");
        // There are three rows, and one of them is the sum row, of type 5 at element 0.
        assertEquals(3, rows.size());
        DynamicObject material = row(rows, "1", 601L);
        // Standard 80 completed plus the calc result's quantity difference 4 and the lower level's 2.40.
        assertEquals(0, new BigDecimal("86.40").compareTo(material.getBigDecimal("compactcostupamt1")));
        // The quantity difference has no input of its own: comp 4 + end 1 - start 0.
        assertEquals(0, new BigDecimal("5").compareTo(material.getBigDecimal("currdiffqty1")));
        // Cumulative: the previous period's 1.50 plus this period's 4.
        assertEquals(0, new BigDecimal("5.50").compareTo(material.getBigDecimal("totaldiffqty1")));
        DynamicObject sum = row(rows, "5", 0L);
        // The sum row's completed actual cost is 132.40, which includes the material row's 86.40,
        // and its unabsorbed difference on completion is 6.
        assertEquals(0, new BigDecimal("132.40").compareTo(sum.getBigDecimal("compactcostupamt1")));
        assertEquals(0, new BigDecimal("6").compareTo(sum.getBigDecimal("compunjoindiffamt1")));
        // Opening + input = completed + ending on the actual cost.
        assertEquals(0, sum.getBigDecimal("startactcostupamt1").add(sum.getBigDecimal("curractcostupamt1"))
            .compareTo(sum.getBigDecimal("compactcostupamt1").add(sum.getBigDecimal("endactcostupamt1"))));
        // The batch leaves entryentity1 of result 7002 empty and fills only its own result.
        assertTrue(Store.get().find("sca_diffcalcresult", 7002L).getDynamicObjectCollection("entryentity1").isEmpty());
    }

    @Test
    void aStoppedTaskRecordStopsTheBatch() throws Exception {
        JSONObject seed = seed();
        // Status 6 on the first seeded task record is the only change. The empty SQL log shows the
        // batch stopped before running any statement.
        seed.getJSONObject("entities").getJSONArray("sca_taskrecord").getJSONObject(0).put("status", "6");
        assertEquals("FAILED", Launcher.run(seed).value);
        assertTrue(Store.get().sqlLog().isEmpty());
    }
}
