// Stand-in for the platform's kd.bos.schedule.executor.JobClient: creates the named task class, runs
// execute(RequestContext, params) at once and records an sch_task object (id = job id, name, taskclassname,
// status COMPLETED or FAILED, starttime, runtime = when it ran, message) that waiting code polls.
package kd.bos.schedule.executor;

import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

public final class JobClient {
    private static final Log logger = LogFactory.getLog(JobClient.class);

    private JobClient() {
    }

    public static String dispatch(JobInfo job) {
        String jobId = "job" + Store.get().newId();
        long start = System.currentTimeMillis();
        String status = "COMPLETED";
        String message = null;
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>() : job.getParams());
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            logger.error("task " + job.getTaskClassname() + " failed", cause);
            status = "FAILED";
            message = String.valueOf(cause.getMessage());
        }
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("sch_task");
        t.set("id", jobId);
        t.set("name", job.getName());
        t.set("taskclassname", job.getTaskClassname());
        t.set("status", status);
        t.set("starttime", new Date(start));
        t.set("runtime", new Date());
        t.set("message", message);
        Store.get().put("sch_task", t);
        return jobId;
    }
}
