/*
 * Hands out one shared database route named "cal", built once when the class loads and reused by
 * every caller.
 */
package kd.macc.sca.algox.utils;

import kd.bos.db.DBRoute;

/**
 * 公共工具
 */
public final class CommonUtils {

    private static final DBRoute CAL_ROUTE = DBRoute.of("cal");

    private CommonUtils() {
    }

    /**
     * 成本核算表所在的数据库路由
     */
    public static DBRoute getCalDBRouteKey() {
        return CAL_ROUTE;
    }
}
