// Stand-in for the platform's kd.bos.schedule.executor.AbstractTask: the base of scheduler task classes.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
