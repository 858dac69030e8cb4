/*
 * Runs the outlay-cost material-number function from a seed and checks the material number and
 * name columns of its three output rows. By the test's name, rows with a blank material number or
 * name take the product's values instead.
 */
package kd.macc.sca.algox.report.function;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;


import launch.Launcher;

class OutlayCostsCalcMatNumberFunctionTest {

    @Test
    @SuppressWarnings("unchecked")
    void blankMaterialNumberOrNameTakesTheProducts() throws Exception {
        Launcher.Result r = Launcher.run("example/seeds/outlaycostscalcmatnumber-function.json");
        // value holds the function's output rows; columns 1 and 2 are the material number and
        // name.
        List<Object[]> rows = (List<Object[]>) r.value;
        assertEquals(3, rows.size());
        // columns: costobject, materialnumber, materialname, productnumber, productname, amount
        assertArrayEquals(new Object[] {"P-100", "Gear box"}, new Object[] {rows.get(0)[1], rows.get(0)[2]});
        assertArrayEquals(new Object[] {"M-200", "Shaft"}, new Object[] {rows.get(1)[1], rows.get(1)[2]});
        assertArrayEquals(new Object[] {"M-300", "Bearing"}, new Object[] {rows.get(2)[1], rows.get(2)[2]});
    }
}
