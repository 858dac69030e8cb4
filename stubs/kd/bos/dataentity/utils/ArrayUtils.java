// Stand-in for the platform's kd.bos.dataentity.utils.ArrayUtils.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** Both arrays joined, as an array of the first one's component type. */
    public static Object[] addAll(Object[] a, Object[] b) {
        if (a == null) return b == null ? null : b.clone();
        if (b == null) return a.clone();
        Object[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
