/*
 * Runs a layered variance calculation over the material levels held in the context. doExecute
 * first creates, or in retry mode reloads, one set of task-record entries per level. It then
 * optionally runs a collection over all materials outside production issue, saves the level codes,
 * and hands over to levelCalc. levelCalc walks the levels in order, and for each one runs
 * roll-out, collection, allocation and nested-group roll-out, stopping as soon as the context
 * reports that calculation has stopped. Subclasses supply the per-batch roll-out and allocation
 * work through two abstract hooks, and allocation can split into batches that run inline or as
 * parallel tasks driven by saved parameter records.
 */
package kd.macc.sca.algox.restore.action;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.cad.common.helper.MaterialLevelCompareHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.action.task.DiffAllocParam;
import kd.macc.sca.algox.restore.action.task.DiffAllocTaskAction;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.LogUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * <p>
 * 功能描述：
 * <p>
 * 差异分摊，差异归集
 */
public abstract class DiffCalcBaseAction extends AbstractDiffCalcAction {
    public static final Log logger = LogFactory.getLog(DiffCalcBaseAction.class);

    /**
     * Message templates loaded in the constructor and formatted by getLevelStr with a one-based
     * level number; speLvlShowMsg is used only for the level at index 1, the regular template for
     * every other index.
     */
    private String lvlShowMsg = "";
    private String speLvlShowMsg = "";

    /**
     * Loads both templates through ResManager once per instance, so every task-entry label built
     * by getLevelStr within one run uses the same localized text, which the retry lookup depends
     * on when it matches saved entry names by prefix.
     */
    public DiffCalcBaseAction() {
        lvlShowMsg = ResManager.loadKDString("第%s层物料", "DiffCalcBaseAction_0", "macc-sca-algox");
        speLvlShowMsg = ResManager.loadKDString("第%s层无领料需要结转的物料", "DiffCalcBaseAction_9", "macc-sca-algox");
    }

    @Override
    protected void doExecute() {
        // A difference-check run performs no calculation in this action, so it leaves before any
        // task entry is saved.
        if (this.getContext().isDiffCheck()) {
            return;
        }
        if (!this.getContext().isCalc()) {// 除了校验外、都是计算或者重试都需要判断，是否有报错
            return;
        }
        DiffCalcDataArgs args = this.getContext().getInputArgs();
        if (args.isRetryMode() && args.getRetryLevel() == 99) {// 如果是重试、只重试结转或者分摊的情况、则此处直接退出
            return;
        }
        // Values of the material code map covering every material of the run; only the
        // non-production collection below uses them, the level steps work on per-level subsets
        // instead.
        Collection<MaterialCodeDto> allmats = this.getMaterialCodeMap().values();
        // 重试模式下不保存任务记录、需要根据taskrecordId获取已有的
        Long nonTaskEntryId = 0L;
        // The non-production collection entry is saved only in a fresh full run (not
        // specified-material, material collection on, not retry). Otherwise nonTaskEntryId stays
        // 0, and the guard at the nonProdDiffColl call includes the same conditions, so that
        // method is never reached with the 0 value.
        if (!args.isSpecifyMatCalc() && args.getDomatcoll() && !args.isRetryMode()) {
            nonTaskEntryId = this.getResultManager().getTaskRecorder().saveTaskRecordEntry(
                DiffReportItemEnum.getName(DiffReportItemEnum.NONDIFFCOLL.getValue()), 0L, "1");
        }
        // --------------------2、层级计算------------------------
        List<Long[]> levelTaskEntryIds = null;
        // In retry mode the existing task record is reloaded by the id carried in the args and its
        // entries are looked up by label, so the steps update earlier entries instead of adding
        // duplicates; a fresh run saves new entries for every level step.
        if (args.isRetryMode()) {
            DynamicObject taskRecordDyo = BusinessDataServiceHelper.loadSingle("sca_taskrecord",
                new QFilter("id", "=", args.getTaskRecordId()).toArray());
            levelTaskEntryIds = this.createLevelTaskEntryByRetryMode(args, taskRecordDyo);
        } else {
            levelTaskEntryIds = this.createLevelTaskEntry(args);
        }
        // scaDiffColExecute() adds one more gate on top of the condition used when saving the
        // entry above; when it passes, this collection over all materials runs before any level is
        // processed.
        if (!args.isSpecifyMatCalc() && args.getDomatcoll() && !args.isRetryMode() && scaDiffColExecute()) {
            this.nonProdDiffColl(args, allmats, nonTaskEntryId);
        }
        if (!args.isRetryMode()) {// 不是重试的情况才保存、重试情况数据已经存在
            // Persists the level list and nested groups against the calc report id from the input
            // args before levelCalc starts working through those same lists.
            MaterialLevelCompareHelper.saveLevelCode(this.getContext().getMatLvlList(), this.getContext().getNestMatGroups(),
                this.getContext().getInputArgs().getCalcReportId());
        }
        // levelCalc reads levelTaskEntryIds by level index, so the list must hold exactly one
        // array per entry of the context's level list, which both builders guarantee by adding at
        // index i for every i.
        this.levelCalc(args, levelTaskEntryIds);
    }

    /**
     * Rebuilds the same per-level array layout as createLevelTaskEntry without saving anything:
     * slot 0 roll-out, 1 collection, 2 allocation, 3 nested roll-out. Each slot receives the id of
     * the first task entry whose subname starts with the label, or 0 when nothing matches, and the
     * step methods later decide through CadEmptyUtils.isEmpty whether to save a fresh entry. Slots
     * 0 and 3 stay null at level 0 unless specified-material calc is on.
     */
    private List<Long[]> createLevelTaskEntryByRetryMode(DiffCalcDataArgs args, DynamicObject taskRecordDyo) {
        List<List<MaterialCodeDto>> matLvlList = this.getContext().getMatLvlList();
        List<Long[]> levelTaskEntryIds = new ArrayList<>(matLvlList.size());
        DynamicObjectCollection entryColl = taskRecordDyo.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < matLvlList.size(); i++) {
            Long[] levelTaskEntryIdArr = new Long[4];
            // 1、不需要梳理低层物料明细
            if (i == 0 && !args.getDomatcoll() && !args.isSpecifyMatCalc()) {
                // levelCalc skips level 0 entirely under the same condition, so this all-null
                // array exists only to keep list indexes aligned with the level list.
                levelTaskEntryIds.add(i, levelTaskEntryIdArr);
                continue;
            }
            String levelStr = getLevelStr(i);
            // 2、需要梳理低层物料明细
            // 结转
            if (i != 0 || args.isSpecifyMatCalc()) {// 指定物料计算选择归集分摊、也需要执行归集和分摊
                String curName = DiffReportItemEnum.getName(DiffReportItemEnum.DIFFROLLOUT.getValue());
                String curItem = levelStr + curName;
                levelTaskEntryIdArr[0] = getRetryTaskentryId(entryColl, curItem);
            }
            // 归集
            String curItem = levelStr + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFCOLL.getValue());
            // The collection and allocation slots are filled for every level that reaches this
            // point, including level 0 when material collection is on.
            long taskEntryId = getRetryTaskentryId(entryColl, curItem);
            levelTaskEntryIdArr[1] = taskEntryId;

            // 分摊
            String curAllocItem = levelStr + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFALLOC.getValue());
            long taskAllocEntryId = getRetryTaskentryId(entryColl, curAllocItem);
            levelTaskEntryIdArr[2] = taskAllocEntryId;
            if (i != 0 || args.isSpecifyMatCalc()) {
                // 嵌套组结转
                String nestCurItem =
                    levelStr + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFNESTROLLOUT.getValue());
                long nestEntryId = getRetryTaskentryId(entryColl, nestCurItem);
                levelTaskEntryIdArr[3] = nestEntryId;
            }
            levelTaskEntryIds.add(i, levelTaskEntryIdArr);
        }
        return levelTaskEntryIds;
    }

    /**
     * Linear scan over the record's entries; the first match by prefix wins, and 0L rather than
     * null is returned when no entry's subname begins with curItem.
     */
    private Long getRetryTaskentryId(DynamicObjectCollection entryColl, String curItem) {
        for (DynamicObject dynamicObject : entryColl) {
            if (dynamicObject.getString("subname").startsWith(curItem)) {
                return dynamicObject.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 创建任务记录分录
     */
    private List<Long[]> createLevelTaskEntry(DiffCalcDataArgs args) {
        List<List<MaterialCodeDto>> matLvlList = this.getContext().getMatLvlList();
        List<Long[]> levelTaskEntryIds = new ArrayList<>(matLvlList.size());
        for (int i = 0; i < matLvlList.size(); i++) {
            Long[] levelTaskEntryIdArr = new Long[4];
            // 1、不需要梳理低层物料明细
            if (i == 0 && !args.getDomatcoll() && !args.isSpecifyMatCalc()) {
                levelTaskEntryIds.add(i, levelTaskEntryIdArr);
                continue;
            }
            String levelStr = getLevelStr(i);
            // 2、需要梳理低层物料明细
            if (i != 0 || args.isSpecifyMatCalc()) {// 指定物料计算选择归集分摊、也需要执行归集和分摊
                // 结转
                String curName = DiffReportItemEnum.getName(DiffReportItemEnum.DIFFROLLOUT.getValue());
                String curItem = levelStr + curName;
                long taskEntryId =
                    getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, 0L, "1");
                levelTaskEntryIdArr[0] = taskEntryId;
            }
            // 归集
            String curItem = levelStr + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFCOLL.getValue());
            // Collection and allocation entries are saved for every level handled here, whereas
            // the roll-out slots are filled only above level 0 or in specified-material calc.
            long taskEntryId = getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, 0L, "1");
            levelTaskEntryIdArr[1] = taskEntryId;
            // 分摊
            String curAllocItem = levelStr + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFALLOC.getValue());
            long taskAllocEntryId = getResultManager().getTaskRecorder().saveTaskRecordEntry(curAllocItem, 0L, "1");
            levelTaskEntryIdArr[2] = taskAllocEntryId;
            if (i != 0 || args.isSpecifyMatCalc()) {
                // 嵌套组结转
                String nestCurItem = levelStr + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFNESTROLLOUT.getValue());
                long nestEntryId = getResultManager().getTaskRecorder().saveTaskRecordEntry(nestCurItem, 0L, "1");
                levelTaskEntryIdArr[3] = nestEntryId;
            }
            levelTaskEntryIds.add(i, levelTaskEntryIdArr);
        }
        return levelTaskEntryIds;
    }

    /**
     * Walks the levels in order, checking the context's calc flag before each level and after
     * every step, so an error recorded inside a step ends the whole run rather than just the
     * level. Per level it resolves the material keys and nested groups through DiffCalcHelper,
     * then calls diffTransOut, diffColl, diffalloc and the nested diffTransOut, each with the
     * matching task-entry slot.
     */
    private void levelCalc(DiffCalcDataArgs args, List<Long[]> levelTaskEntryIds) {
        List<List<MaterialCodeDto>> matLvlList = this.getContext().getMatLvlList();
        List<List<String>> nestMatGroups = this.getContext().getNestMatGroups();
        // 每个步骤的进度条增量
        int progess = (int)Math.floor(60d / ((matLvlList.size() + 1) * 3));
        // Grows across levels with every executed level's material ids, so the
        // unaudited-adjustment check in diffTransOut covers the current level and all earlier
        // executed ones; skipped levels contribute nothing because ids are added only after the
        // skip checks.
        Set<Long> calcMatIds = Sets.newHashSet();

        //获取总物料数量
        int totalMaterialCount = 0;
        // First pass only counts materials per level for the executed/total suffix.
        // getCurrMaterialIds is called again in the main loop with a fresh list, because the empty
        // list passed in is the one later handed to the steps as that level's nested groups.
        for (int i = 0; i < matLvlList.size(); i++) {
            List<List<String>> curNestMatGroups = new ArrayList<List<String>>();
            Set<String> curCalMatIds = DiffCalcHelper.getCurrMaterialIds(matLvlList.get(i), nestMatGroups, curNestMatGroups);
            if (!curCalMatIds.isEmpty()) {
                totalMaterialCount += curCalMatIds.size();
            }
        }
        //已执行物料数量
        int currentMaterialCount = 0;

        for (int i = 0; i < matLvlList.size(); i++) {
            if (!this.getContext().isCalc()) {//报错终止计算
                return;
            }
            Long[] levelTaskEntryIdArr = levelTaskEntryIds.get(i);
            List<List<String>> curNestMatGroups = new ArrayList<List<String>>();
            Set<String> curCalMatIds = DiffCalcHelper.getCurrMaterialIds(matLvlList.get(i), nestMatGroups, curNestMatGroups);
            if (!curCalMatIds.isEmpty()) {
                // The count is advanced before the retry and level-0 skips, so a retried level's
                // suffix still includes skipped levels; e.g. levels of 100, 50 and 30 materials
                // with retry level 3 skip indexes 0 and 1, and the third level reports 180 of 180.
                currentMaterialCount += curCalMatIds.size();
                if (args.getRetryLevel() > 0 && args.getRetryLevel() > i + 1) {// 重试层级之前的层级不执行
                    continue;
                }
                logger.info("差异分摊-第{}层，物料维度数量为{}", i + 1, curCalMatIds.size());
                logger.info("差异分摊-第{}层，嵌套组物料为{}", i + 1, curNestMatGroups.size());
                // Same level-0 condition as in both entry builders, whose array for this level
                // holds only nulls, so continuing here keeps those nulls from reaching the steps.
                if (i == 0 && !args.getDomatcoll() && !args.isSpecifyMatCalc()) {
                    continue;
                }
                // 2、需要梳理低层物料明细
                String suffix = String.format(ResManager.loadKDString("( 已执行物料【%1$s】/总物料数【%2$s】)", "DiffCalcBaseAction_8", "macc-sca-algox"), currentMaterialCount, totalMaterialCount);
                List<MaterialCodeDto> curCalMats =
                    DiffCalcHelper.getLvlMaterialList(curCalMatIds, this.getMaterialCodeMap());// 当前要计算的物料信息
                for (MaterialCodeDto matCode : curCalMats) {
                    // Ids are added before roll-out, so the audit check during this level's
                    // roll-out already includes the current level's materials.
                    calcMatIds.add(matCode.getMaterial());
                }
                String curCalMatNumbers = DiffCalcDataInputFactory.getMaterialInfo(curCalMats, this.getContext().getDiffMatLvlDim());
                // 第一层且非指定物料计算时，不执行结转
                if (i != 0 || args.isSpecifyMatCalc()) {
                    // 1、结转物料
                    this.diffTransOut(i, args, null, null, curCalMats, curNestMatGroups, calcMatIds, progess,
                        levelTaskEntryIdArr[0], suffix);
                    if (!this.getContext().isCalc()) {// 报错终止计算
                        return;
                    }
                }
                // 2、差异归集
                this.diffColl(i, args, curCalMats, curCalMatNumbers, curNestMatGroups, progess,
                    levelTaskEntryIdArr[1], suffix);
                if (!this.getContext().isCalc()) {
                    return;
                }
                // 3、差异分摊
                this.diffalloc(i, args, curCalMats, progess, levelTaskEntryIdArr[2], suffix);
                if (!this.getContext().isCalc()) {
                    return;
                }
                // 4、结转嵌套组物料
                // 第一层且非指定物料计算时，嵌套组物料不结转
                if (i != 0 || args.isSpecifyMatCalc()) {
                    // Nested-group materials get their own roll-out after allocation, passed as
                    // the pre-nest arguments with curCalMats null, which switches diffTransOut to
                    // the nested roll-out label and bypasses its batched path.
                    List<MaterialCodeDto> curNestCalMats = DiffCalcHelper.getLvlNestGroupMaterialList(curNestMatGroups,
                            this.getMaterialCodeMap());// 当前要计算的物料信息
                    if (!curNestCalMats.isEmpty()) {
                        this.diffTransOut(i, args, curNestCalMats, curNestMatGroups, null, null, null, progess,
                            levelTaskEntryIdArr[3], suffix);
                    } else {
                        // With no nested materials the slot-3 entry is still moved through status
                        // "2" and then "4" with the suffix, exactly as a run that did work would
                        // leave it.
                        this.getResultManager().getTaskRecorder().upateTaskRecordDetail(levelTaskEntryIdArr[3], "2");
                        this.getResultManager().getTaskRecorder().upateTaskRecordDetail(levelTaskEntryIdArr[3], "4", -1,
                            suffix);
                    }
                }
            }
        }
    }

    /**
     * Shared by regular and nested roll-out: with curCalMats set it processes those materials in
     * batches, with curCalMats null it handles preNestCalMats as nested groups. The entry is
     * created when the given id is empty and updated otherwise, and its id is written into args so
     * the subclass hook and isHasCheckDetail read the same entry.
     */
    private void diffTransOut(int level, DiffCalcDataArgs args, List<MaterialCodeDto> preNestCalMats,
        List<List<String>> preNestMatGroups, List<MaterialCodeDto> curCalMats,
        List<List<String>> currNestMatGroups, Set<Long> calcMatIds, int progess, Long taskEntryId, String suffix) {
        String curName = DiffReportItemEnum.getName(DiffReportItemEnum.DIFFROLLOUT.getValue());
        if (curCalMats == null) {
            curName = DiffReportItemEnum.getName(DiffReportItemEnum.DIFFNESTROLLOUT.getValue());
        }
        String curItem = getLevelStr(level) + curName;
        if (CadEmptyUtils.isEmpty(taskEntryId)) {
            Tuple2<Integer, Long> recorderTuple = this.getResultManager().getTaskRecorder()
                .saveTaskRecordEntryRtEntryId(curItem, 0L, "2", null);
            // t2 of the returned tuple is the id of the entry just saved, used from here on in
            // place of the empty argument.
            taskEntryId = recorderTuple.t2;
        } else {
            this.getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "2");
        }
        this.saveDiffCalcReport();
        DebugInfoMsgHandler msgHander = null;
        // The debug handler is built only when a debug column value is set, so diffTransOutDeal
        // can receive null for msgHander from this method.
        if (StringUtils.isNotEmpty(this.getContext().getInputArgs().getDebugColValue())) {
            msgHander = new DebugInfoMsgHandler(this.getContext().getInputArgs().getTaskRecordId(), taskEntryId);
        }
        // args is shared and mutable, so this overwrites the entry id left by the previous step;
        // every later read during this step sees the roll-out entry.
        args.setTaskEntryId(taskEntryId);
        if (!CadEmptyUtils.isEmpty(preNestCalMats)) {
            diffTransOutDeal(args, preNestCalMats, preNestMatGroups, true, msgHander, level);
            // With background parameter scaMatCollDiffDeal at its default "1", nested groups are
            // also sent to putCurrMatAllocToCalV2 after their roll-out, with an empty
            // plain-material list and the trailing flag true, while diffColl passes false in the
            // same position.
            if ("1".equals(CadBgParamUtils.getCadBgParamForString("scaMatCollDiffDeal", "1"))) {
                List<List<Map<String, Object>>> nestMatGroups =
                    DiffCalcHelper.getLvlNestGroupMapDimList(preNestMatGroups, this.getMaterialCodeMap(),
                        this.getContext().getDiffMatLvlDim(), this.getContext().getMatAuxptysMap());
                List<Map<String, Object>> nestMats = new ArrayList<>();
                CalServiceHelper.putCurrMatAllocToCalV2(args, nestMats, nestMatGroups, level == 0, null, null, null, true);
            }
        }
        if (curCalMats != null && !curCalMats.isEmpty()) {
            // Batch size comes from parameter scaDiffTransoutBSize, default 2000;
            // transoutSplitBatch keeps all rows of one material together while splitting.
            int batchSize = CadBgParamUtils.getCadParamForInt("scaDiffTransoutBSize", 2000);
            List<List<MaterialCodeDto>> mtoLists = transoutSplitBatch(curCalMats, batchSize);
            logger.info("差异分摊-差异转出-{}层物料分批：{}，每批：{}", new Object[] {level, mtoLists.size(), batchSize});
            int index = 1;
            for (List<MaterialCodeDto> mtos : mtoLists) {
                logger.info("差异分摊-差异转出-{}层当前批：{}，批个数：{}", new Object[] {level, index++, mtos.size()});
                diffTransOutDeal(args, mtos, currNestMatGroups, false, msgHander, level);
            }
        }
        DiffCalcHelper.isHasCheckDetail(args, args.getTaskEntryId(), curItem);
        // 校验差异单审核标志
        if (this.getContext().isDiffCheckNotAudit()) {
            Set<String> errorNumber = DiffCalcDataInputFactory.checkCostAdjustAudit(args, calcMatIds);
            if (!errorNumber.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("存在未审核的差异单：%s", "DiffCalcBaseAction_1", "macc-sca-algox"), errorNumber.toString()));
            }
        }
        // Marks the entry with status "4", the -1 argument and the level suffix, then adds progess
        // to the overall task progress.
        this.getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "4", -1, suffix);
        // 进度条增加
        this.updateTaskRecordProcess(progess, "2");
    }

    /**
     * Fewer materials than batchSize return as one batch holding the original list; equal or more
     * are grouped by material id so every dimension row of one material lands in the same batch. A
     * batch closes once it has reached avgBatchSize before the next group is added, so it can
     * exceed the average by one group, and order follows HashMap iteration. Example: average 3
     * with groups of 2, 2 and 1 rows gives batches of 4 and 1.
     */
    private List<List<MaterialCodeDto>> transoutSplitBatch(List<MaterialCodeDto> curCalMats, int batchSize) {
        List<List<MaterialCodeDto>> mtoLists = new ArrayList<List<MaterialCodeDto>>(10);
        if (curCalMats.size() < batchSize) {
            mtoLists.add(curCalMats);
            return mtoLists;
        }
        int avgBatchSize = getBatchAvgSize(batchSize, curCalMats.size());
        Map<Long, List<MaterialCodeDto>> materialMtoMap = new HashMap<Long, List<MaterialCodeDto>>(curCalMats.size());
        for (MaterialCodeDto dto : curCalMats) {
            // 根据物料分组
            materialMtoMap.computeIfAbsent(dto.getMaterial(), t -> {
                return new ArrayList<MaterialCodeDto>(10);
            }).add(dto);
        }
        List<MaterialCodeDto> listDtos = new ArrayList<MaterialCodeDto>(10);
        for (List<MaterialCodeDto> dtos : materialMtoMap.values()) {
            if (listDtos.size() >= avgBatchSize) {
                mtoLists.add(listDtos);
                listDtos = new ArrayList<MaterialCodeDto>(10);
            }
            listDtos.addAll(dtos);
        }
        if (!listDtos.isEmpty()) {
            mtoLists.add(listDtos);
        }
        return mtoLists;
    }

    /**
     * Called by diffTransOut after args carries the current entry id: once with isPreNest true for
     * the nested-group materials and their groups, and once per batch with isPreNest false for
     * regular materials, where matGroups is then the level's nested groups. msgHander is null
     * unless a debug column value is set.
     */
    protected abstract void diffTransOutDeal(DiffCalcDataArgs args, List<MaterialCodeDto> mats,
        List<List<String>> matGroups, boolean isPreNest, DebugInfoMsgHandler msgHander, int level);

    /**
     * Unlike diffTransOut, a debug handler is always built here. After the allocation batches
     * finish, the level's material ids go to OutsourcedCostTraceableService.doTraceCost through
     * DispatchServiceHelper together with cost account and period, before the entry is marked
     * finished.
     */
    private void diffalloc(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, int progess,
        Long taskEntryId, String suffix) {
        String curItem =
            getLevelStr(level) + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFALLOC.getValue());
        if (CadEmptyUtils.isEmpty(taskEntryId)) {
            Tuple2<Integer, Long> recorderTuple = this.getResultManager().getTaskRecorder()
                .saveTaskRecordEntryRtEntryId(curItem, 0L, "2", null);
            taskEntryId = recorderTuple.t2;
        } else {
            this.getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "2");
        }
        this.saveDiffCalcReport();
        DebugInfoMsgHandler msgHander =
            new DebugInfoMsgHandler(this.getContext().getInputArgs().getTaskRecordId(), taskEntryId);
        args.setTaskEntryId(taskEntryId);
        // Reduces the level's dimension rows to distinct material ids; batching in
        // diffallocBatchDeal counts these ids, not the rows, and the same set is passed to the
        // trace service.
        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(curCalMats);
        diffallocBatchDeal(level, args, curCalMats, msgHander, curCalMatIds);
        DiffCalcHelper.isHasCheckDetail(args, args.getTaskEntryId(), curItem);
        // 外协差异追溯
        DispatchServiceHelper.invokeBizService("fi", "cal", "OutsourcedCostTraceableService", "doTraceCost",
            new Object[] {args.getCostaccountId(), args.getPeriodId(), curCalMatIds});
        this.getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "4", -1, suffix);
        // 进度条增加
        this.updateTaskRecordProcess(progess, "2");
    }

    /**
     * Splits allocation only when the level has more distinct material ids than the context's
     * batch size, then runs batches either as parallel tasks or one after another in this thread.
     * Every batch carries all dimension rows of its materials, so one material is never allocated
     * across two batches.
     */
    private void diffallocBatchDeal(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats,
        DebugInfoMsgHandler msgHander, Set<Long> curCalMatIds) {
        int batchSize = getContext().getDiffallocBatchSize();
        // 非第一层并行时，物料数在250到批大小之间的，拆成约三批
        if (level > 0 && args.getParallel() && curCalMatIds.size() < batchSize && curCalMatIds.size() > 250) {
            // Example: 600 materials with batch size 1000 on a parallel non-first level give 600 /
            // 3 + 1 = 201, which makes the size check below true and forces a split.
            batchSize = curCalMatIds.size() / 3 + 1;
        }
        // The comparison uses distinct material ids, so a single material with many dimension rows
        // never triggers or undergoes a split on its own.
        if (curCalMatIds.size() > batchSize) {
            Map<Long, List<MaterialCodeDto>> materialDtoMap = Maps.newHashMapWithExpectedSize(1024);// 物料和物料objectDtos
            for (MaterialCodeDto dto : curCalMats) {
                materialDtoMap.computeIfAbsent(dto.getMaterial(), t -> {
                    return new ArrayList<MaterialCodeDto>(10);
                }).add(dto);
            }
            List<Long> calMatIds = new ArrayList<Long>(curCalMatIds);
            // Because of the shuffle, which materials share a batch changes from one run to the
            // next.
            Collections.shuffle(calMatIds);// 打散物料顺序
            // 分批处理，平均
            batchSize = getBatchAvgSize(batchSize, calMatIds.size());

            // Lists.partition returns consecutive views of calMatIds, each of batchSize except
            // possibly the last; getBatchList then expands each into the full dimension rows of
            // its materials.
            List<List<Long>> lists = Lists.partition(calMatIds, batchSize);// 物料分批
            logger.info("差异分摊-差异分配：层级{}，分批数{}，每批{}", new Object[] {level, lists.size(), batchSize});

            List<List<MaterialCodeDto>> batchDtoLists = getBatchList(lists, materialDtoMap);
            // 先保存参数单，然后提交任务
            boolean isAllocParallel = "1".equals(CadBgParamUtils.getCadBgParamForString("scaDiffAllocPair", "1"));
            if (isAllocParallel) {
                // Runs before the parameters are built because each DiffAllocParam is handed the
                // context's cost-object result id map, the same map createCalcResult passes to
                // generateCostobjectDiffCalcResult.
                createCalcResult(args, curCalMats, level);
                int batchIndex = 0;
                List<Long> paramIds = new ArrayList<>(10);
                List<DynamicObject> paramDyns = new ArrayList<>(10);
                for (List<MaterialCodeDto> batchDtos : batchDtoLists) {
                    List<String> matDims = new ArrayList<>(batchDtos.size());
                    for (MaterialCodeDto dto : batchDtos) {
                        matDims.add(dto.getMaterialKey());
                    }
                    batchIndex++;
                    DiffAllocParam params = new DiffAllocParam();
                    params.setArgs(args);
                    params.setBatchExecuteSize(this.getContext().getBatchExecuteSize());
                    params.setCurCalMats(matDims);
                    params.setMsgHander(msgHander);
                    params.setLevel(level);
                    params.setBatchNo(batchIndex);
                    params.setDiffMatLvlDim(this.getContext().getDiffMatLvlDim());
                    params.setDiffProAllocStdMap(this.getContext().getDiffProAllocStdMap());
                    params.setCostobjectDiffCalcResultIdMap(this.getContext().getCostobjectDiffCalcResultIdMap());
                    params.setDiffAllocMatQuSize(this.getContext().getDiffAllocMatQuSize());
                    params.setDiffCostadjBatch(this.getContext().isDiffCostadjBatch());
                    params.setDiffAllocDealUAlloc(this.getContext().isDiffAllocDealUAlloc());
                    params.setDiffAllocSaveCadjId(this.getContext().isDiffAllocSaveCadjId());
                    // genParParamDynId receives paramDyns, the list saved in a single call below,
                    // and returns the parameter id that is later passed to sendTask.
                    paramIds.add(this.genParParamDynId("diffalloc", params, paramDyns));
                }
                // The records have to exist before any task is sent, since sendTask is given only
                // the parameter id and never the DiffAllocParam object itself.
                SaveServiceHelper.save(paramDyns.toArray(new DynamicObject[0]));
                // 提交任务
                String taskName = ResManager.loadKDString("差异分摊-差异分配", "DiffCalcBaseAction_5", "macc-sca-algox");
                Set<String> taskIds = new HashSet<>(16);
                batchIndex = 0;
                for (Long paramId : paramIds) {
                    batchIndex++;
                    // Each task receives the batch count and its one-based index; the collected
                    // task ids, together with the parameter ids, go to waitTaskExecute so this
                    // method does not return before the batches end.
                    taskIds.add(sendTask(taskName, paramId, lists.size(), batchIndex,
                        DiffAllocTaskAction.class.getName()));
                }
                this.waitTaskExecute(taskName, taskIds, paramIds);
            } else {
                int i = 0;
                for (List<MaterialCodeDto> batchDtos : batchDtoLists) {
                    i++;
                    diffallocDeal(level, args, batchDtos, msgHander, i, false);
                }
            }
        } else {// 不需要拆批
            // At or below the batch size all rows go to a single diffallocDeal call as batch 1,
            // with isNestMat false as in every call made here.
            diffallocDeal(level, args, curCalMats, msgHander, 1, false);
        }
    }

    /**
     * Expands each batch of material ids into that material's dimension rows from the map; an id
     * with no entry adds nothing, leaving a smaller or empty batch.
     */
    private List<List<MaterialCodeDto>> getBatchList(List<List<Long>> lists,
        Map<Long, List<MaterialCodeDto>> materialDtoMap) {
        List<List<MaterialCodeDto>> dtoLists = new ArrayList<>(lists.size());
        for (List<Long> list : lists) {
            List<MaterialCodeDto> batchDtos = new ArrayList<>(list.size());
            for (Long matId : list) {
                List<MaterialCodeDto> matDtos = materialDtoMap.get(matId);
                if (matDtos != null) {
                    batchDtos.addAll(matDtos);
                }
            }
            dtoLists.add(batchDtos);
        }
        return dtoLists;
    }

    /**
     * Collects the cost objects referenced by the three datasets from getCurMatAllocDataId,
     * getEndPurchDiffAllocDsId and getCurPurchDiffAllocDsId for the level's materials, then
     * generates result documents for them. When materials carry other dimensions, each dataset is
     * first joined with the level's dimension dataset so only rows matching those dimensions
     * count.
     */
    private void createCalcResult(DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, int level) {
        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(curCalMats);

        DataSet dimMatDs = null;
        if (this.getContext().isContainsMaterialOtherDim()) {// 启用了物料其它维度时，需要将物料其它维度关联进查询结果
            dimMatDs = DiffCalcHelper.getDimMatDsFromLvl(curCalMats);
        }
        DataSet curMatAllocDs = DiffCalcDataInputFactory.getCurMatAllocDataId(args, curCalMatIds);
        if (this.getContext().isContainsMaterialOtherDim() && dimMatDs != null) {
            curMatAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curMatAllocDs, dimMatDs,
                this.getContext().getDiffMatLvlDim());
        }
        DataSet curPurAllocDs = DiffCalcDataInputFactory.getEndPurchDiffAllocDsId(args, curCalMatIds);
        if (this.getContext().isContainsMaterialOtherDim() && dimMatDs != null) {
            curPurAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curPurAllocDs, dimMatDs,
                this.getContext().getDiffMatLvlDim());
        }
        DataSet curVouPurAllocDs = DiffCalcDataInputFactory.getCurPurchDiffAllocDsId(args, curCalMatIds);
        if (this.getContext().isContainsMaterialOtherDim() && dimMatDs != null) {
            curVouPurAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curVouPurAllocDs, dimMatDs,
                this.getContext().getDiffMatLvlDim());
        }
        Set<Long> costobjectIds = getCostobjectIds(curMatAllocDs, curPurAllocDs, curVouPurAllocDs);
        long start = System.currentTimeMillis();
        int size = DiffCalcHelper.generateCostobjectDiffCalcResult(args,
            this.getContext().getCostobjectDiffCalcResultIdMap(), costobjectIds, null);
        logger.info("差异分摊-第{}层物料生成计算结果单数为{}，耗时为{}", new Object[] {level + 1, size, System.currentTimeMillis() - start});
    }

    /**
     * Each dataset is grouped to one row per costobject before being read; the first read seeds a
     * Set, so ids appearing in several datasets are kept only once in the result.
     */
    private Set<Long> getCostobjectIds(DataSet curMatAllocDs, DataSet curPurAllocDs, DataSet curVouPurAllocDs) {
        DataSet curMatAllocCopyDs = curMatAllocDs.groupBy(new String[] {"costobject"}).finish();
        Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(curMatAllocCopyDs, "costobject", false);
        DataSet curPurAllocCopyDs = curPurAllocDs.groupBy(new String[] {"costobject"}).finish();
        costobjectIds.addAll(ScaCalcHelper.getLongIdListFromDs(curPurAllocCopyDs, "costobject", false));
        DataSet curVouPurAllocCopyDs = curVouPurAllocDs.groupBy(new String[] {"costobject"}).finish();
        costobjectIds.addAll(ScaCalcHelper.getLongIdListFromDs(curVouPurAllocCopyDs, "costobject", false));
        return costobjectIds;
    }

    protected abstract void diffallocDeal(int level, DiffCalcDataArgs args, List<MaterialCodeDto> mats,
        DebugInfoMsgHandler msgHander, int batchNo, boolean isNestMat);

    /**
     * Collects over every material of the run in one call to putAllMatAllocToCalV2, with no
     * batching or level split. The entry is created or updated like the level steps but finished
     * without a suffix, and progress grows by a fixed 5 instead of the per-step increment.
     */
    private void nonProdDiffColl(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats, Long taskEntryId) {
        if (CadEmptyUtils.isEmpty(taskEntryId)) {
            Tuple2<Integer, Long> recorderTuple =
                this.getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(
                    DiffReportItemEnum.getName(DiffReportItemEnum.NONDIFFCOLL.getValue()), 0L, "2", null);
            taskEntryId = recorderTuple.t2;
        } else {
            this.getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "2");
        }
        this.saveDiffCalcReport();
        long time = System.currentTimeMillis();
        List<Map<String, Object>> matListMap = DiffCalcHelper.getDimMapParamFromLvl(allmats,
            this.getContext().getDiffMatLvlDim(), this.getContext().getMatAuxptysMap());
        logger.info("AllProdMaterial:{}", matListMap.size());
        // isLogAllProdMaterial defaults to 1, so unless the parameter is set otherwise each
        // material's dimension map is written to the log on its own line.
        int isLogAllProdMaterial = CadBgParamUtils.getCadParamForInt("isLogAllProdMaterial", 1);
        if (isLogAllProdMaterial == 1) {
            int index = 0;
            for (Map<String, Object> map : matListMap) {
                logger.info("prodMaterial {}:{}", index, map);
                index++;
            }
        }
        CalServiceHelper.putAllMatAllocToCalV2(args, matListMap, true);
        logger.info("非生产领料物料归集耗时：{}", System.currentTimeMillis() - time - 1);
        this.getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "4", -1, null);
        // 进度条增加
        this.updateTaskRecordProcess(5, "2");
    }

    /**
     * Index is zero-based and shown one-based: index 0 formats the regular template with 1, index
     * 1 uses speLvlShowMsg with 2, index 2 the regular template with 3. The label prefixes every
     * task-entry name, so changing it changes what the retry lookup can match.
     */
    private String getLevelStr(int level) {
        if (level == 1) {
            return String.format(speLvlShowMsg, level + 1);
        }
        return String.format(lvlShowMsg, level + 1);
    }

    /**
     * Builds an info text with start time, the nested groups and the level's material range,
     * records it on the task entry, then sends the level's plain materials and nested groups to
     * putCurrMatAllocToCalV2, adding nested-group parameters when available.
     */
    private void diffColl(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, String curCalMatNumbers,
        List<List<String>> curNestMatGroups, int progess, Long taskEntryId, String suffix) {
        String curItem =
            getLevelStr(level) + DiffReportItemEnum.getName(DiffReportItemEnum.DIFFCOLL.getValue());
        String infoMsg = String.format(ResManager.loadKDString("本层计算物料编码范围：%s", "DiffCalcBaseAction_2", "macc-sca-algox"), curCalMatNumbers);
        StringBuilder sbInfo = new StringBuilder();
        sbInfo.append(ResManager.loadKDString("开始时间：", "DiffCalcBaseAction_6", "macc-sca-algox"))
            .append(TimeUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"))
            .append("\n");
        if (!curNestMatGroups.isEmpty()) {
            List<MaterialCodeDto> nestMats = DiffCalcHelper.getLvlNestGroupMaterialList(curNestMatGroups,
                this.getMaterialCodeMap());// 当前要计算的物料信息
            Map<String, String> matDimNames =
                DiffCalcDataInputFactory.getMaterialInfoMap(nestMats, this.getContext().getDiffMatLvlDim());
            sbInfo.append(ResManager.loadKDString("嵌套组：\n", "DiffCalcBaseAction_7", "macc-sca-algox"));
            for (List<String> matGroup : curNestMatGroups) {
                int i = 0;
                sbInfo.append("[");
                for (String mat : matGroup) {
                    if (i != 0) {
                        sbInfo.append(",");
                    }
                    // Falls back to the raw material key when getMaterialInfoMap returns no
                    // display name for a nested material.
                    sbInfo.append((matDimNames.get(mat) == null) ? mat : matDimNames.get(mat));
                    i++;
                }
                sbInfo.append("]\n");
            }
        }
        sbInfo.append(infoMsg);
        infoMsg = sbInfo.toString();
        // A new entry is saved with infoMsg as its detail; an existing one is updated with status
        // "2" and the same detail, so a retry replaces the earlier range text with the current
        // one.
        if (CadEmptyUtils.isEmpty(taskEntryId)) {
            Tuple2<Integer, Long> tuple = this.getResultManager().getTaskRecorder()
                .saveTaskRecordEntryRtEntryId(curItem, 0L, "2", infoMsg);
            taskEntryId = tuple.t2;
        } else {
            this.getResultManager().getTaskRecorder().upateTaskRecordDetailPara(taskEntryId, "2", null, null,
                infoMsg);
        }
        this.saveDiffCalcReport();
        long time = System.currentTimeMillis();
        // Parameter calNestRatio defaults to 0, so ratio scaling and the two cached datasets are
        // off unless it is set to 1.
        boolean calNestRatio = CadBgParamUtils.getCadParamForInt("calNestRatio", 0) == 1;
        List<Map<String, Object>> reworkAndNestMatFactMap = null;
        String nestMatUseQtyDsCache = null;
        String nestPreDiffDsCache = null;
        // Nested parameters are built only above level 0 or in specified-material calc; otherwise
        // the three values stay null and are passed on unchanged, and they are also null when
        // getReworkAndNestMatParam returns an empty map.
        if ((level > 0 || args.isSpecifyMatCalc()) && !curNestMatGroups.isEmpty()) {
            DebugInfoMsgHandler msgHander =
                new DebugInfoMsgHandler(this.getContext().getInputArgs().getTaskRecordId(), taskEntryId);
            // 取嵌套组物料的归集参数
            Map<String, Object> map = getReworkAndNestMatParam(args, curNestMatGroups, msgHander, calNestRatio);
            reworkAndNestMatFactMap = (List<Map<String, Object>>)map.get("oldParamList");
            nestMatUseQtyDsCache = (String)map.get("nestMatUseQtyDsCache");
            nestPreDiffDsCache = (String)map.get("nestPreDiffDsCache");
            if (StringUtils.isNotEmpty(args.getDebugColValue())) {
                msgHander.dealInfoMsg("\r\nReworkAndNestMatFactMap-" + reworkAndNestMatFactMap);
                msgHander.dealInfoMsg("\r\nnestMatUseCalList-" + reworkAndNestMatFactMap);
                msgHander.dealInfoMsg("\r\nnestMatUsePreDiffList-" + reworkAndNestMatFactMap);
            }
        }
        List<MaterialCodeDto> newCalMats = curCalMats;
        // Nested materials are removed by material key, so they reach the collection only through
        // nestMatGroups and never also as plain materials.
        if (!curNestMatGroups.isEmpty()) {// 扣减嵌套物料
            newCalMats = new ArrayList<>(curCalMats.size());
            Set<String> nestMats = Sets.newHashSetWithExpectedSize(10);
            for (List<String> list : curNestMatGroups) {
                nestMats.addAll(list);
            }
            for (MaterialCodeDto dto : curCalMats) {
                if (!nestMats.contains(dto.getMaterialKey())) {
                    newCalMats.add(dto);
                }
            }
        }

        List<Map<String, Object>> matListMap = DiffCalcHelper.getDimMapParamFromLvl(newCalMats,
            this.getContext().getDiffMatLvlDim(), this.getContext().getMatAuxptysMap());
        // 嵌套组物料处理
        List<List<Map<String, Object>>> nestMatGroups = DiffCalcHelper.getLvlNestGroupMapDimList(curNestMatGroups,
            this.getMaterialCodeMap(), this.getContext().getDiffMatLvlDim(), this.getContext().getMatAuxptysMap());
        LogUtils.logInfoIdColl("matGroupDimPrint", logger, curItem, nestMatGroups);
        LogUtils.logInfoIdColl("matDimPrint", logger, curItem, matListMap);
        // Level-0 collection runs only when scaDiffColExecute() allows it, while higher levels
        // always collect; level == 0 is passed through as a flag.
        if (level != 0 || scaDiffColExecute()) {
            CalServiceHelper.putCurrMatAllocToCalV2(args, matListMap, nestMatGroups, level == 0,
                reworkAndNestMatFactMap, nestMatUseQtyDsCache, nestPreDiffDsCache, false);
        }
        logger.info(curItem + "差异归集耗时：{}", (System.currentTimeMillis() - time));
        this.getResultManager().getTaskRecorder().upateTaskRecordDetail(taskEntryId, "4", -1, suffix);
        // 进度条增加
        this.updateTaskRecordProcess(progess, "2");
    }

    /**
     * Returns up to three keys: oldParamList, the nested cost objects' fact quantities summed by
     * material and the configured allocation dimensions, plus, with calNestRatio, the two cache
     * ids from nestRatioForCal. An empty map comes back when no consumption row links two
     * materials of one group, so the caller gets null for every key.
     */
    private Map<String, Object> getReworkAndNestMatParam(DiffCalcDataArgs args,
        List<List<String>> curNestMatGroups, DebugInfoMsgHandler msgHander, boolean calNestRatio) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        List<MaterialCodeDto> nestMats =
            DiffCalcHelper.getLvlNestGroupMaterialList(curNestMatGroups, this.getMaterialCodeMap());// 当前要计算的物料信息
        Set<Long> nestMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(nestMats);

        // 嵌套组物料的领用
        DataSet curMatAllocDs = DiffCalcDataInputFactory.getCurMatAllocDataNotSub(args, nestMatIds);
        // With calNestRatio, prior-difference rows for the nested materials are appended and
        // quantities summed per organization, cost object and the product and sub-material
        // dimensions, giving one row per such combination.
        if (calNestRatio) {
            DataSet preDiffAlloc = DiffCalcDataInputFactory.getEndPurchDiffAllocDsForNest(args, nestMatIds);
            curMatAllocDs = curMatAllocDs.union(preDiffAlloc)
                .groupBy(new String[] {"manuorg", "costobject", "material", "auxpty", "configuredcode", "tracknumber",
                    "project", "lot", "submaterial", "subauxpty", "subconfiguredcode", "subtracknumber", "subproject",
                    "sublot"})
                .sum("qty").finish();

        }
        Set<Long> costobjectIds = new HashSet<>(10);
        Map<String, List<Map<String, Object>>> circleParam = Maps.newHashMapWithExpectedSize(16);
        Set<Long> materialsSet = Sets.newHashSetWithExpectedSize(16);
        List<List<String>> preNestMatDimGroups = DiffCalcHelper.getLvlNestGroupDimList(curNestMatGroups,
            this.getMaterialCodeMap(), this.getContext().getDiffMatLvlDim());// 当前要计算的物料信息
        // A row is collected only when its product dimension string and its sub-material dimension
        // string both belong to the same nested group, that is one group member consuming another.
        for (Row row : curMatAllocDs) {
            boolean isCollect = false;
            String productDim =
                DiffCalcHelper.getDimStrFromRow(row, this.getContext().getDiffMatLvlDim(), "");
            String materialDim =
                DiffCalcHelper.getDimStrFromRow(row, this.getContext().getDiffMatLvlDim(), "sub");
            for (List<String> nestMatGroup : preNestMatDimGroups) {
                if (nestMatGroup.contains(productDim) && nestMatGroup.contains(materialDim)) {
                    isCollect = true;
                    break;
                }
            }
            if (isCollect) {
                costobjectIds.add(row.getLong("costobject"));
                materialsSet.add(row.getLong("submaterial"));
                BigDecimal qty = row.getBigDecimal("qty");
                logger.info("嵌套组step1 产品：{}，材料：{}", productDim, materialDim);
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(32);
                Map<String, Object> productMap =
                    DiffCalcHelper.getDimParamFromRowForCal(row, this.getContext().getDiffMatLvlDim(), "");
                map.put("product", productMap);
                Map<String, Object> matMap =
                    DiffCalcHelper.getDimParamFromRowForCal(row, this.getContext().getDiffMatLvlDim(), "sub");
                map.put("material", matMap);
                map.put("manuorg", row.getLong("manuorg"));
                map.put("qty", qty);
                map.put("costobjectId", row.getLong("costobject"));
                logger.info("嵌套组step2  产品：{}，材料：{}，数量：{}", productDim, materialDim, qty);
                // Key joins product and material dimension strings with "$"; rows sharing a pair
                // stay separate maps in one list, each keeping its own cost object and quantity.
                String uniqueKey = productDim + "$" + materialDim;
                List<Map<String, Object>> tmplist = circleParam.computeIfAbsent(uniqueKey, p -> {
                    return Lists.newArrayList();
                });
                tmplist.add(map);
            }
        }
        // Without any linking row there are no cost objects to ratio or look up, so the empty
        // result is returned before any further query.
        if (costobjectIds.isEmpty()) {
            return result;
        }
        if (calNestRatio) {
            Map<String, Object> map =
                nestRatioForCal(args, msgHander, costobjectIds, circleParam, materialsSet);
            result.put("nestMatUseQtyDsCache", map.get("nestMatUseQtyDsCache"));
            result.put("nestPreDiffDsCache", map.get("nestPreDiffDsCache"));
        }
        // Facts of the collected cost objects are tied to cost records through sourcebillentry =
        // srcbillentryid; the fields kept are material, every non-blank dimension from the org's
        // allocation-dimension config, sourcebillentry and qty.
        DataSet factDs = DiffCalcDataInputFactory.getCostobjectFact(args, costobjectIds);
        Set<Long> sourcebillentryIds = ScaCalcHelper.getLongIdSetFromDs(factDs, "sourcebillentry", true);
        String diffAllocDims = CalServiceHelper.getDiffAllocDimConfig(args.getOrgId());
        String[] diffAllocDimArr = diffAllocDims.split(",");
        String selectField =
            CalServiceHelper.getDiffAllocDimsAlias("cal_costrecord_subentity",
                diffAllocDimArr, "");
        DataSet costrecordDs =
            DiffCalcDataInputFactory.getCalCostRecordInfoByBizEntryId(args, sourcebillentryIds, selectField);
        Set<String> pamFields = new HashSet<String>(10);
        pamFields.add("material");
        for (String dim : diffAllocDimArr) {
            if (!StringUtils.isBlank(dim)) {
                pamFields.add(dim);
            }
        }
        List<String> selectFds = new ArrayList<>(pamFields);
        selectFds.add("sourcebillentry");
        selectFds.add("qty");
        DataSet costfactDs = factDs.join(costrecordDs).on("sourcebillentry", "srcbillentryid")
            .select(selectFds.toArray(new String[0])).finish().distinct();
        // Grouping drops sourcebillentry and sums qty per material and dimension set; qty joins
        // pamFields only afterwards, so it is copied into each map but is never a group key.
        DataSet paramDs = costfactDs.groupBy(pamFields.toArray(new String[0])).sum("qty").finish();
        pamFields.add("qty");
        List<Map<String, Object>> paramList = new ArrayList<>(10);
        for (Row row : paramDs) {
            Map<String, Object> paramMap = new HashMap<>(16);
            for (String field : pamFields) {
                paramMap.put(field, row.get(field));
            }
            paramList.add(paramMap);
        }
        result.put("oldParamList", paramList);
        return result;
    }

    /**
     * Scales every collected consumption quantity by its cost object's ratio from
     * getCostobjectRatio, then builds two cached datasets: prior-period differences of the
     * collected product and material pairs scaled by the same ratio, and the scaled consumption
     * quantities per product and sub-material. Only the two cache ids are returned; the
     * circleParam maps are changed in place.
     */
    private Map<String, Object> nestRatioForCal(DiffCalcDataArgs args, DebugInfoMsgHandler msgHander,
        Set<Long> costobjectIds, Map<String, List<Map<String, Object>>> circleParam,
        Set<Long> materialsSet) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap =
            ScaCalcHelper.getMainJoinSideCalcResultInfo(args.getOrgId(), args.getCostaccountId(), args.getPeriodId(),
                args.getPrePeriodId(), costobjectIds, args.getStartDate(), args.getEndDate());// 当前的计算结果
        // Calc-result debug output runs only when the debug column is costobject; a non-numeric
        // debug value makes Long.valueOf throw, which is caught and logged only at debug level.
        if (StringUtils.isNotEmpty(args.getDebugColValue())
            && "costobject".equals(args.getDebugColName())) {
            try {
                Long costobjectId = Long.valueOf(args.getDebugColValue());
                Map<Long, CalcResultObjectInfo> detailsMap = mainJoinSideCostObjectInfoMap.get(costobjectId);
                if (detailsMap != null && msgHander != null) {
                    msgHander.dealInfoMsg("\r\ngetReworkAndNestMatParam-CalcResultObjectInfo-" + detailsMap);
                }
            } catch (Exception ex) {
                if (logger.isDebugEnabled()) {
                    logger.debug("嵌套传参,差异分摊计算-long类型转换问题，不需要关注 ->{}", ex.getMessage());
                }
            }
        }
        Map<String, String> diffProAllocStdMap =
            ProAllocStdHelper.getDiffProAllocStdMap(args.getOrgId(), args.getCostaccountId());
        Map<String, BigDecimal> equivalentMap = ScaCalcHelper.getEquivalentMap(args.getOrgId(),
            args.getCostaccountId(), null, new ArrayList<>(costobjectIds), true);// 当前的约当系数
        Map<Long, BigDecimal> costobjectRatioMap = Maps.newHashMapWithExpectedSize(16);
        // A cost object appearing in several pairs gets its ratio recomputed and stored again with
        // the same value. Example: qty 10 with ratio 0.8 becomes 8.0000000000 at scale 10 with
        // HALF_UP.
        for (Map.Entry<String, List<Map<String, Object>>> entry : circleParam.entrySet()) {
            for (Map<String, Object> map : entry.getValue()) {
                Long costobjectId = (Long)map.get("costobjectId");
                BigDecimal ratio = getCostobjectRatio(args, costobjectId,
                    mainJoinSideCostObjectInfoMap, diffProAllocStdMap, equivalentMap);
                costobjectRatioMap.put(costobjectId, ratio);
                BigDecimal qty = (BigDecimal)map.get("qty");
                logger.info("嵌套组step3  costobjectId：{}，ratio：{}，qty：{}", costobjectId, ratio, qty);
                map.put("qty", qty.multiply(ratio).setScale(10, RoundingMode.HALF_UP));
            }
        }
        // Only prior-difference rows whose product$material key was collected in
        // getReworkAndNestMatParam are kept; every other row is ignored.
        Set<String> tmpKeySet = circleParam.keySet();
        DataSet preDiffAllocDs = DiffCalcDataInputFactory.getPreDiffAllocDsForDimFormat(args, materialsSet,
            costobjectIds);
        Algo algo = Algo.create("kd.macc.sca.algox.restore.action.DiffCalcBaseAction");
        DataSetBuilder builder = algo.createDataSetBuilder(getNestMatUsePreDiffRowMeta());
        for (Row row : preDiffAllocDs) {
            String productDim =
                DiffCalcHelper.getDimStrFromRow(row, this.getContext().getDiffMatLvlDim(), "");
            String materialDim =
                DiffCalcHelper.getDimStrFromRow(row, this.getContext().getDiffMatLvlDim(), "sub");
            String uniqueKey = productDim + "$" + materialDim;
            if (tmpKeySet.contains(uniqueKey)) {
                Long manuOrg = row.getLong("manuorg");
                Map<String, Object> matMap =
                    DiffCalcHelper.getDimParamFromRowForCal(row, this.getContext().getDiffMatLvlDim(), "");
                int size = getNestMatUsePreDiffRowMeta().getFieldCount();
                Object[] values = new Object[size];
                int index = 0;
                Long costobjectId = row.getLong("costobject");
                // A cost object with no computed ratio gets zero, so its difference amounts become
                // zero instead of the row being dropped.
                BigDecimal ratio = BigDecimal.ZERO;
                if (costobjectRatioMap.get(costobjectId) != null) {
                    ratio = costobjectRatioMap.get(costobjectId);
                }
                // Values are positional and follow getNestMatUsePreDiffRowMeta: organization, the
                // row's product-side dimensions (prefix ""), cost element and sub-element, then
                // the thirteen start amounts in order into ddiff_g, h, p, k, q, r, m, s, t, c, x,
                // w and y. Missing Long dimensions become 0 and a missing lot "".
                values[index++] = manuOrg;
                values[index++] = matMap.get("material");
                values[index++] = (matMap.get("assit") == null ? 0l : matMap.get("assit"));
                values[index++] = (matMap.get("configuredcode") == null ? 0l : matMap.get("configuredcode"));
                values[index++] = (matMap.get("tracknumber") == null ? 0l : matMap.get("tracknumber"));
                values[index++] = (matMap.get("project") == null ? 0l : matMap.get("project"));
                values[index++] = (matMap.get("lot") == null ? "" : matMap.get("lot"));
                values[index++] = row.getLong("costelement");
                values[index++] = row.getLong("costsubelement");
                values[index++] = row.getBigDecimal("startorddiff").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] =
                    row.getBigDecimal("startinvoicediff").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] = row.getBigDecimal("startdiffqty").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] = row.getBigDecimal("startfeediff").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] = row.getBigDecimal("startmadediff").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] =
                    row.getBigDecimal("startunjoindiffamt").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] =
                    row.getBigDecimal("startstdcostupamt").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] = row.getBigDecimal("startmadeupamt").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] = row.getBigDecimal("startotherdiff").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] = row.getBigDecimal("startfalldiff").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] =
                    row.getBigDecimal("startreservediffx").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] =
                    row.getBigDecimal("startreservediffw").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                values[index++] =
                    row.getBigDecimal("startreservediffy").multiply(ratio).setScale(10, RoundingMode.HALF_UP);
                logger.info("嵌套组step4-1  nestMatUsePreDiffDs-value：{}", JSON.toJSONString(values));
                builder.append(RowFactory.createRow(getNestMatUsePreDiffRowMeta(), values));
            }
        }
        DataSet nestMatUsePreDiffDs = builder.build();
        // Rows are summed per organization, product dimensions and cost element pair, merging cost
        // objects; each cost object's ratio has already been applied row by row above.
        nestMatUsePreDiffDs =
            nestMatUsePreDiffDs
                .groupBy(new String[] {"storageorgunit", "material", "assit", "configuredcode",
                    "tracknumber", "project", "lot", "costelement", "costsubelement"})
                .sum("ddiff_g").sum("ddiff_h").sum("ddiff_p").sum("ddiff_k").sum("ddiff_q").sum("ddiff_r")
                .sum("ddiff_m").sum("ddiff_s").sum("ddiff_t").sum("ddiff_c").sum("ddiff_x").sum("ddiff_w")
                .sum("ddiff_y").finish();
        if (StringUtils.isNotEmpty(args.getDebugColValue())
            && "costobject".equals(args.getDebugColName())) {
            DataSetXLogUtil.logDataSet(nestMatUsePreDiffDs.copy(), "nestMatUsePreDiffDs", msgHander);
        }
        // Timeout comes from nestPreDiffDs_cacheTimeOut in seconds, default 3600; only the cache
        // id leaves this method, so the cached data has to be read before the timeout runs out.
        CacheHint cacheHint = new CacheHint();
        cacheHint.setTimeout(CadBgParamUtils.getCadParamForInt("nestPreDiffDs_cacheTimeOut", 60 * 60),
            TimeUnit.SECONDS);
        CachedDataSet cache = nestMatUsePreDiffDs.cache(cacheHint);
        String nestMatUsePreDiffDsCacheId = cache.getCacheId();
        result.put("nestPreDiffDsCache", nestMatUsePreDiffDsCacheId);
        logger.info("嵌套组step6  nestMatUsePreDiffDsCacheId {}", nestMatUsePreDiffDsCacheId);
        // 嵌套组产品与材料的领用数量
        DataSetBuilder matUseQtyBuilder = algo.createDataSetBuilder(getNestMatUseQtyRowMeta());
        for (Map.Entry<String, List<Map<String, Object>>> entry : circleParam.entrySet()) {
            for (Map<String, Object> map : entry.getValue()) {
                int size = getNestMatUseQtyRowMeta().getFieldCount();
                Object[] values = new Object[size];
                int index = 0;
                Map<String, Object> product = (Map<String, Object>)map.get("product");
                Map<String, Object> subMaterial = (Map<String, Object>)map.get("material");
                values[index++] = map.get("manuorg");
                values[index++] = product.get("material");
                values[index++] = (product.get("assit") == null ? 0l : product.get("assit"));
                values[index++] = (product.get("configuredcode") == null ? 0l : product.get("configuredcode"));
                values[index++] = (product.get("tracknumber") == null ? 0l : product.get("tracknumber"));
                values[index++] = (product.get("project") == null ? 0l : product.get("project"));
                values[index++] = (product.get("lot") == null ? "" : product.get("lot"));
                values[index++] = map.get("manuorg");
                values[index++] = subMaterial.get("material");
                values[index++] = (subMaterial.get("assit") == null ? 0l : subMaterial.get("assit"));
                values[index++] = (subMaterial.get("configuredcode") == null ? 0l : subMaterial.get("configuredcode"));
                values[index++] = (subMaterial.get("tracknumber") == null ? 0l : subMaterial.get("tracknumber"));
                values[index++] = (subMaterial.get("project") == null ? 0l : subMaterial.get("project"));
                values[index++] = (subMaterial.get("lot") == null ? "" : subMaterial.get("lot"));
                values[index++] = map.get("qty");
                logger.info("嵌套组step4-2 nestMatUseQtyDsCacheDs-value：{}", JSON.toJSONString(values));
                matUseQtyBuilder.append(RowFactory.createRow(getNestMatUseQtyRowMeta(), values));
            }
        }
        DataSet nestMatUseQtyDsCache = matUseQtyBuilder.build();
        // Summing over the fourteen in and out keys merges cost objects that share a product and
        // sub-material pair into one quantity.
        nestMatUseQtyDsCache =
            nestMatUseQtyDsCache
                .groupBy(new String[] {"instorageorgunit", "outstorageorgunit", "inmaterial", "inassit",
                    "inconfiguredcode", "intracknumber", "inproject", "inlot", "outmaterial", "outassit",
                    "outconfiguredcode", "outtracknumber", "outproject", "outlot"})
                .sum("baseqty").finish();
        if (StringUtils.isNotEmpty(args.getDebugColValue())
            && "costobject".equals(args.getDebugColName())) {
            DataSetXLogUtil.logDataSet(nestMatUseQtyDsCache.copy(), "nestMatUseQtyDsCache", msgHander);
        }
        CacheHint cacheHint2 = new CacheHint();
        // Uses its own parameter nestMatUseQtyDs_cacheTimeOut, also in seconds with default 3600,
        // independent of the prior-difference cache.
        cacheHint2.setTimeout(CadBgParamUtils.getCadParamForInt("nestMatUseQtyDs_cacheTimeOut", 60 * 60),
            TimeUnit.SECONDS);
        CachedDataSet nestMatUseQtyCache = nestMatUseQtyDsCache.cache(cacheHint2);
        String nestMatUseQtyDsCacheId = nestMatUseQtyCache.getCacheId();
        result.put("nestMatUseQtyDsCache", nestMatUseQtyDsCacheId);
        return result;
    }

    /**
     * Static and built lazily on first use, then shared by all instances; its field order fixes
     * the value positions and names used when building and grouping rows in nestRatioForCal.
     */
    private static RowMeta nestMatUsePreDiffRowMeta = null;

    private RowMeta getNestMatUsePreDiffRowMeta() {
        if (nestMatUsePreDiffRowMeta == null) {
            Field[] fields =
                {new Field("storageorgunit", DataType.LongType), new Field("material", DataType.LongType),
                    new Field("assit", DataType.LongType), new Field("configuredcode", DataType.LongType),
                    new Field("tracknumber", DataType.LongType), new Field("project", DataType.LongType),
                    new Field("lot", DataType.StringType), new Field("costelement", DataType.LongType),
                    new Field("costsubelement", DataType.LongType),
                    new Field("ddiff_g", DataType.BigDecimalType), new Field("ddiff_h", DataType.BigDecimalType),
                    new Field("ddiff_p", DataType.BigDecimalType), new Field("ddiff_k", DataType.BigDecimalType),
                    new Field("ddiff_q", DataType.BigDecimalType), new Field("ddiff_r", DataType.BigDecimalType),
                    new Field("ddiff_m", DataType.BigDecimalType), new Field("ddiff_s", DataType.BigDecimalType),
                    new Field("ddiff_t", DataType.BigDecimalType), new Field("ddiff_c", DataType.BigDecimalType),
                    new Field("ddiff_x", DataType.BigDecimalType), new Field("ddiff_w", DataType.BigDecimalType),
                    new Field("ddiff_y", DataType.BigDecimalType)};
            nestMatUsePreDiffRowMeta = new RowMeta(fields);
        }
        return nestMatUsePreDiffRowMeta;
    }

    /**
     * Same lazy static pattern; field order must match the sequence of values written for each
     * consumption row in nestRatioForCal.
     */
    private static RowMeta nestMatUseQtyRowMeta = null;

    private RowMeta getNestMatUseQtyRowMeta() {
        if (nestMatUseQtyRowMeta == null) {
            Field[] fields =
                {new Field("instorageorgunit", DataType.LongType), new Field("inmaterial", DataType.LongType),
                    new Field("inassit", DataType.LongType), new Field("inconfiguredcode", DataType.LongType),
                    new Field("intracknumber", DataType.LongType), new Field("inproject", DataType.LongType),
                    new Field("inlot", DataType.StringType), new Field("outstorageorgunit", DataType.LongType),
                    new Field("outmaterial", DataType.LongType), new Field("outassit", DataType.LongType),
                    new Field("outconfiguredcode", DataType.LongType),
                    new Field("outtracknumber", DataType.LongType), new Field("outproject", DataType.LongType),
                    new Field("outlot", DataType.StringType), new Field("baseqty", DataType.BigDecimalType)};
            nestMatUseQtyRowMeta = new RowMeta(fields);
        }
        return nestMatUseQtyRowMeta;
    }

    /**
     * Returns the share of a cost object's quantity treated as finished, at scale 10, or zero
     * whenever data is missing. The result depends on business status and on the allocation
     * standard looked up for the cost object's cost center, with main and joint product quantities
     * taken from the calc-result map.
     */
    private BigDecimal getCostobjectRatio(DiffCalcDataArgs args, Long costobjectId, Map<Long,
        Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap,
        Map<String, String> diffProAllocStdMap, Map<String, BigDecimal> equivalentMap) {
        BigDecimal result = BigDecimal.ZERO;
        Map<Long, CalcResultObjectInfo> mainCostobjectMap = mainJoinSideCostObjectInfoMap.get(costobjectId);
        if (mainCostobjectMap == null) {
            logger.info("嵌套传参 ,mainCostobjectMap error {}", costobjectId);
            return result;
        }
        CalcResultObjectInfo croi = mainCostobjectMap.get(costobjectId);// 根据成本对象取计算结果信息
        if (croi == null) {
            logger.info("嵌套传参,CalcResultObjectInfo error{}", costobjectId);
            return result;
        }
        Long costcenterId = croi.getCostCenterId();
        String allocStd = ProAllocStdHelper.getProAllocStd(diffProAllocStdMap, args.getCostaccountId(), costcenterId, 0L);
        BigDecimal multiplier = BigDecimal.ZERO;
        // 主产品、联产品均无数量则按0处理
        if (!ScaCalcHelper.isHasMainJoinFacted(mainCostobjectMap)) {
            return BigDecimal.ZERO;
        }
        // This check comes after the fact check, so a cost object with business status "B" but no
        // main or joint facts still gets zero.
        if ("B".equals(croi.getBizStatus())) {
            return BigDecimal.ONE;
        }
        // Allocation standard "0" gives one and "5" gives zero; any value other than "0", "1", "2"
        // or "5" also ends with the initial zero multiplier.
        if ("0".equals(allocStd)) {
            multiplier = BigDecimal.ONE;
        } else if ("5".equals(allocStd)) {
            multiplier = BigDecimal.ZERO;
        } else if ("2".equals(allocStd) || "1".equals(allocStd)) {
            BigDecimal equivalent = BigDecimal.ONE;
            if ("2".equals(allocStd)) {// 用约当系数
                equivalent = ScaCalcHelper.getCostobjectEquivalent(equivalentMap, args.getCostaccountId(), 0L,
                    costcenterId, costobjectId, 0L);
                // A missing equivalent coefficient returns zero immediately rather than falling
                // back to one.
                if (equivalent == null) {
                    logger.info("嵌套传参,约当系数为0，{}", costobjectId);
                    return result;
                }
            }
            // Finished divided by finished plus equivalent-weighted ending quantity: e.g. finished
            // 80, ending 40, equivalent 0.5 give 80 / (40 × 0.5 + 80) = 0.8. For standard "1" the
            // equivalent stays one, giving 80 / 120.
            BigDecimal proFinQty = ScaCalcHelper.getMainAndJoinProFinQty(mainCostobjectMap);
            BigDecimal proIntrQty = ScaCalcHelper.getMainAndJoinProEndQty(mainCostobjectMap);
            if (ScaCalcHelper.isContainsJoinProduct(mainCostobjectMap)) {// 含联产品时按权重汇总非副产品的数量
                proFinQty = BigDecimal.ZERO;
                proIntrQty = BigDecimal.ZERO;
                for (Map.Entry<Long, CalcResultObjectInfo> entry : mainCostobjectMap.entrySet()) {
                    // Entries with product type "B" are left out, and every remaining finished and
                    // ending quantity is multiplied by its weight before summing.
                    if (!"B".equals(entry.getValue().getProductType())) {
                        CalcResultObjectInfo costobjectInfo = entry.getValue();
                        proFinQty =
                            proFinQty.add(costobjectInfo.getFinishQty().multiply(costobjectInfo.getWeight()));
                        proIntrQty = proIntrQty.add(costobjectInfo.getEndQty().multiply(costobjectInfo.getWeight()));
                    }
                }
            }
            BigDecimal tmpA = proIntrQty.multiply(equivalent).add(proFinQty);
            // A zero denominator returns zero instead of reaching divide, which would otherwise
            // throw ArithmeticException.
            if (tmpA.compareTo(BigDecimal.ZERO) == 0) {
                logger.info("嵌套传参 ,期末在产品数量*约当系数+完工入库数量=0。{}", costobjectId);
                return result;
            }
            multiplier = proFinQty.divide(tmpA, 10, RoundingMode.HALF_UP);
        }
        logger.info("嵌套传参 ,成本对象{},在产分摊比例{}", costobjectId, multiplier);
        return multiplier;
    }

}
