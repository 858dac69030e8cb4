/*
 * Runs period-end calculation as an asynchronous task; it catches nothing, so any exception from
 * periodEndCalc leaves doTask.
 */
package kd.macc.sca.algox.task;

import kd.macc.sca.servicehelper.CostCalcServiceHelper;

/**
 * <p>
 *    期末计算异步任务。
 * </p>
 *
 */
public class PeriodEndCalcTask extends TaskRunning{

    public PeriodEndCalcTask(String param) {
        super(param);
    }

    @Override
    protected void doTask(String param) {
        // 执行期末计算
    	CostCalcServiceHelper.periodEndCalc(param);
    }

}
