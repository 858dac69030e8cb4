/*
 * Maps each step of the difference allocation run to a fixed Long id and a multilingual display
 * name. Ids are unique across constants, so looking up by value finds at most one constant.
 * getName(Long) is for display and returns null when nothing matches, while getEnumByValue throws
 * instead.
 */
package kd.macc.sca.algox.restore;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * <p>差异分摊</p>
 */

public enum DiffReportItemEnum {
    CALCTASKCHECK(962097753498876928L, new MultiLangEnumBridge("合法性检查", "DiffReportItemEnum_0", "macc-sca-algox")),
    MATERIAL_LVL_CALC(962097753498876929L, new MultiLangEnumBridge("物料低阶码计算", "DiffReportItemEnum_1", "macc-sca-algox")),
    CLEARPREDATA(962097753498876930L, new MultiLangEnumBridge("清除上次计算结果", "DiffReportItemEnum_2", "macc-sca-algox")),
    NONDIFFCOLL(1031844374692358147L, new MultiLangEnumBridge("非生产物料差异分摊计算", "DiffReportItemEnum_9", "macc-sca-algox")),
    DIFFCOLL(1028810041668527107L, new MultiLangEnumBridge("生成差异归集单", "DiffReportItemEnum_3", "macc-sca-algox")),
    DIFFALLOC(1028810041668527108L, new MultiLangEnumBridge("生成差异分配单", "DiffReportItemEnum_4", "macc-sca-algox")),
    DIFFROLLOUT(1028810041668527112L, new MultiLangEnumBridge("生成差异转出单", "DiffReportItemEnum_5", "macc-sca-algox")),
    DIFFNESTROLLOUT(1031844374692358148L, new MultiLangEnumBridge("生成嵌套的差异转出单", "DiffReportItemEnum_10", "macc-sca-algox")),
    DEALCALCRESULT(1031844374692358144L, new MultiLangEnumBridge("处理计算结果", "DiffReportItemEnum_6", "macc-sca-algox")),
    CHECKCALCRESULT(1031844374692358145L, new MultiLangEnumBridge("检查差异分摊对数报表", "DiffReportItemEnum_7", "macc-sca-algox")),
    CHECKACTRESULT(1031844374692358146L, new MultiLangEnumBridge("检查实际成本是否一致", "DiffReportItemEnum_8", "macc-sca-algox"));
    /**
     * Matched with Long.equals, so boxed ids compare by numeric value rather than by reference.
     */
    private Long value;
    private MultiLangEnumBridge bridge;

    DiffReportItemEnum(Long value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public Long getValue() {
        return value;
    }

    /**
     * Returns null both for a null argument and for an id that matches no constant, so callers
     * must handle null.
     */
    public static String getName(Long value) {
        if (value == null) {
            return null;
        }
        for (DiffReportItemEnum se : DiffReportItemEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    /**
     * The text is fetched through the bridge on every call instead of being stored.
     */
    private String getName() {
        return bridge.loadKDString();
    }

    /**
     * A null argument matches no constant and so reaches the exception too.
     */
    public static DiffReportItemEnum getEnumByValue(Long value) {
        for (DiffReportItemEnum resultEnum : DiffReportItemEnum.values()) {
            if (resultEnum.getValue().equals(value)) {
                return resultEnum;
            }
        }
        throw new KDBizException("get calc report item enum property error: " + value);
    }
}
