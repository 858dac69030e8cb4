/*
 * Runs the save scenario straight from a seed path and checks the sca_calcresult bills it
 * produced: three are stored, and two of them fall in period 202611. The query sorts by billno, so
 * row 0 is CR-001. pdendamount is read from the entry under its alias and compared with compareTo,
 * so its stored scale does not matter.
 */
package kd.macc.sca.algox.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import launch.Launcher;
import standin.Store;

class CalcHelperTest {

    @Test
    void theObjectsAreSavedAsTheEntityTheArgumentsName() throws Exception {
        Launcher.Result r = Launcher.run("example/seeds/calchelper-save.json");
        assertNull(r.error);
        List<DynamicObject> saved = Store.get().all("sca_calcresult");
        assertEquals(3, saved.size());
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_calcresult",
            "billno,costobject,entryentity.pdendamount pdendamount",
            new QFilter("period", "=", 202611L).toArray(), "billno");
        assertEquals(2, rows.size());
        assertEquals("CR-001", rows.get(0).getString("billno"));
        assertEquals(9001L, rows.get(0).getLong("costobject"));
        assertEquals(0, new BigDecimal("80.00").compareTo(rows.get(1).getBigDecimal("pdendamount")));
    }
}
