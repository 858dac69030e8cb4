// Stand-in for the sibling module's kd.macc.cad.common.helper.CostCenterHelper: cost centers of an org
// (bos_costcenter: accountorg, orgduty).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CostCenterHelper {
    private CostCenterHelper() {
    }

    /** Ids of the org's cost centers that have one of the org duties. */
    public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgDutyIds) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        filter.and("orgduty", "in", Arrays.asList(orgDutyIds));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
