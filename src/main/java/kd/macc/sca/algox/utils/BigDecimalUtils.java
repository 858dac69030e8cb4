/*
 * Turns a null BigDecimal into zero, so amounts read from rows can be summed without null checks.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

/**
 * BigDecimal工具
 */
public final class BigDecimalUtils {

    private BigDecimalUtils() {
    }

    /**
     * 空值取0
     */
    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
