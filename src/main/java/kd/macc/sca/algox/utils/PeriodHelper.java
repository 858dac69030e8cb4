/*
 * Looks up accounting periods in bd_period and steps from one period to the previous or next. A
 * period is ranked as year*100 + period number and compared with the other periods of the same
 * period type. Those periods are queried already sorted, so the first one that ranks past the
 * current period is its nearest neighbour. The lookups by id give 0 or null when the id or a
 * period is missing, rather than throwing.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间（bd_period）工具
 */
public final class PeriodHelper {

    private PeriodHelper() {
    }

    /**
     * 上一期间：同一期间类型中年度*100+期间号小于本期的最近一期。
     *
     * @param periodId 期间ID（Long，或由JSON得到的Integer）
     * @return 上期ID；本期或上期不存在时为0
     */
    public static Long getPrePeriodId(Object periodId) {
        if (CadEmptyUtils.isEmpty(periodId)) {
            return 0L;
        }
        // Going through toString lets a Long or an Integer from JSON be used alike; a non-numeric
        // value throws NumberFormatException.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(periodId.toString()),
            "bd_period");
        if (period == null) {
            return 0L;
        }
        int periodNum = getPeriodNum(period);
        // Newest first, so the first period ranking below the current one is the previous one.
        // Period 1 of year 5 ranks 501, and period 12 of year 4 (412) is returned ahead of any
        // older period, even across a gap in numbers.
        for (DynamicObject pre : getPeriodsOfType(period, "periodyear desc,periodnumber desc")) {
            if (getPeriodNum(pre) < periodNum) {
                return pre.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 期间（含begindate、enddate），不存在时为null
     */
    public static DynamicObject getPeriod(Long periodId) {
        return periodId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
    }

    /**
     * 下一期间：同一期间类型中年度*100+期间号大于本期的最近一期。
     *
     * @return 下期；本期或下期不存在时为null
     */
    public static DynamicObject getNextPeriod(long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (period == null) {
            return null;
        }
        int periodNum = getPeriodNum(period);
        // Oldest first, so the first period ranking above the current one is the next one.
        for (DynamicObject next : getPeriodsOfType(period, "periodyear asc,periodnumber asc")) {
            if (getPeriodNum(next) > periodNum) {
                return next;
            }
        }
        return null;
    }

    /**
     * 下一期间ID；本期或下期不存在时为0
     */
    public static Long getNextPeriodId(Long periodId) {
        // getNextPeriod takes a primitive long, so this check has to come before the call, where a
        // null id would fail when unboxed.
        if (CadEmptyUtils.isEmpty(periodId)) {
            return 0L;
        }
        DynamicObject next = getNextPeriod(periodId);
        return next == null ? 0L : next.getLong("id");
    }

    /**
     * 期间的开始时间（开始日期0点）与结束时间（结束日期23:59:59）
     *
     * @return [开始时间, 结束时间]；期间不存在时为null
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        // Fully qualified because the delegate in the common cad helpers has the same simple name
        // as this class.
        return kd.macc.cad.common.helper.PeriodHelper.getPeriodStartAndEndTime(periodId);
    }

    /**
     * 期间的开始日期和结束日期，键为begindate和enddate
     */
    public static Map<String, Date> getPeriodBeginDateAndEndDate(DynamicObject period) {
        Map<String, Date> dateMap = new HashMap<>(2);
        dateMap.put("begindate", period.getDate("begindate"));
        dateMap.put("enddate", period.getDate("enddate"));
        return dateMap;
    }

    /**
     * 与该期间同一期间类型（无期间类型时为全部）的期间，按给定顺序
     */
    private static DynamicObjectCollection getPeriodsOfType(DynamicObject period, String orderBy) {
        long periodType = period.getLong("periodtype.id");
        // A period without a type (id 0) gets no filter, so periods of every type are ranked
        // together.
        QFilter[] filters = periodType == 0L ? null : new QFilter("periodtype", "=", periodType).toArray();
        return QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber", filters, orderBy);
    }

    private static int getPeriodNum(DynamicObject period) {
        // The year is weighted by 100, so ranks sort by year first and then by period number, as
        // long as period numbers stay below 100.
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }
}
