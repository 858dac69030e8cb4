/*
 * Runs the finished-amount conversion functions through Launcher on inline rows and checks how
 * each group's quantity and amount are shared across inventory orgs. The run helper builds the
 * seed from strings: the function class, its constructor args, the group-by fields and the rows.
 * It returns invOrgId:qty:amount taken from fixed row positions. Both tests hinge on where the
 * rounding remainder lands.
 */
package kd.macc.sca.algox.costrec.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import launch.Launcher;

class ScaCalcFinishConvFunctionTest {

    /**
     * Runs the function over the rows (grouped as the recovery groups them; fields in the order written, invOrgId
     * first, finishQty and finishAmount sixth and seventh) and gives invOrgId:qty:amount.
     */
    static List<String> run(String function, String args, String groupBy, String rows) throws Exception {
        // Feature.OrderedField keeps each row's fields in the order written, which is what lets
        // positions 0, 5 and 6 stand for invOrgId, finishQty and finishAmount.
        JSONObject seed = JSONObject.parseObject("{\"run\": {\"class\": \"kd.macc.sca.algox.costrec.input." + function
            + "\", \"args\": " + args + ", \"groupBy\": " + groupBy + ", \"rows\": " + rows + "}}", Feature.OrderedField);
        Launcher.Result r = Launcher.run(seed);
        if (r.error != null) {
            throw new AssertionError(r.error);
        }
        List<String> out = new ArrayList<>();
        // The launcher returns the function's output rows as Object arrays.
        for (Object[] row : (List<Object[]>) r.value) {
            out.add(row[0] + ":" + row[5] + ":" + row[6]);
        }
        return out;
    }

    @Test
    void theFinishedCostIsSharedByTheOrgsProducedQuantityWithTheRemainderOnTheLargest() throws Exception {
        String row = "\"costObjectId\": 7001, \"subMaterialId\": 3001, \"elementId\": 401, \"subElementId\": 501,"
            + " \"finishQty\": 10.0, \"finishAmount\": 100.00, \"subMatUnitPrecision\": 2";
        // 100.00 over product quantities 1:2:0 gives 33.33 to org 51. The largest share, org 52,
        // takes the rest: 100.00 - 33.33 = 66.67. Quantity 10.0 splits the same way into 3.33 and
        // 6.67, and the zero-quantity org gets 0.00.
        assertEquals(List.of("51:3.33:33.33", "52:6.67:66.67", "53:0.00:0.00"),
            run("ScaCalcFinishConvFunction", "[2]", "[\"costObjectId\", \"subMaterialId\", \"elementId\", \"subElementId\"]",
                "[{\"invOrgId\": 51, " + row + ", \"productQty\": 1.0}, {\"invOrgId\": 52, " + row
                    + ", \"productQty\": 2.0}, {\"invOrgId\": 53, " + row + ", \"productQty\": 0.0}]"));
    }

    @Test
    void aNegativeAmountLeavesItsRemainderOnTheLargestShareNotOnAZeroOne() throws Exception {
        String row = "\"entryid\": 11, \"costObjectId\": 7001, \"subMaterialId\": 3001, \"elementId\": 401,"
            + " \"finishQty\": 1.0, \"finishAmount\": -10.00";
        // -10.00 over subcurrqty 0:1:1:1 gives -3.33 to each of the three equal shares, which is
        // 0.01 short. The remainder goes onto the first of them, org 52, as -3.34, while org 51
        // with zero quantity stays 0. finishQty is not split and stays 1.0 on every row.
        assertEquals(List.of("51:1.0:0", "52:1.0:-3.34", "53:1.0:-3.33", "54:1.0:-3.33"),
            run("ActCalcKeycolRadioFunction", "[\"finishAmount\", 2, \"\"]", "[\"entryid\"]",
                "[{\"invOrgId\": 51, " + row + ", \"subcurrqty\": 0}, {\"invOrgId\": 52, " + row + ", \"subcurrqty\": 1},"
                    + " {\"invOrgId\": 53, " + row + ", \"subcurrqty\": 1}, {\"invOrgId\": 54, " + row + ", \"subcurrqty\": 1}]"));
    }
}
