/*
 * String keys for the fields of a task record bill, kept as constants on top of BaseBillProp. They
 * fall into header fields for the whole task (name, start time, duration, status, progress,
 * executor, configuration and the page to open next), entry fields for each task step under
 * "entryentity", and keys for step counts, step descriptions and the config and record ids. The
 * last block holds the string codes used as status values, so compare them with equals rather than
 * as numbers.
 */
package kd.macc.sca.algox.constants;

/**
 * 任务记录属性字段
 **/
public class TaskRecordProp extends BaseBillProp {

    /**
     * 任务名称
     **/
    public static final String TASKNAME = "taskname";

    /**
     * 开始时间
     **/
    public static final String STARTTIME = "starttime";

    /**
     * 时长
     **/
    public static final String TIME = "time";

    /**
     * 状态
     **/
    public static final String STATUS = "status";

    /**
     * 进度
     **/
    public static final String PROGRESS = "progress";

    /**
     * 执行人
     **/
    public static final String EXECUTOR = "executor";

    /**
     * 任务配置
     **/
    public static final String TASKCONFIG = "taskconfig";

    /**
     * 页面类型
     **/
    public static final String NEXTPAGE = "nextpage";

    /**
     * 页面参数
     **/
    public static final String NEXTPAGEPARA = "nextpagepara";

    /**
     * 分录
     **/
    public static final String ENTITYENTRY = "entryentity";

    /**
     * 序号
     **/
    public static final String SEQ = "seq";

    /**
     * 分录-任务步骤
     **/
    public static final String SUBNAME = "subname";

    /**
     * 分录-任务步骤-开始时间
     **/
    public static final String SUBSTARTTIME = "substarttime";

    /**
     * 分录-任务步骤-时长
     **/
    public static final String SUBTIME = "subtime";

    /**
     * 分录-任务步骤-状态
     **/
    public static final String SUBSTATUS = "substatus";

    /**
     * 分录-任务步骤-info
     **/
    public static final String DETAIL = "detail";

    /**
     * 分录-任务步骤-备注
     **/
    public static final String REMARK = "remark";

    /**
     * 分录-任务步骤-任务详情配置
     **/
    public static final String DETAILCONFIG = "detailconfig";

    /**
     * 分录-任务步骤-跳转分录
     **/
    public static final String SUBNEXTENTITY = "subnextentity";
    /**
     * Holds the key "subparam" for the step entry's parameters; code must refer to it by the
     * constant name SBUPARAM.
     */
    public static final String SBUPARAM = "subparam";

    /**
     * -总步骤
     **/
    public static final String TOTALSTEP = "totalStep";
    /**
     * -完成步骤
     **/
    public static final String DONESTEP = "doneStep";
    /**
     * -当前正在进行的步骤
     **/
    public static final String DOINGSTEP = "doingStep";
    /**
     * -当前步骤、完成步骤、总步骤及信息说明
     **/
    public static final String TASKDETAILINFOS = "taskDetailInfos";
    /**
     * -所有默认步骤的描述
     **/
    public static final String TASKSTEPS = "tasksteps";
    /**
     * -当前步骤的描述
     **/
    public static final String CURRSTEPLAB = "currsteplab";

    /**
     * 任务配置ID
     **/
    public static final String TASKCONFIGID = "taskConfigId";

    /**
     * 任务记录ID
     **/
    public static final String TASKRECORDID = "taskRecordId";

    /**
     * 任务字段的枚举情况
     */
    public static final String TASKENTRY_NOSTART = "1";

    /**
     * Step status "in progress"; step codes run "1" to "4" and then "6" and "7".
     */
    public static final String TASKENTRY_DOING = "2";

    /**
     * Step status "failed".
     */
    public static final String TASKENTRY_FAIL = "3";

    /**
     * Step status "succeeded".
     */
    public static final String TASKENTRY_SUCCESS = "4";

    /**
     * Step status "error"; "5" is not a step code here but is held by TASK_ALERT below.
     */
    public static final String TASKENTRY_ERROR = "6";

    /**
     * Step status "alert", kept apart from the task-level alert code "5".
     */
    public static final String TASKENTRY_ALERT = "7";

    /**
     * Task-level alert code; it has no TASKENTRY prefix and uses the one value the step codes
     * skip.
     */
    public static final String TASK_ALERT = "5";
}
