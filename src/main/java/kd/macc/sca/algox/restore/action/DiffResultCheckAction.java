/*
 * After a differential-allocation run, checks its results and records the findings. doExecute
 * returns early unless the context says a calculation ran. It first runs diffAllocCheck, which
 * compares unit actual costs either through a remote "fi/cal" service or through a query on the
 * stock balance table. It then runs diffDataCheck, which runs ten named checks from
 * DiffResultCheckTask, either one after another or as background tasks, depending on a parameter.
 * Each check writes a task-record entry with a status code, and if either check raises a warning,
 * the task record's progress is updated with "5".
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.action.task.DiffCheckArgs;
import kd.macc.sca.algox.restore.action.task.DiffResultCheckTask;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 差异分摊维度的计算后进行计算效果的检查
 */
public class DiffResultCheckAction extends AbstractDiffCalcAction {

	private static final Log logger = LogFactory.getLog(DiffResultCheckAction.class);

	/**
	 * Parameter key read with a default of "1"; only the value "0" turns off the post-calculation
	 * data check.
	 */
	private static final String DIFF_DATA_CHECK_KEY = "ScaDiffDataCheck";
	/**
	 * Parameter key read with a default of "0"; the value "1" sends the checks as background
	 * tasks, and any other value runs them inline.
	 */
	private static final String DIFF_CHECK_CONCURRENT_KEY = "ScaDiffCheckConCur";


	@Override
	protected void doExecute() {
		// 检查是否需要执行计算结果检查
		if (!getContext().isCalc()) {
			return;
		}
		logger.info("差异分摊计算结果检查--开始");
		long start = System.currentTimeMillis();
		DiffCalcDataArgs dataArgs = getContext().getInputArgs();
		// Each report entry is marked just before its check runs, and both are cleared once the
		// two checks finish, whatever their result.
		RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.inventoryCheck.id);
		boolean diffAllocWarn = diffAllocCheck(dataArgs);
		RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.costCheck.id);
		boolean dataCheck = diffDataCheck(dataArgs);
		RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.costCheck.id);
		RestoreCalcReportHelper.clearReportEntryById(CalcReportEntryEnum.inventoryCheck.id);
		// Both checks always run before this test, so a warning from the first never skips the
		// second.
		if (dataCheck || diffAllocWarn) {
			updateTaskRecordProcess(2, "5");
		}
		logger.info("差异分摊计算结果检查--结束:{}", System.currentTimeMillis() - start);
	}

	/**
	 * Copies eight fields from the input arguments for the check tasks; the calc report id and
	 * amount precision are not among them.
	 */
	private DiffCheckArgs getDiffCheckArgs(DiffCalcDataArgs dataArgs) {
		DiffCheckArgs args = new DiffCheckArgs();
		args.setCostaccountId(dataArgs.getCostaccountId());
		args.setCurrencyId(dataArgs.getCurrencyId());
		args.setEndDate(dataArgs.getEndDate());
		args.setOrgId(dataArgs.getOrgId());
		args.setPeriodId(dataArgs.getPeriodId());
		args.setPrePeriodId(dataArgs.getPrePeriodId());
		args.setStartDate(dataArgs.getStartDate());
		args.setTaskRecordId(dataArgs.getTaskRecordId());
		return args;
	}

	//差异分摊维度的计算后，获取分摊数据、计算结果、报表结果汇总的比对检查
	private boolean diffDataCheck(DiffCalcDataArgs dataArgs) {
		// Returning false here means the disabled check counts as "no warning".
		String diffDataCheckCfg = CadBgParamUtils.getCadBgParamForString(DIFF_DATA_CHECK_KEY, "1");
		if ("0".equals(diffDataCheckCfg)) {
			logger.info("成本计算后检查，不检查数据");
			return false;
		}

		String curItem = ResManager.loadKDString("计算后数据检查", "DiffResultCheckAction_5", "macc-sca-algox");
		// The entry starts in status "2" and is later set to "3" when there are warnings or an
		// error, or to "4" when clean.
		long itemId = getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, 0L, "2");
		int warnSize = 0;
		DiffCheckArgs args = getDiffCheckArgs(dataArgs);
		try {
			if ("1".equals(CadBgParamUtils.getCadBgParamForString(DIFF_CHECK_CONCURRENT_KEY, "0"))) {
				// One params map is reused, and "task" is overwritten before each send; the
				// constant 10 passed to each send equals the number of checks, while i numbers
				// them from 1 to 10.
				Map<String, Object> params = Maps.newHashMapWithExpectedSize(10);
				Set<String> taskIds = new HashSet<>(16);
				int i = 0;
				//开启后台任务，各检查项分别发送
				String preTitle = ResManager.loadKDString("计算后数据检查", "DiffResultCheckAction_5", "macc-sca-algox");
				String className = DiffResultCheckTask.class.getName();

				params.put("task", "downDiffprePeriodAndCurPeriodCheck");
				taskIds.add(sendTask(preTitle + "-downDiffprePeriodAndCurPeriodCheck", args, 10, ++i, className, params));

				params.put("task", "diffInAmtCheck");
				taskIds.add(sendTask(preTitle + "-diffInAmtCheck", args, 10, ++i, className, params));

				params.put("task", "downDiffAllocFactCheck");
				taskIds.add(sendTask(preTitle + "-downDiffAllocFactCheck", args, 10, ++i, className, params));

				params.put("task", "downDiffAllocInCheck");
				taskIds.add(sendTask(preTitle + "-downDiffAllocInCheck", args, 10, ++i, className, params));

				params.put("task", "downDiffCalcCheck");
				taskIds.add(sendTask(preTitle + "-downDiffCalcCheck", args, 10, ++i, className, params));


				params.put("task", "diffPrePeriodAndCurPeriodCheck");
				taskIds.add(sendTask(preTitle + "-diffPrePeriodAndCurPeriodCheck", args, 10, ++i, className, params));

				params.put("task", "diffMergeDataCheck");
				taskIds.add(sendTask(preTitle + "-diffMergeDataCheck", args, 10, ++i, className, params));

				params.put("task", "diffResultActCheck");
				taskIds.add(sendTask(preTitle + "-diffResultActCheck", args, 10, ++i, className, params));

				params.put("task", "diffFactDataCheck");
				taskIds.add(sendTask(preTitle + "-diffFactDataCheck", args, 10, ++i, className, params));

				params.put("task", "diffReportCheck");
				taskIds.add(sendTask(preTitle + "-diffReportCheck", args, 10, ++i, className, params));

				// Warnings are counted from the task record only after waitTaskExecute returns,
				// not from the send calls.
				waitTaskExecute(preTitle, taskIds, null);

				DynamicObject taskRecordDyn = BusinessDataServiceHelper.loadSingle(getContext().getInputArgs().getTaskRecordId(), "sca_taskrecord");
				if (taskRecordDyn != null) {
					DynamicObjectCollection taskRecordEntrys = taskRecordDyn.getDynamicObjectCollection("entryentity");
					// Every entry of the whole task record is scanned, not only those made by
					// these ten checks, and substatus "6" or "3" each adds one warning.
					for (DynamicObject entry : taskRecordEntrys) {
						String taskstatus = entry.getString("substatus");
						if ("6".equals(taskstatus) || "3".equals(taskstatus)) {
							warnSize++;
						}
					}
				}

			} else {
				//依次执行各检查项
				DiffResultCheckTask task = new DiffResultCheckTask();
				warnSize += task.check(args, "downDiffprePeriodAndCurPeriodCheck");
				warnSize += task.check(args, "diffInAmtCheck");
				warnSize += task.check(args, "downDiffAllocFactCheck");
				warnSize += task.check(args, "downDiffAllocInCheck");

				warnSize += task.check(args, "downDiffCalcCheck");
				warnSize += task.check(args, "diffPrePeriodAndCurPeriodCheck");

				warnSize += task.check(args, "diffMergeDataCheck");

				warnSize += task.check(args, "diffResultActCheck");

				warnSize += task.check(args, "diffFactDataCheck");

				warnSize += task.check(args, "diffReportCheck");
			}
		} catch (Exception ex) {
			// On failure the entry is set to "3" with the error text. The return value reflects
			// only warnings counted before the exception, so in the concurrent branch, where
			// counting happens last, an exception yields false.
			logger.info("差异分摊-计算结果检查出现错误:" + ex.getMessage(), ex);
			String errorInfo = wrapExceptionErrorInfo(ex);
			getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, "3", -1, ResManager.loadKDString("检查项存在异常。", "DiffResultCheckAction_6", "macc-sca-algox"), errorInfo, "", false);
			return warnSize > 0;

		}
		getResultManager().getTaskRecorder().upateTaskRecordDetail(itemId, warnSize > 0 ? "3" : "4");
		return warnSize > 0;
	}

	private String wrapExceptionErrorInfo(Exception ex) {
		StringBuilder erroStr = new StringBuilder();
		// Takes the cause's message when there is a cause, otherwise the localized message, or ""
		// when that is null; the full stack trace follows after a newline.
		String errormsg = ex.getCause() == null ? ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage() : ex.getCause().getMessage();
		erroStr.append(errormsg).append('\n');
		erroStr.append(ExceptionUtils.getStackTrace(ex));
		return erroStr.toString();
	}

	//差异分摊维度的计算后，实际成本对数检查
	private boolean diffAllocCheck(DiffCalcDataArgs dataArgs) {
		String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CHECKACTRESULT.getValue());
		// The t1 of the returned tuple is used below as the entry id when updating this entry.
		Tuple2<Integer, Long> recorderTuple = getResultManager().getTaskRecorder().saveTaskRecordEntryRtEntryId(curItem, DiffReportItemEnum.CHECKACTRESULT.getValue(), "2", null);
		String tip = null;
		try {
			tip = checkByDiffAlloc(dataArgs);
		} catch (Exception ex) {
			// An exception becomes the tip text, so a failure is reported as a warning with status
			// "7" instead of propagating.
			tip = ex.getMessage() == null ? ex.toString() : ex.getMessage();
			logger.error("实际成本对数检查报错", ex);
		}
		// An empty tip means pass ("4"); any text means warning ("7"), and the same status is
		// copied to the inventoryCheck report entry.
		String status = StringUtils.isEmpty(tip) ? "4" : "7";
		RestoreCalcReportHelper.changeEntryStatusById(CalcReportEntryEnum.inventoryCheck.id, status);
		if (!StringUtils.isEmpty(tip)) {
			getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CHECKACTRESULT.getValue(), "7", recorderTuple.t1, ResManager.loadKDString("详情", "DiffResultCheckAction_1", "macc-sca-algox"), tip, null, true);
			return true;
		} else {
			getResultManager().getTaskRecorder().upateTaskRecordDetail(DiffReportItemEnum.CHECKACTRESULT.getValue(), "4", recorderTuple.t1, null);
		}
		return false;
	}

	private static String checkByDiffAlloc(DiffCalcDataArgs dataArgs) {
		// With the parameter at its default of 1, a remote service does the comparison; any other
		// value runs the local balance-price query below.
		int openDiffCheck = CadBgParamUtils.getCadParamForInt("openDiffCheck", 1);
		if (openDiffCheck == 1) {
			Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("fi", "cal", "DiffActCostIsSameCheckService", "checkActCostIsSame", new Object[]{dataArgs.getCalcReportId(), dataArgs.getOrgId(), dataArgs.getCostaccountId(), null});
			StringBuilder alterSb = new StringBuilder();
			// Any "success" value other than the string "true" yields a single fixed message with
			// no per-material detail.
			if (!"true".equals(result.get("success"))) {
				alterSb.append(ResManager.loadKDString("存在单位发出实际成本与单位结存实际成本不一致。", "DiffResultCheckAction_7", "macc-sca-algox"));
			}
			return alterSb.toString();
		} else {
			// The service result selects either the new balance entity (cal_bal) or the old one
			// (cal_balance), each with its own field mapping.
			boolean isNewPeriodBal = (Boolean) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalanceService", "isNewPeriodBal", null);
			DynamicObject periodInfo = BusinessDataServiceHelper.loadSingle(dataArgs.getPeriodId(), "bd_period");
			// Encodes the period as year*100+number, so period 7 of year Y becomes Y*100+7, and
			// numeric order follows time order.
			int periodNum = periodInfo.getInt("periodyear") * 100 + periodInfo.getInt("periodnumber");
			QFilter filter = new QFilter("costaccount", "=", dataArgs.getCostaccountId());
			// Keeps balance rows that are valid at the period, meaning period <= periodNum <
			// endperiod, and restricts them to account type "D".
			filter.and("period", "<=", periodNum);
			filter.and("endperiod", ">", periodNum);
			filter.and("accounttype", "=", "D");
			DataSet balSet = null;
			try {
				if (isNewPeriodBal) {
					balSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.utils.ActualPriceCheckHelper.checkByDiffAlloc", "cal_bal", getNewBalSelectFields(periodNum), new QFilter[]{filter}, null);
				} else {
					balSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.utils.ActualPriceCheckHelper.checkByDiffAlloc", "cal_balance", getBalSelectFields(periodNum), new QFilter[]{filter}, null);
				}
				GroupbyDataSet groupbyDataSet = balSet.groupBy(new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname"});
				groupbyDataSet.sum("periodbeginqty");
				groupbyDataSet.sum("periodbeginamount");
				groupbyDataSet.sum("periodinqty");
				groupbyDataSet.sum("periodinamount");
				groupbyDataSet.sum("periodoutqty");
				groupbyDataSet.sum("periodoutamount");
				groupbyDataSet.sum("periodendqty");
				groupbyDataSet.sum("periodendamount");
				// Prices are computed per cost range and material, with a zero result when the
				// quantity is zero. For example, begin 10 qty/100 amount plus in 10 qty/120 amount
				// gives inprice 220/20 = 11, and out 5 qty/60 gives outprice 12.
				balSet = groupbyDataSet.finish().select(new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname", "case when periodbeginqty + periodinqty != 0 then (periodbeginamount + periodinamount)/(periodbeginqty + periodinqty) else 0 end as inprice", "case when periodoutqty != 0 then periodoutamount/periodoutqty else 0 end as outprice", "case when periodendqty != 0 then periodendamount/periodendqty else 0 end as endprice"});
				// Drops rows with no incoming price, or with neither an outgoing nor an ending
				// price, because there is nothing to compare.
				balSet = balSet.filter(" inprice <> 0 and (outprice <> 0 or endprice <> 0)");
				balSet = balSet.select(new String[]{"calrangeid", "calrangenum", "calrangename", "materialid", "materialnum", "materialname", "case when outprice <> 0 then inprice - outprice else 0 end as outPriceDiff", "case when endprice <> 0 then inprice - endprice else 0 end as endPriceDiff"});
				// Keeps only deviations larger than 0.1 in absolute value; the example above, 11 -
				// 12 = -1, is kept.
				balSet = balSet.filter(" outPriceDiff > 0.1 or endPriceDiff > 0.1 or outPriceDiff < -0.1 or endPriceDiff < -0.1");
				StringBuilder alterSb = new StringBuilder();
				Map<String, StringBuilder> messages = new HashMap<>(16);
				for (Row row : balSet) {
					BigDecimal diffPrice = BigDecimal.ZERO;
					// Reports the larger of the two deviations in absolute value, rounded HALF_UP
					// to the amount precision; on a tie the ending-price deviation is used.
					if (row.getBigDecimal("outPriceDiff").abs().compareTo(row.getBigDecimal("endPriceDiff").abs()) > 0) {
						diffPrice = row.getBigDecimal("outPriceDiff").setScale(dataArgs.getAmtPrecision(), RoundingMode.HALF_UP);
					} else {
						diffPrice = row.getBigDecimal("endPriceDiff").setScale(dataArgs.getAmtPrecision(), RoundingMode.HALF_UP);
					}
					String calrangenum = row.getString("calrangenum");
					String calrangename = row.getString("calrangename");
					String materialnum = row.getString("materialnum");
					String materialname = row.getString("materialname");
					// Messages are keyed by cost range number, so only the first offending
					// material met in each range is reported and later ones are ignored.
					StringBuilder message = messages.get(calrangenum);
					if (message == null) {
						message = new StringBuilder();
						message.append(String.format(ResManager.loadKDString("核算范围【%1$s/%2$s】—>物料:【%3$s/%4$s】价格差异：%5$s", "DiffResultCheckAction_8", "macc-sca-algox"), calrangenum, calrangename, materialnum, materialname, diffPrice));
						messages.put(calrangenum, message);
					}
				}
				// Messages are joined with an ideographic full stop; HashMap iteration gives no
				// fixed order of ranges.
				for (Map.Entry<String, StringBuilder> message : messages.entrySet()) {
					alterSb = alterSb.append(message.getValue()).append('\u3002');
				}
				return alterSb.toString();
			} finally {
				// The dataset is closed in both table branches, including when the grouping or
				// iteration throws.
				if (balSet != null) {
					balSet.close();
				}
			}
		}
	}

	// 旧结存表的查询字段：当期取期初及本期发生，往期取期末
	private static String getBalSelectFields(int periodNum) {
		// Rows of the current period contribute their opening balance plus this period's receipts
		// and issues. Rows from earlier periods that are still valid contribute their period-end
		// balance as opening, with zero movement. Every amount is standard cost plus cost
		// difference.
		String select = "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename,material.id as materialid,material.number as materialnum,material.name as materialname,case when period = "
				+ periodNum + " then periodbeginqty else periodendqty  end as periodbeginqty,case when period = "
				+ periodNum
				+ " then beginstandardcost + periodbegincostdiff else periodendstandardcost + periodendcostdiff end as periodbeginamount,case when period = "
				+ periodNum + " then periodinqty else 0 end as periodinqty,case when period = " + periodNum
				+ " then periodinstandardcost + periodincostdiff else 0 end as periodinamount,case when period = "
				+ periodNum + " then periodissueqty else 0 end as periodoutqty,case when period = " + periodNum
				+ " then periodissuestandardcost + periodissuecostdiff else 0 end as periodoutamount,periodendqty as periodendqty,periodendstandardcost + periodendcostdiff as periodendamount";
		return select;
	}

	// 新结存表的查询字段：当期取期初及本期发生，往期取结存
	private static String getNewBalSelectFields(int periodNum) {
		// Same mapping as the old table, using the baseqty/standardcost/costdiff fields and their
		// _in, _out and _bal variants.
		String select = "calrange.id as calrangeid,calrange.number as calrangenum,calrange.name as calrangename,material.id as materialid,material.number as materialnum,material.name as materialname,case when period = "
				+ periodNum + " then baseqty else baseqty_bal  end as periodbeginqty,case when period = " + periodNum
				+ " then standardcost + costdiff else standardcost_bal + costdiff_bal end as periodbeginamount,case when period = "
				+ periodNum + " then baseqty_in else 0 end as periodinqty,case when period = " + periodNum
				+ " then standardcost_in + costdiff_in else 0 end as periodinamount,case when period = " + periodNum
				+ " then baseqty_out else 0 end as periodoutqty,case when period = " + periodNum
				+ " then standardcost_out + costdiff_out else 0 end as periodoutamount,baseqty_bal as periodendqty,standardcost_bal + costdiff_bal as periodendamount";
		return select;
	}
}
