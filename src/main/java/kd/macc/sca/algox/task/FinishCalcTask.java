/*
 * Runs completion settlement as an asynchronous task by handing the raw parameter string to
 * CostCalcServiceHelper.finishCalc.
 */
package kd.macc.sca.algox.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

/**
 * <p>
 *    完工结算异步任务。
 * </p>
 *
 */
public class FinishCalcTask extends TaskRunning{

    private static final Log logger = LogFactory.getLog(FinishCalcTask.class);

    public FinishCalcTask(String param) {
        super(param);
        logger.info("FinishCalcTask constructor");
    }

    @Override
    protected void doTask(String param) {
        logger.info("FinishCalcTask doTask");
        // Exceptions are logged and swallowed, so a failed settlement shows up only in the log and
        // does not leave doTask.
        try {
            logger.info("执行完工结算-FinishCalcTask doTask--constructor");
            // 执行完工结算计算
            CostCalcServiceHelper.finishCalc(param);

            logger.info("执行完工结算-FinishCalcTask doTask--calculate");
        } catch (Exception ex) {
            logger.error("执行完工结算异常");
            logger.error(ex);
        }
    }

}
