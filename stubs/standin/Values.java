// Part of the stand-in host (not platform code): value coercion and SQL-like comparison shared by the
// in-memory DataSet, the entity store, QFilter and the expression evaluator.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    /** A reference (DynamicObject) stands for its id wherever a plain value is wanted. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static Long toLong(Object v) {
        v = plain(v);
        if (v == null) return null;
        if (v instanceof Long) return (Long) v;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1L : 0L;
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        return new BigDecimal(s).longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null) return null;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        return new BigDecimal(s);
    }

    public static String toStr(Object v) {
        v = plain(v);
        if (v == null) return null;
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Date) return formatDate((Date) v);
        return v.toString();
    }

    public static Boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null) return null;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null) return null;
        if (v instanceof Date) return (Date) v;
        if (v instanceof Number) return new Date(((Number) v).longValue());
        Date d = parseDate(v.toString());
        if (d == null) throw new IllegalArgumentException("not a date: " + v);
        return d;
    }

    /** yyyy-MM-dd or yyyy-MM-dd HH:mm:ss, else null. */
    public static Date parseDate(String s) {
        if (s == null) return null;
        String t = s.trim();
        try {
            if (t.matches("\\d{4}-\\d{2}-\\d{2}")) return new SimpleDateFormat("yyyy-MM-dd").parse(t);
            if (t.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t);
        } catch (ParseException e) {
            return null;
        }
        return null;
    }

    public static String formatDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = f.format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }

    /** Converts a value to the Java class of a column type (null stays null). */
    public static Object convert(Object v, DataType type) {
        if (v == null || type == null || type == DataType.AnyType) return plain(v);
        if (type == DataType.LongType) return toLong(v);
        if (type == DataType.BigDecimalType) return toBigDecimal(v);
        if (type == DataType.IntegerType) return toInteger(v);
        if (type == DataType.StringType) return toStr(v);
        if (type == DataType.BooleanType) return toBoolean(v);
        if (type == DataType.DateType) return toDate(v);
        return plain(v);
    }

    /**
     * SQL-like comparison: numbers numerically, dates by time, booleans against booleans or 0/1,
     * strings ignoring trailing blanks; a number against a numeric string numerically. Null if either
     * side is null.
     */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) return null;
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a), y = toBoolean(b);
            return Boolean.compare(x, y);
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : parseDate(a.toString());
            Date y = b instanceof Date ? (Date) b : parseDate(b.toString());
            if (x == null || y == null) return rtrim(a.toString()).compareTo(rtrim(b.toString()));
            return x.compareTo(y);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (NumberFormatException e) {
                return rtrim(toStr(a)).compareTo(rtrim(toStr(b)));
            }
        }
        // Text compares with String.compareTo, so case counts and "B" sorts before "a", whereas
        // many database collations ignore case.
        return rtrim(a.toString()).compareTo(rtrim(b.toString()));
    }

    public static boolean eq(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    /** A key that is equal for values that compare equal (used by joins, group-bys and distinct). */
    public static Object key(Object v) {
        v = plain(v);
        if (v == null) return null;
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof String) return rtrim((String) v);
        return v;
    }

    static String rtrim(String s) {
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == ' ') e--;
        return s.substring(0, e);
    }

    /** The zero of a type, as an empty database column holds it. */
    public static Object defaultOf(DataType t) {
        if (t == DataType.LongType) return 0L;
        if (t == DataType.BigDecimalType) return BigDecimal.ZERO;
        if (t == DataType.IntegerType) return 0;
        if (t == DataType.BooleanType) return Boolean.FALSE;
        if (t == DataType.StringType) return "";
        return null;
    }
}
