// Stand-in for the platform's kd.bos.orm.query.QCP: the comparison operators of QFilter.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_than = ">";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";

    private QCP() {
    }
}
