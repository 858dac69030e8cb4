/*
 * Holds one step row of a task record in memory, laid out like the record's step entry.
 * TaskRecorder fills these rows from the stored entries after each load or save, or builds one on
 * its own when no record is loaded.
 */
package kd.macc.sca.algox.restore.common;

import java.util.Date;

/**
 * 任务记录（sca_taskrecord）的步骤分录行，可直接按分录实体保存：entryId为分录主键，id为任务记录主键
 */
public class TaskRecordEntryRow {

    private long entryId;

    /**
     * Primary key of the owning task record; syncEntryRows copies it from the header, while rows
     * built without a loaded record keep 0.
     */
    private long id;

    /**
     * One-based position: a new stored entry gets the entry count after adding, e.g. 4 when three
     * exist.
     */
    private int seq;

    /**
     * 0 when the step was added without a detail configuration.
     */
    private long detailConfig;

    private String subName;

    private String subStatus;

    private Date subStartTime;

    /**
     * Written as 0 for a new entry and set when the step leaves the running status.
     */
    private long subTime;

    /**
     * At most 255 characters when written through TaskRecorder.
     */
    private String detail;

    private String subParam;

    private String subNextEntity;

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getDetailConfig() {
        return detailConfig;
    }

    public void setDetailConfig(long detailConfig) {
        this.detailConfig = detailConfig;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }

    public String getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(String subStatus) {
        this.subStatus = subStatus;
    }

    public Date getSubStartTime() {
        return subStartTime;
    }

    /**
     * 步骤开始时间
     */
    public void setSubStartTime(Date subStartTime) {
        this.subStartTime = subStartTime;
    }

    /**
     * 步骤耗时（毫秒）
     */
    public long getSubTime() {
        return subTime;
    }

    public void setSubTime(long subTime) {
        this.subTime = subTime;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * The step's parameter text; the record keeps it in the short field and its "_tag" companion.
     */
    public String getSubParam() {
        return subParam;
    }

    /**
     * Same value as getSubParam; both read the one subParam field.
     */
    public String getSubParam_tag() {
        return subParam;
    }

    public void setSubParam(String subParam) {
        this.subParam = subParam;
    }

    public String getSubNextEntity() {
        return subNextEntity;
    }

    public void setSubNextEntity(String subNextEntity) {
        this.subNextEntity = subNextEntity;
    }
}
