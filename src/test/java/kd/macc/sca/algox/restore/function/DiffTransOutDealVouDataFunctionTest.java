/*
 * Feeds three rows to DiffTransOutDealVouDataFunction, grouped by entryid and rentryid, and reads
 * comp and excomp values back by column name. Rows follow NAMES: eight key columns, then a comp
 * and excomp pair for each field of DiffCalcHelper.DIFF_FIELD_ARR, with the field types of the run
 * derived from the same list. The test checks that one voucher amount shared by two difference
 * rows counts only once. It also checks that the voucher row with no matching difference is kept,
 * with comp 0 and key values filled in from the group.
 */
package kd.macc.sca.algox.restore.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import launch.Launcher;

class DiffTransOutDealVouDataFunctionTest {

    /**
     * The list is a mutable ArrayList so the static block can append the difference columns. A
     * name's index in this list is its column index in the output rows, which value relies on.
     */
    private static final List<String> NAMES = new ArrayList<>(List.of("entryid", "rentryid", "createtype", "costobject",
        "billtype", "relement", "rsubelement", "costobjectId"));

    static {
        for (String f : DiffCalcHelper.DIFF_FIELD_ARR) {
            NAMES.add("comp" + f);
            NAMES.add("excomp" + f);
        }
    }

    private static JSONObject row(String createtype, Long costobject, Long billtype, long rsubelement, String comp,
        String excomp) {
        JSONObject r = new JSONObject(true);
        // Every row has entryid 1 and rentryid 1, so all three fall into one group. relement is
        // 601 throughout, and costobjectId is left null.
        Object[] values = {1L, 1L, createtype, costobject, billtype, 601L, rsubelement, null};
        for (int i = 0; i < values.length; i++) {
            r.put(NAMES.get(i), values[i]);
        }
        for (String f : DiffCalcHelper.DIFF_FIELD_ARR) {
            boolean ord = "orddiff".equals(f);
            // A null comp argument makes every comp column null, which marks a voucher row that no
            // difference row joined. excomp is always set.
            r.put("comp" + f, comp == null ? null : ord ? new BigDecimal(comp) : BigDecimal.ZERO);
            r.put("excomp" + f, ord ? new BigDecimal(excomp) : BigDecimal.ZERO);
        }
        return r;
    }

    private static Object value(Object[] row, String name) {
        return row[NAMES.indexOf(name)];
    }

    @Test
    @SuppressWarnings("unchecked")
    void aVoucherIsDeductedOnceAndAVoucherWithoutDifferenceIsReversed() throws Exception {
        JSONObject fields = new JSONObject(true);
        for (String name : NAMES) {
            // comp and excomp columns are typed decimal and createtype string. Every other column,
            // including those holding null, is typed long.
            fields.put(name, name.startsWith("comp") || name.startsWith("excomp") ? "decimal"
                : "createtype".equals(name) ? "string" : "long");
        }
        JSONObject run = new JSONObject(true);
        run.put("class", DiffTransOutDealVouDataFunction.class.getName());
        run.put("groupBy", JSON.parseArray("[\"entryid\", \"rentryid\"]"));
        // Two difference rows of one sub element joined to the same voucher, and a voucher of another sub
        // element that no difference row matched.
        run.put("rows", JSON.toJSON(List.of(row("W", 5L, 77L, 701L, "10", "4"), row("W", 5L, 77L, 701L, "6", "4"),
            row(null, null, null, 702L, null, "3"))));
        run.put("fields", fields);
        JSONObject seed = new JSONObject();
        seed.put("run", run);
        Launcher.Result r = Launcher.run(seed);
        List<Object[]> rows = (List<Object[]>) r.value;
        // All three input rows come back, including the unmatched voucher row.
        assertEquals(3, rows.size());
        BigDecimal excomp701 = BigDecimal.ZERO;
        for (Object[] row : rows) {
            if (Long.valueOf(701L).equals(value(row, "rsubelement"))) {
                // Both 701 rows carry excomp 4 from the same voucher. Their total staying at 4
                // shows the amount is kept on only one of them.
                excomp701 = excomp701.add((BigDecimal) value(row, "excomporddiff"));
            } else {
                assertEquals("W", value(row, "createtype"));
                assertEquals(5L, value(row, "costobject"));
                assertEquals(77L, value(row, "billtype"));
                assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) value(row, "comporddiff")));
                // The 702 row keeps excomp 3 with comp 0. Its createtype, cost object and bill
                // type, null on input, are W, 5 and 77, taken from the group's other rows.
                assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) value(row, "excomporddiff")));
            }
        }
        assertEquals(0, new BigDecimal("4").compareTo(excomp701));
    }
}
