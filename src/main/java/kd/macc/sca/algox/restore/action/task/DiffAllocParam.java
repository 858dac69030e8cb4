/*
 * Serializable carrier for everything one parallel difference-allocation batch needs.
 * DiffAllocTaskAction rebuilds it from JSON with fastjson, through its getters and setters. It
 * then copies most fields into a fresh DiffCalcContext. It passes level, batchNo, msgHander and
 * the converted curCalMats straight to DiffCalcAction.diffallocDeal instead. Fields missing from
 * the JSON keep the initial values set here, such as 5000, 1000 and the three flags.
 */
package kd.macc.sca.algox.restore.action.task;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

public class DiffAllocParam implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 请求参数
     */
    private DiffCalcDataArgs args;
    /**
     * 计算对象生成的差异计算成本对象单据ID
     */
    private Map<Long, Long> costobjectDiffCalcResultIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Passed unchanged as the first argument of diffallocDeal; it is not put into the context.
     */
    private int level;
    /**
     * 一个事务中的最大批量处理数据量
     */
    private int batchExecuteSize = 5000;
    /**
     * 本次计算的成本域物料
     */
    private List<String> curCalMats;
    /**
     * 当一个任务分成多个任务并行执行时，消息处理器不能用全局的，需要单独传递。
     */
    private DebugInfoMsgHandler msgHander;

    /**
     * Passed unchanged to diffallocDeal together with level; only the caller that splits the work
     * gives it meaning.
     */
    private int batchNo;
    /**
     * 本次执行要计算的差异成本对象-物料-维度xxx_xxx_xxx
     */
    private Set<String> diffMatLvlDim = null;
    /**
     * 本次执行要计算的会计核算体系+成本对象+产品类别标准
     */
    private Map<String, String> diffProAllocStdMap = null;
    /**
     * 差异产品计算分摊时，每个事务处理物料数，默认1000
     */
    private int diffAllocMatQuSize = 1000;
    /**
     * 差异调整单是否要单据一次性计算
     */
    private boolean diffCostadjBatch = false;
    /**
     * 是否处理U账期差异调整,默认不处理
     */
    private boolean diffAllocDealUAlloc = false;

    /**
     * The only flag that defaults to true, so a JSON payload that omits it still turns the
     * behaviour on in the context.
     */
    private boolean diffAllocSaveCadjId = true;

    public DiffCalcDataArgs getArgs() {
        return args;
    }

    public void setArgs(DiffCalcDataArgs args) {
        this.args = args;
    }

    public Map<Long, Long> getCostobjectDiffCalcResultIdMap() {
        return costobjectDiffCalcResultIdMap;
    }

    public void setCostobjectDiffCalcResultIdMap(Map<Long, Long> costobjectDiffCalcResultIdMap) {
        this.costobjectDiffCalcResultIdMap = costobjectDiffCalcResultIdMap;
    }

    public int getBatchExecuteSize() {
        return batchExecuteSize;
    }

    public void setBatchExecuteSize(int batchExecuteSize) {
        this.batchExecuteSize = batchExecuteSize;
    }

    public List<String> getCurCalMats() {
        return curCalMats;
    }

    public void setCurCalMats(List<String> curCalMats) {
        this.curCalMats = curCalMats;
    }

    public DebugInfoMsgHandler getMsgHander() {
        return msgHander;
    }

    public void setMsgHander(DebugInfoMsgHandler msgHander) {
        this.msgHander = msgHander;
    }

    public int getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(int batchNo) {
        this.batchNo = batchNo;
    }

    public Set<String> getDiffMatLvlDim() {
        return diffMatLvlDim;
    }

    public void setDiffMatLvlDim(Set<String> diffMatLvlDim) {
        this.diffMatLvlDim = diffMatLvlDim;
    }

    public Map<String, String> getDiffProAllocStdMap() {
        return diffProAllocStdMap;
    }

    public void setDiffProAllocStdMap(Map<String, String> diffProAllocStdMap) {
        this.diffProAllocStdMap = diffProAllocStdMap;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDiffAllocMatQuSize() {
        return diffAllocMatQuSize;
    }

    public void setDiffAllocMatQuSize(int diffAllocMatQuSize) {
        this.diffAllocMatQuSize = diffAllocMatQuSize;
    }

    public boolean isDiffCostadjBatch() {
        return diffCostadjBatch;
    }

    public void setDiffCostadjBatch(boolean diffCostadjBatch) {
        this.diffCostadjBatch = diffCostadjBatch;
    }

    public boolean isDiffAllocDealUAlloc() {
        return diffAllocDealUAlloc;
    }

    public void setDiffAllocDealUAlloc(boolean diffAllocDealUAlloc) {
        this.diffAllocDealUAlloc = diffAllocDealUAlloc;
    }

    public boolean isDiffAllocSaveCadjId() {
        return diffAllocSaveCadjId;
    }

    public void setDiffAllocSaveCadjId(boolean diffAllocSaveCadjId) {
        this.diffAllocSaveCadjId = diffAllocSaveCadjId;
    }

}
