/*
 * Runs a legality check for a cost calculation as an asynchronous task. The calType in the JSON
 * parameter sends sca_finishcalwizards to the completion settlement check and any other value to
 * the period-end check, with the raw parameter string passed through unchanged.
 */
package kd.macc.sca.algox.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.sca.servicehelper.CostCalcServiceHelper;

import net.sf.json.JSONObject;

/**
 * @Description 执行合法性检查异步任务
 */
public class CheckTask extends TaskRunning {
    private static final Log logger = LogFactory.getLog(FinishCalcTask.class);

    public CheckTask(String param) {
        super(param);
    }

    @Override
    protected void doTask(String param) {
        logger.info("CheckTask doTask");
        // Any Exception, including a parameter that is not JSON or has no calType, is logged and
        // swallowed, so a failed check does not leave doTask.
        try {
            logger.info("执行合法性检查-CheckTask doTask--constructor");
            // 解析参数
            JSONObject jsonObject = JSONObject.fromObject(param);
            // 根据计算类型，调用不同实现
            if ("sca_finishcalwizards".equals(jsonObject.getString("calType"))) {
                // 完工结算-合法性检查
                CostCalcServiceHelper.finishCalcCheck(param);
            } else {
                // 期末计算-合法性检查
                CostCalcServiceHelper.periodEndCalcCheck(param);
            }
            logger.info("执行合法性检查-CheckTask doTask--calculate");
        } catch (Exception ex) {
            logger.error("执行合法性检查异常");
            logger.error(ex);
        }
    }

}
