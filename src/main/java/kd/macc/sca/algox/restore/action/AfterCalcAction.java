/*
 * Last step of a difference allocation run, which writes the final task record. For a check-only
 * task it moves the header status from "2" to "4", then saves the check-result id as the next page
 * parameter. For a real calculation it works out elapsed time, overall success and success counts,
 * sets the final status and saves the header. It then creates the check-detail head and starts a
 * background deletion of this org and period's sca_diffcalcresult and sca_purchdiffalloc rows.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.cad.common.utils.TimeUtils;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.DiffCalcTaskType;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.TaskRecordEntryRow;
import kd.macc.sca.algox.restore.common.TaskRecordHeader;
import kd.macc.sca.algox.utils.ScaCalcHelper;

import net.sf.json.JSONObject;

/**
 * <p>差异分摊后续处理动作</p>
 * 
 */

public class AfterCalcAction extends AbstractDiffCalcAction {

    private static final Log logger = LogFactory.getLog(AfterCalcAction.class);

    @Override
    protected void doExecute() {
        if (getContext().getTaskType() == DiffCalcTaskType.DiffCalcCheck) {
            afterCheckOnly();
        } else {
            afterCalc();
        }
    }

    private void afterCalc() {
        // 更新任务记录
        updateTaskRecorder();

        getResultManager().getTaskRecorder().createCheckDetailHead(getContext().getInputArgs());

        // 异步删除计算结果
        long periodId = getContext().getInputArgs().getPeriodId();
        long orgid = getContext().getInputArgs().getOrgId();

        // The deletion runs on a pool thread after the header is already saved, so its failure or
        // duration does not change the recorded result.
        ThreadPools.executeOnce("AfterCalcAction.deleteCalcResult", () -> {
            deleteCalcResult(orgid, periodId);
        });
    }

    private void afterCheckOnly() {
        TaskRecordHeader taskRecord = getResultManager().getTaskRecorder().getTaskRecord();
        if (taskRecord != null) {
            // Only status "2" becomes "4". Other statuses are kept, but the next page parameter is
            // still written and saved.
            if ("2".equals(taskRecord.getStatus())) {
                taskRecord.setStatus("4");
                taskRecord.setDirtyFlag("Status");
            }
            JSONObject subPagePara = new JSONObject();
            // 差异校验报表id
            subPagePara.accumulate("checkResultId", getContext().getInputArgs().getCheckResultId());
            taskRecord.setNextPagePara(subPagePara.toString());
            taskRecord.setDirtyFlag("NextPagePara");
            getResultManager().getTaskRecorder().saveHeader();
        }

    }

    private void updateTaskRecorder() {
        DiffCalcDataArgs args = getContext().getInputArgs();
        TaskRecordHeader taskRecordHeader = getResultManager().getTaskRecorder().getTaskRecord();
        Long time = TimeUtils.getSecondTime(taskRecordHeader.getStartTime(), new Date());
        // Elapsed time is clamped to at least 1 second, so a run finishing in the same second as
        // it started records 1.
        if (Long.compare(0L, time) == 0) {
            time = 1L;
        }

        int failCount = getContext().getCheckNoPassCount();
        // With no result object the run counts as successful unless an entry row says otherwise.
        boolean isSuccess = getResultManager().getResult() != null ? getResultManager().getResult().isAllSuccess() : true;

        // 如果子任务状态有问题，计算也有问题
        for (TaskRecordEntryRow entryRow : taskRecordHeader.getEntryRows().values()) {

            // Any child entry with sub-status "6" or "3" marks the whole run failed.
            if ("6".equals(entryRow.getSubStatus()) || "3".equals(entryRow.getSubStatus())) {
                isSuccess = false;
                break;
            }
        }

        int sucCcCount = 0;
        int sucCoCount = 0;
        // 下游需要成功的服务范围的数量，如果计算失败返回0
        if (isSuccess) {
            Set<Long> costobjectRangeIds = getContext().getCostobjectDiffCalcResultIdMap().keySet();

            // Success counts stay 0 on failure or when no cost-object range has a result.
            // Otherwise the cost-object count is the number of range ids, and the cost-center
            // count is the distinct cost centers found for them.
            if (!costobjectRangeIds.isEmpty()) {
                DataSet ds = DiffCalcDataInputFactory.getCostcenterAndCostobjectDs(costobjectRangeIds);
                Set<Long> costcenterIds = ScaCalcHelper.getLongIdSetFromDs(ds, "costcenter", false);
                ds.close();
                sucCcCount = costcenterIds.size();
                sucCoCount = costobjectRangeIds.size();
            }
        }
        // 结果页面参数
        JSONObject pagePara = new JSONObject();
        pagePara.accumulate("orgId", args.getOrgId());
        pagePara.accumulate("costAccountId", args.getCostaccountId());
        pagePara.accumulate("periodId", args.getPeriodId());
        pagePara.accumulate("currencyId", args.getCurrencyId());
        pagePara.accumulate("time", time);
        // 校验失败数量
        pagePara.accumulate("checkFailCount", failCount);
        // 校验未通过数量
        pagePara.accumulate("checkNoPassCount", getContext().getCheckNoPassCount());
        // 校验遗留数量
        pagePara.accumulate("checkRemaindCount", getContext().getCheckRemaindCount());
        // 差异校验报表id
        pagePara.accumulate("checkResultId", args.getCheckResultId());
        // 计算报表id
        pagePara.accumulate("calcReportId", args.getCalcReportId());
        // 成功范围成本中心数量
        pagePara.accumulate("successCcCount", sucCcCount);
        // 成功范围成本对象数量
        pagePara.accumulate("successCoCount", sucCoCount);
        // 计算是否成功
        pagePara.accumulate("isSuccess", isSuccess);

        taskRecordHeader.setNextPagePara(pagePara.toString());
        taskRecordHeader.setTime(time);
        // 进度统一为100%
        taskRecordHeader.setProgress(100);
        // The status changes only when it is currently "2" or the run failed. It becomes "4" only
        // with success and a no-pass count of 0, and otherwise "3". A non-zero check no-pass count
        // therefore fails a run even when every step succeeded.
        if ("2".equals(taskRecordHeader.getStatus()) || !isSuccess) {
            if (isSuccess && (failCount == 0)) {// 成功
                taskRecordHeader.setStatus("4");
            } else {// 失败
                taskRecordHeader.setStatus("3");
            }
        }
        getResultManager().getTaskRecorder().saveHeader();
    }

    private void deleteCalcResult(long orgid, long periodId) {

        QFilter filter = new QFilter("org", QCP.equals, orgid);
        filter.and("costaccount", QCP.equals, 999999L);
        filter.and("period", QCP.equals, periodId);
        // Ids are loaded first and deleted in chunks of 500, so that each IN filter stays bounded.
        // For example, 1,200 ids take 3 delete calls of 500, 500 and 200.
        List<Long> idList = Lists.newArrayListWithCapacity(1000);
        DataSet ds = QueryServiceHelper.queryDataSet("restore.action.AfterCalcAction.deleteCalcResult", "sca_diffcalcresult", "id",
            filter.toArray(), null);
        try {
            for (Row row : ds) {
                idList.add(row.getLong("id"));
            }
        } finally {
            ds.close();
        }
        int count = 0;
        List<List<Long>> spList = Lists.partition(idList, 500);
        for (List<Long> listTmp : spList) {
            filter = new QFilter("id", QCP.in, listTmp);
            int x = DeleteServiceHelper.delete("sca_diffcalcresult", filter.toArray());
            count += x;
        }
        logger.info("【差异分摊计算】已删除差异计算结果单 {} 条标识的记录", count);
        // Allocation rows are deleted with one org, costaccount and period filter, without loading
        // ids first.
        filter = new QFilter("org", QCP.equals, orgid);
        filter.and("costaccount", QCP.equals, 999999L);
        filter.and("period", QCP.equals, periodId);
        int x = DeleteServiceHelper.delete("sca_purchdiffalloc", filter.toArray());
        logger.info("【差异分摊计算】已删除差异分配单 {} 条标识的记录", x);
    }

}
