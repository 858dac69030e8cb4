// Part of the stand-in host (not platform code): the one evaluator of the expression language used by DataSet
// select/filter/addField/orderBy, join select lists and ORM select strings. Keywords are case-insensitive, a dotted
// path is one identifier, `end` outside a CASE is an identifier; nulls behave as in SQL.
package standin;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.algo.DataType;

public final class Expr implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Scale of a division result. */
    private static final int DIVIDE_SCALE = 10;

    private static final Map<String, Expr> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, List<Item>> ITEM_CACHE = new ConcurrentHashMap<>();

    private final String text;
    private final Node root;
    private final Set<String> identifiers;

    private Expr(String text, Node root) {
        this.text = text;
        this.root = root;
        Set<String> ids = new LinkedHashSet<>();
        root.collect(ids);
        this.identifiers = Collections.unmodifiableSet(ids);
    }

    public static Expr parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("expression is null");
        }
        return CACHE.computeIfAbsent(text, t -> {
            Parser p = new Parser(t);
            Node n = p.expr();
            p.expectEnd();
            return new Expr(t.trim(), n);
        });
    }

    /** Select lists: each text may hold several comma-separated items (split at top-level commas only). */
    public static List<Item> parseItems(String... texts) {
        List<Item> items = new ArrayList<>();
        if (texts == null) {
            return items;
        }
        for (String text : texts) {
            if (text == null) {
                continue;
            }
            items.addAll(ITEM_CACHE.computeIfAbsent(text, Expr::parseItemList));
        }
        return items;
    }

    private static List<Item> parseItemList(String text) {
        List<Item> items = new ArrayList<>();
        for (String part : splitTopLevel(text)) {
            if (part.trim().isEmpty()) {
                continue;
            }
            Parser p = new Parser(part);
            Node n = p.expr();
            String alias = p.alias();
            p.expectEnd();
            Expr e = new Expr(part.trim(), n);
            if (alias == null) {
                alias = n instanceof Ident ? ((Ident) n).name : part.trim();
            } else {
                // the expression text without its alias
                e = CACHE.computeIfAbsent(part.substring(0, p.exprEnd).trim(), t -> new Expr(t, n));
            }
            items.add(new Item(e, alias));
        }
        return Collections.unmodifiableList(items);
    }

    /** Splits at commas outside parentheses and quotes. */
    static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    public static final class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Expr expr;
        /** Explicit alias; else for a bare identifier its text as written; else the trimmed item text. */
        public final String alias;

        public Item(Expr expr, String alias) {
            this.expr = expr;
            this.alias = alias;
        }

        @Override
        public String toString() {
            return expr + " as " + alias;
        }
    }

    /** Identifiers (a dotted path is ONE identifier, as written) are resolved by the resolver. */
    public Object eval(Function<String, Object> resolver) {
        return root.eval(resolver);
    }

    /** Static result type; the function gives identifier types (null = unknown -> DataType.AnyType). */
    public DataType type(Function<String, DataType> types) {
        DataType t = root.type(types);
        return t == null ? DataType.AnyType : t;
    }

    /** The identifiers used, as written, in order of first use. */
    public Set<String> identifiers() {
        return identifiers;
    }

    public static boolean isTrue(Object v) {
        Boolean b = Values.toBoolean(v);
        return b != null && b;
    }

    @Override
    public String toString() {
        return text;
    }

    // ------------------------------------------------------------------ values

    private static Boolean bool(Object v) {
        return v == null ? null : Values.toBoolean(v);
    }

    private static boolean isInt(Object v) {
        return v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static Object arith(char op, Object a, Object b) {
        a = Values.plain(a);
        b = Values.plain(b);
        if (a == null || b == null) {
            return null;
        }
        if (op == '/') {
            BigDecimal y = Values.toBigDecimal(b);
            if (y == null || y.signum() == 0) {
                return null;
            }
            return Values.toBigDecimal(a).divide(y, DIVIDE_SCALE, RoundingMode.HALF_UP);
        }
        boolean intOnly = isInt(a) && isInt(b);
        boolean longs = (a instanceof Long || isInt(a)) && (b instanceof Long || isInt(b));
        if (longs) {
            long x = ((Number) a).longValue(), y = ((Number) b).longValue();
            long r;
            try {
                r = op == '+' ? Math.addExact(x, y) : op == '-' ? Math.subtractExact(x, y) : Math.multiplyExact(x, y);
            } catch (ArithmeticException overflow) {
                return arithDecimal(op, BigDecimal.valueOf(x), BigDecimal.valueOf(y));
            }
            if (intOnly && r >= Integer.MIN_VALUE && r <= Integer.MAX_VALUE) {
                return (int) r;
            }
            return r;
        }
        BigDecimal x = Values.toBigDecimal(a), y = Values.toBigDecimal(b);
        if (x == null || y == null) {
            return null;
        }
        return arithDecimal(op, x, y);
    }

    private static BigDecimal arithDecimal(char op, BigDecimal x, BigDecimal y) {
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            default: return x.multiply(y);
        }
    }

    /** The common type of two numeric (or other) types; null for an untyped null literal. */
    private static DataType widen(DataType a, DataType b) {
        if (a == null) return b;
        if (b == null) return a;
        if (a == b) return a;
        if (a == DataType.AnyType || b == DataType.AnyType) return DataType.AnyType;
        boolean na = numeric(a), nb = numeric(b);
        if (na && nb) {
            if (a == DataType.BigDecimalType || b == DataType.BigDecimalType) return DataType.BigDecimalType;
            return DataType.LongType;
        }
        return DataType.AnyType;
    }

    private static boolean numeric(DataType t) {
        return t == DataType.LongType || t == DataType.IntegerType || t == DataType.BigDecimalType;
    }

    // ------------------------------------------------------------------ tree

    private abstract static class Node implements Serializable {
        private static final long serialVersionUID = 1L;

        abstract Object eval(Function<String, Object> r);

        abstract DataType type(Function<String, DataType> t);

        void collect(Set<String> ids) {
        }
    }

    private static final class Literal extends Node {
        private static final long serialVersionUID = 1L;
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        Object eval(Function<String, Object> r) {
            return value;
        }

        @Override
        DataType type(Function<String, DataType> t) {
            return value == null ? null : DataType.of(value);
        }
    }

    private static final class Ident extends Node {
        private static final long serialVersionUID = 1L;
        final String name;

        Ident(String name) {
            this.name = name;
        }

        @Override
        Object eval(Function<String, Object> r) {
            return r.apply(name);
        }

        @Override
        DataType type(Function<String, DataType> t) {
            DataType d = t.apply(name);
            return d == null ? DataType.AnyType : d;
        }

        @Override
        void collect(Set<String> ids) {
            ids.add(name);
        }
    }

    private static final class Binary extends Node {
        private static final long serialVersionUID = 1L;
        final String op;
        final Node left;
        final Node right;

        Binary(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        Object eval(Function<String, Object> r) {
            switch (op) {
                case "and": {
                    Boolean a = bool(left.eval(r));
                    if (Boolean.FALSE.equals(a)) return false;
                    Boolean b = bool(right.eval(r));
                    if (Boolean.FALSE.equals(b)) return false;
                    return a == null || b == null ? null : Boolean.TRUE;
                }
                case "or": {
                    Boolean a = bool(left.eval(r));
                    if (Boolean.TRUE.equals(a)) return true;
                    Boolean b = bool(right.eval(r));
                    if (Boolean.TRUE.equals(b)) return true;
                    return a == null || b == null ? null : Boolean.FALSE;
                }
                case "+":
                case "-":
                case "*":
                case "/":
                    return arith(op.charAt(0), left.eval(r), right.eval(r));
                default: {
                    Integer c = Values.compare(left.eval(r), right.eval(r));
                    if (c == null) return null;
                    switch (op) {
                        case "=": return c == 0;
                        case "!=": return c != 0;
                        case "<": return c < 0;
                        case ">": return c > 0;
                        case "<=": return c <= 0;
                        case ">=": return c >= 0;
                        default: throw new IllegalStateException(op);
                    }
                }
            }
        }

        @Override
        DataType type(Function<String, DataType> t) {
            switch (op) {
                case "+":
                case "-":
                case "*": {
                    DataType a = left.type(t), b = right.type(t);
                    if (a == DataType.BigDecimalType || b == DataType.BigDecimalType) return DataType.BigDecimalType;
                    if (a == DataType.IntegerType && b == DataType.IntegerType) return DataType.IntegerType;
                    if (numeric(a) && numeric(b)) return DataType.LongType;
                    if (a == null || b == null) return numeric(a) || numeric(b) ? widen(a, b) : DataType.AnyType;
                    return DataType.AnyType;
                }
                case "/":
                    return DataType.BigDecimalType;
                default:
                    return DataType.BooleanType;
            }
        }

        @Override
        void collect(Set<String> ids) {
            left.collect(ids);
            right.collect(ids);
        }
    }

    private static final class Unary extends Node {
        private static final long serialVersionUID = 1L;
        /** "-", "!", "isnull", "isnotnull". */
        final String op;
        final Node arg;

        Unary(String op, Node arg) {
            this.op = op;
            this.arg = arg;
        }

        @Override
        Object eval(Function<String, Object> r) {
            Object v = Values.plain(arg.eval(r));
            switch (op) {
                case "isnull": return v == null;
                case "isnotnull": return v != null;
                case "!": {
                    Boolean b = bool(v);
                    return b == null ? null : !b;
                }
                default:
                    if (v == null) return null;
                    if (v instanceof Integer) return -(Integer) v;
                    if (v instanceof Long) return -(Long) v;
                    return Values.toBigDecimal(v).negate();
            }
        }

        @Override
        DataType type(Function<String, DataType> t) {
            return "-".equals(op) ? arg.type(t) : DataType.BooleanType;
        }

        @Override
        void collect(Set<String> ids) {
            arg.collect(ids);
        }
    }

    private static final class Case extends Node {
        private static final long serialVersionUID = 1L;
        /** Null for a searched CASE; else the value compared with each WHEN. */
        final Node subject;
        final List<Node> whens;
        final List<Node> thens;
        final Node otherwise;

        Case(Node subject, List<Node> whens, List<Node> thens, Node otherwise) {
            this.subject = subject;
            this.whens = whens;
            this.thens = thens;
            this.otherwise = otherwise;
        }

        @Override
        Object eval(Function<String, Object> r) {
            Object s = subject == null ? null : subject.eval(r);
            for (int i = 0; i < whens.size(); i++) {
                boolean hit = subject == null ? isTrue(whens.get(i).eval(r)) : Values.eq(s, whens.get(i).eval(r));
                if (hit) {
                    return thens.get(i).eval(r);
                }
            }
            return otherwise == null ? null : otherwise.eval(r);
        }

        @Override
        DataType type(Function<String, DataType> t) {
            DataType d = null;
            for (Node n : thens) {
                d = widen(d, n.type(t));
            }
            if (otherwise != null) {
                d = widen(d, otherwise.type(t));
            }
            return d;
        }

        @Override
        void collect(Set<String> ids) {
            if (subject != null) subject.collect(ids);
            for (int i = 0; i < whens.size(); i++) {
                whens.get(i).collect(ids);
                thens.get(i).collect(ids);
            }
            if (otherwise != null) otherwise.collect(ids);
        }
    }

    private static final class Func extends Node {
        private static final long serialVersionUID = 1L;
        /** "abs", "concat" or "cast". */
        final String name;
        final List<Node> args;
        /** Target of a cast. */
        final DataType castType;

        Func(String name, List<Node> args, DataType castType) {
            this.name = name;
            this.args = args;
            this.castType = castType;
        }

        @Override
        Object eval(Function<String, Object> r) {
            switch (name) {
                case "abs": {
                    Object v = Values.plain(args.get(0).eval(r));
                    if (v == null) return null;
                    if (v instanceof Integer) return Math.abs((Integer) v);
                    if (v instanceof Long) return Math.abs((Long) v);
                    return Values.toBigDecimal(v).abs();
                }
                case "cast": {
                    Object v = args.get(0).eval(r);
                    return Values.convert(v, castType);
                }
                default: {
                    StringBuilder sb = new StringBuilder();
                    for (Node a : args) {
                        Object v = a.eval(r);
                        if (v == null) {
                            return null;
                        }
                        sb.append(Values.toStr(v));
                    }
                    return sb.toString();
                }
            }
        }

        @Override
        DataType type(Function<String, DataType> t) {
            switch (name) {
                case "abs": return args.get(0).type(t);
                case "cast": return castType;
                default: return DataType.StringType;
            }
        }

        @Override
        void collect(Set<String> ids) {
            for (Node a : args) {
                a.collect(ids);
            }
        }
    }

    // ------------------------------------------------------------------ parser

    private enum Kind { NUMBER, STRING, IDENT, OP, END }

    private static final class Token {
        final Kind kind;
        final String text;
        final int start;
        final int end;

        Token(Kind kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }

        boolean is(String word) {
            return (kind == Kind.IDENT || kind == Kind.OP) && text.equalsIgnoreCase(word);
        }

        @Override
        public String toString() {
            return kind == Kind.END ? "end of text" : "'" + text + "'";
        }
    }

    private static final class Parser {
        private final String src;
        private final List<Token> tokens = new ArrayList<>();
        private int pos;
        /** Source offset where the expression (before an alias) ends. */
        int exprEnd;

        Parser(String src) {
            this.src = src;
            tokenize();
        }

        private void tokenize() {
            int i = 0, n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                    int s = i;
                    while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) i++;
                    if (i < n && (src.charAt(i) == 'L' || src.charAt(i) == 'l')) i++;
                    tokens.add(new Token(Kind.NUMBER, src.substring(s, i), s, i));
                } else if (c == '\'') {
                    int s = i++;
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        if (i >= n) throw error("unterminated string", s);
                        char d = src.charAt(i);
                        if (d == '\'') {
                            if (i + 1 < n && src.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            i++;
                            break;
                        }
                        sb.append(d);
                        i++;
                    }
                    tokens.add(new Token(Kind.STRING, sb.toString(), s, i));
                } else if (Character.isJavaIdentifierStart(c)) {
                    int s = i;
                    while (i < n && (Character.isJavaIdentifierPart(src.charAt(i)) || src.charAt(i) == '.')) i++;
                    tokens.add(new Token(Kind.IDENT, src.substring(s, i), s, i));
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                        tokens.add(new Token(Kind.OP, two, i, i + 2));
                        i += 2;
                    } else if ("=<>+-*/(),!".indexOf(c) >= 0) {
                        tokens.add(new Token(Kind.OP, String.valueOf(c), i, i + 1));
                        i++;
                    } else {
                        throw error("unexpected character '" + c + "'", i);
                    }
                }
            }
            tokens.add(new Token(Kind.END, "", n, n));
        }

        private IllegalArgumentException error(String msg, int at) {
            return new IllegalArgumentException(msg + " at " + at + " in expression: " + src);
        }

        private Token peek() {
            return tokens.get(pos);
        }

        private Token peek(int ahead) {
            return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
        }

        private Token take() {
            return tokens.get(pos++);
        }

        private void expect(String word) {
            Token t = take();
            if (!t.is(word)) {
                throw error("expected '" + word + "' but found " + t, t.start);
            }
        }

        void expectEnd() {
            Token t = peek();
            if (t.kind != Kind.END) {
                throw error("unexpected " + t, t.start);
            }
        }

        /** An optional alias after an item's expression: [as] name. */
        String alias() {
            exprEnd = peek().start;
            Token t = peek();
            if (t.is("as") && peek(1).kind == Kind.IDENT) {
                take();
                return take().text;
            }
            if (t.kind == Kind.IDENT) {
                return take().text;
            }
            return null;
        }

        Node expr() {
            Node n = and();
            while (peek().is("or")) {
                take();
                n = new Binary("or", n, and());
            }
            return n;
        }

        private Node and() {
            Node n = not();
            while (peek().is("and")) {
                take();
                n = new Binary("and", n, not());
            }
            return n;
        }

        private Node not() {
            if (peek().is("!")) {
                take();
                return new Unary("!", not());
            }
            return cmp();
        }

        private Node cmp() {
            Node n = add();
            Token t = peek();
            if (t.is("is")) {
                take();
                boolean not = false;
                if (peek().is("not")) {
                    take();
                    not = true;
                }
                expect("null");
                return new Unary(not ? "isnotnull" : "isnull", n);
            }
            if (t.kind == Kind.OP) {
                String op;
                switch (t.text) {
                    case "=": case "==": op = "="; break;
                    case "!=": case "<>": op = "!="; break;
                    case "<": case ">": case "<=": case ">=": op = t.text; break;
                    default: return n;
                }
                take();
                return new Binary(op, n, add());
            }
            return n;
        }

        private Node add() {
            Node n = mul();
            while (peek().is("+") || peek().is("-")) {
                String op = take().text;
                n = new Binary(op, n, mul());
            }
            return n;
        }

        private Node mul() {
            Node n = unary();
            while (peek().is("*") || peek().is("/")) {
                String op = take().text;
                n = new Binary(op, n, unary());
            }
            return n;
        }

        private Node unary() {
            if (peek().is("-")) {
                take();
                Node arg = unary();
                if (arg instanceof Literal && ((Literal) arg).value instanceof Number) {
                    return new Literal(new Unary("-", arg).eval(null));
                }
                return new Unary("-", arg);
            }
            if (peek().is("+")) {
                take();
                return unary();
            }
            return primary();
        }

        private Node primary() {
            Token t = take();
            switch (t.kind) {
                case NUMBER:
                    return new Literal(number(t));
                case STRING:
                    return new Literal(t.text);
                case OP:
                    if (t.is("(")) {
                        Node n = expr();
                        expect(")");
                        return n;
                    }
                    throw error("unexpected " + t, t.start);
                case IDENT: {
                    String w = t.text.toLowerCase(Locale.ROOT);
                    if (w.equals("true")) return new Literal(Boolean.TRUE);
                    if (w.equals("false")) return new Literal(Boolean.FALSE);
                    if (w.equals("null")) return new Literal(null);
                    if (w.equals("case")) return caseExpr();
                    if (peek().is("(")) return func(t);
                    return new Ident(t.text);
                }
                default:
                    throw error("unexpected end", t.start);
            }
        }

        private Object number(Token t) {
            String s = t.text;
            if (s.endsWith("L") || s.endsWith("l")) {
                return Long.valueOf(s.substring(0, s.length() - 1));
            }
            if (s.indexOf('.') >= 0) {
                return new BigDecimal(s);
            }
            long v = Long.parseLong(s);
            if (v <= Integer.MAX_VALUE) {
                return (int) v;
            }
            return v;
        }

        private Node caseExpr() {
            Node subject = null;
            if (!peek().is("when")) {
                subject = expr();
            }
            List<Node> whens = new ArrayList<>();
            List<Node> thens = new ArrayList<>();
            while (peek().is("when")) {
                take();
                whens.add(expr());
                expect("then");
                thens.add(expr());
            }
            if (whens.isEmpty()) {
                throw error("CASE without WHEN", peek().start);
            }
            Node otherwise = null;
            if (peek().is("else")) {
                take();
                otherwise = expr();
            }
            expect("end");
            return new Case(subject, whens, thens, otherwise);
        }

        private Node func(Token name) {
            String f = name.text.toLowerCase(Locale.ROOT);
            expect("(");
            List<Node> args = new ArrayList<>();
            if (f.equals("cast")) {
                args.add(expr());
                expect("as");
                Token type = take();
                DataType d = castType(type);
                expect(")");
                return new Func(f, args, d);
            }
            if (!f.equals("abs") && !f.equals("concat")) {
                throw error("unknown function " + name.text, name.start);
            }
            if (!peek().is(")")) {
                args.add(expr());
                while (peek().is(",")) {
                    take();
                    args.add(expr());
                }
            }
            expect(")");
            if (f.equals("abs") && args.size() != 1) {
                throw error("abs takes one argument", name.start);
            }
            return new Func(f, args, null);
        }

        private DataType castType(Token t) {
            switch (t.text.toLowerCase(Locale.ROOT)) {
                case "string": case "varchar": return DataType.StringType;
                case "long": case "bigint": return DataType.LongType;
                case "integer": case "int": return DataType.IntegerType;
                case "bigdecimal": case "decimal": return DataType.BigDecimalType;
                case "boolean": return DataType.BooleanType;
                case "date": return DataType.DateType;
                default: throw error("unknown cast type " + t.text, t.start);
            }
        }
    }
}
