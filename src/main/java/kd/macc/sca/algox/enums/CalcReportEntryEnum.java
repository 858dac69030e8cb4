/*
 * Lists the steps shown in a calculation report, each with a fixed id, a sort number and a
 * multilingual description held in a MultiLangEnumBridge. The seq values run 1 to 7 for the
 * calculation steps and 1000 to 1002 for result handling and checks. Ids do not follow seq order,
 * since costCheck's id is lower than inventoryCheck's.
 */
package kd.macc.sca.algox.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum CalcReportEntryEnum {
    calcCheck(1157876764790273240L, 1, new MultiLangEnumBridge("合法性检查","CalcReportEntryEnum_0", "macc-sca-algox")),
    lowLevelCodeCalc(1157876764790273241L, 2,new MultiLangEnumBridge("物料低阶码计算","CalcReportEntryEnum_1", "macc-sca-algox")),
    clearResult(1157876764790273242L, 3,new MultiLangEnumBridge("清除上次计算结果","CalcReportEntryEnum_2", "macc-sca-algox")),
    unProduceMatCalc(1157876764790273243L, 4,new MultiLangEnumBridge("非生产物料差异分摊计算","CalcReportEntryEnum_3", "macc-sca-algox")),
    createDiffColl(1157876764790273244L, 5,new MultiLangEnumBridge("生成差异归集单","CalcReportEntryEnum_4", "macc-sca-algox")),
    createDiffAlloc(1157876764790273245L, 6,new MultiLangEnumBridge("生成差异分配单","CalcReportEntryEnum_5", "macc-sca-algox")),
    createDiffTransfer(1157876764790273246L, 7,new MultiLangEnumBridge("生成差异转出单","CalcReportEntryEnum_6", "macc-sca-algox")),
    handleResult(1157876764790273247L, 1000,new MultiLangEnumBridge("处理计算结果","CalcReportEntryEnum_7", "macc-sca-algox")),
    inventoryCheck(1157876764790273249L, 1001,new MultiLangEnumBridge("存货核算相关检查","CalcReportEntryEnum_8", "macc-sca-algox")),
    costCheck(1157876764790273248L, 1002,new MultiLangEnumBridge("成本相关检查","CalcReportEntryEnum_9", "macc-sca-algox"));
    /**
     * Callers read these fields directly; the enum itself offers no lookup by id or seq.
     */
    public Long id;
    public Integer seq;
    public MultiLangEnumBridge itemDesc;

    CalcReportEntryEnum(Long id, Integer seq,  MultiLangEnumBridge itemDesc) {
        this.id = id;
        this.seq = seq;
        this.itemDesc = itemDesc;

    }

    public String getName() {
        // Resolves the text through the bridge on every call rather than storing it.
        return itemDesc.loadKDString();
    }

}
