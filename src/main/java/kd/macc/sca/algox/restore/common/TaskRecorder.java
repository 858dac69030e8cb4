/*
 * Keeps one task record in step with storage while a difference allocation runs: load binds a
 * stored record, after which header progress and status and the step entries are written through
 * to it. Every write reloads the stored record by the header id, changes it and saves it, then
 * rebuilds the in-memory step rows from the saved entries so getTaskRecord stays current. With no
 * record loaded (header id 0), header changes are dropped and new steps live only in memory. Steps
 * are found by entry id or by detail configuration, optionally narrowed to one sequence number.
 */
package kd.macc.sca.algox.restore.common;

import java.util.ArrayList;
import java.util.Date;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.constants.TaskRecordProp;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务记录器：维护一次差异分摊的任务记录（sca_taskrecord），表头进度、状态及各步骤分录。
 * 步骤可按分录主键或按任务详情配置（detailconfig）查找。
 */
public class TaskRecorder {

    private static final String ENTITY = "sca_taskrecord";

    /**
     * Detail text is a short field; longer text is cut to this length.
     */
    private static final int DETAIL_MAX_LENGTH = 255;

    /**
     * Progress left for the last step: running steps never push the bar to 100.
     */
    private static final int MAX_RUNNING_PROGRESS = 99;

    /**
     * Until a record is loaded the header is a blank one started now, which nothing saves.
     */
    private TaskRecordHeader taskRecord = newBlankHeader();

    private static TaskRecordHeader newBlankHeader() {
        TaskRecordHeader header = new TaskRecordHeader();
        header.setStartTime(new Date());
        header.getDirtyFlags().clear();
        return header;
    }

    public TaskRecordHeader getTaskRecord() {
        return taskRecord;
    }

    /**
     * 装载任务记录，之后的步骤与进度都写入该记录；记录不存在时返回null
     */
    public TaskRecordHeader load(Long taskRecordId) {
        // A null id skips the lookup; when nothing is found the previous header stays in use.
        DynamicObject record = taskRecordId == null ? null : BusinessDataServiceHelper.loadSingle(taskRecordId, ENTITY);
        if (record == null) {
            return null;
        }
        TaskRecordHeader header = new TaskRecordHeader();
        header.setId(record.getLong(TaskRecordProp.ID));
        header.setStatus(record.getString(TaskRecordProp.STATUS));
        header.setProgress(record.getInt(TaskRecordProp.PROGRESS));
        header.setTime(record.getLong(TaskRecordProp.TIME));
        header.setStartTime(record.getDate(TaskRecordProp.STARTTIME));
        header.setNextPagePara(record.getString(TaskRecordProp.NEXTPAGEPARA));
        // The setters above mark each property dirty; clearing keeps a later saveHeader from
        // rewriting values just read.
        header.getDirtyFlags().clear();
        // Must come before syncEntryRows, which stamps each row with the current header's id.
        taskRecord = header;
        syncEntryRows(record);
        return header;
    }

    /**
     * 增加进度并设置状态。进度在步骤执行中最多到99，完成时由后续处理置为100。
     */
    public void upateTaskRecord(int progress, String status) {
        // Adds to the current progress and caps it, e.g. 90 plus 15 gives 99, not 105.
        taskRecord.setProgress(Math.min(MAX_RUNNING_PROGRESS, taskRecord.getProgress() + progress));
        taskRecord.setStatus(status);
        saveHeader();
    }

    /**
     * 保存表头中修改过的字段
     */
    public void saveHeader() {
        DynamicObject record = loadRecord();
        if (record == null) {
            // Without a stored record the changes are discarded so they don't pile up.
            taskRecord.getDirtyFlags().clear();
            return;
        }
        for (String flag : taskRecord.getDirtyFlags()) {
            // Flags are matched lowercased against the property names; a flag that matches none of
            // them is ignored.
            switch (flag.toLowerCase()) {
                case TaskRecordProp.STATUS:
                    record.set(TaskRecordProp.STATUS, taskRecord.getStatus());
                    break;
                case TaskRecordProp.PROGRESS:
                    record.set(TaskRecordProp.PROGRESS, taskRecord.getProgress());
                    break;
                case TaskRecordProp.TIME:
                    record.set(TaskRecordProp.TIME, taskRecord.getTime());
                    break;
                case TaskRecordProp.NEXTPAGEPARA:
                    record.set(TaskRecordProp.NEXTPAGEPARA, taskRecord.getNextPagePara());
                    break;
                default:
                    break;
            }
        }
        taskRecord.getDirtyFlags().clear();
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * 新增步骤分录，返回分录主键
     */
    public long saveTaskRecordEntry(String subName, Long detailConfigId, String subStatus) {
        return saveTaskRecordEntryRtEntryId(subName, detailConfigId, subStatus, null).t2;
    }

    /**
     * 新增步骤分录，返回（分录序号，分录主键）
     */
    public Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String subName, Long detailConfigId, String subStatus,
        String subParam) {
        long entryId = ID.genLongId();
        DynamicObject record = loadRecord();
        if (record == null) {
            // Without a stored record only the name and status go into an in-memory row, numbered
            // after the existing rows; nothing is saved.
            TaskRecordEntryRow row = new TaskRecordEntryRow();
            row.setEntryId(entryId);
            row.setSeq(taskRecord.getEntryRows().size() + 1);
            row.setSubName(subName);
            row.setSubStatus(subStatus);
            taskRecord.getEntryRows().put(entryId, row);
            return new Tuple2<>(row.getSeq(), entryId);
        }
        DynamicObjectCollection entries = record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY);
        DynamicObject entry = entries.addNew();
        entry.set(TaskRecordProp.ID, entryId);
        // Read after addNew, so the count includes the new entry: with three entries it gets 4.
        entry.set(TaskRecordProp.SEQ, entries.size());
        entry.set(TaskRecordProp.SUBNAME, subName);
        entry.set(TaskRecordProp.DETAILCONFIG, detailConfigId == null ? 0L : detailConfigId);
        entry.set(TaskRecordProp.SUBTIME, 0L);
        // On a new entry the old status is empty, so a running status gets its start time now, and
        // any other status except not-started gets start time now and 0 ms.
        setSubStatus(entry, subStatus);
        if (subParam != null) {
            setSubParam(entry, subParam);
        }
        save(record);
        return new Tuple2<>(entries.size(), entryId);
    }

    public void upateTaskRecordDetail(Long key, String status) {
        // -1 means no sequence filter, and a null detail leaves the detail unchanged.
        upateTaskRecordDetail(key, status, -1, null);
    }

    /**
     * 更新步骤状态；detail不为空时同时写入步骤信息
     *
     * @param key 分录主键或任务详情配置
     * @param seq 大于等于0时只更新该序号的分录，否则取最后一条匹配的分录
     */
    public void upateTaskRecordDetail(Long key, String status, int seq, String detail) {
        upateTaskRecordDetail(key, status, seq, detail, null, null, false);
    }

    /**
     * 更新步骤状态、信息与参数
     *
     * @param subNextEntity 不为空时写入跳转实体
     * @param replaceParam 为true时参数替换原有参数，否则追加在原有参数之后
     */
    public void upateTaskRecordDetail(Long key, String status, int seq, String detail, String subParam,
        String subNextEntity, boolean replaceParam) {
        DynamicObject record = loadRecord();
        DynamicObject entry = findEntry(record, key, seq);
        // Returns silently when no record is loaded, the key is null or no entry matches.
        if (entry == null) {
            return;
        }
        // Status goes first; setSubStatus compares against the stored status to decide the timing.
        setSubStatus(entry, status);
        setDetail(entry, detail);
        if (StringUtils.isNotEmpty(subNextEntity)) {
            entry.set(TaskRecordProp.SUBNEXTENTITY, subNextEntity);
        }
        if (subParam != null) {
            // Appends to the text held in the _tag field: old "a=1;" plus "b=2" gives "a=1;b=2";
            // when replacing, or when there is no old value, the new text is stored alone.
            String old = entry.getString(TaskRecordProp.SBUPARAM + "_tag");
            setSubParam(entry, replaceParam || old == null ? subParam : old + subParam);
        }
        save(record);
    }

    /**
     * 更新步骤状态及参数（替换原有参数）；seq为空时按key取最后一条匹配的分录，detail为空时不修改
     */
    public void upateTaskRecordDetailPara(Long key, String status, Integer seq, String detail, String subParam) {
        // Always replaces the parameter; a null seq becomes -1.
        upateTaskRecordDetail(key, status, seq == null ? -1 : seq, detail, subParam, null, true);
    }

    /**
     * 为本任务记录的步骤补全检查详情（sca_checkreportdetail，主键同步骤分录主键）的表头：组织、账簿、期间、币别、检查项和计算日期
     */
    public void createCheckDetailHead(DiffCalcDataArgs args) {
        // Walks a copy of the rows, so changes to the map during the calls do not disturb the
        // loop.
        for (TaskRecordEntryRow row : new ArrayList<>(taskRecord.getEntryRows().values())) {
            DiffCalcHelper.isHasCheckDetail(args, row.getEntryId(), row.getSubName());
        }
    }

    private DynamicObject loadRecord() {
        // Reloads on each call, so every write starts from the stored state; id 0 means nothing is
        // loaded.
        return taskRecord.getId() == 0L ? null : BusinessDataServiceHelper.loadSingle(taskRecord.getId(), ENTITY);
    }

    private void save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[] {record});
        syncEntryRows(record);
    }

    /**
     * Matches the entry id first, else the task detail configuration; of several matches the last one wins.
     */
    private static DynamicObject findEntry(DynamicObject record, Long key, int seq) {
        if (record == null || key == null) {
            return null;
        }
        DynamicObject found = null;
        for (DynamicObject entry : record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY)) {
            // With seq 0 or more, entries of other sequence numbers are skipped before either key
            // test.
            if (seq >= 0 && entry.getInt(TaskRecordProp.SEQ) != seq) {
                continue;
            }
            // An entry-id match ends the search at once, even if an earlier entry matched by
            // configuration.
            if (key == entry.getLong(TaskRecordProp.ID)) {
                return entry;
            }
            if (key == entry.getLong(TaskRecordProp.DETAILCONFIG)) {
                // Keeps overwriting, so with two entries on configuration 7 and no seq the later
                // one is returned.
                found = entry;
            }
        }
        return found;
    }

    /**
     * A running step gets its start time; a step leaving "running" gets its elapsed milliseconds.
     */
    private static void setSubStatus(DynamicObject entry, String status) {
        Date now = TimeServiceHelper.now();
        if (TaskRecordProp.TASKENTRY_DOING.equals(status)) {
            // Sending running again keeps the first start time.
            if (!TaskRecordProp.TASKENTRY_DOING.equals(entry.getString(TaskRecordProp.SUBSTATUS))) {
                entry.set(TaskRecordProp.SUBSTARTTIME, now);
            }
        } else if (!TaskRecordProp.TASKENTRY_NOSTART.equals(status)
            && !StringUtils.equals(status, entry.getString(TaskRecordProp.SUBSTATUS))) {
            // Any other status that differs from the stored one closes the step: started at
            // 10:00:00 and finished at 10:00:05 gives 5000 ms; the not-started status and a
            // repeated status leave the times alone.
            Date subStart = entry.getDate(TaskRecordProp.SUBSTARTTIME);
            if (subStart == null) {
                // A step that never ran gets start time now, so its time is 0.
                entry.set(TaskRecordProp.SUBSTARTTIME, now);
                subStart = now;
            }
            entry.set(TaskRecordProp.SUBTIME, now.getTime() - subStart.getTime());
        }
        // Written last so the checks above see the previous status.
        entry.set(TaskRecordProp.SUBSTATUS, status);
    }

    private static void setDetail(DynamicObject entry, String detail) {
        if (detail != null) {
            // substring tolerates shorter text; longer text keeps its first 255 characters.
            entry.set(TaskRecordProp.DETAIL, StringUtils.substring(detail, 0, DETAIL_MAX_LENGTH));
        }
    }

    private static void setSubParam(DynamicObject entry, String subParam) {
        // Both fields get the same text; reads use the _tag one.
        entry.set(TaskRecordProp.SBUPARAM, subParam);
        entry.set(TaskRecordProp.SBUPARAM + "_tag", subParam);
    }

    private void syncEntryRows(DynamicObject record) {
        // Cleared first, so rows of removed entries disappear and the map mirrors the record.
        taskRecord.getEntryRows().clear();
        for (DynamicObject entry : record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY)) {
            TaskRecordEntryRow row = new TaskRecordEntryRow();
            row.setEntryId(entry.getLong(TaskRecordProp.ID));
            row.setId(taskRecord.getId());
            row.setSeq(entry.getInt(TaskRecordProp.SEQ));
            row.setDetailConfig(entry.getLong(TaskRecordProp.DETAILCONFIG));
            row.setSubName(entry.getString(TaskRecordProp.SUBNAME));
            row.setSubStatus(entry.getString(TaskRecordProp.SUBSTATUS));
            row.setSubStartTime(entry.getDate(TaskRecordProp.SUBSTARTTIME));
            row.setSubTime(entry.getLong(TaskRecordProp.SUBTIME));
            row.setDetail(entry.getString(TaskRecordProp.DETAIL));
            row.setSubParam(entry.getString(TaskRecordProp.SBUPARAM + "_tag"));
            row.setSubNextEntity(entry.getString(TaskRecordProp.SUBNEXTENTITY));
            taskRecord.getEntryRows().put(row.getEntryId(), row);
        }
    }
}
