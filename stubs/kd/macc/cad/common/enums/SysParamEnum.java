// Stand-in for the sibling module's kd.macc.cad.common.enums.SysParamEnum: the values of the cost
// reduction dimension parameter (CostRecoveryParams.calDimension).
package kd.macc.cad.common.enums;

public enum SysParamEnum {
    /** 按核算组织还原 (by accounting org). */
    RESTOREDIMENSION_ORG("1"),
    /** 按核算组织+生产组织还原 (by accounting org and manufacturing org). */
    RESTOREDIMENSION_ORGANDMANUORG("2");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
