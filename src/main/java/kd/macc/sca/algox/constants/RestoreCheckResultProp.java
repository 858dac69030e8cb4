package kd.macc.sca.algox.constants;

/**
 * @Description: 成本倒冲核对
 */
public class RestoreCheckResultProp extends BaseBillProp {

    /*
     * 核对项
     */
    public static final String ITEM = "item";

    /**
     * 核对结果
     */
    public static final String RESULT = "result";

    /**
     * 核对描述
     */
    public static final String CHECKDESC = "checkdesc";
    /**
     * 核对id
     */
    public static final String CHECKRESULTID = "checkResultId";
    /**
     * 核对对象类型
     */
    public static final String BILLTYPE = "billtype";
     /**
     * 核对执行人
     */
    public static final String EXECUTOR = "executor";
    /**
     * 核对时间
     */
    public static final String CALCDATE = "calcdate";
    /**
     * 核对参数
     */
    public static final String PARAM = "param";
    /**
     * 核对结果描述
     */
    public static final String RESULTDESC = "resultdesc";
    /**
     * 核对所用时间
     */
    public static final String CNSMTIME = "cnsmtime";
}
