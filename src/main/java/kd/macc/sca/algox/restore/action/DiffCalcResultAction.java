/*
 * Builds the difference calculation result records for one cost allocation run and saves them.
 * doExecute returns early for a check-only or non-calculation run. Otherwise calResult records a
 * task entry and calls calResultBatchDeal, which works out the cost object range and flags results
 * that have unallocated differences. calResultBatchDeal then either sends parallel tasks or calls
 * calResultDeal batch by batch. calResultDeal builds one AlgoX job per batch: it loads seven
 * inputs, merges and sums them by dimension, computes each cost object, and saves through a
 * grouped reduce. The context's cost-object-to-result-id map is shared by every step.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.action.task.DiffCalcResultParam;
import kd.macc.sca.algox.restore.action.task.DiffCalcResultTaskAction;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.function.DiffCalcResultCalcFunction;
import kd.macc.sca.algox.restore.function.DiffCalcResultCompDealFunction;
import kd.macc.sca.algox.restore.function.DiffCalcResultKeycolDealFunction;
import kd.macc.sca.algox.restore.function.DiffCalcResultSaveFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutTransDiffTypeFunction;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * 计算分摊-差异:生成计算结果单
 */
public class DiffCalcResultAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(DiffCalcResultAction.class);

    /**
     * Runs only when the context asks for a calculation and not just a difference check; otherwise
     * it returns before the report entry status or task record is touched.
     */
    @Override
    protected void doExecute() {
        if (getContext().isDiffCheck()) { //只做核查的时候，跳过
            return;
        }
        if (!getContext().isCalc()) {
            return;
        }

        // Marks the handle-result report entry before any work starts; calResult clears this same
        // entry once batching and the balance recalculation have finished.
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.handleResult.id);

        DiffCalcDataArgs args = getContext().getInputArgs();

        // Every material in the material code map is passed on, so each batch resolves the same
        // material id set for loading base units.
        Collection<MaterialCodeDto> allmats = getMaterialCodeMap().values();
        calResult(args, allmats);

    }

    /**
     * Registers a task record entry with status "2" and keeps the returned pair: t2 is the entry
     * id given to args and the debug handler, and t1 is the value passed to the closing update
     * with status "4".
     */
    private void calResult(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats) {
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.DEALCALCRESULT.getValue());
        Tuple2<Integer, Long> recorderTuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem, DiffReportItemEnum.DEALCALCRESULT.getValue(), "2", null);
        DebugInfoMsgHandler msgHander = null;
        // A debug handler exists only when a debug column value is set; otherwise null is passed
        // down to every logDataSetX call.
        if(StringUtils.isNotEmpty(getContext().getInputArgs().getDebugColValue())) {
            msgHander = new DebugInfoMsgHandler(getContext().getInputArgs().getTaskRecordId(),recorderTuple.t2);
        }
        // Set on args before batching so local batches and parallel task parameters both carry the
        // task entry id.
        args.setTaskEntryId(recorderTuple.t2);
        calResultBatchDeal(args, allmats,msgHander);
        // The balance recalculation runs only after calResultBatchDeal returns, and it uses the
        // dimension material ids of the whole material code map.
        Set<Long> allmatIds = DiffCalcHelper.getDimMatIdMapFromLvl(getMaterialCodeMap().values());
        CalServiceHelper.recalCalcBalance(args, allmatIds);

        //更新分摊报告单中的计算结果处理
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.handleResult.id);
        getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.DEALCALCRESULT.getValue(), "4", recorderTuple.t1, null);
        //处理结果完成后更新进度
        updateTaskRecordProcess(8, "2");
    }

    /**
     * Splits the cost object range into batches and runs calResultDeal on each, either in this
     * thread or as separate tasks. Every batch shares the same material ids, debug handler and
     * context result-id map.
     */
    protected void calResultBatchDeal(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats,DebugInfoMsgHandler msgHander) {
        // 先处理未存在计算结果单的成本对象，然后批量处理
        Set<Long> costobjectRangeIds = null;
        // Without a material scope, the range starts as every cost object found in the calc result
        // data. Difference results are generated into the context map for those cost objects, and
        // then the map's keys are added so cost objects that already have a result are included.
        // With a material scope, only a copy of the map's keys is used, so adding to the range
        // leaves the map unchanged.
        if (!args.isSpecifyMatCalc()) {
            // 处理未有计算结果单的成本对象
            DataSet calcResultCostObjectDs = DiffCalcDataInputFactory.getCalcResultCostobjectDs(args);
            costobjectRangeIds = ScaCalcHelper.getLongIdSetFromDs(calcResultCostObjectDs, "costobject", false);
            DiffCalcHelper.generateCostobjectDiffCalcResult(args,getContext().getCostobjectDiffCalcResultIdMap(), costobjectRangeIds, null);
            costobjectRangeIds.addAll(getContext().getCostobjectDiffCalcResultIdMap().keySet());
        } else {
            costobjectRangeIds = new HashSet<>(getContext().getCostobjectDiffCalcResultIdMap().keySet());
        }

        // Runs before any batch, so only cost objects that already have a result id in the context
        // map can be flagged.
        updateUnAllocDiffToCalcresult(args.getUnAllocDiffCostobjectIds());

        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(allmats);
        int batchSize = getContext().getDiffCalcResultBatchSize();

        // Batching starts only when the range exceeds the configured size; getBatchAvgSize then
        // recomputes the size from the total. The ids are shuffled so each partition gets a random
        // mix, and Lists.partition leaves any remainder in the last partition: for example, 250
        // ids with size 100 give batches of 100, 100 and 50.
        if (costobjectRangeIds.size() > batchSize) {
            batchSize = getBatchAvgSize(batchSize, costobjectRangeIds.size());
            List<Long> costobjectIds = new ArrayList<>(costobjectRangeIds);
            Collections.shuffle(costobjectIds);
            List<List<Long>> splitLists = Lists.partition(costobjectIds, batchSize);
            logger.info("差异分摊生成计算结果单开始，共{}个成本对象数量，每批{}个，共{}批,", costobjectRangeIds.size(), batchSize, splitLists.size());
            // Parallel tasks are used only when args allow parallel work and no material scope is
            // set; a material-scoped run always processes its batches in this thread.
            if (args.getParallel() && !args.isSpecifyMatCalc()) {
                int batchIndex = 0;
                // genParParamDynId is given each batch's parameters and paramDyns, and returns an
                // id for paramIds; all parameter objects are saved in one call before any task is
                // sent.
                List<Long> paramIds = new ArrayList<>(10);
                List<DynamicObject> paramDyns = new ArrayList<>(10);
                for (List<Long> list : splitLists) {
                    //分批并行处理
                    ++batchIndex;
                    DiffCalcResultParam params = new DiffCalcResultParam();
                    params.setArgs(args);
                    params.setBatchExecuteSize(getContext().getBatchExecuteSize());
                    params.setCostobjectIds(list);
                    params.setMsgHander(msgHander);
                    params.setCurCalMatIds(curCalMatIds);
                    params.setCostobjectDiffCalcResultIdMap(getContext().getCostobjectDiffCalcResultIdMap());
                    params.setBatchIndex(batchIndex);
                    paramIds.add(genParParamDynId("diffcalcresult", params, paramDyns));
                }
                SaveServiceHelper.save(paramDyns.toArray(new DynamicObject[0]));
                String taskName = ResManager.loadKDString("差异分摊-生成计算结果单", "DiffCalcResultAction_9", "macc-sca-algox");
                Set<String> taskIds = new HashSet<>(16);
                // The index restarts at 0 so each task's index matches the one stored in its
                // parameters, because both loops walk the batches in the same order.
                batchIndex = 0;
                for (Long paramId : paramIds) {
                    ++batchIndex;
                    taskIds.add(sendTask(taskName, paramId, splitLists.size(), batchIndex, DiffCalcResultTaskAction.class.getName()));
                }
                // Both task ids and parameter ids are handed over, so this step returns only
                // through waitTaskExecute after the tasks are sent.
                waitTaskExecute(taskName, taskIds, paramIds);
            } else {
                //分批执行逻辑
                int batchIndex = 0;
                for (List<Long> list : splitLists) {
                    ++batchIndex;
                    // Each partition is copied because Lists.partition returns views backed by the
                    // shuffled list.
                    this.calResultDeal(args, curCalMatIds, new ArrayList<>(list), msgHander,batchIndex);
                }
            }
        } else {
            // A range no larger than the batch size runs as a single batch with index 1, even when
            // the range is empty.
            this.calResultDeal(args, curCalMatIds, costobjectRangeIds,msgHander,1);
        }
    }

    /**
     * 标记存在未分摊差异的计算结果单
     *
     */
    @SuppressWarnings("resource")
    private void updateUnAllocDiffToCalcresult(Set<Long> costobjectIds) {
        // Cost object ids with no entry in the context map are skipped, so only results that
        // already exist get the unallocated-difference flag.
        Map<Long, Long> diffCalcResultIds = getContext().getCostobjectDiffCalcResultIdMap();
        List<Long> calcResultIds = Lists.newArrayListWithExpectedSize(costobjectIds.size());
        for (Long id : costobjectIds) {
            Long resultId = diffCalcResultIds.get(id);
            if (resultId != null) {
                calcResultIds.add(resultId);
            }
        }
        logger.info("更新未分摊差异标识的计算结果单数量：{}", calcResultIds.size());

        if (!calcResultIds.isEmpty()) {
            // Updates run in chunks of the batch execute size so each IN list stays bounded. Each
            // statement runs inside a sharding hint on the current period and org, and
            // try-with-resources closes the hint after every chunk.
            List<List<Long>> splitLists = Lists.partition(calcResultIds, getContext().getBatchExecuteSize());
            for (List<Long> spids : splitLists) {
                String sql = String.format("update t_sca_diffcalcresult set fisunallocdiff = '1' where fid in (%s)",
                        getUpdateInSql(spids));
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_diffcalcresult",
                        new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId()),
                        new HintCondition("forgid", "=", getContext().getInputArgs().getOrgId()))) {
                    executeBatch(sql);
                }
            }
        }
    }

    /**
     * Builds the IN list by prefixing every id with a comma and dropping the first character: for
     * example, [5, 9] gives ",5,9" and then "5,9". A null or empty list yields "0".
     */
    private String getUpdateInSql(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (Long costcenter : ids) {
            sb.append(",").append(costcenter);
        }
        return sb.substring(1);
    }

    /**
     * Builds and commits one AlgoX job for a batch of cost objects. The job merges this period's
     * standard cost differences, unabsorbed differences, lower-level differences and the prior
     * period's result rows by dimension, adds summary rows and base units, and computes each cost
     * object. Rows are then saved per batchgroupId through DiffCalcResultSaveFunction, and the
     * rest of the job's output is discarded.
     */
    public void calResultDeal(DiffCalcDataArgs args, Set<Long> allmatIds, Collection<Long> costobjectRangeIds,
        DebugInfoMsgHandler msgHander,int batchIndex) {
        long start = System.currentTimeMillis();
        OrmInput calcResultCompDs = DiffCalcDataInputFactory.getCalcResultCompDs(args, "1", costobjectRangeIds);
        OrmInput calcResultKeycolCompDs = DiffCalcDataInputFactory.getCalcResultCompKeycolDs(args, "1", costobjectRangeIds);
        OrmInput calcResultSumDs = DiffCalcDataInputFactory.getCalcResultSumDs(args, costobjectRangeIds);
        OrmInput calcResultUnabsoubDs = DiffCalcDataInputFactory.getCalcResultUnabsoubDs(args, costobjectRangeIds);
        OrmInput preDiffCalcResultCompDs = DiffCalcDataInputFactory.getPreDiffCalcResultCompDs(args, costobjectRangeIds);
        OrmInput diffCalcResultSubDs = DiffCalcDataInputFactory.getDiffCalcResultSubDs(args, costobjectRangeIds);
        OrmInput materialBUnitDs = DiffCalcDataInputFactory.getMaterialDs(allmatIds);
        logger.info("差异分摊-计算结果生成-第{}层准备数据耗时：{}", batchIndex,
            (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        // Every DataSetX below comes from this one session, so all the inputs, joins and the save
        // run as a single job that ends with commit.
        JobSession session = AlgoX.createSession("DiffCalcAction-calcResult");
        DataSetX calcResultCompDsX = session.fromInput(calcResultCompDs);
        DataSetX calcResultKeycolCompDsX = session.fromInput(calcResultKeycolCompDs);
        DataSetX diffCalcResultSubDsX = session.fromInput(diffCalcResultSubDs);
        DataSetX calcResultUnabsoubDsX = session.fromInput(calcResultUnabsoubDs);
        DataSetX preDiffCalcResultCompDsX = session.fromInput(preDiffCalcResultCompDs);
        DataSetX calcResultSumDsX = session.fromInput(calcResultSumDs);
        DataSetX materialBUnitDsX = session.fromInput(materialBUnitDs);
        // 1 处理综合相关的
        calcResultCompDsX = logDataSetX(calcResultCompDsX,
            ResManager.loadKDString("计算结果单-标准成本差异:",
                "DiffCalcResultAction_0", "macc-sca-algox"),msgHander);
        calcResultSumDsX = logDataSetX(calcResultSumDsX,
            ResManager.loadKDString("计算结果单-汇总行数据:",
                "DiffCalcResultAction_1", "macc-sca-algox"),msgHander);
        calcResultUnabsoubDsX = logDataSetX(calcResultUnabsoubDsX,
            ResManager.loadKDString("计算结果单-未吸收差异数据:",
                "DiffCalcResultAction_2", "macc-sca-algox"),msgHander);
        preDiffCalcResultCompDsX = logDataSetX(preDiffCalcResultCompDsX,
            ResManager.loadKDString("上一期的差异结果单数据（获取累计数据，和上期期末）:",
                "DiffCalcResultAction_3", "macc-sca-algox"),msgHander);
        diffCalcResultSubDsX = logDataSetX(diffCalcResultSubDsX,
            ResManager.loadKDString("本期差异结果单的下阶差异:","DiffCalcResultAction_4", "macc-sca-algox"),msgHander);
        // The row mapping is applied before the dimensional grouping, so
        // DiffCalcResultCompDealFunction receives already mapped rows.
        calcResultCompDsX = calcResultCompDsX.map(new DiffTransOutTransDiffTypeFunction());

        // 下阶差异按维度汇总求和
        diffCalcResultSubDsX = DataSetXHelper.groupBySum(diffCalcResultSubDsX,new String[] {"costobject", "relacostobject", "material", "auxpty", "mversion", "keycol", "keycolid", "element", "subelement"},
            DiffCalcHelper.stringArrUnion(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"start"),DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"curr"),
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"comp"),DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"end")));
        diffCalcResultSubDsX = logDataSetX(diffCalcResultSubDsX,
            ResManager.loadKDString("下阶差异按默认子要素求和:","DiffCalcResultAction_5", "macc-sca-algox"),msgHander);
        // The nine start, comp and end difference columns are added before the grouping; the
        // select that follows keeps them in the result set.
        calcResultCompDsX = DataSetXHelper.addBigDecimalFields(calcResultCompDsX,
            new String[] {"startdiffqty", "startmadediff", "startmadeupamt", "compdiffqty", "compmadediff", "compmadeupamt", "enddiffqty", "endmadediff", "endmadeupamt"});

        // 按维度分组处理综合差异
        calcResultCompDsX = calcResultCompDsX
            .groupBy("costobject", "relacostobject", "element", "subelement", "material", "mversion", "auxpty","keycol", "keycolid")
            .reduceGroup(new DiffCalcResultCompDealFunction());
        calcResultCompDsX = logDataSetX(calcResultCompDsX,
            ResManager.loadKDString("处理计算结果单的综合差异数据:","DiffCalcResultAction_6", "macc-sca-algox"),msgHander);
        DataSetX resultDsX = calcResultCompDsX.select("costobject", "relacostobject", "element", "subelement", "material", "mversion", "auxpty",
            "keycol", "keycolid", "startqty", "startamt", "currqty", "curramt", "compqty", "compamt", "endqty", "endamt",
            "totalqty", "totalamt", "startdiffqty", "startmadediff", "startmadeupamt",
            "compdiffqty", "compmadediff", "compmadeupamt", "enddiffqty", "endmadediff", "endmadeupamt");
        // The four unjoined-difference columns are added so the result set has them when the
        // unabsorbed rows are merged in.
        resultDsX = DataSetXHelper.addBigDecimalFields(resultDsX,
            new String[] {"endunjoindiffamt", "compunjoindiffamt", "currunjoindiffamt", "startunjoindiffamt"});

        // Unabsorbed rows keep their material only when elementType equals "005"; all others get
        // material 0, so after the later group sum they fall into one row per remaining dimension
        // with material 0.
        calcResultUnabsoubDsX = calcResultUnabsoubDsX.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                String elementType = row.getString(sourceRowMeta.getFieldIndex("elementType"));
                // 非"005"类型的要素不保留物料
                if (!"005".equals(elementType)) {
                    row.set(sourceRowMeta.getFieldIndex("material"), 0L);
                }
                return row;
            }
        });

        resultDsX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(resultDsX, calcResultUnabsoubDsX);

        // The remaining start, curr, comp, end and total columns are added before the lower-level
        // and prior-period rows are merged, so the group sum below finds all of them.
        resultDsX = DataSetXHelper.addBigDecimalFields(resultDsX, new String[] {"startstdcostupamt", "startorddiff",
            "startinvoicediff", "startfeediff", "startotherdiff", "startfalldiff", "startreservediffx",
            "startreservediffw", "startreservediffy", "totaldiffqty", "totalmadediff", "totalmadeupamt",
            "totalunjoindiffamt", "totalstdcostupamt", "totalorddiff", "totalinvoicediff", "totalfeediff",
            "totalotherdiff", "totalfalldiff", "totalreservediffx", "totalreservediffw", "totalreservediffy",
            "currdiffqty", "currmadediff", "currmadeupamt", "currstdcostupamt", "currorddiff",
            "currinvoicediff", "currfeediff", "currotherdiff", "currfalldiff", "currreservediffx",
            "currreservediffw", "currreservediffy", "compstdcostupamt", "comporddiff", "compinvoicediff",
            "compfeediff", "compotherdiff", "compfalldiff", "compreservediffx", "compreservediffw",
            "compreservediffy", "endstdcostupamt", "endorddiff", "endinvoicediff", "endfeediff", "endotherdiff",
            "endfalldiff", "endreservediffx", "endreservediffw", "endreservediffy", "startactcostupamt", "curractcostupamt",
            "compactcostupamt","endactcostupamt","totalactcostupamt"});
        resultDsX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(resultDsX, diffCalcResultSubDsX);
        resultDsX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(resultDsX, preDiffCalcResultCompDsX);

        // Rows from every merged source that share the nine dimension columns become one row with
        // their amounts summed: for example, two rows for the same key with startamt 100 and 20
        // become one row with startamt 120.
        resultDsX = DataSetXHelper.groupBySum(resultDsX, new String[] {"costobject", "relacostobject", "element", "subelement",
            "material", "mversion", "auxpty", "keycol", "keycolid"},
            DiffCalcHelper.stringArrUnion(new String[] {"startqty", "startamt", "currqty", "curramt", "compqty", "compamt",
                "endqty", "endamt", "totalqty", "totalamt","startactcostupamt", "curractcostupamt",
                "compactcostupamt","endactcostupamt","totalactcostupamt"},
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"start"),DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"curr"),
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"comp"),DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"end"),
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"total")));

        resultDsX = logDataSetX(resultDsX,
            ResManager.loadKDString("汇总差异数据:","DiffCalcResultAction_7", "macc-sca-algox"),msgHander);
        //按关键列汇总完工综合数据
        DataSetX matKeycolCompDsX = calcResultKeycolCompDsX
            .groupBy("costobject", "relacostobject", "subelement","material", "mversion", "auxpty", "keycolid")
            .reduceGroup(new DiffCalcResultKeycolDealFunction());
        // Type "1" is added only to the summed detail rows; it is added before calcResultSumDs is
        // merged, so the summary rows don't get this value from here.
        resultDsX = resultDsX.addFields(new Field[] {new Field("type", DataType.StringType)}, new Object[] {"1"});
        resultDsX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(resultDsX, calcResultSumDsX);

        // A left join keeps rows with no matching material id, and those rows carry no base unit;
        // only baseunit is taken from the material input.
        resultDsX = resultDsX.leftJoin(materialBUnitDsX).on("material", "id").select(resultDsX.getRowMeta().getFieldNames(), new String[]{"baseunit"});

        // 分组处理
        resultDsX = resultDsX.addFields(new Field[] {new Field("batchgroupId", DataType.IntegerType)}, new Object[] {0});
        // The size given to DiffCalcResultCalcFunction is one fiftieth of the batch's cost object
        // count, with a floor of 16: for example, 2000 cost objects give 40, and 500 give 10,
        // which is raised to 16.
        int batchSize = costobjectRangeIds.size() / 50;
        if (batchSize < 16) {
            batchSize = 16;
        }
        // Every row starts with batchgroupId 0, and this per-cost-object function runs before the
        // save step groups rows by that column.
        resultDsX = resultDsX.groupBy("costobject").reduceGroup(new DiffCalcResultCalcFunction(batchSize));
        resultDsX = logDataSetX(resultDsX,
            ResManager.loadKDString("计算实际成本和综合行差异数据:",
                "DiffCalcResultAction_8", "macc-sca-algox"),msgHander);

        //信息合并
        resultDsX = resultDsX
            .leftJoin(matKeycolCompDsX)
            .on("costobject", "costobject")
            .on("relacostobject", "relacostobject")
            .on("subelement", "subelement")
            .on("material", "material")
            .on("mversion", "mversion")
            .on("auxpty", "auxpty")
            .on("keycolid", "keycolid")
            .select(resultDsX.getRowMeta().getFieldNames(), new String[]{"keycolStr"});

        // Rows are saved per batchgroupId using the context result-id map, the period, org, batch
        // execute size and amount precision.
        resultDsX = resultDsX
            .groupBy("batchgroupId")
            .reduceGroup(new DiffCalcResultSaveFunction(getContext().getCostobjectDiffCalcResultIdMap(),
                args.getPeriodId(), args.getOrgId(), getContext().getBatchExecuteSize(), args.getAmtPrecision()));

        // The save function writes the records, so the job's remaining rows go to an output that
        // discards them.
        resultDsX.output(new IgnoreOutput());
        try {
            // The commit waits at most two hours; any failure is logged and rethrown, so the batch
            // loop and the caller stop.
            session.commit(2, TimeUnit.HOURS);
            logger.info("差异分摊-计算结果生成-第{}层algox处理耗时：{}", batchIndex,
                (System.currentTimeMillis() - start));
        } catch (Exception e) {
            logger.error("差异分摊-生成计算结果单出错：", e);
            throw e;
        }
    }
}
