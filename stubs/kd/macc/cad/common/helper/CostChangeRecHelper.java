// Stand-in for the sibling module's kd.macc.cad.common.helper.CostChangeRecHelper: records that saved
// bills changed the cost of their cost objects (sca_costchangerecord), so a later finish calculation
// takes those cost objects in again.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class CostChangeRecHelper {
    private CostChangeRecHelper() {
    }

    /**
     * One change record per saved bill and cost object it names (the head costobject, else the
     * entries' costobejctentry), dated with the bill's bizdate; bills without a cost object write none.
     */
    public static void wrapRecs(List<DynamicObject> savedBills) {
        List<DynamicObject> recs = new ArrayList<>();
        for (DynamicObject bill : savedBills) {
            Set<Long> costObjects = new LinkedHashSet<>();
            if (bill.getLong("costobject") != 0L) {
                costObjects.add(bill.getLong("costobject"));
            } else if (bill.containsProperty("entryentity")) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                    if (entry.getLong("costobejctentry") != 0L) {
                        costObjects.add(entry.getLong("costobejctentry"));
                    }
                }
            }
            for (Long costObject : costObjects) {
                DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
                rec.set("org", bill.getLong("org"));
                rec.set("costcenter", bill.getLong("costcenter"));
                rec.set("costobject", costObject);
                rec.set("sourcebiztime", bill.getDate("bizdate"));
                rec.set("bizstatus", "A");
                recs.add(rec);
            }
        }
        if (!recs.isEmpty()) {
            SaveServiceHelper.save(recs.toArray(new DynamicObject[0]));
        }
    }
}
