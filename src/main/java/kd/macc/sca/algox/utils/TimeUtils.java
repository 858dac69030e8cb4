package kd.macc.sca.algox.utils;

import java.util.Date;

/**
 * 时间工具
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Whole seconds from start to end; a missing start counts as no time elapsed.
     */
    public static Long getSecond(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        return (end.getTime() - start.getTime()) / 1000L;
    }
}
