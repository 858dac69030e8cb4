/*
 * Exercises the nested-material check in three ways: a seeded scenario where two materials contain
 * each other, an edited material list with no cycle, and a direct call on RestoreNestMatCheck with
 * a hand-built context. Materials arrive in the LegalCheckLvlMats parameter, and the check follows
 * parentId links and builds paths joined by @. The direct test shows the check also empties the
 * set it is given, so a caller cannot reuse that collection afterwards.
 */
package kd.macc.sca.algox.restore.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import launch.Launcher;

class RestoreNestMatCheckTest {

    @Test
    void twoMaterialsThatContainEachOtherFailWithTheNestDetail() throws Exception {
        SingleCalcCheckContext result =
            (SingleCalcCheckContext) Launcher.run(Launcher.seed("example/seeds/restorenestmatcheck.json")).value;
        assertFalse(result.isPass());
        assertEquals("物料存在嵌套关系，请检查。", result.getCheckResult());
        // Each material in the loop yields its own path that starts and ends on itself, so a loop
        // of two materials gives two details.
        assertEquals(List.of("物料嵌套路径：HALF-A@HALF-B@HALF-A", "物料嵌套路径：HALF-B@HALF-A@HALF-B"),
            ColleAuditCheckTest.details(result));
    }

    @Test
    void aCleanTreePassesEvenWhenOneIdIsPartOfAnother() throws Exception {
        JSONObject seed = Launcher.seed("example/seeds/restorenestmatcheck.json");
        // The ids form the chain 5, 1001, 100, 7. Here 100 is a prefix of 1001, and the pass shows
        // that such overlap alone is not read as nesting.
        seed.getJSONObject("run").getJSONObject("context").getJSONObject("params").put("LegalCheckLvlMats",
            JSONArray.parseArray("[{\"materialId\": 1001, \"parentId\": 5, \"materialNumber\": \"A\"},"
                + "{\"materialId\": 100, \"parentId\": 1001, \"materialNumber\": \"B\"},"
                + "{\"materialId\": 7, \"parentId\": 100, \"materialNumber\": \"C\"}]"));
        SingleCalcCheckContext result = (SingleCalcCheckContext) Launcher.run(seed).value;
        assertTrue(result.isPass());
        assertTrue(result.getCheckDetailResult().isEmpty());
    }

    @Test
    void theCheckEmptiesTheMaterialsItWasGiven() {
        CalcMaterial parent = new CalcMaterial();
        parent.setMaterialId(1L);
        parent.setParentId(9L);
        CalcMaterial child = new CalcMaterial();
        child.setMaterialId(2L);
        child.setParentId(1L);
        // The LinkedHashSet keeps the parent ahead of the child. The check removes entries from
        // this very set, so it has to be mutable.
        Set<CalcMaterial> mats = new LinkedHashSet<>(List.of(parent, child));
        CalcCheckContext context = new CalcCheckContext();
        context.getParams().put("LegalCheckLvlMats", mats);
        assertTrue(new RestoreNestMatCheck().check(context).isPass());
        assertTrue(mats.isEmpty());
        // The child's path starts with the parent id, giving 1@2. The parent's own parentId 9 is
        // not in the set and does not appear in the path.
        assertEquals("1@2", child.getPath());
    }
}
