package kd.macc.sca.algox.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.TaskRecordProp;

/**
 * The task record (sca_taskrecord) of a cost reduction run: its progress and status, one entry per step
 * (detailconfig, name, status, start time, duration, message, debug text), and the parameters of the result page.
 * Progress is reported in steps and added up (at most 100); the run's end (status 3 or 4) stamps its duration.
 */
public final class FactCostReductTaskHelper {

    private static final String ENTITY = "sca_taskrecord";

    /** The entity of the legality check results a failed check entry links to. */
    private static final String CHECK_RESULT_ENTITY = "sca_restorecheckresult";

    private static final int DETAIL_LENGTH = 255;

    private static final int TAG_LENGTH = 2000000;

    private FactCostReductTaskHelper() {
    }

    /**
     * Marks the step in progress (else the first not started, else the last; a new one when there is none)
     * failed with the error's message, and the task failed.
     */
    public static void writeErroToTaskRecordEntry(Long taskRecordId, Exception e) {
        DynamicObject record = load(taskRecordId);
        if (record == null) {
            return;
        }
        DynamicObjectCollection entries = record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY);
        DynamicObject doing = null;
        for (DynamicObject entry : entries) {
            if (TaskRecordProp.TASKENTRY_DOING.equals(entry.getString(TaskRecordProp.SUBSTATUS))) {
                doing = entry;
                break;
            }
            if (doing == null && TaskRecordProp.TASKENTRY_NOSTART.equals(entry.getString(TaskRecordProp.SUBSTATUS))) {
                doing = entry;
            }
        }
        if (doing == null) {
            if (!entries.isEmpty()) {
                doing = entries.get(entries.size() - 1);
            } else {
                doing = entries.addNew();
                doing.set(TaskRecordProp.SEQ, 1);
                doing.set(TaskRecordProp.SUBNAME, ResManager.loadKDString("计算失败", "FactCostReductTaskHelper_0", "macc-sca-algox"));
                doing.set(TaskRecordProp.SUBSTARTTIME, new Date());
            }
        }
        String message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        if (message == null) {
            message = e.getClass().getName();
        }
        doing.set(TaskRecordProp.SUBSTATUS, TaskRecordProp.TASKENTRY_FAIL);
        doing.set(TaskRecordProp.SUBTIME, seconds(doing.getDate(TaskRecordProp.SUBSTARTTIME)));
        doing.set(TaskRecordProp.DETAIL, StringUtils.substring(message, 0, DETAIL_LENGTH));
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        appendTag(doing, trace.toString());
        record.set(TaskRecordProp.STATUS, TaskRecordProp.TASKENTRY_FAIL);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * Adds progress to the task (at most 100) and sets its status; status 3 or 4 ends the task.
     */
    public static void upateTaskRecord(Long taskRecordId, int progress, String status) {
        upateTaskRecord(taskRecordId, progress, status, true);
    }

    /**
     * Sets the task's status and its progress: added to the progress so far when accumulate is true,
     * else replacing it.
     */
    public static void upateTaskRecord(Long taskRecordId, int progress, String status, boolean accumulate) {
        DynamicObject record = load(taskRecordId);
        if (record == null) {
            return;
        }
        int value = accumulate ? record.getInt(TaskRecordProp.PROGRESS) + progress : progress;
        boolean end = TaskRecordProp.TASKENTRY_FAIL.equals(status) || TaskRecordProp.TASKENTRY_SUCCESS.equals(status);
        record.set(TaskRecordProp.PROGRESS, end ? 100 : Math.min(value, 100));
        record.set(TaskRecordProp.STATUS, status);
        if (end) {
            record.set(TaskRecordProp.TIME, seconds(record.getDate(TaskRecordProp.STARTTIME)));
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * Appends a step entry (started now) and returns its seq; subParam is the step's longer text.
     */
    public static int saveTaskRecordEntry(Long taskRecordId, Long detailConfigId, String subName, String subStatus,
            String subParam) {
        DynamicObject record = load(taskRecordId);
        if (record == null) {
            return 0;
        }
        DynamicObjectCollection entries = record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY);
        int seq = 0;
        for (DynamicObject entry : entries) {
            seq = Math.max(seq, entry.getInt(TaskRecordProp.SEQ));
        }
        seq++;
        DynamicObject entry = entries.addNew();
        entry.set(TaskRecordProp.SEQ, seq);
        entry.set(TaskRecordProp.DETAILCONFIG, detailConfigId);
        entry.set(TaskRecordProp.SUBNAME, subName);
        entry.set(TaskRecordProp.SUBSTATUS, subStatus);
        entry.set(TaskRecordProp.SUBSTARTTIME, new Date());
        entry.set(TaskRecordProp.SUBTIME, 0L);
        entry.set("subparam_tag", StringUtils.substring(subParam, 0, TAG_LENGTH));
        SaveServiceHelper.save(new DynamicObject[] {record});
        return seq;
    }

    /**
     * Sets the status of the step entry (seq, detailconfig) and stamps its duration.
     */
    public static void upateTaskRecordEntry(Long taskRecordId, Long detailConfigId, int seq, String status) {
        upateTaskRecordEntry(taskRecordId, detailConfigId, seq, status, null);
    }

    /**
     * As upateTaskRecordEntry, and appends the tip (when there is one) to the entry's text.
     */
    public static void upateTaskRecordEntry(Long taskRecordId, Long detailConfigId, int seq, String status, String tip) {
        DynamicObject record = load(taskRecordId);
        DynamicObject entry = findEntry(record, detailConfigId, seq);
        if (entry == null) {
            return;
        }
        setEntryStatus(entry, status);
        if (StringUtils.isNotEmpty(tip)) {
            appendTag(entry, tip);
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * Sets the status and message of the step entry; a check result id (not 0) links the entry to the
     * check results.
     */
    public static void upateTaskRecordEntryWithMsg(Long taskRecordId, Long detailConfigId, int seq, String msg,
            Long checkResultId, String status) {
        DynamicObject record = load(taskRecordId);
        DynamicObject entry = findEntry(record, detailConfigId, seq);
        if (entry == null) {
            return;
        }
        setEntryStatus(entry, status);
        entry.set(TaskRecordProp.DETAIL, StringUtils.substring(msg, 0, DETAIL_LENGTH));
        if (checkResultId != null && checkResultId != 0L) {
            entry.set(TaskRecordProp.SBUPARAM, String.valueOf(checkResultId));
            entry.set(TaskRecordProp.SUBNEXTENTITY, CHECK_RESULT_ENTITY);
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * The task record as saved.
     */
    public static DynamicObject getLastTaskRecord(Long taskRecordId) {
        return load(taskRecordId);
    }

    /**
     * "productsize": the number of products that have cost reduction results (sca_costrecovry) of the
     * calc report.
     */
    public static Map<String, Integer> getSucByCalcReportId(Long calcReportId) {
        Set<Long> products = new HashSet<>();
        if (calcReportId != null && calcReportId != 0L) {
            DataSet ds = QueryServiceHelper.queryDataSet(FactCostReductTaskHelper.class.getName(), "sca_costrecovry",
                "material", new QFilter[] {new QFilter("calcreport", "=", calcReportId)}, null);
            try {
                for (Row row : ds) {
                    products.add(row.getLong("material"));
                }
            } finally {
                ds.close();
            }
        }
        Map<String, Integer> result = new HashMap<>(2);
        result.put("productsize", products.size());
        return result;
    }

    /**
     * Sets the parameters of the result page.
     */
    public static void updateNextPagePara(Long taskRecordId, String json) {
        DynamicObject record = load(taskRecordId);
        if (record == null) {
            return;
        }
        record.set(TaskRecordProp.NEXTPAGEPARA, json);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    private static DynamicObject load(Long taskRecordId) {
        if (taskRecordId == null || taskRecordId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY);
    }

    private static DynamicObject findEntry(DynamicObject record, Long detailConfigId, int seq) {
        if (record == null) {
            return null;
        }
        for (DynamicObject entry : record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY)) {
            if (entry.getInt(TaskRecordProp.SEQ) == seq
                && (detailConfigId == null || detailConfigId == entry.getLong(TaskRecordProp.DETAILCONFIG))) {
                return entry;
            }
        }
        return null;
    }

    private static void setEntryStatus(DynamicObject entry, String status) {
        entry.set(TaskRecordProp.SUBSTATUS, status);
        entry.set(TaskRecordProp.SUBTIME, seconds(entry.getDate(TaskRecordProp.SUBSTARTTIME)));
    }

    private static void appendTag(DynamicObject entry, String text) {
        String old = entry.getString("subparam_tag");
        entry.set("subparam_tag", StringUtils.substring(old == null ? text : old + text, 0, TAG_LENGTH));
    }

    /** Whole seconds since the start, at least 1 (0 without a start). */
    private static long seconds(Date start) {
        if (start == null) {
            return 0L;
        }
        return Math.max(1L, (System.currentTimeMillis() - start.getTime()) / 1000);
    }
}
