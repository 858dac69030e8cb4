// Stand-in for the sibling module's kd.macc.cad.common.helper.PeriodHelper: period dates from bd_period.
package kd.macc.cad.common.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class PeriodHelper {
    private PeriodHelper() {
    }

    /**
     * {begindate at 00:00:00, enddate at 23:59:59} of the period, or null when the period (or one of
     * its dates) is missing.
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        if (periodId == null) {
            return null;
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (period == null || period.getDate("begindate") == null || period.getDate("enddate") == null) {
            return null;
        }
        return new Date[] {dayTime(period.getDate("begindate"), 0, 0, 0), dayTime(period.getDate("enddate"), 23, 59, 59)};
    }

    private static Date dayTime(Date date, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
