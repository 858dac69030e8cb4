package kd.macc.sca.algox.costrec.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ActCalcFinishConvFunctionTest {

    static String row(int invOrg, int subMaterial, String qty, String amount, String productQty) {
        return "{\"invOrgId\": " + invOrg + ", \"id\": 71, \"costobject\": 7001, \"subElementId\": 501,"
            + " \"subMaterialId\": " + subMaterial + ", \"finishQty\": " + qty + ", \"finishAmount\": " + amount
            + ", \"productQty\": " + productQty + ", \"subMertialVerId\": 0, \"subMerialAuxPropId\": 0,"
            + " \"subCalckeycolId\": 0, \"elementId\": 401, \"subMatUnitPrecision\": 0}";
    }

    @Test
    void eachFinishedDetailIsSharedOverTheInboundEntriesOnItsOwn() throws Exception {
        // Two details (3001, 3002) of one calc result and sub-element, each paired with two inbound entries.
        String rows = "[" + row(51, 3001, "9.0", "90.00", "1.0") + "," + row(52, 3001, "9.0", "90.00", "2.0") + ","
            + row(51, 3002, "3.0", "10.00", "1.0") + "," + row(52, 3002, "3.0", "10.00", "2.0") + "]";
        assertEquals(List.of("51:3:30.00", "52:6.0:60.00", "51:1:3.33", "52:2.0:6.67"),
            ScaCalcFinishConvFunctionTest.run("ActCalcFinishConvFunction", "[\"id\", \"costobject\", \"subElementId\"]",
                rows));
    }
}
