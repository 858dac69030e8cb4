// Stand-in for the sibling module's kd.macc.cad.common.utils.AcaMutexHelper: business mutexes per mutex
// type and cost account. The held ones are the rows (group = the type's name, key = the cost account id) of
// calc_mutex in the store, as the calculation mutexes are kept.
package kd.macc.cad.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;

public final class AcaMutexHelper {
    private AcaMutexHelper() {
    }

    /** Releases the mutex; true if it was held. Releasing a mutex nobody holds does nothing. */
    public static boolean releaseMutex(AcaMutexEnum type, Long costAccountId) {
        QFilter filter = new QFilter("group", "=", type.name()).and(new QFilter("key", "=", String.valueOf(costAccountId)));
        return DeleteServiceHelper.delete("calc_mutex", new QFilter[] {filter}) > 0;
    }
}
