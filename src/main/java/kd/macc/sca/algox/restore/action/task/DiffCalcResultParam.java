/*
 * Serializable holder for one parallel batch of calc-result generation: the request args, this
 * batch's cost object ids, materials and message handler, plus the map of cost object to generated
 * result id.
 */
package kd.macc.sca.algox.restore.action.task;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

/**
 * Carries one parallel batch of the calc-result generation to DiffCalcResultTaskAction as JSON, the same way
 * DiffAllocParam carries an allocation slice.
 */
public class DiffCalcResultParam implements Serializable {

    /**
     * Fixed version id for Java serialization of this class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 请求参数
     */
    private DiffCalcDataArgs args;
    /**
     * 一个事务中的最大批量处理数据量
     */
    private int batchExecuteSize = 5000;
    /**
     * 本批次的成本对象
     */
    private List<Long> costobjectIds;
    /**
     * 当一个任务分成多个任务并行执行时，消息处理器不能用全局的，需要单独传递。
     */
    private DebugInfoMsgHandler msgHander;
    /**
     * 本次计算的物料
     */
    private Set<Long> curCalMatIds;
    /**
     * 计算对象生成的差异计算成本对象单据ID
     */
    private Map<Long, Long> costobjectDiffCalcResultIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Position of this batch among the parallel batches; defaults to 0 until set.
     */
    private int batchIndex;

    public DiffCalcDataArgs getArgs() {
        return args;
    }

    public void setArgs(DiffCalcDataArgs args) {
        this.args = args;
    }

    /**
     * Defaults to 5000 when never set.
     */
    public int getBatchExecuteSize() {
        return batchExecuteSize;
    }

    public void setBatchExecuteSize(int batchExecuteSize) {
        this.batchExecuteSize = batchExecuteSize;
    }

    public List<Long> getCostobjectIds() {
        return costobjectIds;
    }

    public void setCostobjectIds(List<Long> costobjectIds) {
        this.costobjectIds = costobjectIds;
    }

    /**
     * Each parallel batch carries its own handler instead of a shared one.
     */
    public DebugInfoMsgHandler getMsgHander() {
        return msgHander;
    }

    public void setMsgHander(DebugInfoMsgHandler msgHander) {
        this.msgHander = msgHander;
    }

    public Set<Long> getCurCalMatIds() {
        return curCalMatIds;
    }

    public void setCurCalMatIds(Set<Long> curCalMatIds) {
        this.curCalMatIds = curCalMatIds;
    }

    /**
     * Returns the held map itself, so entries added by a caller, as
     * generateCostobjectDiffCalcResult does, are visible through this param. It starts as an empty
     * map, not null.
     */
    public Map<Long, Long> getCostobjectDiffCalcResultIdMap() {
        return costobjectDiffCalcResultIdMap;
    }

    public void setCostobjectDiffCalcResultIdMap(Map<Long, Long> costobjectDiffCalcResultIdMap) {
        // Replaces the map instance; callers holding the old map will not see later additions.
        this.costobjectDiffCalcResultIdMap = costobjectDiffCalcResultIdMap;
    }

    public int getBatchIndex() {
        return batchIndex;
    }

    public void setBatchIndex(int batchIndex) {
        this.batchIndex = batchIndex;
    }
}
