package kd.macc.sca.algox.task;

/**
 * <p>
 *    异步任务基类：保存任务参数，运行时交给子类的doTask执行。
 * </p>
 * Subclasses decide what a failure does: doTask's exceptions are not caught here, so a task that
 * lets one out (the period-end calculation) fails its run, while the others log and swallow it.
 */
public abstract class TaskRunning implements Runnable {

    /**
     * 任务参数（JSON）
     */
    private final String param;

    public TaskRunning(String param) {
        this.param = param;
    }

    @Override
    public void run() {
        doTask(param);
    }

    /**
     * 执行任务
     *
     * @param param 任务参数（JSON）
     */
    protected abstract void doTask(String param);
}
