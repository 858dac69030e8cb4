/*
 * Connects the standard-cost difference allocation to the inventory costing services. It reads
 * costing parameters, clears the difference bills of an earlier run, asks the remote services to
 * recalculate balances and allocate differences, and sends new difference bills out. Calls to
 * those services go through DispatchServiceHelper.invokeBizService, and most failures are logged
 * and rethrown as KDBizException with error group "cal" and the original exception as cause.
 * Clearing runs through deleteCalDiffBills: non-D bills are unaudited and deleted, and D bills are
 * either unaudited and deleted or removed by SQL and followed by recalPurDiffBatch and
 * recalCalcBalanceBatch. Sending out is either one synchronous call or, in parallel runs,
 * per-material batches stored as sca_parparam rows, one background job per row, and polling of
 * sch_task until every job reaches a terminal status.
 */
package kd.macc.sca.algox.restore;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CommonUtils;

/**
 * 成本核算微服务工具类，用于调用存货核算微服务接口
 *
 */
public class CalServiceHelper {
    private static final Log logger = LogFactory.getLog(CalServiceHelper.class);
    /**
     * Prefix for the algo keys of the queryDataSet calls; each query appends its own suffix
     * (costadjustbill, costadjustbill1 to costadjustbill4, costadjust) so the data sets can be
     * told apart in logs.
     */
    private static final String ALGOKEY_PRE = "DiffCalc-";
    // 默认分摊维度：核算组织
    public static final String DEFAULT_DIFFCOL = "calorg";
    // 存货核算参数表
    public static final String CAL_DBPARAM = "cal_dbparam";

    //计算维度和关联物料字段
    public static final String[] DIFFMATERIAL_DIM_COLS = {"material", "auxpty", "configuredcode", "tracknumber","project","lot"};
    /**
     * Same dimensions as DIFFMATERIAL_DIM_COLS with matversion added after material.
     */
    public static final String[] DIFFMATERIAL_COLS = {"material", "matversion", "auxpty", "configuredcode", "tracknumber","project","lot"};

    /**
     * Statuses that transOutBillByTask treats as finished when it counts sch_task rows; a job in
     * any other status is still waiting. The double-brace initializer makes an anonymous HashSet
     * subclass, which is why it declares its own serialVersionUID.
     */
    private static final Set<String> completedTaskStatus = new HashSet<String>(16){
        private static final long serialVersionUID = 1L;
        {
            this.add("COMPLETED");
            this.add("FAILED");
            this.add("TIMEOUT");
            this.add("ABORTED");
            this.add("SKIP");
        }
    };

    /**
     * 是否启用自定义业务组织管控模式
     *
     * @return
     */
    public static boolean isBizGroupModel() {
        // Looks the parameter up through the cache by key. It returns false when no row matches or
        // the row is null, and otherwise parses the value text, so anything other than a
        // case-insensitive "true" also gives false.
        QFilter filter = new QFilter("key", "=", "enable_bizgroup_model");
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(CAL_DBPARAM, filter.toArray());
        if (null == map || map.isEmpty()) {
            return false;
        }
        // If several cached rows matched, only the first one the map's iteration yields is read.
        DynamicObject paramInfo = map.values().iterator().next();
        if (paramInfo == null) {
            return false;
        }
        return Boolean.parseBoolean(paramInfo.getString("value"));
    }

    /**
     * 成本中心凭证合并模式
     * 
     * @return
     */
    public static boolean isGroupDiffBill() {
        // Only checks that a row exists, so the flag is on only when a row has key isgroupdiffbill
        // and value "true"; a missing row and any other value both give false.
        QFilter filter = new QFilter("key", "=", "isgroupdiffbill");
        filter.and("value", "=", "true");
        return QueryServiceHelper.exists(CAL_DBPARAM, filter.toArray());
    }

    /**
     * 重算时，删除之前生成的标准成本差异单。
     *
     * @param args
     * @param allCalcMat
     */
    public static void deleteCalDiffBillsV2(DiffCalcDataArgs args, Set<Long> allCalcMat) {
        // Leaves the whole deletion to the remote deleteDiffBill service. The material set is
        // added only for specified-material runs, so a full run sends the cost account alone.
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(10);
        param.put("costaccount", args.getCostaccountId());
        if (args.isSpecifyMatCalc()) {
            param.put("materials", allCalcMat);
        }
        try {
            DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "deleteDiffBill", new Object[] {param});
        } catch (Exception e) {
            String errorMsg = ResManager.loadKDString("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1deleteDiffBill\u7684deleteDiffBill\u65b9\u6cd5\u5931\u8d25\u3002", "CalServiceHelper_8",
                    "macc-sca-algox", new Object[0]);
            // A business exception from the service keeps its own message; any other exception
            // gets the localized generic text. Either way the original exception is wrapped as
            // cause.
            if (e instanceof KDBizException) {
                errorMsg = e.getMessage();
            }
            logger.error("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1DiffAllocService\u7684deleteDiffBill\u65b9\u6cd5\u5931\u8d25\u3002", e);
            ErrorCode errorCode = new ErrorCode("cal", errorMsg);
            throw new KDBizException(e, errorCode, new Object[0]);
        }
    }

    /**
     * Clears the standard-cost difference bills of the period before a recalculation. Bills are
     * read within the period's book dates, narrowed to the calculated material dimensions when
     * materials are specified, split by account type and removed along two routes; balances are
     * then rebuilt only on the SQL route.
     */
    public static void deleteCalDiffBills(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats,
        Set<Long> allCalcMat, Set<String> diffMatLvlDim, Map<Long, Set<Long>> matAuxptysMap) {
        Long periodId = args.getPeriodId();
        Long costAccountId = args.getCostaccountId();
        Set<Long> materialids = new HashSet<>(16);
        // Seeding 0L keeps the full-run material set non-empty, so the recalc calls below are not
        // skipped by their empty-set guard even when no D bill is found.
        materialids.add(0L);
        materialids.addAll(allCalcMat);
        // Only bills with source type D that are not yet turned into vouchers and are neither
        // charge-offs nor charged off are picked up.
        QFilter filter = new QFilter("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("costaccount.id", "=", costAccountId);
        filter.and("billsrctype", "=", "D");
        filter.and("isvoucher", "=", "0");
        filter.and("ischargeoffed", "=", Boolean.FALSE);
        filter.and("ischargeoff", "=", Boolean.FALSE);
        if (args.isSpecifyMatCalc()) {
            filter.and("entryentity.material.id", "in", allCalcMat);
        }
        // Rows come per entry, so a bill with several entries gives several rows and its id can
        // repeat in the lists built below.
        String selectField = "id,entryentity.material.id as material,entryentity.accounttype as accounttype";
        if (args.isSpecifyMatCalc()) {
            // The dimension columns are selected only for specified-material runs, because only
            // then are the rows joined on them at the next step.
            selectField = selectField + ",entryentity.assist auxpty,entryentity.configuredcode configuredcode,entryentity.tracknumber tracknumber,entryentity.lot lot,entryentity.project project ";
        }
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjustbill", "cal_stdcostdiffbill",
            selectField, new QFilter[] {filter}, null);
        if (args.isSpecifyMatCalc()) { // 指定物料计算：按物料计算维度过滤单据
            DataSet matDimDs = null;
            // When auxiliary property is a calculation dimension, the material data set is built
            // with matAuxptysMap so that auxpty takes part in the join; otherwise only the
            // material-level dimensions are used.
            if (diffMatLvlDim.contains("auxpty")) {
                matDimDs = DiffCalcHelper.getDimMatAndDealAuxptyDsFromLvl(allmats, matAuxptysMap);
            } else {
                matDimDs = DiffCalcHelper.getDimMatDsFromLvl(allmats);
            }
            // The join keeps only bill rows whose dimension values match a calculated material
            // row, so bills of other dimension combinations survive the rerun.
            bills = DiffCalcHelper.joinDimMatDsToFilterDs(bills, matDimDs, diffMatLvlDim);
        }
        List<Long> billids = new ArrayList<>(16);
        List<Long> actCostBillIds = new ArrayList<>(16);
        // Example: rows (id 10, type D, material 5) and (id 11, type A, material 6) give billids
        // [10], material 5 added to materialids and actCostBillIds [11].
        for (Row bill : bills) {
            if ("D".equals(bill.getString("accounttype"))) {
                billids.add(bill.getLong("id"));
                materialids.add(bill.getLong("material"));
            } else {
                actCostBillIds.add(bill.getLong("id"));
            }
        }
        // 删除非标准成本核算类型的差异单
        deleteActAdjustBill(actCostBillIds);

        // 新月结模式下通过反审核后删除，否则直接sql删除并重算余额
        boolean isNewPeriodBal = (boolean)DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalanceService",
            "isNewPeriodBal", null);
        // In the new period-balance mode the bills go through the unaudit and delete operations,
        // and no balance recalculation is called from here.
        if (isNewPeriodBal) {
            deleteNewBalaActAdjustBill(billids);
        } else {
            // 直接执行sql删除存货调整单，以提升计算速度
            deleteAdjBillBySql(billids);
            // A specified-material run recalculates only allCalcMat; a full run uses materialids,
            // which holds 0L, allCalcMat and every material found on D bills.
            if (args.isSpecifyMatCalc()) { // 指定物料计算
                recalPurDiffBatch(costAccountId, periodId, allCalcMat);
                recalCalcBalanceBatch(costAccountId, periodId, allCalcMat, args.getParallel());
            } else { // 全量物料重算
                recalPurDiffBatch(costAccountId, periodId, materialids);
                recalCalcBalanceBatch(costAccountId, periodId, materialids, args.getParallel());
            }
        }

    }

    /**
     * Works in two passes. The first re-reads which of the ids are audited (status C), unaudits
     * them in chunks and deletes a chunk only when the whole unaudit succeeded. The second
     * re-reads the status and deletes every id no longer in status C.
     */
    private static void deleteActAdjustBill(List<Long> auditBillIds) {
        // An empty or null list returns before any query or operation is run.
        if (CadEmptyUtils.isEmpty(auditBillIds)) {
            return;
        }

        QFilter filter = new QFilter("id", "in", auditBillIds);
        filter.and("billstatus", "=", "C");
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjustbill1", "cal_stdcostdiffbill", "id",
            new QFilter[] {filter}, null);
        List<Long> auditBills = new ArrayList<>(16);
        for (Row bill : bills) {
            auditBills.add(bill.getLong("id"));
        }

        // The options ask the operation to skip rights checks and validation and flag the call as
        // coming from difference allocation; the same option object is shared by every chunk.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("diffAlloc", "true");
        option.setVariableValue("ignoreValidation", "true");
        // Chunks of 2000 ids per unaudit call; for example 4500 ids give calls of 2000, 2000 and
        // 500.
        Lists.partition(auditBills, 2000).forEach(list -> {
            long beginTime = System.currentTimeMillis();
            OperationResult operResult = OperationServiceHelper
                    .executeOperate("unaudit", "cal_stdcostdiffbill", list.toArray(), option);
            // On a partly failed chunk nothing is deleted here and the errors are only logged, not
            // thrown; bills that stay in status C are also left out of the second pass.
            List<Object> idList = operResult.getSuccessPkIds();
            if (operResult.isSuccess()) {
                QFilter deleFilter1 = new QFilter("id", "in", idList);
                DeleteServiceHelper.delete("cal_stdcostdiffbill", deleFilter1.toArray());
            } else if (operResult.getAllErrorOrValidateInfo() != null
                    && !operResult.getAllErrorOrValidateInfo().isEmpty()) {
                List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
                for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
                    errors.add(operatorInfo.getMessage());
                }
                logger.error("----------ServiceHelper.deleteActAdjustBill->delete fail:" + errors.toString());
            }
            long endTime = System.currentTimeMillis();
            logger.info(
                    "--------------ServiceHelper.deleteActAdjustBill->delete lot adjBillList size:" + list.size());
            logger.info(
                    "--------------ServiceHelper.deleteActAdjustBill->delete lot adjBillList time:" + (endTime - beginTime));
        });

        // The status is read again after the unaudit pass, so this catches both bills that were
        // never audited and bills that are no longer in status C after it.
        QFilter filter11 = new QFilter("id", "in", auditBillIds);
        filter11.and("billstatus", "!=", "C");
        DataSet deleteBills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjustbill2", "cal_stdcostdiffbill", "id",
                new QFilter[] {filter11}, null);
        List<Long> deleteBillIds = new ArrayList<>(16);
        for (Row deletebill : deleteBills) {
            deleteBillIds.add(deletebill.getLong("id"));
        }
        QFilter deleFilter = new QFilter("id", "in", deleteBillIds);
        DeleteServiceHelper.delete("cal_stdcostdiffbill", deleFilter.toArray());

    }

    /**
     * sql分批删除上次重算的存货调整单及其分录、明细
     *
     * @param adjBillIds
     */
    public static void deleteAdjBillBySql(List<Long> adjBillIds) {

        // Deletes adjustment bills straight from their tables in chunks of 5000 ids, without
        // running bill operations, so callers have to rebuild balances afterwards. An empty list
        // gives no chunks and no SQL.
        logger.info("--------------ServiceHelper.deleteAdjBillBySql >delete all adjBillsList size:{}",
            adjBillIds.size());
        // 分批删除历史单据
        StringBuilder billIds = new StringBuilder();
        // The builder is shared by every chunk and reset at its start; the forEach runs the chunks
        // one after another.
        Lists.partition(adjBillIds, 5000).forEach(list -> {
            long beginTime = System.currentTimeMillis();
            billIds.setLength(0);
            for (Long billId : list) {
                // Each id is written with a leading comma and substring(1) drops the first one;
                // ids [7, 9] give ",7,9" and then "7,9".
                billIds.append(",").append(billId);
            }

            // 删除调整单明细
            String deleBillDetailSql = "delete from t_cal_costadjust_detail where fentryid in ( select fentryid from t_cal_costadjustbillentry where fid in ( "
                + billIds.substring(1) + "))";
            // 删除调整单分录
            String deleBillEntrySql =
                " delete from t_cal_costadjustbillentry where fid in (" + billIds.substring(1) + ")";
            // 删除调整单
            String deleBillSql = "delete from t_cal_costadjustbill where fid in (" + billIds.substring(1) + ")";
            // Order matters: details are found through the entry table, so they go first, then the
            // entries, then the bill headers. Deleting entries first would leave the detail rows
            // unreachable.
            DB.execute(CommonUtils.getCalDBRouteKey(), deleBillDetailSql);
            DB.execute(CommonUtils.getCalDBRouteKey(), deleBillEntrySql);
            DB.execute(CommonUtils.getCalDBRouteKey(), deleBillSql);

            long endTime = System.currentTimeMillis();
            logger.info("--------------ServiceHelper.deleteAdjBillBySql ->delete lot adjBillList size:{}",
                list.size());
            logger.info("--------------ServiceHelper.deleteAdjBillBySql ->delete lot adjBillList time:{}",
                endTime - beginTime);
        });
    }

    /**
     * Used in the new period-balance mode. Audited bills are unaudited in chunks of 2000 with the
     * same options as deleteActAdjustBill, and deletion happens only in the second pass, for every
     * id whose status is no longer C.
     */
    private static void deleteNewBalaActAdjustBill(List<Long> billids) {
        QFilter filter = new QFilter("id", "in", billids);
        filter.and("billstatus", "=", "C");
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjustbill3", "cal_stdcostdiffbill", "id",
            new QFilter[] {filter}, null);
        List<Long> auditBills = new ArrayList<>(16);
        for (Row bill : bills) {
            auditBills.add(bill.getLong("id"));
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("diffAlloc", "true");
        option.setVariableValue("ignoreValidation", "true");
        Lists.partition(auditBills, 2000).forEach(list -> {
            OperationResult operResult = OperationServiceHelper
                .executeOperate("unaudit", "cal_stdcostdiffbill", list.toArray(), option);
            // A failed chunk is logged and the loop moves on; bills still in status C after it are
            // left out of the delete below.
            if (!operResult.isSuccess() && operResult.getAllErrorOrValidateInfo() != null
                && !operResult.getAllErrorOrValidateInfo().isEmpty()) {
                List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
                for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
                    errors.add(operatorInfo.getMessage());
                }
                logger.error("----------ServiceHelper.deleteActAdjustBill->delete fail:{}", errors.toString());
            }
        });

        QFilter filter11 = new QFilter("id", "in", billids);
        filter11.and("billstatus", "!=", "C");
        DataSet deleteBills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjustbill4", "cal_stdcostdiffbill", "id",
                new QFilter[] {filter11}, null);
        List<Long> deleteBillIds = new ArrayList<>(16);
        for (Row deletebill : deleteBills) {
            deleteBillIds.add(deletebill.getLong("id"));
        }
        // Logs how many ids came in and how many are deleted, so the gap shows how many stayed
        // audited.
        logger.info("----------ServiceHelper.deleteActAdjustBill->billSize:{},delete Size:{}", billids.size(),
            deleteBillIds.size());
        QFilter deleFilter = new QFilter("id", "in", deleteBillIds);
        DeleteServiceHelper.delete("cal_stdcostdiffbill", deleFilter.toArray());
    }

    public static void refreshGroupRecord(DiffCalcDataArgs args) {
        // Asks the service to refresh the group relationship for the single cost account of this
        // run.
        try {
            HashSet<Long> costAccounts = new HashSet<>();
            costAccounts.add(args.getCostaccountId());
            DispatchServiceHelper.invokeBizService("fi", "calx", "RefreshGroupRecordService", "refreshGroupRecord",
                new Object[] {costAccounts});
        } catch (Exception e) {
            logger.info("\u5dee\u5f02\u5206\u644a\u8c03\u7528\u5237\u65b0\u8d26\u7c3f\u7ea7\u6210\u7ec4\u5173\u7cfb\u9519\u8bef:", e);
            // Only the service's refresActGroupRunning code stops the calculation, with a
            // localized message; any other failure is logged at info level and swallowed.
            if (e instanceof KDBizException
                && "refresActGroupRunning".equals(((KDBizException)e).getErrorCode().getCode())) {
                throw new KDBizException(ResManager.loadKDString("\u6b63\u5728\u5237\u65b0\u8d26\u7c3f\u7ea7\u6210\u7ec4\u5173\u7cfb\uff0c\u8bf7\u7a0d\u540e\u6267\u884c\u8ba1\u7b97\u3002", "CalServiceHelper_0",
                    "macc-sca-algox", new Object[0]));
            }
        }
    }

    public static void recalPurDiffBatch(Long costAccountId, Long periodId, Set<Long> matIds) {
        // Returns without calling the service when either id is 0 or there are no materials; this
        // is why callers seed their full-run sets with 0L.
        if (costAccountId == 0 || periodId == 0 || matIds == null || matIds.isEmpty()) {
            return;
        }
        try {
            DispatchServiceHelper.invokeBizService("fi", "calx", "ReCalcBalance", "recalPurDiffBatch",
                new Object[] {costAccountId, periodId, matIds});
        } catch (Exception e) {
            logger.error("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1ReCalcBalance\u7684recalPurDiffBatch\u65b9\u6cd5\u5931\u8d25\u3002", e);
            ErrorCode errorCode = new ErrorCode("cal", ResManager
                .loadKDString("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1recalPurDiffBatch\u7684recalPurDiffBatch\u65b9\u6cd5\u5931\u8d25\u3002", "CalServiceHelper_1",
                    "macc-sca-algox", new Object[0]));
            throw new KDBizException(e, errorCode, new Object[0]);
        }
    }

    /**
     * The parallel flag picks the task-based service method; both methods get the same cost
     * account, period and material set.
     */
    public static void recalCalcBalanceBatch(Long costAccountId, Long periodId, Set<Long> matIds, boolean parallel) {
        if (costAccountId == 0 || periodId == 0 || matIds == null || matIds.isEmpty()) {
            return;
        }
        try {
            if (parallel) {
                DispatchServiceHelper.invokeBizService("fi", "calx", "ReCalcBalance", "recalCalcBalanceByTask",
                    new Object[] {costAccountId, periodId, matIds});
            } else {
                DispatchServiceHelper.invokeBizService("fi", "calx", "ReCalcBalance", "recalCalcBalanceBatch",
                    new Object[] {costAccountId, periodId, matIds});
            }

        } catch (Exception e) {
            logger.error("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1ReCalcBalance\u7684recalCalcBalanceBatch\u65b9\u6cd5\u5931\u8d25\u3002", e);
            ErrorCode errorCode = new ErrorCode("cal", ResManager
                .loadKDString("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1ReCalcBalance\u7684recalCalcBalanceBatch\u65b9\u6cd5\u5931\u8d25\u3002", "CalServiceHelper_2",
                    "macc-sca-algox", new Object[0]));
            throw new KDBizException(e, errorCode, new Object[0]);
        }
    }

    public static void putAllMatAllocToCal(DiffCalcDataArgs args, Set<Long> allMatIds, boolean isLastLevel) {
        // First-step request (isFirstStep true, matconditiontype B) that asks the diffAlloc
        // service to allocate over all given materials in a single business parameter entry.
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("allocmodel", "A");
        commonParam.put("carryrule", "A");
        commonParam.put("iswriterpt", true);
        commonParam.put("iswriteerrrpt", false);
        commonParam.put("matconditiontype", "B");
        commonParam.put("runjob", false);
        commonParam.put("isFirstStep", true);
        if (args.getParallel()) { // 表示本次计算是多线程计算
            commonParam.put("isParallel", true);
        } else {
            commonParam.put("isParallel", false);
        }

        commonParam.put("isLastLevel", isLastLevel);

        List<Map<String, Object>> bizParamList = new ArrayList<>(16);
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostaccountId());
        bizParam.put("materials", allMatIds);
        bizParamList.add(bizParam);
        try {
            DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAlloc",
                new Object[] {commonParam, bizParamList});
            logger.info("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1DiffAllocService\u7684diffAlloc\u65b9\u6cd5\u6210\u529f\u3002{}", commonParam.toString());
        } catch (Exception ex) {
            logger.error("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1DiffAllocService\u7684diffAlloc\u65b9\u6cd5\u5931\u8d25\u3002", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager
                .loadKDString("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1DiffAllocService\u7684diffAlloc\u65b9\u6cd5\u5931\u8d25\u3002", "CalServiceHelper_4", "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode, new Object[0]);
        }
    }

    public static void putAllMatAllocToCalV2(DiffCalcDataArgs args, List<Map<String, Object>> allMatIds,
                                             boolean isLastLevel) {
        // Same first-step parameters as putAllMatAllocToCal, but materials are passed as a list of
        // maps and the call goes to diffAllocForCal.
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("allocmodel", "A");
        commonParam.put("carryrule", "A");
        commonParam.put("iswriterpt", true);
        commonParam.put("iswriteerrrpt", false);
        commonParam.put("matconditiontype", "B");
        commonParam.put("runjob", false);
        commonParam.put("isFirstStep", true);
        if (args.getParallel()) { // 表示本次计算是多线程计算
            commonParam.put("isParallel", true);
        } else {
            commonParam.put("isParallel", false);
        }

        commonParam.put("isLastLevel", isLastLevel);

        List<Map<String, Object>> bizParamList = new ArrayList<>(16);
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostaccountId());
        bizParam.put("materials", allMatIds);
        bizParamList.add(bizParam);
        try {
            DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAllocForCal",
                    new Object[] {commonParam, bizParamList});
            logger.info("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1DiffAllocService\u7684diffAllocForCal\u65b9\u6cd5\u6210\u529f\u3002{}", commonParam.toString());
        } catch (Exception ex) {
            logger.error("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1DiffAllocService\u7684diffAllocForCal\u65b9\u6cd5\u5931\u8d25\u3002", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager
                    .loadKDString("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1DiffAllocService\u7684diffAllocForCal\u65b9\u6cd5\u5931\u8d25\u3002", "CalServiceHelper_9", "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode, new Object[0]);
        }
    }


    /**
     * 每一轮重的分摊
     *
     * @param args
     * @param curMatIds
     * @param nestMatGroups
     * @param isLastLevel
     */
    public static void putCurrMatAllocToCal(DiffCalcDataArgs args, Set<Long> curMatIds, List<List<Long>> nestMatGroups,
        boolean isLastLevel, List<Map<String, Object>> reworkAndNestMatFactMap) {
        // Runs one allocation round; an empty or null material set returns with no service call,
        // unlike the V2 variant.
        if (CadEmptyUtils.isEmpty(curMatIds)) {
            return;
        }
        // Round calls set isFirstStep false and matconditiontype A, where the first-step calls use
        // true and B.
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("allocmodel", "A");// 固定传“保持不动”
        commonParam.put("carryrule", "A");// 固定传“四舍五入不进位”
        commonParam.put("iswriterpt", true);// 传true
        commonParam.put("iswriteerrrpt", false);
        commonParam.put("matconditiontype", "A");// 传固定值 A
        commonParam.put("runjob", false);
        commonParam.put("isFirstStep", false);
        if (args.getParallel()) { // 表示本次计算是多线程计算
            commonParam.put("isParallel", true);
        } else {
            commonParam.put("isParallel", false);
        }
        commonParam.put("isLastLevel", isLastLevel);
        logger.info("ServiceHelper\u4f20\u9012\u7684isLastLevel\uff1a" + isLastLevel);

        List<Map<String, Object>> bizParamList = new ArrayList<>();
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostaccountId());// 关联核算体系
        bizParam.put("materials", curMatIds);// 物料
        bizParam.put("isDesignatedMat", args.isSpecifyMatCalc());// 是否指定物料计算
        bizParam.put("finishedQtyInfoList", reworkAndNestMatFactMap);// 成品明细

        List<Set<Long>> nestMatGroupParams = new ArrayList<>();
        // Nested groups are copied into sets and empty groups are dropped; for example [[1, 2],
        // [], [3]] becomes [{1, 2}, {3}].
        if (!CadEmptyUtils.isEmpty(nestMatGroups)) {
            for (List<Long> nestMatGroup : nestMatGroups) {
                if (nestMatGroup.isEmpty()) {
                    continue;
                }
                Set<Long> nestMatGroupParam = Sets.newHashSetWithExpectedSize(nestMatGroup.size());
                nestMatGroupParam.addAll(nestMatGroup);
                nestMatGroupParams.add(nestMatGroupParam);
            }
        }

        bizParam.put("circlemats", nestMatGroupParams);// 成组/循环依赖物料分组信息
        bizParamList.add(bizParam);
        try {
            DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAlloc",
                new Object[] {commonParam, bizParamList});
        } catch (Exception ex) {
            logger.error("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1DiffAllocService\u7684diffAlloc\u65b9\u6cd5\u5931\u8d25\u3002", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager
                .loadKDString("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1DiffAllocService\u7684diffAlloc\u65b9\u6cd5\u5931\u8d25\u3002", "CalServiceHelper_4", "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode, new Object[0]);
        }
    }


    /**
     * 每一轮重的分摊
     *
     * @param args
     * @param curMatIds
     * @param nestMatGroups
     * @param isLastLevel
     * @param nestMatUseQtyDsCache 嵌套组被主件使用数量缓存数据集ID
     * @param nestPreDiffDsCache 嵌套组的前置差异调整数量缓存数据集ID
     */
    public static void putCurrMatAllocToCalV2(DiffCalcDataArgs args, List<Map<String, Object>> curMatIds, List<List<Map<String, Object>>> nestMatGroups,
        boolean isLastLevel, List<Map<String, Object>> reworkAndNestMatFactMap, String nestMatUseQtyDsCache,String nestPreDiffDsCache, boolean onlyAdjustDiff) {
        // 物料为空时传入占位物料
        if (CadEmptyUtils.isEmpty(curMatIds)) {
            // An empty input still calls the service: a placeholder map with material 1 is
            // appended, to the caller's own list when it is non-null, so the caller sees the list
            // change.
            if (curMatIds == null) {
                curMatIds = new ArrayList<>(10);
            }
            Map<String, Object> matParamMap = Maps.newHashMapWithExpectedSize(2);
            matParamMap.put("material", 1L);
            curMatIds.add(matParamMap);
        }
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("allocmodel", "A");// 固定传“保持不动”
        commonParam.put("carryrule", "A");// 固定传“四舍五入不进位”
        commonParam.put("iswriterpt", true);// 传true
        commonParam.put("iswriteerrrpt", false);
        commonParam.put("matconditiontype", "A");// 传固定值 A
        commonParam.put("runjob", false);
        commonParam.put("isFirstStep", false);
        // The onlyAdjustDiff key is sent only when true and is absent otherwise.
        if (onlyAdjustDiff) {
            commonParam.put("onlyAdjustDiff", true);
        }
        if (args.getParallel()) { // 表示本次计算是多线程计算
            commonParam.put("isParallel", true);
        } else {
            commonParam.put("isParallel", false);
        }
        commonParam.put("isLastLevel", isLastLevel);
        logger.info("ServiceHelper\u4f20\u9012\u7684isLastLevel\uff1a" + isLastLevel);
        logger.info("ServiceHelper\u4f20\u9012\u7684nestMatUseQtyDsCacheId\uff1a" + nestMatUseQtyDsCache);
        logger.info("ServiceHelper\u4f20\u9012\u7684nestPreDiffDsCache\uff1a" + nestPreDiffDsCache);

        List<Map<String, Object>> bizParamList = new ArrayList<>();
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostaccountId());// 关联核算体系
        bizParam.put("materials", curMatIds);// 物料
        bizParam.put("isDesignatedMat", args.isSpecifyMatCalc());// 是否指定物料计算
        // The finished-quantity list is sent only when neither cache id is given; when either id
        // is set, the service gets the cache ids and not the in-memory list. Both cache keys are
        // put on every call, possibly as null.
        if (nestMatUseQtyDsCache == null && nestPreDiffDsCache == null) {
            bizParam.put("finishedQtyInfoList", reworkAndNestMatFactMap);// 成品明细
        }
        bizParam.put("nestMatUseQtyDsCache", nestMatUseQtyDsCache);// 嵌套组被主件使用数量缓存数据集id
        bizParam.put("nestPreDiffDsCache", nestPreDiffDsCache);// 嵌套组的前置差异调整数量缓存数据集id
        logger.info("\u5d4c\u5957\u7ec4DataSetId  nestPreDiffDsCache:{} nestMatUseQtyDsCacheId:{}", nestPreDiffDsCache,
                nestMatUseQtyDsCache);
        // Groups go as received, without the empty-group filtering that putCurrMatAllocToCal does.
        bizParam.put("circlemats", nestMatGroups);// 成组/循环依赖物料分组信息
        bizParamList.add(bizParam);
        try {
            DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAlloc",
                new Object[] {commonParam, bizParamList});
        } catch (Exception ex) {
            logger.error("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1DiffAllocService\u7684diffAlloc\u65b9\u6cd5\u5931\u8d25\u3002", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager
                .loadKDString("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1DiffAllocService\u7684diffAlloc\u65b9\u6cd5\u5931\u8d25\u3002", "CalServiceHelper_4", "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode, new Object[0]);
        }
    }

    public static void recalCalcBalance(DiffCalcDataArgs args, Set<Long> allmatIds) {
        Long periodId = args.getPeriodId();
        Long costAccountId = args.getCostaccountId();
        // Collects materials from D-source difference bills of the period by period id instead of
        // book dates, and without the voucher or charge-off conditions used in deleteCalDiffBills.
        QFilter filter = new QFilter("period.id", "=", periodId);
        filter.and("costaccount.id", "=", costAccountId);
        filter.and("billsrctype", "=", "D");
        if (args.isSpecifyMatCalc()) {
            filter.and("entryentity.material.id", "in", allmatIds);
        }
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjust", "cal_stdcostdiffbill",
            "id,entryentity.material.id as materialid", new QFilter[] {filter}, null);
        Set<Long> materialids = new HashSet<>(16);
        // 0L keeps the set non-empty so both recalc calls pass their guard even when no bill is
        // found.
        materialids.add(0L);
        for (Row bill : bills) {
            materialids.add(bill.getLong("materialid"));
        }
        // Here balances are recalculated before purchase difference, the reverse of the order in
        // deleteCalDiffBills.
        recalCalcBalanceBatch(costAccountId, periodId, materialids, args.getParallel());
        recalPurDiffBatch(costAccountId, periodId, materialids);

    }

    /***
     * 差异传出
     */
    public static void transOutCostDiffInfoToCalSystem(DiffCalcDataArgs args,
        Set<Map<String, Object>> stdCostDiffBillSet) {
        // A null or empty set sends nothing; otherwise the parallel flag chooses between
        // background jobs and one synchronous call.
        if (stdCostDiffBillSet == null || stdCostDiffBillSet.isEmpty()) {
            return;
        }
        if (args.getParallel()) {
            transOutBillByTask(stdCostDiffBillSet);
        } else {
            transOutBill(stdCostDiffBillSet);
        }
    }

    private static void transOutBill(Set<Map<String, Object>> stdCostDiffBillSet) {
        try {
            long start = System.currentTimeMillis();
            // The whole set goes to buildDiffBill in a single call; any failure is wrapped as a
            // business exception with the original as cause.
            if (!stdCostDiffBillSet.isEmpty()) {
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalStandardCostDiffBillService",
                    "buildDiffBill", new Object[] {stdCostDiffBillSet});
            }
            logger.info("\u5dee\u5f02\u8f6c\u51fa\u8c03\u7528\u5b58\u8d27\u6807\u51c6\u6210\u672c\u5dee\u5f02\u5355\u751f\u6210\u63a5\u53e3\u6210\u529f,\u8017\u65f6{}", System.currentTimeMillis() - start);
        } catch (Exception ex) {
            logger.error("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1\u6807\u51c6\u6210\u672c\u5dee\u5f02\u5355\u751f\u6210\u63a5\u53e3CalStandardCostDiffBillService.buildDiffBill\u5931\u8d25\u3002", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager
                .loadKDString("\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1\u6807\u51c6\u6210\u672c\u5dee\u5f02\u5355\u751f\u6210\u63a5\u53e3CalStandardCostDiffBillService.buildDiffBill\u5931\u8d25\u3002", "CalServiceHelper_5",
                    "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode, new Object[0]);
        }
    }

    private static void transOutBillByTask(Set<Map<String, Object>> stdCostDiffBillSet) {
        // Steps run in order: batch the rows, turn each batch into a parameter row, save all rows,
        // dispatch one job per row, then poll until they finish.
        List<Set<Map<String, Object>>> batchList = spritBatch(stdCostDiffBillSet);
        int size = batchList.size();
        logger.info("CalServiceHelper_transOutBillByTask_batchList.size:{}", size);
        List<Long> paramIds = new ArrayList<>(10);
        List<DynamicObject> paramDyns = new ArrayList<>(10);
        for (Set<Map<String, Object>> currBatchDm : batchList) {
            paramIds.add(genParParamDynId("diffout", currBatchDm, paramDyns));
            // The batch has already been serialized into the row's JSON text, so clearing it frees
            // memory without changing what the job will read.
            currBatchDm.clear();
        }
        // All rows are saved in one call before any job is dispatched, because a job receives only
        // its paramId and reads the payload from this row.
        SaveServiceHelper.save(paramDyns.toArray(new DynamicObject[0]));
        // Batch labels start at 1, so three batches are labelled 1/3, 2/3 and 3/3.
        int batchIndex = 1;
        Set<String> taskIds = new HashSet<>(16);
        taskIds.add("12321412");
        Calendar calendar = Calendar.getInstance();
        calendar.set(11, calendar.get(11) - 1);
        QFilter taskFilter = new QFilter("id", "in", taskIds);
        taskFilter.and("status", "=", "BEGIN");
        taskFilter.and("runtime", ">=", calendar.getTime());
        for (Long paramId : paramIds) {
            // Each dispatched job id joins taskIds, and the polling loop looks those ids up in
            // sch_task.
            taskIds.add(sendTask(paramId, size, batchIndex++));
        }
        logger.info("CalServiceHelper_transOutBillByTask_taskIds.size:{}", taskIds.size());
        // 轮询等待所有后台任务结束
        while (true) {
            // Each pass counts sch_task rows among taskIds whose status is in completedTaskStatus
            // and compares that count with the number of batches.
            QFilter completedFilter = new QFilter("id", "in", taskIds);
            completedFilter.and("status", "in", completedTaskStatus);
            DynamicObjectCollection runningTasks =
                QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
            // Polls every five seconds; an interrupt throws. Otherwise it leaves only when the number of tasks in a terminal
            // status (see completedTaskStatus) equals the batch count. Any FAILED task throws, and
            // then the saved parameter rows are not deleted. When every task ends without failure,
            // the parameter rows are deleted and the method returns.
            if (runningTasks.size() == size) {
                QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
                failTtaskFilter.and("status", "=", "FAILED");
                DynamicObjectCollection failTasks =
                    QueryServiceHelper.query("sch_task", "id", failTtaskFilter.toArray());
                if (failTasks != null && failTasks.size() > 0) {
                    throw new KDBizException(ResManager
                        .loadKDString("\u901a\u8fc7\u540e\u53f0\u4efb\u52a1\u8c03\u7528\u5b58\u8d27\u6838\u7b97\u5fae\u670d\u52a1\u6807\u51c6\u6210\u672c\u5dee\u5f02\u5355\u751f\u6210\u63a5\u53e3ServiceHelper.transOutBillByTask\u5931\u8d25\u3002", "CalServiceHelper_6",
                            "macc-sca-algox", new Object[0]));
                }
                // Parameter rows are removed only on the successful exit.
                QFilter filter4 = new QFilter("id", "in", paramIds);
                DeleteServiceHelper.delete("sca_parparam", filter4.toArray());
                return;
            }
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                logger.error(e);
                Thread.currentThread().interrupt();
                throw new KDBizException("transOutBillByTask interrupt。");
            }
        }
    }

    protected static Long genParParamDynId(String type, Object param, List<DynamicObject> dyns) {
        // Builds an unsaved sca_parparam object with a fresh id, the type tag, the current time
        // and the parameter serialized to JSON, and appends it to dyns. Saving is left to the
        // caller, and the returned id is what the background job later looks up.
        Long id = ID.genLongId();
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("sca_parparam");
        dyn.set("id", id);
        dyn.set("type", type);
        dyn.set("createtime", TimeServiceHelper.now());
        dyn.set("param_tag", SerializationUtils.toJsonString(param));
        dyns.add(dyn);
        return id;
    }

    private static List<Set<Map<String, Object>>> spritBatch(Set<Map<String, Object>> partialDms) {
        // Groups rows by material, then fills batches of the configured size in material order, so
        // one material's rows stay together except where a batch boundary falls inside them. A
        // null input gives an empty list.
        List<Set<Map<String, Object>>> batchList = new ArrayList<>(16);
        if (partialDms == null) {
            return batchList;
        }
        Map<Long, Set<Map<String, Object>>> matparams = new HashMap<>(16);
        for (Map<String, Object> partialDm : partialDms) {
            // The material value goes through toString, so both numeric and text ids are accepted.
            Long matId = Long.valueOf(partialDm.get("material").toString());
            matparams.computeIfAbsent(matId, (t) -> new HashSet<>()).add(partialDm);
        }
        // Batch size comes from the scaTranoutBatchSize parameter with 2000 as default.
        int batch = CadBgParamUtils.getCadParamForInt("scaTranoutBatchSize", 2000);

        Set<Map<String, Object>> currBatchDms = null;
        for (Map.Entry<Long, Set<Map<String, Object>>> partialDm : matparams.entrySet()) {
            for (Map<String, Object> map : partialDm.getValue()) {
                // A new batch starts when the current one holds batch rows. With 2000, material A
                // of 1500 rows and B of 800 give batches of 2000 (A plus 500 of B) and 300. A
                // value of 0 or below starts a new batch for every row.
                if (currBatchDms == null || currBatchDms.size() >= batch) {
                    currBatchDms = new HashSet<>(16);
                    batchList.add(currBatchDms);
                }
                currBatchDms.add(map);
            }
        }
        return batchList;
    }

    private static String sendTask(Long paramId, int totalBatch, int currbatch) {
        // Builds a business job that runs CalStandardCostDiffBillTask in app sca with paramId and
        // an "i/n" batch label, as the current user and language. The returned dispatch id is what
        // transOutBillByTask polls in sch_task.
        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("paramId", paramId);
        jobParams.put("batchInfo", currbatch + "/" + totalBatch);
        String appId = "sca";
        String taskClass = "kd.macc.sca.algox.task.CalStandardCostDiffBillTask";
        long timestamp = System.currentTimeMillis();
        JobInfo job = new JobInfo();
        job.setRunByLang(Lang.get());
        String opName = ResManager.loadKDString("\u751f\u6210\u8f6c\u51fa\u5355\u3010{0}\u3011\uff0c\u7b2c\u3010{1}\u3011\u6279\uff0c\u5f00\u59cb\u6267\u884c\u64cd\u4f5c\u4eba:{2}", "CalServiceHelper_7",
            "macc-sca-algox", new Object[0]);
        // The localized template is filled with trace id plus timestamp, the batch label and the
        // user name, so parallel batches of one run get distinct job names.
        opName = MessageFormat.format(opName, "TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp,
            currbatch + "/" + totalBatch, RequestContext.get().getUserName());
        job.setName(opName);
        job.setJobType(JobType.BIZ);
        job.setParams(jobParams);
        job.setAppId(appId);
        job.setTaskClassname(taskClass);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        return JobClient.dispatch(job);
    }

    /**
     * 获取分摊维度配置 默认“核算组织”
     *
     * @param orgId
     * @return
     */
    public static String getDiffAllocDimConfig(Long orgId) {
        // 获取系统参数。appid,系统级tid,组织id,用户id,参数配置编号
        String diffAllocDims = (String)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "diffalloccols");
        // An empty or null parameter falls back to DEFAULT_DIFFCOL, so an unset configuration
        // means allocation by costing organization only.
        if (StringUtils.isEmpty(diffAllocDims)) {
            // 为空，则使用默认维度
            diffAllocDims = DEFAULT_DIFFCOL;
        }
        return diffAllocDims;
    }

    /**
     * 获取分摊 物料层维度集合，比如分摊维度：组织|物料，那么这里只会获取物料（辅助属性、批号等）
     *
     * @param orgId
     * @return
     */
    public static Set<String> getDiffMaterialCalcDim(Long orgId) {
        // Returns the material-level part of the allocation dimensions, with material always
        // included. Example: "calorg,assist,lot" gives {material, calorg, assist, lot}, then
        // assist becomes auxpty, and the intersection leaves {material, auxpty, lot}; the default
        // "calorg" leaves {material}.
        String diffAllocDims = getDiffAllocDimConfig(orgId);
        String[] diffAllocDimArr = diffAllocDims.split(",");
        Set<String> pamFields = new HashSet<>(10);
        pamFields.add("material");
        for (String dim : diffAllocDimArr) {// 物料层计算维度
            // Entries are not trimmed, so " lot" with a space is kept here but dropped by the
            // intersection below.
            if (StringUtils.isBlank(dim))
                continue;
            pamFields.add(dim);
        }
        if (pamFields.remove("assist")) {
            // 如果存在“assist”，则替换为auxpty
            pamFields.add("auxpty");
        }
        Set<String> diffDim = new TreeSet<>(Arrays.asList(DIFFMATERIAL_DIM_COLS));
        // 取交集
        pamFields.retainAll(diffDim);
        return pamFields;
    }

    /**
     * Builds a select-field fragment in which each found field starts with a comma: base data
     * fields get ".id", and entry fields are prefixed with their entry name. Example: base data
     * field material in entry entryentity with prefix p gives ",entryentity.material.id as
     * pmaterial".
     */
    public static String getDiffAllocDimsAlias(String billEntityNumber, String[] allodDims, String preFalg) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
        StringBuilder selectFields = new StringBuilder();
        for (String field : allodDims) {
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            IDataEntityProperty property = entityType.findProperty(field);
            // Fields the entity does not define are skipped silently, so an array with no known
            // fields yields an empty string.
            if (property != null) {
                // 字段是否属于分录下
                IDataEntityType parentProp = property.getParent();
                boolean isEntryProp = parentProp instanceof EntryType;

                if (entityType.findProperty(field) instanceof BasedataProp) {
                    if (isEntryProp) {
                        // 单据体.字段.id as 前缀+字段
                        selectFields.append(",");
                        selectFields.append(parentProp.getName());
                        selectFields.append(".");
                        selectFields.append(field);
                        selectFields.append(".");
                        selectFields.append("id");
                        selectFields.append(" as ");
                        selectFields.append(preFalg);
                        selectFields.append(field);
                    } else {
                        // 字段.id as 前缀+字段
                        selectFields.append(",");
                        selectFields.append(field);
                        selectFields.append(".");
                        selectFields.append("id");
                        selectFields.append(" as ");
                        selectFields.append(preFalg);
                        selectFields.append(field);
                    }
                } else {
                    if (isEntryProp) {
                        // 单据体.字段 as 前缀+字段
                        selectFields.append(",");
                        selectFields.append(parentProp.getName());
                        selectFields.append(".");
                        selectFields.append(field);
                        selectFields.append(" as ");
                        selectFields.append(preFalg);
                        selectFields.append(field);
                    } else {
                        selectFields.append(",");
                        selectFields.append(field);
                        selectFields.append(" as ");
                        selectFields.append(preFalg);
                        selectFields.append(field);
                    }
                }
            }
        }
        return selectFields.toString();
    }

    /**
     * Asks the costing service whether a continued calculation may go on. It returns the service
     * message when the status is present and not 200, and null otherwise, including a null result
     * or a missing status.
     */
    public static String ficalReCalculateCheck(long reportId, Date checkdate, DiffCalcDataArgs args) {
        Map<String, Object> checkParam = Maps.newHashMapWithExpectedSize(16);
        checkParam.put("org", args.getOrgId());
        checkParam.put("costAccount", args.getCostaccountId());
        checkParam.put("periodId", args.getPeriodId());
        checkParam.put("checkDate", checkdate);
        checkParam.put("reportId", reportId);

        try {
            long start = System.currentTimeMillis();
            Map<String, String> result = (Map<String, String>)DispatchServiceHelper.invokeBizService("fi", "calx",
                "DiffAllocService", "diffReCalculateCheck", new Object[] { checkParam });
            if (result != null) {
                // Example: {"status": "500", "msg": "m"} returns "m"; {"msg": "m"} counts as 200
                // and returns null. A non-numeric status makes parseInt throw, which the catch
                // turns into a business exception.
                int code = result.get("status") != null ? Integer.parseInt(result.get("status")) : 200;
                if (code != 200) {
                    return result.get("msg");
                }
            }
            logger.info("\u5dee\u5f02\u5206\u644a\u7ee7\u7eed\u8ba1\u7b97-\u5b58\u8d27\u68c0\u67e5\u63a5\u53e3\uff0c\u8017\u65f6{}", System.currentTimeMillis() - start);
            return null;
        } catch (Exception ex) {
            logger.error("\u5dee\u5f02\u5206\u644a\u7ee7\u7eed\u8ba1\u7b97-\u5b58\u8d27\u68c0\u67e5\u63a5\u53e3DiffAllocService.diffReCalculateCheck\u5931\u8d25\u3002", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager
                .loadKDString("\u5dee\u5f02\u5206\u644a\u7ee7\u7eed\u8ba1\u7b97-\u5b58\u8d27\u68c0\u67e5\u63a5\u53e3DiffAllocService.diffReCalculateCheck\u5931\u8d25\u3002", "CalServiceHelper_10",
                    "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode, new Object[0]);
        }
    }

    public static String ficalReCalculateDelBill(DiffCalcDataArgs args, List<Map<String, Object>> curMatIds,
        Date startTime) {
        // Like putCurrMatAllocToCalV2, an empty input gets the placeholder material 1 appended to
        // the caller's list so the delete request is still sent.
        if (CadEmptyUtils.isEmpty(curMatIds)) {
            if (curMatIds == null) {
                curMatIds = new ArrayList<>(10);
            }
            Map<String, Object> matParamMap = Maps.newHashMapWithExpectedSize(2);
            matParamMap.put("material", 1L);
            curMatIds.add(matParamMap);
        }

        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costAccount", args.getCostaccountId());
        bizParam.put("materials", curMatIds);
        bizParam.put("periodId", args.getPeriodId());
        bizParam.put("startDate", startTime);
        try {
            long start = System.currentTimeMillis();
            Map<String, String> result = (Map<String, String>)DispatchServiceHelper.invokeBizService("fi", "calx",
                "DiffAllocService", "diffReCalculateDelBill", new Object[] { bizParam });
            if (result != null) {
                // Same status rule as ficalReCalculateCheck: only a present status other than 200
                // returns the message, and a null return means the delete went through.
                int code = result.get("status") != null ? Integer.parseInt(result.get("status")) : 200;
                if (code != 200) {
                    return result.get("msg");
                }
            }
            logger.info("\u5dee\u5f02\u5206\u644a\u7ee7\u7eed\u8ba1\u7b97-\u5b58\u8d27\u5220\u9664\u6570\u636e\u63a5\u53e3\uff0c\u8017\u65f6{}", System.currentTimeMillis() - start);
            return null;
        } catch (Exception ex) {
            logger.error("\u5dee\u5f02\u5206\u644a\u7ee7\u7eed\u8ba1\u7b97-\u5b58\u8d27\u5220\u9664\u6570\u636e\u63a5\u53e3DiffAllocService.diffReCalculateDelBill\u5931\u8d25\u3002", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager
                .loadKDString("\u5dee\u5f02\u5206\u644a\u7ee7\u7eed\u8ba1\u7b97-\u5b58\u8d27\u5220\u9664\u6570\u636e\u63a5\u53e3DiffAllocService.diffReCalculateDelBill\u5931\u8d25\u3002", "CalServiceHelper_11",
                    "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode, new Object[0]);
        }

    }
}
