/*
 * Clears the output of earlier differential cost calculations before a new run. doExecute does
 * nothing during a difference check or when no calculation is requested. In retry mode,
 * retryModeCheckAndClear first confirms that nothing changed since the recorded task started: no
 * newer calculation reports, the same level-code materials, and no changed period bills. It then
 * clears either the result detail entries or the data from the retry level onward, and reloads the
 * context's map from cost object to result id. Otherwise it fills that map for specified-material
 * runs, and clearData records progress, removes adjustment bills, deletes or expires earlier
 * results and allocation bills, and clears report entries.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.cad.common.helper.MaterialLevelCompareHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * 清除历史结果,包含调整单/计算结果
 */
public class DiffCalcClearDataAction extends AbstractDiffCalcAction{

    /**
     * Used only to log how long the adjustment-bill deletion and the expiry of earlier bills took.
     */
    private static final Log logger = LogFactory.getLog(DiffCalcClearDataAction.class);

    /**
     * Prefix for the algo query key built in expireExistsCalcResult, giving "DiffCalc-diffResult".
     */
    private static final String ALGOKEY_PRE = "DiffCalc-";

    /**
     * The order of steps matters here: the early returns come first, then the retry branch returns
     * on its own, and only a normal run reaches the report status change, the empty-material check
     * and clearData.
     */
    @Override
    protected void doExecute() {
        if (getContext().isDiffCheck()){
            return;
        }
        if (!getContext().isCalc()){
            return;
        }
        DiffCalcDataArgs args = getContext().getInputArgs();
        if (getContext().getInputArgs().isRetryMode()){
            //检测重新计算是否合法
            retryModeCheckAndClear(args);
            //更新当前的计算结果ID,后续要使用。
            getContext().getCostobjectDiffCalcResultIdMap().clear();
            // The map is emptied first and then refilled, so ids from a previous run never survive
            // into the later actions that read it.
            getContext().getCostobjectDiffCalcResultIdMap().putAll(DiffCalcDataInputFactory.getCurDiffCalcResultId(args));
            return;
        }
        // The clear-result report entry status changes before any work starts; clearData clears
        // that same entry once the deletion has finished.
        RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.clearResult.id);
        //检测特殊计算情况下有效的低阶码物料是否为空
        if (getMaterialCodeMap().isEmpty() && args.isSpecifyMatCalc()){
            // A specified-material run with no level-code materials has nothing to clear or
            // calculate, so it stops here instead of acting on an empty material set.
            throw new KDBizException(ResManager.loadKDString("指定物料计算时低阶码层级物料为空，退出计算。", "DiffCalcClearDataAction_0", "macc-sca-algox"));
        }
        //失效之前的计算结果和调整单
        Collection<MaterialCodeDto> allmats = getMaterialCodeMap().values();
        //特殊计算情况下, 要获取计算结果ID,后续要用。
        if (args.isSpecifyMatCalc()){
            //当前指定成本对象的计算结果ID
            Map<Long, Long> costobjectDiffCalcResultIdMap = getContext().getCostobjectDiffCalcResultIdMap();
            //物料主键
            Set<Long> allmatIds = DiffCalcHelper.getDimMatIdMapFromLvl(allmats);
            //当前指定成本对象的计算结果信息
            DataSet curDiffResultDs = DiffCalcDataInputFactory.getCurDiffCalcResult(args, allmatIds);
            // When materials carry extra dimensions, the results are narrowed by joining them with
            // the material dimension dataset, so only cost objects matching the full material
            // dimensions enter the map.
            if (getContext().isContainsMaterialOtherDim()){
                DataSet matDimDs = DiffCalcHelper.getDimMatDsFromLvl(allmats);
                curDiffResultDs = DiffCalcHelper.joinDimMatDsToFilterDs(curDiffResultDs, matDimDs, getContext().getDiffMatLvlDim());
            }
            // Each row maps its cost object to its result id; if a cost object appears twice, the
            // later row overwrites the earlier id.
            for (Row row : curDiffResultDs) {
                costobjectDiffCalcResultIdMap.put(row.getLong("costobject"), row.getLong("id"));
            }
            // The dataset is closed once it has been iterated, because nothing later reads it.
            curDiffResultDs.close();
        }
        //清除已经存在的数据
        clearData(args, allmats);

    }

    /**
     * The checks run from the cheapest to the most involved (newer reports, level codes, period
     * bills), and any detected change throws, so no data is cleared for a retry that is no longer
     * valid.
     */
    private void retryModeCheckAndClear(DiffCalcDataArgs args){
        //重新计算,需要校验上次计算结果与当前账期是否有变化
        DynamicObject taskRecordDyo = BusinessDataServiceHelper.loadSingle("sca_taskrecord",
                new QFilter("id", "=", args.getTaskRecordId()).toArray());
        // The task record's start time is the baseline: any calculation report for the same
        // organisation and cost account that started after it means the period was recalculated
        // since.
        Date recordStartTime = taskRecordDyo.getDate("starttime");
        QFilter qf = new QFilter("accountorg", "=", args.getOrgId());
        qf.and("costaccount", "=", args.getCostaccountId());
        qf.and("starttime", ">", recordStartTime);
        // Only the ids are queried, because the mere existence of one row is enough to reject the
        // retry.
        DynamicObjectCollection reportColl = QueryServiceHelper.query("sca_calcreport", "id", qf.toArray());
        //条件3 账期发生变化
        if (reportColl != null && reportColl.size()>0){
            throw new KDBizException(ResManager.loadKDString("检测到数据已经发生变化，请在差异分摊计算向导界面重新进行计算。",
                    "DiffCalcBaseAction_14", "macc-sca-algox"));
        }
        //条件2  低阶码物料已经发生变化
        boolean isSame = MaterialLevelCompareHelper.compareLevelCode(getContext().getMatLvlList(),
                Lists.newArrayList(getContext().getNestMatGroups()),
                getContext().getInputArgs().getCalcReportId());
        // The comparison uses the current level list, the nested material groups and the calc
        // report id; a mismatch means the level structure differs from the one the task ran with.
        if (!isSame){
            throw new KDBizException(ResManager.loadKDString("检测到数据已经发生变化，请在差异分摊计算向导界面重新进行计算。",
                    "DiffCalcBaseAction_14", "macc-sca-algox"));
        }
        //条件1 周期的单据有变化
        String errorMsg = CalServiceHelper.ficalReCalculateCheck(taskRecordDyo.getLong("id"),
                taskRecordDyo.getDate("starttime"), args);
        // A non-null message from the period bill check means bills changed, and that message
        // becomes the exception text.
        if (errorMsg != null){
            throw new KDBizException(ResManager.loadKDString(errorMsg, "DiffCalcBaseAction_0", "DiffCalcBaseAction_11"));
        }
        int retrylevel = args.getRetryLevel();
        // A retry level of 99 takes a separate path that only deletes result detail entries,
        // instead of clearing by level and start time.
        if (retrylevel == 99){
            retryClearDataForGenResult(args);
            return;
        }
        // For any other level, data produced from that level onward is cleared, using the level
        // start times stored in the task record entries.
        retryClearData(args, retrylevel, taskRecordDyo, getContext().getMatLvlList());

    }

    /**
     * Wraps the deletion in task-record bookkeeping: the clear-previous-data item is marked in
     * progress, the data is removed, five report entries are cleared, and the item is then marked
     * complete.
     */
    private void clearData(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats) {

        //--计算前失效已经存在的单据---
        //2-处理中
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CLEARPREDATA.getValue());
        getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, DiffReportItemEnum.CLEARPREDATA.getValue(), "2");
        //清除已经存在的数据
        clearDataDeal(args, allmats);
        // These report entries are cleared only after the deletion succeeds, so if clearDataDeal
        // throws they keep their previous contents.
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.clearResult.id);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.unProduceMatCalc.id);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.createDiffColl.id);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.createDiffAlloc.id);
        RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.createDiffTransfer.id);
        //4-完成
        getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CLEARPREDATA.getValue(), "4");
        // The overall task progress is updated only after the clear item has been marked complete.
        updateTaskRecordProcess(5, "2");
    }

    /**
     * Two modes are handled. A full run expires every result and allocation bill for the
     * organisation, cost account and period. A specified-material run keeps the result headers,
     * deletes their detail and sub entries, relinks them to the current report, and expires only
     * the matching allocation bills.
     */
    private void clearDataDeal(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats) {
        // 存货核算需要删除成本调整单数据
        //物料主键
        Set<Long> allmatIds = DiffCalcHelper.getDimMatIdMapFromLvl(allmats);
        long time = System.currentTimeMillis();
        // Cost adjustment bills are deleted only when scaDiffColExecute() allows it; the elapsed
        // time is logged either way and is then near zero.
        if (scaDiffColExecute()){
            CalServiceHelper.deleteCalDiffBillsV2(args, allmatIds);
        }
        logger.info("删除存货核算的成本调整单数据耗时：{}", System.currentTimeMillis() - time);

        time = System.currentTimeMillis();
        // The table name comes from the entity name, so tableStr is "t_sca_diffcalcresult".
        String metadataStr = "sca_diffcalcresult";
        String tableStr = "t_" + metadataStr;

        if (!args.isSpecifyMatCalc()){
            //失效差异结果单和差异分摊单
            expireExistsCalcResult(args, metadataStr, tableStr, allmats);
            expireExistsCalcResult(args, "sca_purchdiffalloc", "t_sca_purchdiffalloc", allmats);
            logger.info("失效差异分配单和差异计算结果单耗时：{}", System.currentTimeMillis() - time);
        }else {
            //指定物料计算处理
            List<Long> calcResultIds = new ArrayList<>(getContext().getCostobjectDiffCalcResultIdMap().values());
            // The ids come from the map filled in doExecute; when it is empty, no detail entries
            // are deleted and no report id is updated, and only the allocation bills are expired.
            if (!calcResultIds.isEmpty()){
                // One builder is shared by the three batch lambdas because a captured local cannot
                // be reassigned; each batch resets it before use.
                StringBuilder billIds = new StringBuilder();
                // Lists.partition yields no partitions for an empty list and needs a positive
                // batch size; every partition is non-empty, so substring(1) always has a leading
                // comma to drop.
                Lists.partition(calcResultIds, getContext().getBatchExecuteSize())
                        .forEach(list -> {
                            // Without this reset, ids from earlier batches would pile up in the IN
                            // list of later statements.
                            billIds.setLength(0);
                            for (Long billId : list){
                                billIds.append(",").append(billId);
                            }
                            // The sharding hint on the result table, keyed by period and
                            // organisation, holds only inside this try block and is closed after
                            // each batch.
                            try(ShardingHintContext ctx = ShardingHintContext.createAndSet( "t_" + metadataStr, new HintCondition[]{
                                    new HintCondition("fperiodid", "=", args.getPeriodId()),
                                    new HintCondition("forgid", "=", args.getOrgId())
                            })){
                                //删除结果明细分录和结果录入明细分i录
                                String deleBillSql = String.format("delete from t_sca_comdiffresultentry where fid in (%s)", billIds.substring(1));
                                // Both the entry table and its _v table are deleted by header fid;
                                // for example, the batch [11, 12] builds ",11,12" and deletes
                                // "where fid in (11,12)".
                                String deleBillVSql = String.format("delete from t_sca_comdiffresultentry_v where fid in (%s)", billIds.substring(1));
                                executeBatch(deleBillSql);
                                executeBatch(deleBillVSql);
                            }
                        });
                // Sub-result entries are selected by both the kept result ids and the material
                // ids, so sub entries of other materials on the same result stay in place.
                DataSet curSubDiffResDs = DiffCalcDataInputFactory.getCurSubDiffCalcResultIds(args, calcResultIds, allmatIds);
                if (getContext().isContainsMaterialOtherDim()){
                    DataSet matDimDs = DiffCalcHelper.getDimMatDsFromLvl(allmats);
                    curSubDiffResDs = DiffCalcHelper.joinDimMatDsToFilterDs(curSubDiffResDs, matDimDs, getContext().getDiffMatLvlDim());
                }
                // The entryId column produces the list of sub-entry ids deleted below, batch by
                // batch, under the same shard hint.
                List<Long> subEntryIds = ScaCalcHelper.getLongIdListFromDs(curSubDiffResDs, "entryId", false);
                //删除子分录--id
                Lists.partition(subEntryIds, getContext().getBatchExecuteSize())
                        .forEach(list -> {
                            billIds.setLength(0);
                            for (Long billId : list){
                                billIds.append(",").append(billId);
                            }
                            try(ShardingHintContext ctx = ShardingHintContext.createAndSet( "t_" + metadataStr, new HintCondition[]{
                                    new HintCondition("fperiodid", "=", args.getPeriodId()),
                                    new HintCondition("forgid", "=", args.getOrgId())
                            })){
                                //删除 子分录--id
                                String deleBillSql = String.format("delete from t_sca_subdiffresultentry where fentryid in (%s)", billIds.substring(1));
                                executeBatch(deleBillSql);
                            }
                        });
                //已有报告单时,更新计算结果单据的报告ID
                if (!CadEmptyUtils.isEmpty(args.getCalcReportId())){
                    // When a report already exists, the kept result headers are pointed at it
                    // through fcalcreportid; when the report id is empty, their report link is
                    // left unchanged.
                    Lists.partition(calcResultIds, getContext().getBatchExecuteSize())
                            .forEach(list -> {
                                billIds.setLength(0);
                                for (Long billId : list){
                                    billIds.append(",").append(billId);
                                }
                                try(ShardingHintContext ctx = ShardingHintContext.createAndSet( "t_" + metadataStr, new HintCondition[]{
                                        new HintCondition("fperiodid", "=", args.getPeriodId()),
                                        new HintCondition("forgid", "=", args.getOrgId())
                                })){
                                    //更改计算结果单据的报告ID
                                    String deleBillSql = String.format("update %s set fcalcreportid=%s where fid in (%s)",
                                            tableStr, args.getCalcReportId(), billIds.substring(1));
                                    executeBatch(deleBillSql);
                                }
                            });


                }
            }


            // In this mode the result headers are kept and reused; only the allocation bills are
            // expired, filtered inside expireExistsCalcResult to the specified materials.
            expireExistsCalcResult(args, "sca_purchdiffalloc", "t_sca_purchdiffalloc", allmats);
        }
    }

    /**
     * 失效之前已经存在的计算单据
     */
    private void expireExistsCalcResult(DiffCalcDataArgs args, String metadataStr, String tableStr,
                                        Collection<MaterialCodeDto> allmats){
        //核算组织 - 成本账簿 - 期间
        QFilter delfilter = new QFilter("org.id", "=", args.getOrgId());
        // Every query here is scoped to the organisation, cost account and period of the run.
        delfilter.and("costaccount.id","=", args.getCostaccountId());
        delfilter.and("period.id", "=", args.getPeriodId());
        String selectField = "id";
        if ("sca_purchdiffalloc".equals(metadataStr)){
            // Only allocation bills whose voucher number is empty or a single space are selected,
            // so bills that already carry a voucher number are left alone.
            delfilter.and("vouchernum", "in", new String[]{" ",""});
            //如果是指定物料计算,差异计算结果需要保存指定的数据，分摊分配单保存剩余的
            if (args.isSpecifyMatCalc()){
                delfilter.and("material", "in", DiffCalcHelper.getDimMatIdMapFromLvl(allmats));
                // The dimension columns are selected so that the join below can match rows on the
                // full material dimensions, not only on material.
                selectField = "id,material,auxpty,configuredcode,tracknumber,project,lot";
            }
        }
        // A set removes duplicate ids, for example when the join returns the same bill on several
        // rows.
        Set<Long> ids = new HashSet<>(10);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "diffResult", metadataStr, selectField, new QFilter[]{delfilter}, null);
        //指定物料计算且指定物料其他维度不为空,只需要清除指定的,其他的不需要清除
        if (args.isSpecifyMatCalc() && getContext().isContainsMaterialOtherDim()){
            //如果是分配单需要清除保留的,其他的不需要清除
            DataSet matDimDs = DiffCalcHelper.getDimMatDsFromLvl(allmats);
            // This join also runs for the result entity, but in practice result headers only get
            // here in full runs, where isSpecifyMatCalc is false, so the join is skipped for them.
            dataSet = DiffCalcHelper.joinDimMatDsToFilterDs(dataSet, matDimDs, getContext().getDiffMatLvlDim());
        }
        // getLong(0) reads id, which is the first selected field in both forms of selectField.
        while (dataSet.hasNext()){
            Row row = dataSet.next();
            //收集需要失效的单据ID
            ids.add(row.getLong(0));
        }
        // The dataset is closed before any update runs.
        dataSet.close();
        if (!ids.isEmpty()){
            // The updates are batched by the context batch size, so each IN list holds at most
            // that many ids.
            List<List<Long>> splitLists = Lists.partition(new ArrayList<>(ids), getContext().getBatchExecuteSize());
            for (List<Long> spids : splitLists) {
                // Bills are expired by overwriting fcostaccountid with the fixed value 999999
                // rather than by deleting rows, so the cost-account filter used above no longer
                // selects them.
                String sql = String.format("update %s set fcostaccountid = %s where fid in (%s)",
                        tableStr, 999999L, getUpdateInSql(spids));
                // Only the result table gets the period and organisation shard hint; the
                // allocation table is updated without a hint.
                if ("sca_diffcalcresult".equals(metadataStr)){
                    try(ShardingHintContext ctx = ShardingHintContext.createAndSet( "t_sca_diffcalcresult", new HintCondition[]{
                            new HintCondition("fperiodid", "=", getContext().getInputArgs().getPeriodId()),
                            new HintCondition("forgid", "=", args.getOrgId())
                    })){
                        executeBatch(sql);
                    }
                }else {
                    executeBatch(sql);
                }
            }
        }
    }

    /**
     * Joins ids with commas; for example, [5, 7] gives "5,7".
     */
    private String getUpdateInSql(List<Long> ids){
        // Returns "0" for null or empty input so the IN clause stays valid; the callers here only
        // pass non-empty partitions.
        if (ids == null || ids.isEmpty()){
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (Long costcenter : ids){
            sb.append(",").append(costcenter);
        }
        return sb.substring(1);
    }

    /**
     * Retry level 99 path: entry rows in both tables are removed by fentryid, using the
     * entryentity1 ids of every result in the organisation, cost account and period, while result
     * headers and sub entries are left in place.
     */
    private void retryClearDataForGenResult(DiffCalcDataArgs args){
        //清除差异结果单的明细分录数据
        //核算组织 - 成本账簿 - 期间
        QFilter qfiler = new QFilter("org", "=", args.getOrgId());
        qfiler.and("costaccount", "=", args.getCostaccountId());
        qfiler.and("period", "=", args.getPeriodId());
        // Selecting the entry id produces one row for each entryentity1 row, so each header
        // contributes all of its entries.
        DataSet clearDs = QueryServiceHelper.queryDataSet(getClass().getName() + "getclearreuslt", "sca_diffcalcresult",
                "id,entryentity1.id entryId", new QFilter[]{qfiler}, null);
        List<Long> subEntryIds = ScaCalcHelper.getLongIdListFromDs(clearDs, "entryId", false);
        StringBuilder billIds = new StringBuilder();
        Lists.partition(subEntryIds, getContext().getBatchExecuteSize())
                .forEach(list -> {
                    billIds.setLength(0);
                    for (Long billId : list){
                        billIds.append(",").append(billId);
                    }
                    try(ShardingHintContext ctx = ShardingHintContext.createAndSet( "t_sca_diffcalcresult", new HintCondition[]{
                            new HintCondition("fperiodid", "=", args.getPeriodId()),
                            new HintCondition("forgid", "=", args.getOrgId())
                    })){
                        //删除结果明细分录和结果录入明细分i录
                        String deleBillSql = String.format("delete from t_sca_comdiffresultentry where fentryid in (%s)", billIds.substring(1));
                        // Unlike the specified-material path, which deletes by header fid, this
                        // one deletes by fentryid.
                        String deleBillSqlV = String.format("delete from t_sca_comdiffresultentry_v where fentryid in (%s)", billIds.substring(1));
                        executeBatch(deleBillSql);
                        executeBatch(deleBillSqlV);
                    }
                });

    }

    /**
     * Clears everything from the retry level onward: the period bills for materials in those
     * levels, the allocation bills created at or after the level's start time, and the sub entries
     * timestamped at or after it.
     */
    private void retryClearData(DiffCalcDataArgs args, int retrylevel, DynamicObject taskRecordDyo,
                                List<List<MaterialCodeDto>> matLvlList){
        // A missing start time would make the time filters below meaningless, so the method throws
        // instead of clearing.
        Date startTime = getSubLevelStartTime(taskRecordDyo, retrylevel);
        if (startTime == null){
            throw new KDBizException(ResManager.loadKDString("当前层级的开始时间为null,无法继续计算。", "DiffCalcBaseAction_12", "macc-sca-algox"));
        }
        //清除比重新计算层级要高的物料组物料数据，调用单据清除接口
        List<MaterialCodeDto> ficalClearMaterials = Lists.newArrayList();
        // Index i holds level i+1; for example, with five levels and retry level 3, indexes 2, 3
        // and 4 (levels 3 to 5) are collected.
        for (int i=0; i < matLvlList.size(); i++){
            //第一层就是1
            if (i+1 >= retrylevel){
                ficalClearMaterials.addAll(matLvlList.get(i));
            }
        }
        // The collected materials are turned into parameter maps that carry the material dimension
        // settings and auxiliary properties, and are passed to the bill deletion call.
        List<Map<String, Object>> matListMap = DiffCalcHelper.getDimMapParamFromLvl(ficalClearMaterials, getContext().getDiffMatLvlDim(), getContext().getMatAuxptysMap());
        String errorMsg = CalServiceHelper.ficalReCalculateDelBill(args, matListMap, startTime);
        // A non-null message means the bill deletion failed, so nothing further is deleted.
        if (errorMsg != null){
            throw new KDBizException(errorMsg);
        }
        //删除分配数据
        QFilter qfiler = new QFilter("org", "=", args.getOrgId());
        qfiler.and("costaccount", "=", args.getCostaccountId());
        qfiler.and("period", "=", args.getPeriodId());
        // Allocation bills are deleted, not expired, but only those created at or after the level
        // start time, so bills from lower levels survive.
        DeleteServiceHelper.delete("sca_purchdiffalloc", new QFilter[]{qfiler, new QFilter("createtime", ">=", startTime)});
        //删除重算层级开始后生成的子分录数据
        DataSet clearDs = QueryServiceHelper.queryDataSet(getClass().getName() + "getclearreuslt", "sca_diffcalcresult",
                "id,entryentity2.id entryId",
                new QFilter[]{qfiler, new QFilter("entryentity2.subtime", ">=", startTime)},
                null);
        // Only sub entries whose subtime is at or after the start time are deleted; earlier sub
        // entries on the same header remain.
        List<Long> subEntryIds = ScaCalcHelper.getLongIdListFromDs(clearDs, "entryId", false);
        StringBuilder billIds = new StringBuilder();
        Lists.partition(subEntryIds, getContext().getBatchExecuteSize())
                .forEach(list -> {
                    billIds.setLength(0);
                    for (Long billId : list){
                        billIds.append(",").append(billId);
                    }
                    try(ShardingHintContext ctx = ShardingHintContext.createAndSet( "t_sca_diffcalcresult", new HintCondition[]{
                            new HintCondition("fperiodid", "=", args.getPeriodId()),
                            new HintCondition("forgid", "=", args.getOrgId())
                    })){
                        //删除 子分录--id
                        String deleBillSql = String.format("delete from t_sca_subdiffresultentry where fentryid in (%s)", billIds.substring(1));
                        executeBatch(deleBillSql);
                    }
                });
    }

    /**
     * Finds the start time of the given level by matching entry names against three prefixes in
     * order; the first entry matching the first prefix wins, and the later prefixes are tried only
     * if no entry matched.
     */
    private Date getSubLevelStartTime(DynamicObject taskRecordDyo, int retrylevel){
        DynamicObjectCollection entryColl = taskRecordDyo.getDynamicObjectCollection("entryentity");
        // The first prefix is the localized level label; for retry level 2 it is formatted with 2,
        // just as the two English prefixes are.
        String text= ResManager.loadKDString("第%s层", "DiffCalcBaseAction_13", "macc-sca-algox");
        String text1= "There is no material Pick at level %s that";
        String text2= "Material of Level %sGenerate";
        text = String.format(text, retrylevel);
        for (DynamicObject dynamicObject : entryColl) {
            if (dynamicObject.getString("subname").startsWith(text)){
                return dynamicObject.getDate("substarttime");
            }
        }
        // For level 2 the second prefix becomes "There is no material Pick at level 2 that".
        text1 = String.format(text1, retrylevel);
        for (DynamicObject dynamicObject : entryColl) {
            if (dynamicObject.getString("subname").startsWith(text1)){
                return dynamicObject.getDate("substarttime");
            }
        }
        // For level 2 the third prefix becomes "Material of Level 2Generate".
        text2 = String.format(text2, retrylevel);
        for (DynamicObject dynamicObject : entryColl) {
            if (dynamicObject.getString("subname").startsWith(text2)){
                return dynamicObject.getDate("substarttime");
            }
        }
        // When no entry matches, the result is null, and retryClearData turns that into an
        // exception.
        return null;
    }

}
