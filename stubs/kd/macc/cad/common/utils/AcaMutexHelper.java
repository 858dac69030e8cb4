// Stand-in for the sibling module's kd.macc.cad.common.utils.AcaMutexHelper: business mutexes per mutex
// type and cost account, held in process-wide memory.
package kd.macc.cad.common.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.macc.cad.common.enums.AcaMutexEnum;

public final class AcaMutexHelper {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private AcaMutexHelper() {
    }

    /** Releases the mutex; true if it was held. Releasing a mutex nobody holds does nothing. */
    public static boolean releaseMutex(AcaMutexEnum type, Long costAccountId) {
        return HELD.remove(type.name() + "@" + costAccountId);
    }
}
