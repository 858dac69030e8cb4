// Stand-in for the platform's kd.bos.algo.DataType: the column types of the in-memory DataSet.
package kd.bos.algo;

import java.io.Serializable;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    /** The type of a Java value; AnyType for null or unknown classes. */
    public static DataType of(Object v) {
        if (v instanceof Long) return LongType;
        if (v instanceof java.math.BigDecimal || v instanceof Double || v instanceof Float) return BigDecimalType;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return IntegerType;
        if (v instanceof Boolean) return BooleanType;
        if (v instanceof java.util.Date) return DateType;
        if (v instanceof String || v instanceof Character) return StringType;
        return AnyType;
    }

    private Object readResolve() {
        switch (name) {
            case "Long": return LongType;
            case "BigDecimal": return BigDecimalType;
            case "String": return StringType;
            case "Integer": return IntegerType;
            case "Boolean": return BooleanType;
            case "Date": return DateType;
            default: return AnyType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
