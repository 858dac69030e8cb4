/*
 * Runs the difference-calculation result save function from a seed under src/test/resources, then
 * reads back what it wrote to sca_diffcalcresult bill 901. Data flows from the seed through the
 * function into Store, and QueryServiceHelper then reads it with a field list that walks
 * entryentity1 and its subentryentity1 under aliases. The test checks that only mapped cost
 * objects get a row, and how amounts and quantities are rounded.
 */
package kd.macc.sca.algox.restore.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import launch.Launcher;
import standin.Store;

class DiffCalcResultSaveFunctionTest {

    @Test
    void resultRowsOfMappedCostObjectsAreReadBackFromTheResultEntries() throws Exception {
        // The null error is asserted first, because a failed run would leave the later lookups
        // with nothing to read.
        assertNull(Launcher.run(Launcher.seed("src/test/resources/seeds/diffcalcresultsave-function.json")).error);
        // Cost object 9002 has no result bill in the map, so only 9001's row is written.
        DynamicObject result = Store.get().find("sca_diffcalcresult", 901L);
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity1");
        assertEquals(1, entries.size());
        // Selecting sub-entry fields yields one row per sub-entry line, so a single row means one
        // entry with one sub line.
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_diffcalcresult",
            "entryentity1.type1 type,entryentity1.curractcostupamt1 curract,entryentity1.startfalldiff1 startfall,"
                + "entryentity1.startqty1 startqty,entryentity1.subentryentity1.calckeycol1 keycol,"
                + "entryentity1.subentryentity1.subcurrqty1 subqty",
            new QFilter("id", "=", 901L).toArray());
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("5", row.getString("type"));
        // Amounts are rounded to the amount precision (2), quantities are not.
        assertEquals(new BigDecimal("14.00"), row.getBigDecimal("curract"));
        // compareTo ignores scale, so 0.5 matches at whatever scale it was stored. curract, by
        // contrast, must equal 14.00 exactly, scale 2 included.
        assertEquals(0, new BigDecimal("0.5").compareTo(row.getBigDecimal("startfall")));
        assertEquals(0, new BigDecimal("2.0").compareTo(row.getBigDecimal("startqty")));
        assertEquals(31L, row.getLong("keycol"));
        assertEquals(0, new BigDecimal("1.5").compareTo(row.getBigDecimal("subqty")));
    }
}
