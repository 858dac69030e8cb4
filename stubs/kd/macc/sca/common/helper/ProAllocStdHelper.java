// Stand-in for the sibling module's kd.macc.sca.common.helper.ProAllocStdHelper: production allocation
// standards (sca_proallocstd: org, costaccount, type, costcenter, subelement, allocstd). Type "1" rows are
// the production standards, type "2" rows the difference allocation standards. Codes: "0" all to
// finished goods, "1" by quantity, "2" by equivalent units, "5" nothing.
package kd.macc.sca.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ProAllocStdHelper {
    private static final String ENTITY = "sca_proallocstd";
    private static final String DIFF_TYPE = "2";

    private ProAllocStdHelper() {
    }

    /**
     * Cost center id (as text) to standard code, from the org's rows of the type for the cost account
     * (rows without a cost account apply to every account; the account's own row wins).
     */
    public static Map<String, String> getProAllocStdMap(Long orgId, Long costAccountId, String type, String appnum) {
        Map<String, String> result = new HashMap<>();
        Map<String, String> general = new HashMap<>();
        for (DynamicObject row : query(orgId, type)) {
            long costAccount = row.getLong("costaccount");
            if (costAccount == 0L) {
                general.putIfAbsent(row.getString("costcenter"), row.getString("allocstd"));
            } else if (costAccountId != null && costAccount == costAccountId) {
                result.putIfAbsent(row.getString("costcenter"), row.getString("allocstd"));
            }
        }
        general.forEach(result::putIfAbsent);
        return result;
    }

    /**
     * The org's difference allocation standards, keyed costaccount@costcenter@subelement (0 for a row
     * that names no cost account or sub-element); only rows of that cost account or of none.
     */
    public static Map<String, String> getDiffProAllocStdMap(Long orgId, Long costAccountId) {
        HashMap<String, String> result = new HashMap<>();
        for (DynamicObject row : query(orgId, DIFF_TYPE)) {
            long costAccount = row.getLong("costaccount");
            if (costAccount != 0L && (costAccountId == null || costAccount != costAccountId)) {
                continue;
            }
            result.putIfAbsent(key(costAccount, row.getLong("costcenter"), row.getLong("subelement")),
                row.getString("allocstd"));
        }
        return result;
    }

    /**
     * The standard of the cost center for the sub-element (0 for any): a row of that sub-element before
     * a row of any sub-element, and within each the cost account's row before a row of no cost account;
     * null when there is none. Map lookups only.
     */
    public static String getProAllocStd(Map<String, String> stdMap, Long costAccountId, Long costCenterId,
        Long subElementId) {
        if (stdMap == null) {
            return null;
        }
        long costAccount = costAccountId == null ? 0L : costAccountId;
        long costCenter = costCenterId == null ? 0L : costCenterId;
        long subElement = subElementId == null ? 0L : subElementId;
        for (long sub : new long[] {subElement, 0L}) {
            for (long account : new long[] {costAccount, 0L}) {
                String std = stdMap.get(key(account, costCenter, sub));
                if (std != null && !std.trim().isEmpty()) {
                    return std;
                }
            }
        }
        return null;
    }

    private static Iterable<DynamicObject> query(Long orgId, String type) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("type", "=", type);
        return QueryServiceHelper.query(ENTITY, "costaccount,costcenter,subelement,allocstd", filter.toArray());
    }

    private static String key(long costAccount, long costCenter, long subElement) {
        return costAccount + "@" + costCenter + "@" + subElement;
    }
}
