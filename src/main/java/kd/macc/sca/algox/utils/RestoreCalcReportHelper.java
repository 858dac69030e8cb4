/*
 * Keeps the status and times of a calc report and of its step entries current. saveDiffCalcReport
 * must run first on a thread: it stores the report id in a thread-local that every step method
 * reads, and a null or 0 id clears it. Each step method reloads the report, finds the entry whose
 * item equals the step id, changes that entry and saves the whole report. Without a current report
 * or a matching entry, a step method does nothing.
 */
package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.TaskRecordProp;

/**
 * 差异分摊计算报告（sca_calcreport）：表头记录计算状态，分录按计算步骤（CalcReportEntryEnum.id）记录各步骤的状态和起止时间。
 * 步骤方法作用于当前线程最近保存的计算报告。
 */
public final class RestoreCalcReportHelper {

    private static final String ENTITY = "sca_calcreport";

    private static final String ENTRY = "entryentity";

    /**
     * Per thread, so calculations on other threads each keep their own report; a later
     * saveDiffCalcReport on the same thread replaces or removes the value.
     */
    private static final ThreadLocal<Long> CURRENT_REPORT = new ThreadLocal<>();

    private RestoreCalcReportHelper() {
    }

    /**
     * 当前计算报告中该步骤开始执行
     */
    public static void changeEntryStatusById(Long itemId) {
        DynamicObject report = loadCurrentReport();
        DynamicObject entry = findEntry(report, itemId);
        if (entry == null) {
            return;
        }
        entry.set("status", TaskRecordProp.TASKENTRY_DOING);
        entry.set("starttime", TimeServiceHelper.now());
        // Clears the end time of an earlier run of the step, so a restarted step shows no stale
        // end.
        entry.set("endtime", null);
        SaveServiceHelper.save(new DynamicObject[] {report});
    }

    /**
     * 设置当前计算报告中该步骤的状态，如"4"成功、"7"提醒；执行中以外的状态记录结束时间
     */
    public static void changeEntryStatusById(Long itemId, String status) {
        DynamicObject report = loadCurrentReport();
        DynamicObject entry = findEntry(report, itemId);
        if (entry == null) {
            return;
        }
        entry.set("status", status);
        // DOING keeps the existing end time; every other status stamps now.
        if (!TaskRecordProp.TASKENTRY_DOING.equals(status)) {
            entry.set("endtime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(new DynamicObject[] {report});
    }

    /**
     * 结束当前计算报告中该步骤的执行状态：执行中的步骤置为成功并记录结束时间，其余状态不变
     */
    public static void clearReportEntryById(Long itemId) {
        DynamicObject report = loadCurrentReport();
        DynamicObject entry = findEntry(report, itemId);
        // Only a step still DOING is closed, so a step already given another status, e.g. by the
        // two-argument changeEntryStatusById, keeps it.
        if (entry == null || !TaskRecordProp.TASKENTRY_DOING.equals(entry.getString("status"))) {
            return;
        }
        entry.set("status", TaskRecordProp.TASKENTRY_SUCCESS);
        entry.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {report});
    }

    /**
     * 把任务记录的状态、耗时写入计算报告，并将该报告作为当前线程的计算报告
     */
    public static void saveDiffCalcReport(Long calcReportId, DynamicObject taskRecord) {
        saveDiffCalcReport(calcReportId, taskRecord, null);
    }

    /**
     * 同saveDiffCalcReport，期间不为空时一并写入
     */
    public static void saveDiffCalcReport(Long calcReportId, DynamicObject taskRecord, Long periodId) {
        if (calcReportId == null || calcReportId == 0L) {
            CURRENT_REPORT.remove();
            return;
        }
        // The id becomes current before loading, so step methods target it even when the report
        // cannot be loaded here.
        CURRENT_REPORT.set(calcReportId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle(calcReportId, ENTITY);
        if (report == null) {
            return;
        }
        if (taskRecord != null) {
            String status = taskRecord.getString(TaskRecordProp.STATUS);
            report.set("type", status);
            report.set("taskrecord", taskRecord.getLong(TaskRecordProp.ID));
            report.set("time", taskRecord.getLong(TaskRecordProp.TIME));
            // The end time is set only for a status that is neither not started nor doing; a null
            // status sets none.
            if (status != null && !TaskRecordProp.TASKENTRY_NOSTART.equals(status)
                && !TaskRecordProp.TASKENTRY_DOING.equals(status)) {
                report.set("endtime", TimeServiceHelper.now());
            }
        }
        if (periodId != null && periodId != 0L) {
            report.set("period", periodId);
        }
        SaveServiceHelper.save(new DynamicObject[] {report});
    }

    private static DynamicObject loadCurrentReport() {
        Long reportId = CURRENT_REPORT.get();
        return reportId == null ? null : BusinessDataServiceHelper.loadSingle(reportId, ENTITY);
    }

    private static DynamicObject findEntry(DynamicObject report, Long itemId) {
        if (report == null || itemId == null) {
            return null;
        }
        for (DynamicObject entry : report.getDynamicObjectCollection(ENTRY)) {
            // itemId is unboxed here and compared with the entry's long item.
            if (itemId == entry.getLong("item")) {
                return entry;
            }
        }
        return null;
    }
}
