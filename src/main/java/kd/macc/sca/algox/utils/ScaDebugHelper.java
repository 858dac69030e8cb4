package kd.macc.sca.algox.utils;

import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * The debug keyword of a calculation form: a background parameter keyed by the form number, with the text
 * "column=value" (for example "materialId=1001") naming the rows whose way through the calculation is logged.
 */
public final class ScaDebugHelper {

    private ScaDebugHelper() {
    }

    /**
     * The debug keyword set for the form, or null when none is set.
     */
    public static String getDebugKeyword(String formNumber) {
        return CadBgParamUtils.getCadBgParamForString(formNumber, null);
    }
}
