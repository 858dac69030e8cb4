// Part of the stand-in host (not platform code): the evaluator of the expression language used by DataSet
// select/filter/addField/orderBy, join select lists and ORM select strings. Nulls behave as in SQL.
package standin;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataType;

public final class Expr implements Serializable {
    private static final long serialVersionUID = 1L;

    public static Expr parse(String text) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Select lists: each text may hold several comma-separated items (split at top-level commas only). */
    public static List<Item> parseItems(String... texts) {
        throw new UnsupportedOperationException("TODO");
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
    }

    /** Identifiers (a dotted path is ONE identifier, as written) are resolved by the resolver. */
    public Object eval(Function<String, Object> resolver) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Static result type; the function gives identifier types (null = unknown -> DataType.AnyType). */
    public DataType type(Function<String, DataType> types) {
        throw new UnsupportedOperationException("TODO");
    }

    public Set<String> identifiers() {
        throw new UnsupportedOperationException("TODO");
    }

    /** The identifier text if this is a bare identifier, else null. */
    public String identifierName() {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isTrue(Object v) {
        Boolean b = Values.toBoolean(v);
        return b != null && b;
    }
}
