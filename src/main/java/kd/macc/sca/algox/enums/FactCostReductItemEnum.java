/*
 * Enumerates the steps of the cost-recovery run, each tied to a fixed Long id and a multilingual
 * label. Callers map a stored id back to its label through the static getName, which yields null
 * when nothing matches, or to the constant through getEnumByValue, which throws instead. Both
 * lookups scan values() in order and keep no index map.
 */
package kd.macc.sca.algox.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 成本还原流程枚举
 */
public enum FactCostReductItemEnum {
    CALCTASKCHECK(1157876764790273024L,new MultiLangEnumBridge("合法性检查","FactCostReductItemEnum_0","macc-sca-algox")),
    CLEARPREDATA(1163580473255939072L,new MultiLangEnumBridge("清除下一期的期初半成品结构单","FactCostReductItemEnum_1","macc-sca-algox")),
    CLEARCURRDATA(1163580473255939073L,new MultiLangEnumBridge("清除本期成本还原结果单","FactCostReductItemEnum_2","macc-sca-algox")),
    GETMATLOWLEVEL(1163580473255939074L,new MultiLangEnumBridge("取物料低阶码","FactCostReductItemEnum_3","macc-sca-algox")),
    FINISHINTOSTORE(1163580473255939075L,new MultiLangEnumBridge("完工入库单归集","FactCostReductItemEnum_4","macc-sca-algox")),
    RELATEPRO(1163580473255939076L,new MultiLangEnumBridge("计算结果单归集","FactCostReductItemEnum_5","macc-sca-algox")),
    DEALCALCRESULT2(1163580473255939077L,new MultiLangEnumBridge("差异分配单归集","FactCostReductItemEnum_6","macc-sca-algox")),
    STOREREVGATHER(1163580473255939078L,new MultiLangEnumBridge("存货收发存汇总表取数","FactCostReductItemEnum_7","macc-sca-algox")),
    BEGINPERIDHALFPRD(1163580473255939079L,new MultiLangEnumBridge("期初半成品取数","FactCostReductItemEnum_8","macc-sca-algox")),
    DEALCALCRESULT(1163580473255939080L,new MultiLangEnumBridge("处理计算结果","FactCostReductItemEnum_9","macc-sca-algox")),
    SAVEHALFPRDSTR(1163580473255939081L,new MultiLangEnumBridge("保存期初半成品结构单，保存成本还原结果单","FactCostReductItemEnum_10","macc-sca-algox")),
    COSTREDUCT(1164333766009703424L,new MultiLangEnumBridge("成本还原","FactCostReductItemEnum_11","macc-sca-algox")),
    RECALCREDUCTPARAM(1164333766009703425L,new MultiLangEnumBridge("重算期初半成品还原系数","FactCostReductItemEnum_12","macc-sca-algox"));
    private Long value;
    private MultiLangEnumBridge bridge;
    FactCostReductItemEnum(Long value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }
    public Long getValue() {
        return value;
    }
    public static String getName(Long value) {
        // A null input returns null at once, and an unknown id also returns null, so callers can't
        // tell the two apart.
        if (value == null) {
            return null;
        }
        for (FactCostReductItemEnum se : FactCostReductItemEnum.values()) {
            if (value.equals(se.getValue())) {
                // Calls the private no-argument getName overload, which loads the label from the
                // bridge.
                return se.getName();
            }
        }
        return null;
    }
    private String getName() {
        return bridge.loadKDString();
    }
    /**
     * 按值获取Enum，找不到时抛出异常
     */
    public static FactCostReductItemEnum getEnumByValue(Long value) {
        for (FactCostReductItemEnum resultEnum : FactCostReductItemEnum.values()) {
            // The comparison starts from the constant's value, so a null argument matches nothing
            // and ends in the exception below rather than a NullPointerException.
            if (resultEnum.getValue().equals(value)) {
                return resultEnum;
            }
        }
        // The message carries the unmatched value; for example, id 42 yields "...error: 42".
        throw new KDBizException("get calc report item enum property error: "+ value);
    }


}
