package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 空值判断工具
 */
public final class CadEmptyUtils {

    private CadEmptyUtils() {
    }

    /**
     * Null, an empty string, a zero number (ids of 0 mean "none"), an empty collection, map or array
     * count as empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String)value).isEmpty();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal)value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number)value).longValue() == 0L;
        }
        if (value instanceof Collection) {
            return ((Collection<?>)value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>)value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[])value).length == 0;
        }
        return false;
    }
}
