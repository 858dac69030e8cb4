// Stand-in for the platform's kd.bos.db.DB: raw SQL carried out on the store through the schema's tables and
// columns (see standin.Sql for the statement shapes it understands); ids from the store's one counter.
package kd.bos.db;

import java.util.List;

import standin.Sql;
import standin.Store;

public final class DB {
    private DB() {
    }

    public static boolean execute(DBRoute route, String sql) {
        Sql.execute(sql, new Object[0]);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] r = new int[params.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = Sql.execute(sql, params.get(i));
        }
        return r;
    }

    public static long genLongId(String table) {
        return Store.get().newId();
    }

    public static long genGlobalLongId() {
        return Store.get().newId();
    }
}
