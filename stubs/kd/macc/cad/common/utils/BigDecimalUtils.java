// Stand-in for the sibling module's kd.macc.cad.common.utils.BigDecimalUtils: rounding-difference fix-up
// of amounts spread over rows.
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class BigDecimalUtils {
    private BigDecimalUtils() {
    }

    /**
     * Makes the amounts of the rows add up to total (at the given scale) by putting the difference on
     * the row with the highest seq. For example rows 3.33, 3.33, 3.33 with total 10.00 end as 3.33,
     * 3.33, 3.34.
     */
    public static void dealDiff(DynamicObjectCollection rows, String seqField, String amtField, BigDecimal total,
        Integer scale) {
        if (rows == null || rows.isEmpty() || total == null) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        DynamicObject last = null;
        for (DynamicObject row : rows) {
            sum = sum.add(row.getBigDecimal(amtField));
            if (last == null || row.getInt(seqField) >= last.getInt(seqField)) {
                last = row;
            }
        }
        BigDecimal diff = total.subtract(sum);
        if (diff.signum() != 0) {
            BigDecimal amt = last.getBigDecimal(amtField).add(diff);
            last.set(amtField, scale == null ? amt : amt.setScale(scale, RoundingMode.HALF_UP));
        }
    }
}
