// Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: org relations read from the
// store's bos_orgrelation objects (fromview, toview, fromorg, toorg), e.g. accounting "10" -> production "04".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Orm;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId) {
        return getAllToOrg(fromView, toView, orgId, false);
    }

    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, boolean includeSelf) {
        List<Long> r = new ArrayList<>();
        if (includeSelf) r.add(orgId);
        QFilter f = new QFilter("fromview", "=", fromView).and("toview", "=", toView).and("fromorg", "=", orgId);
        for (DynamicObject d : Orm.heads("bos_orgrelation", f.toArray(), null)) {
            long to = d.getLong("toorg");
            if (!r.contains(to)) r.add(to);
        }
        return r;
    }

    public static List<Long> getFromOrgs(String toView, Long orgId, String fromView, boolean includeSelf) {
        List<Long> r = new ArrayList<>();
        if (includeSelf) r.add(orgId);
        QFilter f = new QFilter("fromview", "=", fromView).and("toview", "=", toView).and("toorg", "=", orgId);
        for (DynamicObject d : Orm.heads("bos_orgrelation", f.toArray(), null)) {
            long from = d.getLong("fromorg");
            if (!r.contains(from)) r.add(from);
        }
        return r;
    }
}
