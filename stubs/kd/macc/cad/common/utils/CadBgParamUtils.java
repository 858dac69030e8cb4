// Stand-in for the sibling module's kd.macc.cad.common.utils.CadBgParamUtils: background parameters read
// from the store on every call. Cost parameters are key/value rows of cad_bgparam, supply chain
// parameters key/value rows of im_invdbparam. A key that is unset (or, for numbers, not a number)
// gives the caller's default.
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CadBgParamUtils {
    private static final String CAD_PARAM_ENTITY = "cad_bgparam";
    private static final String SCM_PARAM_ENTITY = "im_invdbparam";

    private CadBgParamUtils() {
    }

    public static String getCadBgParamForString(String key, String defaultValue) {
        String value = getValue(CAD_PARAM_ENTITY, key);
        return value == null ? defaultValue : value;
    }

    public static int getCadParamForInt(String key, int defaultValue) {
        String value = getValue(CAD_PARAM_ENTITY, key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String getScmParamForString(String key, String defaultValue) {
        String value = getValue(SCM_PARAM_ENTITY, key);
        return value == null ? defaultValue : value;
    }

    /** The value of the key, or null when the key has no row or an empty value. */
    private static String getValue(String entity, String key) {
        DynamicObject param = QueryServiceHelper.queryOne(entity, "value", new QFilter("key", "=", key).toArray());
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        return value == null || value.trim().isEmpty() ? null : value;
    }
}
