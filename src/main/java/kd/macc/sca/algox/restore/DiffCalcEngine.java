/*
 * Runs cost-difference allocation or its check as an ordered list of actions built for the task
 * type. Both entry points fill a context with the input and a task type and config id, then pass
 * it and a fresh result manager to doCalculate. doCalculate runs each action in turn and stops
 * early when the manager asks to skip the rest. It always finishes with AfterCalcAction. Before
 * the check action of a full allocation it takes a distributed lock on the cost book. Failures are
 * caught at the entry points and written to the failing entry of the task record, and the caller
 * gets a result marked as not successful.
 */
package kd.macc.sca.algox.restore;

import java.util.Date;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.constants.RestoreCalcCheck;
import kd.macc.sca.algox.restore.action.AfterCalcAction;
import kd.macc.sca.algox.restore.action.DiffCalcCheckAction;
import kd.macc.sca.algox.restore.action.IDiffCalcAction;
import kd.macc.sca.algox.restore.common.CostCalcResultManager;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcResult;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.CalcMutexHelper;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * description: 差异分摊计算引擎，规划计算任务并执行计算动作
 */
public class DiffCalcEngine {

	private static final Log logger = LogFactory.getLog(DiffCalcEngine.class);

	/**
	 * 单据差异分摊入口
	 *
	 * @param costCalcArgs 输入参数
	 * @return 成本计算执行结果
	 */
	public DiffCalcResult diffCalc(DiffCalcDataArgs costCalcArgs) {
		logger
				.info(buildLogMessage("DiffCalcCalc", costCalcArgs));

		DiffCalcContext context = new DiffCalcContext();
		context.setInputArgs(costCalcArgs);
		context.setTaskType(DiffCalcTaskType.DiffCalc);
		context.setTaskConfigId(RestoreCalcCheck.CALCTASKID);
		CostCalcResultManager resultManager = new CostCalcResultManager();

		try {
			long start = System.currentTimeMillis();
			logger.info("差异分摊计算开始：{}", costCalcArgs);
			DiffCalcResult result = doCalculate(context, resultManager);
			logger.info("差异分摊计算总耗时：{}", System.currentTimeMillis()-start);
			return result;
		} catch (Exception e) {
			logger.error("差异分摊计算报错：" + e.getMessage(), e);
			writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e, costCalcArgs);
			return getCalcResult(context, resultManager, false);
		} finally {
			logger.info("ActPeriodEndCalc-释放网控");
			RestoreCalcReportHelper.saveDiffCalcReport(costCalcArgs.getCalcReportId(), BusinessDataServiceHelper.loadSingle(costCalcArgs.getTaskRecordId(), "sca_taskrecord"), costCalcArgs.getPeriodId());
			CalcMutexHelper.releaseXMutex("diffcalc", costCalcArgs.getCostaccountId());
		}
	}

	/**
	 * 单据差异分摊校验入口
	 *
	 * @param costCalcArgs 输入参数
	 * @return 成本计算执行结果
	 */
	public DiffCalcResult diffCalcCheck(DiffCalcDataArgs costCalcArgs) {
		logger.info(buildLogMessage("ActPeriodEndCalcCheck", costCalcArgs));
		DiffCalcContext context = new DiffCalcContext();
		context.setInputArgs(costCalcArgs);
		context.setTaskType(DiffCalcTaskType.DiffCalcCheck);
		context.setTaskConfigId(RestoreCalcCheck.CHECKTASKID);
		CostCalcResultManager resultManager = new CostCalcResultManager();

		// Unlike diffCalc, this path saves no report and releases no mutex.
		try {
			return doCalculate(context, resultManager);
		} catch (Exception e) {
			logger.error(e);
			writeErroToTaskRecord(costCalcArgs.getTaskRecordId(), e, costCalcArgs);
			return getCalcResult(context, resultManager, false);
		}
	}

	/**
	 * 依次执行差异分摊计算动作
	 *
	 * @param context 计算器上下文
	 * @param resultManager 计算结果管理器
	 * @return 计算结果
	 */
	private DiffCalcResult doCalculate(DiffCalcContext context, CostCalcResultManager resultManager) {
		logger.info("context.getTaskType() " + context.getTaskType());
		List<IDiffCalcAction> actions = IDiffCalcAction.create(context.getTaskType());
		DLock lock = null;
		try {
			for (IDiffCalcAction action : actions) {
				action.setContext(context);
				action.setResultManager(resultManager);
				//差异分摊校验 锁结账反结账
				if (action instanceof DiffCalcCheckAction && DiffCalcTaskType.DiffCalc == context.getTaskType()) {
					String lockId = "settleaccount_cal" + context.getInputArgs().getCostaccountId();
					lock = DLock.create(lockId, "fi-cal-settleaccount-dlock");
					boolean isLocked = lock.tryLock();
					if (!isLocked) {
						throw new KDBizException(ResManager.loadKDString("当前账簿正在进行结账或反结账或差异分摊，请稍后再试", "DiffCalcEngine_3", "macc-sca-algox"));
					}
				}
				logger.info("差异分摊计算doAction：{},开始", action.getClass());
				long start = System.currentTimeMillis();
				action.execute();
				logger.info("差异分摊计算doAction结束：{},结束:耗时:{}", action.getClass(), System.currentTimeMillis() - start);
				// An action can ask the manager to stop the remaining actions; AfterCalcAction in
				// the finally block still runs.
				if (resultManager.isSkipNextAction()) {
					break;
				}
			}
		} catch (Exception ex) {
			logger.error("差异分摊-action计算出现错误", ex);
			DiffCalcResult result = resultManager.buildResult();
			result.setAllSuccess(false);
			throw ex;
		} finally {
			if (lock != null) {
				lock.close();
			}
			IDiffCalcAction action = new AfterCalcAction();
			action.setContext(context);
			if (!context.isCalc()) {
				if (resultManager.getResult() == null) {
					resultManager.buildResult();
				}
				resultManager.getResult().setAllSuccess(false);
			}
			action.setResultManager(resultManager);
			action.execute();
		}

		// Success is taken from context.isCalc(), not from whether every action ran.
		return getCalcResult(context, resultManager, context.isCalc());

	}



	/**
	 * 生成计算结果实体
	 *
	 * @param context
	 * @param resultManager
	 * @return
	 */
	private DiffCalcResult getCalcResult(DiffCalcContext context, CostCalcResultManager resultManager, boolean isSuccess) {
		// The ids on the result are copied from the input arguments, so the caller can find the
		// report, check result and task record.
		DiffCalcResult result = resultManager.buildResult();
		result.setAllSuccess(isSuccess);
		result.setCalcReportId(context.getInputArgs().getCalcReportId());
		result.setCheckResultId(context.getInputArgs().getCheckResultId());
		result.setTaskRecordId(context.getInputArgs().getTaskRecordId());
		return result;
	}

	/**
	 * The default message is generic, and the detail is the exception text plus its stack trace. A
	 * KDBizException with a message replaces the message and, unless its code is "cal", the detail
	 * as well.
	 */
	private void writeErroToTaskRecord(Long taskRecordId, Exception ex, DiffCalcDataArgs args) {
		if (taskRecordId == null || ex == null) {
			return;
		}

		String errormsg = ResManager.loadKDString("出现异常，请联系技术支持人员。", "DiffCalcEngine_0", "macc-sca-algox");
		String errInfo = wrapExceptionErrorInfo(ex);

		if (ex instanceof KDBizException) {
			if (!StringUtils.isEmpty(ex.getMessage())) {
				errormsg = ex.getMessage();
				KDBizException kdex = (KDBizException) ex;
				// 错误码为“cal”时保留完整的错误详情
				if (!"cal".equals(kdex.getErrorCode().getCode())) {
					errInfo = ex.getMessage();
				}
			}
		} else if (ex instanceof AlgoException) {
			// Walks at most six causes deep. The counter goes from 5 down past 0, and the loop
			// stops early at the first KDBizException.
			int i = 5;
			Throwable th = ex;
			while (th.getCause() != null) {
				th = th.getCause();
				if (th instanceof KDBizException) {
					break;
				}

				if (--i < 0) {
					break;
				}
			}

			if (th instanceof KDBizException && !StringUtils.isEmpty(th.getMessage())) {
				errormsg = th.getMessage();
				errInfo = th.getMessage();
			}
		}

		// The short message goes in as errInfo and becomes the entry detail; the long info goes in
		// as subParam and is added to subparam_tag.
		writeErrorTaskRecordByParam(taskRecordId, args, errormsg, errInfo, null);
	}

	private void writeErrorTaskRecordByParam(Long taskRecordId, DiffCalcDataArgs args, String errInfo, String subParam, String subNextEntity) {
		DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(taskRecordId, "sca_taskrecord", "id,progress,time,starttime,status,nextpagepara,entryentity.seq,entryentity.subname,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime,entryentity.detail,entryentity.subnextentity,entryentity.subparam,entryentity.subparam_tag");
		if (record == null) {
			return;
		}
		// Elapsed seconds since the record started. A result of 0 becomes 1, so a failed task
		// never shows zero time.
		Long time = TimeUtils.getSecond(record.getDate("starttime"), new Date());
		if (Long.compare(0, time) == 0) {
			time = 1L;
		}
		record.set("progress", 100);
		record.set("time", time);
		record.set("status", "3");//执行失败
		DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
		DynamicObject doingEntry = null;
		// The first entry with substatus 2 wins at once. Otherwise the first with substatus 1 is
		// used. Example: statuses 1,1,2 pick the third entry, and 4,1,1 pick the second.
		for (DynamicObject entry : entrys) {
			if ("2".equals(entry.getString("substatus"))) {
				doingEntry = entry;
				break;
			} else {
				if (doingEntry == null && "1".equals(entry.getString("substatus"))) {
					doingEntry = entry;
				}
			}
		}
		if (doingEntry == null) {
			// 没有执行中的分录时取最后一条，没有分录则新增一条
			if (!entrys.isEmpty()) {
				doingEntry = entrys.get(entrys.size() - 1);
			} else {
				doingEntry = entrys.addNew();
				doingEntry.set("subname", ResManager.loadKDString("计算失败","DiffCalcEngine_1", "macc-sca-algox"));
				doingEntry.set("seq", entrys.size());
			}
		}
		if (doingEntry != null) {
			// An entry that never started gets a start time now and a time of 1.
			if (doingEntry.getInt("subtime") == 0) {
				doingEntry.set("substarttime", new Date());
				doingEntry.set("subtime", "1");
			}
			doingEntry.set("substatus", "3");//执行失败
			// The detail is cut to 255 characters.
			doingEntry.set("detail", errInfo.length() > 255 ? errInfo.substring(0, 255) : errInfo);
			if(StringUtils.isNotEmpty(subNextEntity)){
				doingEntry.set("subnextentity",subNextEntity);
			}
			String infoMsg = doingEntry.getString("subparam_tag");
			// Without subNextEntity, as in the call from writeErroToTaskRecord, subParam is
			// appended to the existing tag text instead of replacing it. The result is capped at
			// 2,000,000 characters.
			if (StringUtils.isNotEmpty(subNextEntity)){
				infoMsg=subParam;
			}else{
				infoMsg += subParam;
			}
			doingEntry.set("subparam", "");
			doingEntry.set("subparam_tag", org.apache.commons.lang3.StringUtils.substring(infoMsg, 0, 2000000));
		}
		SaveServiceHelper.save(new DynamicObject[]{
				record
		});
	}

	private String wrapExceptionErrorInfo(Exception ex) {
		StringBuilder erroStr = new StringBuilder();
		// The first line is the cause's message when there is a cause. Otherwise it is the
		// exception's own localized message, or empty.
		String errormsg =
				ex.getCause() == null
						? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage())
						: ex.getCause().getMessage();
		erroStr.append(errormsg).append('\n');
		erroStr.append(ExceptionUtils.getStackTrace(ex));
		return erroStr.toString();
	}

	/**
	 * 格式化日志输出
	 *
	 * @param mothedName
	 * @param costCalcArgs
	 * @return
	 */
	private String buildLogMessage(String mothedName, DiffCalcDataArgs costCalcArgs) {
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("差异分摊计算-","DiffCalcEngine_2", "macc-sca-algox")).append(mothedName).append(": ");
		sb.append("checkResult=").append(costCalcArgs.getCheckResultId()).append(", ");
		sb.append("org=").append(costCalcArgs.getOrgId()).append(", ");
		sb.append("costAcct=").append(costCalcArgs.getCostaccountId()).append(", ");
		sb.append("period=").append(costCalcArgs.getPeriodId()).append(", ");

		return sb.toString();
	}
}
