// Stand-in for the sibling module's kd.macc.cad.common.helper.ElementHelper: the default cost element and
// sub-element of materials (cad_matsubelement: org, material, element, subelement).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ElementHelper {
    private ElementHelper() {
    }

    /** Material id to {element id, sub-element id}; materials without a default are absent. */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds) {
        Map<Long, Long[]> result = new HashMap<>();
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("material", "in", new ArrayList<>(materialIds));
        for (DynamicObject row : QueryServiceHelper.query("cad_matsubelement", "material,element,subelement",
            filter.toArray())) {
            result.putIfAbsent(row.getLong("material"), new Long[] {row.getLong("element"), row.getLong("subelement")});
        }
        return result;
    }
}
