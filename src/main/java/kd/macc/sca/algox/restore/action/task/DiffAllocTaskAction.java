/*
 * Scheduled task that runs one batch of difference allocation. It reads a JSON DiffAllocParam
 * either from the param_tag column of an sca_parparam row, looked up by the "paramId" entry, or
 * from the "param" entry. It stops when the linked sca_taskrecord row exists with a status other
 * than "2". It then builds a DiffCalcContext from the param and converts the material strings to
 * DTOs. Finally it calls DiffCalcAction.diffallocDeal, rethrowing every failure as a
 * KDBizException carrying only the message.
 */
package kd.macc.sca.algox.restore.action.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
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
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.sca.algox.restore.action.DiffCalcAction;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

public class DiffAllocTaskAction extends AbstractTask {
    private static final Log logger = LogFactory.getLog(DiffAllocTaskAction.class);

    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        DiffAllocParam originParam = null;
        try {
            String json = null;
            // "paramId" wins over "param" when both are present; if no sca_parparam row matches,
            // json stays null and parsing decides the outcome.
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
            originParam = JSON.parseObject(json, DiffAllocParam.class);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        DynamicObject taskRecord = QueryServiceHelper.queryOne("sca_taskrecord", "id,status",
                new QFilter("id", "=", originParam.getArgs().getTaskRecordId()).toArray());
        // A missing task record lets the batch continue; only an existing record whose status
        // differs from "2" cancels it before any work starts.
        if (taskRecord != null && !"2".equals(taskRecord.getString("status"))) {
            logger.error("差异分摊-任务状态不为运行中{}", taskRecord.getString("status"));
            throw new KDBizException(ResManager.loadKDString("当前任务已中止，取消执行。","DiffAllocTaskAction_0", "macc-sca-algox"));
        }
        try {
            // 调用核心处理方法
            DiffCalcAction action = new DiffCalcAction();
            DiffCalcContext context = new DiffCalcContext();
            context.setInputArgs(originParam.getArgs());
            context.setBatchExecuteSize(originParam.getBatchExecuteSize());
            // putAll merges into the map the new context already owns instead of replacing it, so
            // the context keeps its own map instance.
            context.getCostobjectDiffCalcResultIdMap().putAll(originParam.getCostobjectDiffCalcResultIdMap());
            context.setDiffProAllocStdMap(originParam.getDiffProAllocStdMap());
            context.setDiffMatLvlDim(originParam.getDiffMatLvlDim());
            context.setDiffAllocMatQuSize(originParam.getDiffAllocMatQuSize());
            context.setDiffCostadjBatch(originParam.isDiffCostadjBatch());
            context.setDiffAllocDealUAlloc(originParam.isDiffAllocDealUAlloc());
            context.setDiffAllocSaveCadjId(originParam.isDiffAllocSaveCadjId());

            List<MaterialCodeDto> curCalMats = new ArrayList<>(10);
            // Converts every stored "cost-object-material-dimension" string back into a
            // MaterialCodeDto; for example, three strings yield three DTOs in the same order.
            for (String matDim : originParam.getCurCalMats()) {
                curCalMats.add(DiffCalcHelper.getDiffMaterialDtoFromString(matDim));
            }
            action.setContext(context);
            // The final argument is always true from this task; msgHander comes from the param
            // rather than a global handler, because each parallel batch carries its own.
            action.diffallocDeal(originParam.getLevel(), originParam.getArgs(), curCalMats,
                    originParam.getMsgHander(), originParam.getBatchNo(), true);
        } catch (Throwable e) {
            logger.error("差异分摊-差异分配并行任务异常", e);
            throw new KDBizException(e.getMessage());
        }
    }

}
