// Stand-in for the platform's kd.bos.orm.query.QFilter: a condition on an ORM property path. and/or change
// the receiver and return it; combination is left-associative. A path that goes through an entry the query
// does not flatten matches when any of its rows matches.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import standin.Expr;
import standin.Values;

/**
 * Conditions are evaluated in memory against the values a resolver gives for each path, whereas
 * the platform's QFilter is turned into SQL and run by the database.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value instanceof Character ? value.toString() : value;
        this.expression = null;
    }

    private QFilter(String expression) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expression = expression;
    }

    /** A filter written as an expression, each '?' replaced by the next parameter. */
    public static QFilter of(String expr, Object... params) {
        StringBuilder sb = new StringBuilder();
        int p = 0;
        for (char c : expr.toCharArray()) {
            if (c == '?' && params != null && p < params.length) {
                sb.append(literal(params[p++]));
            } else {
                sb.append(c);
            }
        }
        return new QFilter(sb.toString());
    }

    private static String literal(Object v) {
        v = Values.plain(v);
        if (v == null) return "null";
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Long) return v + "L";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Date) return "'" + Values.formatDate((Date) v) + "'";
        return "'" + v.toString().replace("'", "''") + "'";
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter f) {
        if (f != null) nests.add(new Object[] {"and", f});
        return this;
    }

    public QFilter or(QFilter f) {
        if (f != null) nests.add(new Object[] {"or", f});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    private static boolean isLiteral(String p) {
        return p != null && p.matches("-?\\d+(\\.\\d+)?");
    }

    /** Evaluates against a row; the resolver gives every candidate value of a path. */
    public boolean test(Function<String, List<Object>> values) {
        boolean r = testSelf(values);
        for (Object[] n : nests) {
            boolean o = ((QFilter) n[1]).test(values);
            r = "and".equals(n[0]) ? r && o : r || o;
        }
        return r;
    }

    private boolean testSelf(Function<String, List<Object>> values) {
        if (expression != null) {
            Expr e = Expr.parse(expression);
            int max = 1;
            for (String id : e.identifiers()) {
                max = Math.max(max, values.apply(id).size());
            }
            for (int i = 0; i < max; i++) {
                final int at = i;
                if (Expr.isTrue(e.eval(id -> {
                    List<Object> c = values.apply(id);
                    return c.isEmpty() ? null : c.get(Math.min(at, c.size() - 1));
                }))) {
                    return true;
                }
            }
            return false;
        }
        List<Object> candidates = isLiteral(property) ? java.util.Collections.singletonList(property) : values.apply(property);
        for (Object v : candidates) {
            if (match(v)) return true;
        }
        return false;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
            case "==":
                return Values.eq(v, value);
            case "!=":
            case "<>": {
                Integer c = Values.compare(v, value);
                return c != null && c != 0;
            }
            case ">": {
                Integer c = Values.compare(v, value);
                return c != null && c > 0;
            }
            case ">=": {
                Integer c = Values.compare(v, value);
                return c != null && c >= 0;
            }
            case "<": {
                Integer c = Values.compare(v, value);
                return c != null && c < 0;
            }
            case "<=": {
                Integer c = Values.compare(v, value);
                return c != null && c <= 0;
            }
            case "in":
                return v != null && in(v);
            case "not in":
                return v != null && !in(v);
            // Unlike SQL LIKE, the pattern becomes a Java regular expression: % becomes .* and _
            // becomes a single-character match, while characters such as '.', '(' or '*' in the
            // value keep their regex meaning. The whole text must match, so "AB%" matches "ABC"
            // but not "XABC".
            case "like":
                return v != null && value != null
                    && Values.toStr(v).matches(value.toString().replace("%", ".*").replace("_", "."));
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private boolean in(Object v) {
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (Values.eq(v, o)) return true;
            }
            return false;
        }
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                if (Values.eq(v, Array.get(value, i))) return true;
            }
            return false;
        }
        return Values.eq(v, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(expression != null ? expression : property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
