// Stand-in for the platform's kd.bos.db.DBRoute: names a database route (the stand-in has one store).
package kd.bos.db;

public class DBRoute {
    private final String key;

    public DBRoute(String key) {
        this.key = key;
    }

    public static DBRoute of(String key) {
        return new DBRoute(key);
    }
}
