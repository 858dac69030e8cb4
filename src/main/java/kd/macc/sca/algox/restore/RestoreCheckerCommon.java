package kd.macc.sca.algox.restore;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.sca.algox.calc.input.CalcMaterial;

/**
 * Detail lines shared by the restore checks.
 */
public final class RestoreCheckerCommon {

    private RestoreCheckerCommon() {
    }

    /**
     * Adds one detail line per nesting loop found by the nested-material check, naming the loop by its
     * material numbers; a loop reached again by the same path is written once.
     */
    public static void dealNestMaterial(CalcCheckContext context, SingleCalcCheckContext singleContext,
            List<CalcMaterial> nestMats) {
        if (nestMats == null || nestMats.isEmpty()) {
            return;
        }
        Set<String> paths = new LinkedHashSet<>();
        for (CalcMaterial nestMat : nestMats) {
            if (!paths.add(nestMat.getPath())) {
                continue;
            }
            CalcCheckDetailResultInfo detail = new CalcCheckDetailResultInfo();
            detail.setCostCenter(0L);
            detail.setCheckDetailResult(String.format(
                ResManager.loadKDString("物料嵌套路径：%s", "RestoreCheckerCommon_0", "macc-sca-algox"),
                nestMat.getNumberPath()));
            singleContext.getCheckDetailResult().add(detail);
        }
    }
}
