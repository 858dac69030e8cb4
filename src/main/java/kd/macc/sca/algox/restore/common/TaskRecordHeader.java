/*
 * Holds a task record's header values and its step rows in memory, and records which header
 * properties were changed. TaskRecorder.saveHeader writes only those properties and then clears
 * the set.
 */
package kd.macc.sca.algox.restore.common;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 任务记录（sca_taskrecord）表头及其步骤分录。修改过的表头字段记为脏字段，由任务记录器保存。
 */
public class TaskRecordHeader {

    /**
     * 0 means no stored record is behind this header; TaskRecorder then skips all loading and
     * saving.
     */
    private long id;

    private String status;

    /**
     * TaskRecorder keeps it at most 99 while steps run.
     */
    private int progress;

    private Long time;

    /**
     * Not tracked as dirty, so saveHeader never writes it.
     */
    private Date startTime;

    private String nextPagePara;

    /**
     * Insertion order keeps the rows in the order they were added or read from the stored entries.
     */
    private final Map<Long, TaskRecordEntryRow> entryRows = new LinkedHashMap<>(16);

    /**
     * A set, so repeated changes to one property give one flag.
     */
    private final Set<String> dirtyFlags = new LinkedHashSet<>(8);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
        setDirtyFlag("Status");
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        setDirtyFlag("Progress");
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
        setDirtyFlag("Time");
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getNextPagePara() {
        return nextPagePara;
    }

    public void setNextPagePara(String nextPagePara) {
        this.nextPagePara = nextPagePara;
        setDirtyFlag("NextPagePara");
    }

    /**
     * 步骤分录，按分录主键
     */
    public Map<Long, TaskRecordEntryRow> getEntryRows() {
        return entryRows;
    }

    /**
     * Marks a header property (by its bean name, e.g. "Status") as changed, to be written by the next save.
     */
    public void setDirtyFlag(String propName) {
        dirtyFlags.add(propName);
    }

    public Set<String> getDirtyFlags() {
        return dirtyFlags;
    }
}
