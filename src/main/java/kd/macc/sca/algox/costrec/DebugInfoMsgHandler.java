/*
 * Logs every message and, when a task record id is set, appends it to one entry of the stored
 * sca_taskrecord and saves the whole record. Each call reloads the record before appending, so
 * messages pile up in storage rather than in this object, and any number of handler instances can
 * write to the same entry.
 */
package kd.macc.sca.algox.costrec;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.IInfoMsgHandler;

/**
 * Writes debug messages of a calculation step into the step's entry of the task record (sca_taskrecord):
 * each message is appended to the entry's subparam_tag, capped at 2,000,000 characters.
 * The entry is the one whose id is entryKey, or else the one whose seq is entryKey.
 */
public class DebugInfoMsgHandler implements IInfoMsgHandler, Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(DebugInfoMsgHandler.class);

    /**
     * The cut keeps the first MAX_LENGTH characters, so the newest text is lost once the cap is
     * reached: 1,999,990 stored characters plus a 20-character message keep only the first 10 new
     * ones.
     */
    private static final int MAX_LENGTH = 2000000;

    private Long taskRecordId;

    /**
     * Compared with both an entry's id and its seq (see findEntry); a primitive, so it defaults to
     * 0.
     */
    private long entryKey;

    /**
     * Leaves taskRecordId null, so dealInfoMsg only logs until setTaskRecordId is called.
     */
    public DebugInfoMsgHandler() {
    }

    public DebugInfoMsgHandler(Long taskRecordId, long entryKey) {
        this.taskRecordId = taskRecordId;
        this.entryKey = entryKey;
    }

    @Override
    public void dealInfoMsg(String msg) {
        // Runs before the guard below, so messages that are never stored still reach the log.
        logger.info("task {} entry {}: {}", taskRecordId, entryKey, msg);
        if (taskRecordId == null || taskRecordId == 0L || StringUtils.isEmpty(msg)) {
            return;
        }
        // Locking on the class object serialises load, append and save across all instances in
        // this JVM; without it, two callers could load the same old text and the later save would
        // drop the other's message.
        synchronized (DebugInfoMsgHandler.class) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
            // A record that cannot be loaded, or has no matching entry, silently drops the
            // message.
            if (record == null) {
                return;
            }
            DynamicObject entry = findEntry(record.getDynamicObjectCollection("entryentity"));
            if (entry == null) {
                return;
            }
            String old = entry.getString("subparam_tag");
            String text = old == null ? msg : old + msg;
            entry.set("subparam_tag", StringUtils.substring(text, 0, MAX_LENGTH));
            // Saves the whole record as just loaded, including its other entries.
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }

    /**
     * Prefers an id match over a seq match: with entryKey 3 and no entry whose id is 3, the entry
     * with seq 3 is used; null when neither matches.
     */
    private DynamicObject findEntry(DynamicObjectCollection entries) {
        for (DynamicObject entry : entries) {
            if (entry.getLong("id") == entryKey) {
                return entry;
            }
        }
        for (DynamicObject entry : entries) {
            if (entry.getInt("seq") == entryKey) {
                return entry;
            }
        }
        return null;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public long getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(long entryKey) {
        this.entryKey = entryKey;
    }
}
