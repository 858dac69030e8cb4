/*
 * Holds the mutable state shared by one difference-calculation run. This state covers the input
 * arguments, counters for failed and leftover checks, and cached material data and lookup maps. It
 * also carries tuning settings such as batch sizes, which have defaults. Callers fill it through
 * setters, and later steps read the same objects back through getters, which return the stored
 * references directly. Two maps are created with the object and have no setter, so they are filled
 * in place; the other collections stay null until set. setDiffMatLvlDim always stores a TreeSet,
 * and isContainsMaterialOtherDim then reads its size.
 */
package kd.macc.sca.algox.restore.common;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.sca.algox.calc.input.LevelMatCode;
import kd.macc.sca.algox.restore.DiffCalcTaskType;

public class DiffCalcContext
{
    public static final int DEFAULT_AMT_PRECISION = 23;// data access precision
    public static final int DEFAULT_AMT_SCALE = 10;// db model scale
    private DiffCalcDataArgs inputArgs;//输入参数
    /**
     * Stays null until setMatLvlList is called; the getter hands back the caller's list itself, so
     * changes made through either side are visible to both.
     */
    private List<List<MaterialCodeDto>> matLvlList = null;
    private int checkNoPassCount;//非法校验条数
    private int checkRemaindCount;//遗留校验条数
    private int totalCcCount;//总科目表数
    private int failCcCount;//失败科目表数
    /**
     * Starts true, so isCalc reports true for every context unless setCalc(false) is called
     * explicitly.
     */
    private boolean calc = true;
    /**
     * Defaults to DiffCalc, so a context whose task type is never set behaves as a plain
     * difference calculation.
     */
    private DiffCalcTaskType taskType = DiffCalcTaskType.DiffCalc;//用于区分任务类型
    // 可传入自定义差异计算方案（用于预览）
    private Long taskConfigId;//比差配置ID
    private DynamicObject taskConfig;//比差配置信息
    /**
     * Null until setCacheMaterialDs is called; the DataSet is stored and returned as the same
     * object, not rebuilt here.
     */
    private DataSet cacheMaterialDs = null;//缓存物料集合
    //差异和分摊单据和标准映射关系表<源单id,标准id>
    private Map<String, String> diffProAllocStdMap = null;
    //待差异计算结转单关联差异计算指令单关系
    private Map<Long, Long> costobjectDiffCalcResultIdMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Each inner list is one group of material strings; it is null until setNestMatGroups is
     * called.
     */
    private List<List<String>> nestMatGroups;//差异计算嵌套关系的物料
    private Set<LevelMatCode> legalCheckLvlMats = null;
    /**
     * When non-null this is always a TreeSet because of setDiffMatLvlDim, so iteration follows
     * natural String order.
     */
    private Set<String> diffMatLvlDim = null;
    //<物料id,序列辅助属性>
    private Map<Long, Set<Long>> matAuxptysMap = Maps.newHashMapWithExpectedSize(16);
    //料号与物料信息缓存
    private Map<String, MaterialCodeDto> materialCodeMap = null;
    //--------------parameter with setting (with default)------------------------
    private int batchExecuteSize = 5000;
    /**
     * Holds 40000 unless replaced; like the other size settings in this block, the setter stores
     * any int without a range check, including zero or negative values.
     */
    private int diffallocBatchSize = 40000;//差异分摊批量执行大小
    private boolean diffCheckNotAudit = true;
    private int diffCalcResultBatchSize = 10000;//差异计算结果写入批量
    private boolean isAddSpecialLevel = false;//是否增加差异行，启用多维后增加算法层标识，多维默认特殊差异分摊层次
    private boolean isDiffCheck = false;
    private int diffAllocMatQuSize = 1000;//差异分摊分组物料数
    private boolean diffCostadjBatch = false;
    private boolean diffAllocDealUAlloc = false;
    private boolean diffAllocSaveCadjId = true;

    private String scaDiffColExe;

    public String getScaDiffColExe()
    {
        return scaDiffColExe;
    }

    public void setScaDiffColExe(String scaDiffColExe)
    {
        this.scaDiffColExe = scaDiffColExe;
    }

    /**
     * 输入参数
     */
    public DiffCalcDataArgs getInputArgs()
    {
        return inputArgs;
    }

    public void setInputArgs(DiffCalcDataArgs inputArgs)
    {
        this.inputArgs = inputArgs;
    }

    public DiffCalcTaskType getTaskType()
    {
        return taskType;
    }

    public void setTaskType(DiffCalcTaskType taskType)
    {
        this.taskType = taskType;
    }

    public int getCheckNoPassCount()
    {
        return this.checkNoPassCount;
    }

    public void setCheckNoPassCount(int checkNoPassCount)
    {
        this.checkNoPassCount = checkNoPassCount;
    }

    public int getCheckRemaindCount()
    {
        return this.checkRemaindCount;
    }

    public void setCheckRemaindCount(int checkRemaindCount)
    {
        this.checkRemaindCount = checkRemaindCount;
    }

    public Long getTaskConfigId()
    {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId)
    {
        this.taskConfigId = taskConfigId;
    }

    public DynamicObject getTaskConfig()
    {
        return this.taskConfig;
    }

    public void setTaskConfig(DynamicObject taskConfig)
    {
        this.taskConfig = taskConfig;
    }

    public int getTotalCcCount()
    {
        return totalCcCount;
    }

    public void setTotalCcCount(int totalCcCount)
    {
        this.totalCcCount = totalCcCount;
    }

    public int getFailCcCount()
    {
        return failCcCount;
    }

    public void setFailCcCount(int failCcCount)
    {
        this.failCcCount = failCcCount;
    }

    public boolean isCalc()
    {
        return this.calc;
    }

    public void setCalc(boolean calc)
    {
        this.calc = calc;
    }

    public List<List<MaterialCodeDto>> getMatLvlList()
    {
        return this.matLvlList;
    }

    public void setMatLvlList(List<List<MaterialCodeDto>> matLvlList)
    {
        this.matLvlList = matLvlList;
    }

    public DataSet getCacheMaterialDs()
    {
        return this.cacheMaterialDs;
    }

    public void setCacheMaterialDs(DataSet cacheMaterialDs)
    {
        this.cacheMaterialDs = cacheMaterialDs;
    }

    /**
     * 获取差异和分摊单据和标准的映射关系
     */
    public Map<String, String> getDiffProAllocStdMap()
    {
        return this.diffProAllocStdMap;
    }

    public void setDiffProAllocStdMap(Map<String, String> diffProAllocStdMap)
    {
        this.diffProAllocStdMap = diffProAllocStdMap;
    }

    /**
     * 获取待差异计算结转单关联单元分析生成的关系
     */
    public Map<Long, Long> getCostobjectDiffCalcResultIdMap()
    {
        // No setter exists for this map, so every caller adds entries to this one instance,
        // created empty with an expected size of 16, and all readers see the same contents.
        return this.costobjectDiffCalcResultIdMap;
    }

    /**
     * 获取差异嵌套关系的物料，如果在嵌套关系中，则只计算最上层的物料
     */
    public List<List<String>> getNestMatGroups()
    {
        return nestMatGroups;
    }

    public void setNestMatGroups(List<List<String>> nestMatGroups)
    {
        this.nestMatGroups = nestMatGroups;
    }

    /**
     * 增加到差异汇总校验的层次物料，如果该层次物料对应的汇总结果有数据，则执行非法数据检查
     */
    public Set<LevelMatCode> getLegalCheckLvlMats()
    {
        return legalCheckLvlMats;
    }

    public void setLegalCheckLvlMats(Set<LevelMatCode> legalCheckLvlMats)
    {
        this.legalCheckLvlMats = legalCheckLvlMats;
    }

    // 上游成品的非空维度是否多于一个
    public boolean isContainsMaterialOtherDim()
    {
        // diffMatLvlDim must already have been set to a non-null set, because size() is called
        // without a check; two or more entries give true, while one entry or an empty set gives
        // false.
        if (diffMatLvlDim.size() > 1)
        {
            return true;
        }
        return false;
    }

    // 当还原物料在差异中存在多个不同的非空维度时，误差调整不按照维度细化
    public Set<String> getDiffMatLvlDim()
    {
        return diffMatLvlDim;
    }

    public void setDiffMatLvlDim(Set<String> diffMatLvlDim)
    {
        // Null and sets that are already TreeSets are stored as given, so they are shared with the
        // caller. Any other set is copied into a new TreeSet that sorts its Strings and no longer
        // follows later changes to the caller's set. A null element would make the TreeSet copy
        // throw NullPointerException.
        if (diffMatLvlDim == null || diffMatLvlDim instanceof TreeSet)
        {
            this.diffMatLvlDim = diffMatLvlDim;
            return;
        }
        this.diffMatLvlDim = new TreeSet<>(diffMatLvlDim);
    }

    public Map<Long, Set<Long>> getMatAuxptysMap()
    {
        // Created empty at construction and without a setter, so entries mapping a material id to
        // its set of auxiliary property ids are added in place through this reference.
        return this.matAuxptysMap;
    }

    /**
     * 获取物料缓存
     */
    public Map<String, MaterialCodeDto> getMaterialCodeMap()
    {
        return this.materialCodeMap;
    }

    public void setMaterialCodeMap(Map<String, MaterialCodeDto> materialCodeMap)
    {
        this.materialCodeMap = materialCodeMap;
    }

    public int getBatchExecuteSize()
    {
        // Returns 5000 unless setBatchExecuteSize has replaced it.
        return this.batchExecuteSize;
    }

    public void setBatchExecuteSize(int batchExecuteSize)
    {
        this.batchExecuteSize = batchExecuteSize;
    }

    public int getDiffallocBatchSize()
    {
        return this.diffallocBatchSize;
    }

    public void setDiffallocBatchSize(int diffallocBatchSize)
    {
        this.diffallocBatchSize = diffallocBatchSize;
    }

    public boolean isDiffCheckNotAudit()
    {
        return this.diffCheckNotAudit;
    }

    public void setDiffCheckNotAudit(boolean diffCheckNotAudit)
    {
        this.diffCheckNotAudit = diffCheckNotAudit;
    }

    public int getDiffCalcResultBatchSize()
    {
        // Returns 10000 unless replaced; the setter stores the value unchanged.
        return this.diffCalcResultBatchSize;
    }

    public void setDiffCalcResultBatchSize(int diffCalcResultBatchSize)
    {
        this.diffCalcResultBatchSize = diffCalcResultBatchSize;
    }

    public boolean isAddSpecialLevel()
    {
        return this.isAddSpecialLevel;
    }

    public void setAddSpecialLevel(boolean isAddSpecialLevel)
    {
        this.isAddSpecialLevel = isAddSpecialLevel;
    }

    public boolean isDiffCheck()
    {
        return this.isDiffCheck;
    }

    public void setDiffCheck(boolean isDiffCheck)
    {
        this.isDiffCheck = isDiffCheck;
    }

    public int getDiffAllocMatQuSize()
    {
        // Returns 1000 unless setDiffAllocMatQuSize has replaced it.
        return this.diffAllocMatQuSize;
    }

    public void setDiffAllocMatQuSize(int diffAllocMatQuSize)
    {
        this.diffAllocMatQuSize = diffAllocMatQuSize;
    }

    public boolean isDiffCostadjBatch()
    {
        return this.diffCostadjBatch;
    }

    public void setDiffCostadjBatch(boolean diffCostadjBatch)
    {
        this.diffCostadjBatch = diffCostadjBatch;
    }

    public boolean isDiffAllocDealUAlloc()
    {
        return this.diffAllocDealUAlloc;
    }

    public void setDiffAllocDealUAlloc(boolean diffAllocDealUAlloc)
    {
        this.diffAllocDealUAlloc = diffAllocDealUAlloc;
    }

    public boolean isDiffAllocSaveCadjId()
    {
        // Defaults to true, unlike most other flags here, which default to false;
        // diffCheckNotAudit is the other flag that defaults to true.
        return this.diffAllocSaveCadjId;
    }

    public void setDiffAllocSaveCadjId(boolean diffAllocSaveCadjId)
    {
        this.diffAllocSaveCadjId = diffAllocSaveCadjId;
    }
}
