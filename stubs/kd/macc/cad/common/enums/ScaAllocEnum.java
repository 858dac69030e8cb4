// Stand-in for the sibling module's kd.macc.cad.common.enums.ScaAllocEnum: the values written to the
// allocstatus, alloctype and usetype fields of sca_matalloc. Allocated (confirmed) bills carry
// allocstatus "2", the value the difference calculation reads.
package kd.macc.cad.common.enums;

public enum ScaAllocEnum {
    /** allocstatus: 未分配 (not allocated). */
    ALLOCSTATUS_UNALLOC("0"),
    /** allocstatus: 已分配确认 (allocated and confirmed). */
    ALLOCSTATUS_CONFIRM("2"),
    /** alloctype: 自动分配 (automatic). */
    ALLOCTYP_AUTO("0"),
    /** usetype: 公共耗用 (common use, allocated later by cost driver). */
    USETYPE_PUBLIC("0"),
    /** usetype: 直接耗用 (direct use). */
    USETYPE_DRIECT("1");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
