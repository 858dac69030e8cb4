/*
 * Scheduled task that produces difference calculation result documents for one parallel batch. It
 * loads a JSON DiffCalcResultParam from an sca_parparam row, when "paramId" is given, or from the
 * "param" entry. It refuses to run when the referenced task record exists with a status other than
 * "2". Otherwise it seeds a DiffCalcContext with the input args, batch size and cost-object
 * result-ID map, and calls DiffCalcResultAction.calResultDeal for the param's material IDs, cost
 * object IDs, message handler and batch index.
 */
package kd.macc.sca.algox.restore.action.task;

import com.alibaba.fastjson.JSON;

import java.util.Map;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.restore.action.DiffCalcResultAction;
import kd.macc.sca.algox.restore.common.DiffCalcContext;

public class DiffCalcResultTaskAction extends AbstractTask {
    private static final Log logger = LogFactory.getLog(DiffCalcResultTaskAction.class);

    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        DiffCalcResultParam originParam = null;
        try {
            String json = null;
            // Lookup by "paramId" takes precedence; a missing sca_parparam row leaves json null
            // for the parser.
            if (paramMap.containsKey("paramId")) {
                Long paramId = (Long) paramMap.get("paramId");
                DynamicObjectCollection dyns = QueryServiceHelper.query("sca_parparam", "type,param_tag",
                        new QFilter("id", "=", paramId).toArray());
                if (!dyns.isEmpty()) {
                    json = dyns.get(0).getString("param_tag");
                }
            } else {
                json = (String) paramMap.get("param");
            }
            originParam = JSON.parseObject(json, DiffCalcResultParam.class);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        DynamicObject taskRecord = QueryServiceHelper.queryOne("sca_taskrecord", "id,status",
                new QFilter("id", "=", originParam.getArgs().getTaskRecordId()).toArray());
        // Only status "2" lets the batch proceed; a record that cannot be found does not block
        // execution.
        if (taskRecord != null && !"2".equals(taskRecord.getString("status"))) {
            logger.error("差异分摊-任务状态不为运行中{}", taskRecord.getString("status"));
            throw new KDBizException(ResManager.loadKDString("当前任务已中止，取消执行。", "DiffCalcResultTaskAction_0", "macc-sca-algox"));
        }
        try {
            // 调用核心处理方法
            DiffCalcResultAction action = new DiffCalcResultAction();
            DiffCalcContext context = new DiffCalcContext();
            context.setInputArgs(originParam.getArgs());
            context.setBatchExecuteSize(originParam.getBatchExecuteSize());
            // Copies the param's map entries into the context's existing map rather than swapping
            // the map reference.
            context.getCostobjectDiffCalcResultIdMap().putAll(originParam.getCostobjectDiffCalcResultIdMap());
            action.setContext(context);
            // Unlike the allocation task, no other context settings are copied here; material and
            // cost object IDs and the batch index go directly to calResultDeal.
            action.calResultDeal(originParam.getArgs(), originParam.getCurCalMatIds(), originParam.getCostobjectIds(),
                    originParam.getMsgHander(), originParam.getBatchIndex());
        } catch (Throwable e) {
            logger.error("差异分摊-生成计算结果单并行任务异常", e);
            throw new KDBizException(e.getMessage());
        }
    }

}
