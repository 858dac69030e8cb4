/*
 * Feeds rows straight to DiffTransOutCalcRadioFunction through a seed built in code, grouped by
 * createtype and costobject with an amount precision of 2. It then reads the comporddiff column
 * back for each receipt. Each row carries every field of DiffCalcHelper.DIFF_FIELD_ARR together
 * with a comp twin. Only orddiff is non-zero, so the split of that one difference can be checked
 * on its own.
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

class DiffTransOutCalcRadioFunctionTest {

    /**
     * JSONObject(true) keeps keys in insertion order, so the output columns run: createtype,
     * costobject, sourcebillentry, qty, then each difference field followed by its comp field. The
     * index used in comp depends on this order.
     */
    private static JSONObject row(long costobject, Long receipt, String qty, String orddiff) {
        JSONObject r = new JSONObject(true);
        r.put("createtype", "W");
        r.put("costobject", costobject);
        r.put("sourcebillentry", receipt);
        r.put("qty", qty == null ? null : new BigDecimal(qty));
        for (String f : DiffCalcHelper.DIFF_FIELD_ARR) {
            r.put(f, "orddiff".equals(f) ? new BigDecimal(orddiff) : BigDecimal.ZERO);
            r.put("comp" + f, BigDecimal.ZERO);
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private static List<Object[]> run(JSONObject... rows) throws Exception {
        // Only sourcebillentry and qty get declared types: receipt ids as long and quantities as
        // decimal, and both may be null.
        JSONObject fields = new JSONObject(true);
        fields.put("sourcebillentry", "long");
        fields.put("qty", "decimal");
        JSONObject run = new JSONObject(true);
        run.put("class", DiffTransOutCalcRadioFunction.class.getName());
        run.put("args", JSON.parseArray("[{\"amtPrecision\": 2}]"));
        run.put("groupBy", JSON.parseArray("[\"createtype\", \"costobject\"]"));
        run.put("rows", JSON.toJSON(rows));
        run.put("fields", fields);
        JSONObject seed = new JSONObject();
        seed.put("run", run);
        Launcher.Result r = Launcher.run(seed);
        if (r.error != null) {
            throw new AssertionError(r.error);
        }
        return (List<Object[]>) r.value;
    }

    /** comporddiff by receipt; the rows keep the seed's field order (orddiff is the sixth difference field). */
    private static BigDecimal comp(List<Object[]> rows, Long receipt) {
        // Four leading columns are followed by one pair per difference field. orddiff is the sixth
        // field, so its pair starts at 4 + 2 * 5 = 14, and comporddiff sits one place later, at
        // 15.
        int index = 4 + 2 * 5 + 1;
        for (Object[] r : rows) {
            // A null receipt matches the row whose receipt column is null, which is the case for a
            // cost object without receipts.
            if (receipt == null ? r[2] == null : receipt.equals(r[2])) {
                return (BigDecimal) r[index];
            }
        }
        throw new AssertionError("no receipt " + receipt);
    }

    @Test
    void theDifferenceIsSplitByReceiptQuantityWithTheRemainderOnTheLargestShare() throws Exception {
        // All three rows of cost object 1 carry orddiff 10.00, and the parts add up to 10.00. The
        // group's difference is therefore split once by quantity in the ratio 1:2:1 out of 4. Any
        // rounding remainder would fall on receipt 12's larger share.
        List<Object[]> rows = run(row(1, 11L, "1", "10.00"), row(1, 12L, "2", "10.00"), row(1, 13L, "1", "10.00"));
        List<BigDecimal> parts = new ArrayList<>();
        for (long receipt = 11; receipt <= 13; receipt++) {
            parts.add(comp(rows, receipt));
        }
        assertEquals(List.of(new BigDecimal("2.50"), new BigDecimal("5.00"), new BigDecimal("2.50")), parts);
    }

    @Test
    void aCostObjectWithoutReceiptsKeepsTheWholeDifference() throws Exception {
        // With no receipt and no quantity there is nothing to split by, so the single row keeps
        // all of 7.25.
        List<Object[]> rows = run(row(2, null, null, "7.25"));
        assertEquals(new BigDecimal("7.25"), comp(rows, null));
    }
}
