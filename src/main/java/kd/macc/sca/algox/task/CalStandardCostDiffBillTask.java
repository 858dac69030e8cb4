/*
 * Runs as a scheduled task that builds inventory standard cost difference bills. It reads a JSON
 * array of bill maps, either from the param_tag column of the sca_parparam row whose id is paramId
 * or from the currBatchDms entry when no paramId is given. It parses that array into a Set of maps
 * and hands the whole set to the remote CalStandardCostDiffBillService.buildDiffBill call.
 * Failures while reading or parsing, and failures of the remote call, are logged and rethrown as
 * KDBizException.
 */
package kd.macc.sca.algox.task;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.JsonUtils;

/**
 * @Description 差异转出异步任务
 */
public class CalStandardCostDiffBillTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CalStandardCostDiffBillTask.class);

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        // 生成存货标准成本差异单
        Set<Map<String, Object>> stdCostDiffBillSet = null; // 存货标准成本差异单
        // paramId starts at 0, so when the map has no paramId the log lines below show 0.
        Long paramId = 0L;

        try {
            String json = null;
            if (paramMap.containsKey("paramId")) {
                // The cast expects a Long; a value of another type raises ClassCastException,
                // which the catch below turns into a KDBizException.
                paramId = (Long)paramMap.get("paramId");
                // 根据paramId读取数据库获取参数json
                DynamicObjectCollection dyns = QueryServiceHelper.query("sca_parparam", "type,param_tag",
                    new QFilter("id", "=", paramId).toArray());
                // When no row matches, json stays null and is handed to the parser as null.
                if (!dyns.isEmpty()) {
                    json = dyns.get(0).getString("param_tag");
                }
            } else {
                // If neither paramId nor currBatchDms is present, toString on null throws, and the
                // catch rethrows it as a business exception.
                json = paramMap.get("currBatchDms").toString();
            }

            stdCostDiffBillSet = (Set<Map<String, Object>>)JsonUtils.jsonToObj(json, Set.class);

        } catch (Exception e) {
            logger.error("差异转出异步任务-失败", e);
            // Only the exception message is passed on; the stack trace is kept only in the log.
            throw new KDBizException(e.getMessage());
        }

        String batchInfo = (String)paramMap.get("batchInfo");

        try {
            // An empty set skips the remote call but still logs success.
            if (!stdCostDiffBillSet.isEmpty()) {
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalStandardCostDiffBillService", "buildDiffBill",
                    new Object[] {stdCostDiffBillSet});
            }
            logger.info("差异转出调用存货标准成本差异单生成接口成功：当前批次：{}，paramId:{}", batchInfo, paramId);
        } catch (Exception ex) {
            String msg = "差异转出调用存货标准成本差异单生成接口:CalStandardCostDiffBillService.buildDiffBill失败。"
                + "当前批次：" + batchInfo + ",paramId:" + paramId;

            logger.error(msg, ex);
            // The thrown exception carries a fixed localized text; the batch and paramId appear
            // only in the log line above.
            throw new KDBizException(
                ResManager.loadKDString("差异转出调用存货标准成本差异单生成接口:CalStandardCostDiffBillService.buildDiffBill失败。",
                    "CalStandardCostDiffBillTask_0", "macc-sca-algox", new Object[0]));
        }
    }
}
