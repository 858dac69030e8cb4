/*
 * Base class for the difference-calculation actions: execute() only calls the subclass's
 * doExecute(), and both the shared DiffCalcContext and the CostCalcResultManager must be injected
 * before that call. It also gives subclasses shared tools. These cover lazy building of the
 * material-key map cached in the context, debug logging limited to rows matching a configured
 * column value, and task-record progress updates that notice a status of "6" and stop later
 * actions. For parallel work, a subclass stores parameters as sca_parparam objects, dispatches BIZ
 * jobs with sendTask, then blocks in waitTaskExecute until all jobs reach a final status.
 */
package kd.macc.sca.algox.restore.action;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.CostCalcResultManager;
import kd.macc.sca.algox.restore.common.DiffCalcContext;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.common.TaskRecordHeader;
import kd.macc.sca.algox.utils.CommonUtils;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

public abstract class AbstractDiffCalcAction implements IDiffCalcAction {
    public static final Log logger = LogFactory.getLog(AbstractDiffCalcAction.class);
    /**
     * Final scheduler statuses; waitTaskExecute treats a task as finished once its status is any
     * of these, whether or not it succeeded.
     */
    protected static final Set<String> completedTaskStatus =
        new HashSet<String>(16) {

            private static final long serialVersionUID = 1L;

            {
                add("COMPLETED");
                add("FAILED");
                add("TIMEOUT");
                add("ABORTED");
                add("SKIP");
            }
        };
    private DiffCalcContext context;
    private CostCalcResultManager resultManager;

    public DiffCalcContext getContext() {
        return context;
    }

    @Override
    public void setContext(DiffCalcContext context) {
        this.context = context;
    }

    public CostCalcResultManager getResultManager() {
        return resultManager;
    }

    @Override
    public void setResultManager(CostCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    @Override
    public final void execute() {
        doExecute();
    }

    protected abstract void doExecute();

    /**
     * Built once and cached in the context; later calls return the cached map even if the level
     * lists change afterwards.
     */
    public Map<String, MaterialCodeDto> getMaterialCodeMap() {

        if (getContext().getMaterialCodeMap() == null) {
            if (getContext().getMatLvlList() == null) {
                // No level list means no map is built or cached, so the next call tries again.
                return null;
            }
            Map<String, MaterialCodeDto> materialCodeMap = Maps.newHashMapWithExpectedSize(128);
            for (List<MaterialCodeDto> mats : getContext().getMatLvlList()) {
                for (MaterialCodeDto material : mats) {
                    // A key that shows up in more than one level list keeps the entry from the
                    // last list iterated.
                    materialCodeMap.put(material.getMaterialKey(), material);
                }
            }
            List<List<String>> nestMatGroups = getContext().getNestMatGroups();
            for (List<String> nestMatGroup : nestMatGroups) {
                for (String mat : nestMatGroup) {
                    // Nested-group keys only fill gaps; an entry already taken from the level
                    // lists is not replaced by the one parsed from the string.
                    if (!materialCodeMap.containsKey(mat)) {
                        MaterialCodeDto material = DiffCalcHelper.getDiffMaterialDtoFromString(mat);
                        materialCodeMap.put(mat, material);
                    }
                }
            }
            getContext().setMaterialCodeMap(materialCodeMap);
        }
        return getContext().getMaterialCodeMap();
    }

    /**
     * 打印dataset中调试列匹配调试值的数据，未设置调试值时不打印
     * 
     * @param ds
     * @param logName
     * @param msgHander
     */
    public void logDataSet(DataSet ds, String logName, DebugInfoMsgHandler msgHander) {
        // Nothing is logged unless a debug column value is configured in the input args.
        DiffCalcDataArgs args = getContext().getInputArgs();
        if (StringUtils.isEmpty(args.getDebugColValue())) {
            return;
        }
        DataSetXLogUtil.logDataSet(ds, args.getDebugColName(), args.getDebugColValue(), logName, msgHander);
    }

    /**
     * 打印datasetx中调试列匹配调试值的数据，未设置调试值时原样返回
     * 
     * @param dsx
     * @param logName
     * @param msgHander
     */
    public DataSetX logDataSetX(DataSetX dsx, String logName, DebugInfoMsgHandler msgHander) {
        DiffCalcDataArgs args = getContext().getInputArgs();
        // The returned DataSetX may be a new instance from the log utility, so callers must keep
        // using the return value.
        if (StringUtils.isNotEmpty(args.getDebugColValue())) {
            dsx = DataSetXLogUtil.logDataSetX(dsx, args.getDebugColName(), args.getDebugColValue(), logName, msgHander);
        }
        return dsx;
    }

    protected void saveDiffCalcReport() {
        RestoreCalcReportHelper.saveDiffCalcReport(getContext().getInputArgs().getCalcReportId(),
            BusinessDataServiceHelper.loadSingle(getContext().getInputArgs().getTaskRecordId(), "sca_taskrecord"));
    }

    /**
     * Runs in its own new transaction, so the progress write is committed apart from any outer
     * transaction.
     */
    protected void updateTaskRecordProcess(int mProgess, String status) {
        TXHandle handle = TX.requiresNew();
        try {
            DynamicObject taskRecord = QueryServiceHelper.queryOne("sca_taskrecord", "id,status",
                new QFilter("id", QCP.equals, context.getInputArgs().getTaskRecordId()).toArray());
            if (taskRecord != null) {
                String curStatus = taskRecord.getString("status");
                // A stored status of "6" turns off calculation, makes the result manager skip the
                // following action, and copies "6" into the in-memory header. It then returns
                // without writing progress or saving the calc report.
                if ("6".equals(curStatus)) {
                    // 界面取消计算，直接跳过执行后续动作
                    getContext().setCalc(false);
                    getResultManager().setSkipNextAction(true);
                    TaskRecordHeader taskRecordHeader = getResultManager().getTaskRecorder().getTaskRecord();
                    if (taskRecordHeader != null) {
                        taskRecordHeader.setStatus("6");
                    }
                    return;
                }
            }
            getResultManager().getTaskRecorder().upateTaskRecord(mProgess, status);
            // The report is saved only after the progress update, in the same new transaction.
            saveDiffCalcReport();
        } finally {
            handle.close();
        }
    }

    /**
     * Returns the number of batches needed once the per-batch size is rounded up, never more than
     * batch. For example, totalSize 10 with batch 3 gives size 4 and 3 batches, and totalSize 2
     * with batch 4 gives size 1 and 2 batches. A batch of zero or less returns 1, and a totalSize
     * of 0 returns batch unchanged.
     */
    protected int getBatchAvgSize(int batch, int totalSize) {
        if (batch <= 0) {
            return 1;
        }
        int patchSize = totalSize / batch;
        // An even split keeps the requested batch count, for example 9 and 3 returns 3.
        if (totalSize == patchSize * batch) {
            return batch;
        }
        patchSize = patchSize + 1;
        if (totalSize % patchSize == 0) {
            return totalSize / patchSize;
        } else {
            return (totalSize / patchSize) + 1;
        }
    }

    /**
     * Each batch runs in its own new transaction against the calculation database route, apart
     * from the caller's transaction.
     */
    protected void executeBatch(final String sql, final List<Object[]> entrys) {
        TXHandle handle = TX.requiresNew();
        try {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, entrys);
        } finally {
            handle.close();
        }
    }

    protected void executeBatch(String sql) {
        TXHandle handle = TX.requiresNew();
        try {
            DB.execute(CommonUtils.getCalDBRouteKey(), sql);
        } finally {
            handle.close();
        }
    }

    protected String sendTask(String taskName, Object params, int totalBatch, int currbatch, String taskClassName) {
        return sendTask(taskName, params, totalBatch, currbatch, taskClassName, null);
    }

    /**
     * Job params start with batchInfo such as "2/5". The caller's values are added next and may
     * overwrite it, and then the payload goes in last.
     */
    protected String sendTask(String taskName, Object params, int totalBatch, int currbatch, String taskClassName,
        Map<String, Object> values) {
        Map<String, Object> jobParams = new HashMap<>(10);
        jobParams.put("batchInfo", currbatch + "/" + totalBatch);
        if (values != null) {
            jobParams.putAll(values);
        }
        try {
            // A Long is treated as a sca_parparam id from genParParamDynId and passed as paramId.
            // Any other object is sent serialized to JSON under "param".
            if (params instanceof Long) {
                jobParams.put("paramId", params);
            } else {
                jobParams.put("param", JSONUtils.toString(params));
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        long timestamp = System.currentTimeMillis();
        JobInfo job = new JobInfo();
        job.setRunByLang(Lang.get());
        String opName = ResManager.loadKDString("【{0}】，第【{1}】批，开始执行操作人:{2}", "AbstractDiffCalcAction_0",
            "macc-sca-algox", new Object[] {});

        opName = MessageFormat.format(opName,
            taskName + ",TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp,
            currbatch + "/" + totalBatch, RequestContext.get().getUserName());
        job.setName(opName);
        job.setJobType(JobType.BIZ);
        job.setParams(jobParams);
        job.setAppId("sca");
        job.setTaskClassname(taskClassName);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        // The dispatcher's return value is returned unchanged.
        return JobClient.dispatch(job);
    }

    protected void waitTaskExecute(String taskName, Set<String> taskIds, List<Long> paramIds) {
        Calendar calendar = Calendar.getInstance();
        // The clock is moved back one hour, so only failures whose runtime is within the last hour
        // fail this wait.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
        logger.info("this-task-is: {} total task size:{},taskID:{}", taskName, taskIds.size(), taskIds);
        boolean pgQuery = "1".equals(CadBgParamUtils.getCadBgParamForString("pgDataQuerySet", "0"));
        boolean isSucc = true;
        try {
            // Polls every 5 seconds with no overall timeout, until every id in taskIds is found
            // with a final status.
            while (true) {
                QFilter completedFilter = new QFilter("id", QCP.in, taskIds);
                completedFilter.and("status", QCP.in, AbstractDiffCalcAction.completedTaskStatus);
                DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id",
                    completedFilter.toArray());
                // Only when all tasks are final does it check for recent FAILED tasks. Any such
                // task throws, and the flag set just before keeps the parameter rows from being
                // deleted.
                if (runningTasks.size() == taskIds.size()) {
                    QFilter failTtaskFilter = new QFilter("id", QCP.in, taskIds);
                    failTtaskFilter.and("status", QCP.equals, "FAILED");
                    failTtaskFilter.and("runtime", QCP.large_equals, calendar.getTime());
                    DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id",
                        failTtaskFilter.toArray());
                    if (failTasks != null && failTasks.size() > 0) {
                        isSucc = false;
                        throw new KDBizException(taskName + "task，PartitionTaskService.execute failed。");
                    }
                    break;
                } else {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        logger.error(e);
                        Thread.currentThread().interrupt();
                        // On interrupt the flag is restored and a KDBizException is thrown; isSucc
                        // stays true, so the finally block still deletes the parameter rows.
                        throw new KDBizException(taskName + "task，PartitionTaskService.execute interrupt。");
                    }
                    // When the pgDataQuerySet background parameter is "1", an extra single-row
                    // query on sca_parparam is run between polls.
                    if (pgQuery) {
                        QFilter filter1 = new QFilter("id", QCP.equals, 0L);
                        QueryServiceHelper.queryOne("sca_parparam", "id", filter1.toArray());
                    }
                }
            }
        } finally {
            // Parameter rows are deleted in a new transaction only after a wait that has not found
            // failed tasks.
            if (!CadEmptyUtils.isEmpty(paramIds) && isSucc) {
                TXHandle handle = TX.requiresNew();
                try {
                    QFilter filter = new QFilter("id", QCP.in, paramIds);
                    int x = DeleteServiceHelper.delete("sca_parparam", filter.toArray());
                    logger.info("【差异分摊计算】删除并行计算的日志 {} 条标识的记录", x);
                } finally {
                    handle.close();
                }
            }
        }
    }

    /**
     * Builds a sca_parparam object with the parameter as JSON in param_tag and adds it to the
     * caller's list. Nothing is saved here, so the caller must persist the list before the id is
     * passed to sendTask.
     */
    protected Long genParParamDynId(String type, Object param, List<DynamicObject> dyns) {
        Long id = ID.genLongId();
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("sca_parparam");
        dyn.set("id", id);
        dyn.set("type", type);
        dyn.set("createtime", TimeServiceHelper.now());
        dyn.set("param_tag", JSON.toJSONString(param));
        dyns.add(dyn);
        return id;
    }

    /**
     * The scaDiffColExe background parameter, default "1", is read once and cached in the context.
     */
    protected boolean scaDiffColExecute() {
        if (getContext().getScaDiffColExe() == null) {
            getContext().setScaDiffColExe(CadBgParamUtils.getCadBgParamForString("scaDiffColExe", "1"));
        }
        return "1".equals(getContext().getScaDiffColExe());

    }

}
