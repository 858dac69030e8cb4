/*
 * Creates each check item of the task config from its class name by reflection and runs it against
 * one CalcCheckContext built from the input args. Each run becomes an entry of a new
 * sca_restorecheckresult bill, with one sub-entry per detail line, and the bill is saved once
 * after all items. The step is tracked in a task record entry opened first and updated last. Only
 * a calculation run also updates the calcCheck entry of the calc report. The no-pass and remind
 * counts are left on the context for later actions.
 */
package kd.macc.sca.algox.restore.action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.RestoreCheckResultProp;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.DiffCalcTaskType;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

/**
 * 差异分摊-合法性检查：按任务配置（sca_taskconfig）的检查项逐项执行检查，保存检查结果，统计未通过及提醒的检查项。
 * 差异分摊计算时，有未通过的检查项则终止后续计算。
 */
public class DiffCalcCheckAction extends AbstractDiffCalcAction {

    private static final String CHECK_RESULT_ENTITY = "sca_restorecheckresult";

    /**
     * 检查项级别：未通过时阻止计算
     */
    private static final String LEVEL_ERROR = "1";

    /**
     * Result codes are written on each item entry and on the header; the header only ever gets
     * pass or no-pass.
     */
    private static final String RESULT_PASS = "1";

    private static final String RESULT_NOPASS = "2";

    private static final String RESULT_REMIND = "3";

    @Override
    protected void doExecute() {
        DiffCalcDataArgs args = getContext().getInputArgs();
        // A check-only run leaves the calc report untouched and never stops later actions.
        boolean isCalc = getContext().getTaskType() == DiffCalcTaskType.DiffCalc;
        if (isCalc) {
            RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.calcCheck.id);
        }
        String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CALCTASKCHECK.getValue());
        // Opens this step's task record entry before any check runs; its id is kept for the final
        // status update.
        long entryId = getResultManager().getTaskRecorder()
            .saveTaskRecordEntry(curItem, DiffReportItemEnum.CALCTASKCHECK.getValue(), "2");
        long start = System.currentTimeMillis();

        CalcCheckContext checkContext = buildCheckContext(args);
        DynamicObject checkResult = newCheckResult(args, checkContext);
        DynamicObjectCollection resultEntries = checkResult.getDynamicObjectCollection("entryentity");
        int noPassCount = 0;
        int remindCount = 0;
        // Also stores the loaded task config on the context. The DataSet is closed in finally, so
        // it is released even when a check throws.
        DataSet checkItems = getCheckItems();
        try {
        for (Row item : checkItems) {
            long itemStart = System.currentTimeMillis();
            // A check class that cannot be created throws KDBizException, which ends the loop; the
            // result bill is then never saved.
            SingleCalcCheckContext single = newCheck(item.getString("classname")).check(checkContext);
            // Any level other than LEVEL_ERROR, null included, counts as a remind. Example: A at
            // level 1 fails, B at level 2 fails, C passes, giving noPassCount 1 and remindCount 1.
            boolean isRemind = !LEVEL_ERROR.equals(item.getString("checklevel"));
            String result = RESULT_PASS;
            if (!single.isPass()) {
                result = isRemind ? RESULT_REMIND : RESULT_NOPASS;
                if (isRemind) {
                    remindCount++;
                } else {
                    noPassCount++;
                }
            }
            DynamicObject entry = resultEntries.addNew();
            entry.set(RestoreCheckResultProp.ITEM, item.getString("name"));
            entry.set(RestoreCheckResultProp.RESULT, result);
            entry.set(RestoreCheckResultProp.CHECKDESC, single.getCheckResult());
            // Elapsed milliseconds for this item alone, including its check run.
            entry.set(RestoreCheckResultProp.CNSMTIME, System.currentTimeMillis() - itemStart);
            DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
            for (CalcCheckDetailResultInfo info : single.getCheckDetailResult()) {
                DynamicObject detail = details.addNew();
                detail.set("costcenter", info.getCostCenter());
                detail.set("checkdetail", info.getCheckDetailResult());
            }
        }
        } finally {
            checkItems.close();
        }
        String resultDesc = String.format(
            ResManager.loadKDString("未通过%1$s项，提醒%2$s项。", "DiffCalcCheckAction_0", "macc-sca-algox"), noPassCount,
            remindCount);
        // Reminds alone never fail the header: the example above gives RESULT_NOPASS only because
        // of A.
        checkResult.set(RestoreCheckResultProp.RESULT, noPassCount > 0 ? RESULT_NOPASS : RESULT_PASS);
        checkResult.set(RestoreCheckResultProp.RESULTDESC, resultDesc);
        checkResult.set(RestoreCheckResultProp.CNSMTIME, System.currentTimeMillis() - start);
        SaveServiceHelper.save(new DynamicObject[] {checkResult});
        // Written back so the args carry the saved bill's id.
        args.setCheckResultId(checkResult.getLong(RestoreCheckResultProp.ID));
        getContext().setCheckNoPassCount(noPassCount);
        getContext().setCheckRemaindCount(remindCount);

        // No-pass takes precedence over remind: 0 no-pass and 2 reminds give "7", 1 no-pass and
        // any reminds give "3".
        String status = noPassCount > 0 ? "3" : (remindCount > 0 ? "7" : "4");
        getResultManager().getTaskRecorder().upateTaskRecordDetail(entryId, status, -1, resultDesc);
        if (isCalc) {
            RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.calcCheck.id, status);
            // Only a calculation run with a failing error-level item clears the calc flag and
            // skips the next action.
            if (noPassCount > 0) {
                getContext().setCalc(false);
                getResultManager().setSkipNextAction(true);
            }
        }
    }

    /**
     * Factory disabled or no map leaves the manufacturing org set empty; null or empty org ids are
     * dropped, and params start as an empty map.
     */
    private CalcCheckContext buildCheckContext(DiffCalcDataArgs args) {
        CalcCheckContext checkContext = new CalcCheckContext();
        checkContext.setOrgId(args.getOrgId());
        checkContext.setCostAccountId(args.getCostaccountId());
        checkContext.setPeriodId(args.getPeriodId());
        checkContext.setPeriodStartDate(args.getStartDate());
        checkContext.setPeriodEndDate(args.getEndDate());
        Set<Long> manuOrgIds = new HashSet<>(16);
        if (args.isEnableFactory() && args.getManuorgToCosttypeMap() != null) {
            for (Long manuOrgId : args.getManuorgToCosttypeMap().keySet()) {
                if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                    manuOrgIds.add(manuOrgId);
                }
            }
        }
        checkContext.setManuOrgIds(manuOrgIds);
        checkContext.setParams(new HashMap<>(4));
        return checkContext;
    }

    private DynamicObject newCheckResult(DiffCalcDataArgs args, CalcCheckContext checkContext) {
        DynamicObject checkResult = BusinessDataServiceHelper.newDynamicObject(CHECK_RESULT_ENTITY);
        // A check result id from the args is reused; otherwise a new one is generated.
        checkResult.set(RestoreCheckResultProp.ID,
            CadEmptyUtils.isEmpty(args.getCheckResultId()) ? ID.genLongId() : args.getCheckResultId());
        checkResult.set(RestoreCheckResultProp.BILLSTATUS, "C");
        // Stores the enum constant's name, such as "DiffCalc", so the bill records which kind of
        // run made it.
        checkResult.set(RestoreCheckResultProp.BILLTYPE, getContext().getTaskType().name());
        checkResult.set(RestoreCheckResultProp.EXECUTOR, RequestContext.get().getCurrUserId());
        checkResult.set(RestoreCheckResultProp.CALCDATE, TimeServiceHelper.now());
        Map<String, Object> param = new HashMap<>(8);
        param.put("org", checkContext.getOrgId());
        param.put("costaccount", checkContext.getCostAccountId());
        param.put("period", checkContext.getPeriodId());
        param.put("manuorg", checkContext.getManuOrgIds());
        param.put("taskRecordId", args.getTaskRecordId());
        // Records the run's org, cost account, period, manufacturing orgs and task record id as a
        // JSON string.
        checkResult.set(RestoreCheckResultProp.PARAM, JSON.toJSONString(param));
        return checkResult;
    }

    /**
     * 任务配置的检查项（名称、实现类、级别），按分录顺序
     */
    private DataSet getCheckItems() {
        Long taskConfigId = getContext().getTaskConfigId();
        DynamicObject taskConfig = BusinessDataServiceHelper.loadSingle(taskConfigId, "sca_taskconfig");
        getContext().setTaskConfig(taskConfig);
        // Rows come back in entry seq order; entries without a class name are filtered out, so
        // they are neither run, counted nor written.
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".getCheckItems", "sca_taskconfig",
            "entryentity.seq seq,entryentity.checkitem.name name,entryentity.checkitem.classname classname,"
                + "entryentity.checkitem.checklevel checklevel",
            new QFilter("id", "=", taskConfigId).toArray(), "seq").filter("classname is not null");
    }

    /**
     * Needs an accessible no-argument constructor. A missing class, a constructor failure, or a
     * class that is not an AbstractSingleCalcCheckAction all surface as one KDBizException naming
     * the class.
     */
    private static AbstractSingleCalcCheckAction newCheck(String className) {
        try {
            return (AbstractSingleCalcCheckAction) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("检查项实现类%s无法创建。", "DiffCalcCheckAction_1", "macc-sca-algox"), className));
        }
    }
}
