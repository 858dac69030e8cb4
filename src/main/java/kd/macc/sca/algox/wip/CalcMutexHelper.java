package kd.macc.sca.algox.wip;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The exclusive mutexes (network locks) of the calculations. A calculation runs under the mutex of its group
 * ("diffcalc", "reductcalc", ...) and key (for example the cost account id), taken by whoever starts it; the
 * held mutexes are the rows (group, key) of calc_mutex. The calculation releases its mutex when it ends.
 */
public final class CalcMutexHelper {

    private static final Log logger = LogFactory.getLog(CalcMutexHelper.class);

    private static final String MUTEX_ENTITY = "calc_mutex";

    private CalcMutexHelper() {
    }

    /**
     * Releases the exclusive mutex of the group and key; releasing a mutex nobody holds does nothing.
     */
    public static void releaseXMutex(String group, long key) {
        QFilter filter = new QFilter("group", "=", group).and(new QFilter("key", "=", String.valueOf(key)));
        int count = DeleteServiceHelper.delete(MUTEX_ENTITY, new QFilter[] {filter});
        logger.info("release mutex {} {}: {}", group, key, count > 0 ? "released" : "not held");
    }
}
