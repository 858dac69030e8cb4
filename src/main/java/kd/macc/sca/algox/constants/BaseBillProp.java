package kd.macc.sca.algox.constants;

/**
 * 单据公共属性字段
 **/
public class BaseBillProp {

    /**
     * 主键
     **/
    public static final String ID = "id";

    /**
     * 单据编号
     **/
    public static final String BILLNO = "billno";

    /**
     * 单据状态
     **/
    public static final String BILLSTATUS = "billstatus";
}
