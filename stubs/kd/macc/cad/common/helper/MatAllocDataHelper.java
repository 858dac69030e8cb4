// Stand-in for the sibling module's kd.macc.cad.common.helper.MatAllocDataHelper: the data the material
// allocation import reads: usage entries still to import (sca_matusecollect), allocation standard rules
// (cad_matallocstd), inventory cost records (cal_costrecord_subentity) and material settings (bd_material).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class MatAllocDataHelper {
    /** Fields of a cad_matallocstd rule, in the order of the rule key (0 in a rule means any). */
    private static final String[] STD_FIELDS = {"org", "manuorg", "costcenter", "material", "matversion", "auxpty",
        "materialgroup"};

    private MatAllocDataHelper() {
    }

    /**
     * Entry ids of the audited usage bills (sca_matusecollect) of the org and app booked in the current
     * period of the cost account that no allocation bill (sca_matalloc.matcollect) of that cost account
     * imported yet. Map keys read: org, costaccountId, currentperiodId.
     */
    public static List<Long> getImportDataToList(Map<String, Object> costAccountMap, String appnum) {
        QFilter filter = new QFilter("org", "=", costAccountMap.get("org"));
        filter.and("appnum", "=", appnum);
        filter.and("billstatus", "=", "C");
        Date[] period = PeriodHelper.getPeriodStartAndEndTime((Long) costAccountMap.get("currentperiodId"));
        if (period != null) {
            filter.and("bookdate", ">=", period[0]);
            filter.and("bookdate", "<=", period[1]);
        }
        QFilter importedFilter = new QFilter("costaccount", "=", costAccountMap.get("costaccountId"));
        Set<Long> imported = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_matalloc", "matcollect", importedFilter.toArray())) {
            imported.add(row.getLong("matcollect"));
        }
        List<Long> entryIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("sca_matusecollect", "entryentity.id entryid",
            filter.toArray())) {
            long entryId = row.getLong("entryid");
            if (entryId != 0L && !imported.contains(entryId)) {
                entryIds.add(entryId);
            }
        }
        return entryIds;
    }

    /**
     * The org's allocation standard rules of the app: rule key (org@manuorg@costcenter@material@
     * matversion@auxpty@materialgroup, 0 for any) to cost driver id.
     */
    public static Map<String, Long> getMatAllocStdMap(Long orgId, String appnum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("appnum", "=", appnum);
        Map<String, Long> stdMap = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_matallocstd", String.join(",", STD_FIELDS)
            + ",costdriver", filter.toArray())) {
            StringBuilder key = new StringBuilder();
            for (String field : STD_FIELDS) {
                key.append(key.length() == 0 ? "" : "@").append(row.getLong(field));
            }
            stdMap.putIfAbsent(key.toString(), row.getLong("costdriver"));
        }
        return stdMap;
    }

    /**
     * The cost driver of the most specific rule that fits the usage (every non-zero part of the rule
     * equals the usage's value), or null when none fits.
     */
    public static Long getMatAllocStdCostDriver(Long org, Long manuorg, Long costcenter, Long material,
        Long matversion, Long auxpty, Long materialgroup, Map<String, Long> stdMap) {
        Long[] values = {org, manuorg, costcenter, material, matversion, auxpty, materialgroup};
        Long costDriver = null;
        int best = -1;
        for (Map.Entry<String, Long> rule : stdMap.entrySet()) {
            String[] parts = rule.getKey().split("@");
            int fixed = 0;
            boolean fits = true;
            for (int i = 0; i < parts.length && fits; i++) {
                long part = Long.parseLong(parts[i]);
                if (part != 0L) {
                    fits = values[i] != null && values[i] == part;
                    fixed++;
                }
            }
            if (fits && fixed > best) {
                best = fixed;
                costDriver = rule.getValue();
            }
        }
        return costDriver;
    }

    /**
     * The cost account's audited inventory cost record rows of the given business entries, booked in its
     * current period (cal_sysctrlentity) when that resolves, keyed by business bill id and then business
     * entry id. Each row carries actualcost, material, matversion, auxpty (entry) and element, subelement,
     * subactualcost, subunitactualcost (sub-entry).
     */
    public static Map<Long, Map<Long, List<DynamicObject>>> getCalCostRecord(Long costAccountId,
        List<Long> srcBillEntryIds) {
        Map<Long, Map<Long, List<DynamicObject>>> result = new HashMap<>();
        if (srcBillEntryIds == null || srcBillEntryIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("entry.bizbillentryid", "in", srcBillEntryIds);
        filter.and("billstatus", "=", "C");
        DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
            new QFilter("entry.costaccount", "=", costAccountId).toArray());
        Date[] period = ctrl == null ? null : PeriodHelper.getPeriodStartAndEndTime(ctrl.getLong("currentperiod"));
        if (period != null) {
            filter.and("bookdate", ">=", period[0]);
            filter.and("bookdate", "<=", period[1]);
        }
        String fields = "bizbillid,entry.bizbillentryid bizbillentryid,entry.actualcost actualcost,"
            + "entry.material material,entry.mversion matversion,entry.assist auxpty,"
            + "entry.subentryentity.element element,entry.subentryentity.subelement subelement,"
            + "entry.subentryentity.actualcost subactualcost,entry.subentryentity.unitactualcost subunitactualcost";
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity", fields, filter.toArray())) {
            result.computeIfAbsent(row.getLong("bizbillid"), k -> new HashMap<>())
                .computeIfAbsent(row.getLong("bizbillentryid"), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /**
     * Fills matMapOut with the bd_material rows (isusematver, isuseauxpty, name as materialname) of the
     * bills' materials.
     */
    public static void dealBatchDataToSca(List<DynamicObject> bills, Map<String, Object> costAccountMap,
        Map<Long, DynamicObject> matMapOut, Map<String, Long> stdMap) {
        Set<Long> materialIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            materialIds.add(bill.getLong("material"));
        }
        if (materialIds.isEmpty()) {
            return;
        }
        for (DynamicObject mat : QueryServiceHelper.query("bd_material",
            "id,name materialname,isusematver,isuseauxpty", new QFilter("id", "in", materialIds).toArray())) {
            matMapOut.put(mat.getLong("id"), mat);
        }
    }
}
