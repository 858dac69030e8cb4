// Stand-in for the sibling module's kd.macc.cad.common.utils.TimeUtils: elapsed time and date text.
package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtils {
    private TimeUtils() {
    }

    /** Whole seconds from start to end. */
    public static Long getSecondTime(Date start, Date end) {
        return (end.getTime() - start.getTime()) / 1000L;
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
