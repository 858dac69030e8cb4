/*
 * Makes sure a sca_taskrecord exists for this run before later actions report into it. A record is
 * loaded by the id in the input args; if none is given or it does not load, a new one is built,
 * keeping the given id when there is one. The final id is written back into the args and loaded
 * into the result manager's task recorder, so actions that run later see this record through
 * either route.
 */
package kd.macc.sca.algox.restore.action;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.restore.DiffCalcTaskType;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

/**
 * 差异分摊-任务记录：取入参的任务记录（没有时新建），置为执行中，并交给任务记录器
 */
public class CreateCalcRecordAction extends AbstractDiffCalcAction {

    private static final String ENTITY = "sca_taskrecord";

    @Override
    protected void doExecute() {
        DiffCalcDataArgs args = getContext().getInputArgs();
        Date now = TimeServiceHelper.now();
        DynamicObject record = CadEmptyUtils.isEmpty(args.getTaskRecordId()) ? null
            : BusinessDataServiceHelper.loadSingle(args.getTaskRecordId(), ENTITY);
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // A given id that no longer loads is reused for the new record, so callers already
            // holding that id still find it.
            record.set(TaskRecordProp.ID,
                CadEmptyUtils.isEmpty(args.getTaskRecordId()) ? ID.genLongId() : args.getTaskRecordId());
            // Name, executor and progress are set only on a new record; a reloaded record keeps
            // its earlier values.
            record.set(TaskRecordProp.TASKNAME, getTaskName());
            record.set(TaskRecordProp.EXECUTOR, RequestContext.get().getCurrUserId());
            record.set(TaskRecordProp.PROGRESS, 0);
        }
        // A record reused by a retry keeps its start time, which the retry compares with later reports.
        if (record.getDate(TaskRecordProp.STARTTIME) == null) {
            record.set(TaskRecordProp.STARTTIME, now);
        }
        // Task config and status are overwritten on every run, new or reloaded.
        record.set(TaskRecordProp.TASKCONFIG, getContext().getTaskConfigId());
        record.set(TaskRecordProp.STATUS, TaskRecordProp.TASKENTRY_DOING);
        SaveServiceHelper.save(new DynamicObject[] {record});
        args.setTaskRecordId(record.getLong(TaskRecordProp.ID));
        getResultManager().getTaskRecorder().load(args.getTaskRecordId());
    }

    /**
     * Any task type other than DiffCalcCheck gets the calculation name.
     */
    private String getTaskName() {
        if (getContext().getTaskType() == DiffCalcTaskType.DiffCalcCheck) {
            return ResManager.loadKDString("差异分摊校验", "CreateCalcRecordAction_1", "macc-sca-algox");
        }
        return ResManager.loadKDString("差异分摊计算", "CreateCalcRecordAction_0", "macc-sca-algox");
    }
}
