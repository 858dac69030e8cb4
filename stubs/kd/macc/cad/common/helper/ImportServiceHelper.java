// Stand-in for the sibling module's kd.macc.cad.common.helper.ImportServiceHelper: standard price lookup
// for material allocation import, on the material cost records (cad_matcostinfo) of the cost type that
// the cost account uses.
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ImportServiceHelper {
    /** Param key to cad_matcostinfo field of the dimensions a cost record may fix. */
    private static final String[][] DIMS = {{"assist", "auxpty"}, {"configuredcode", "configuredcode"},
        {"tracknumber", "tracknumber"}, {"project", "project"}, {"lot", "lot"}};

    private ImportServiceHelper() {
    }

    /**
     * For each param (uniqueID, material, assist, configuredcode, tracknumber, project, lot, ...): the
     * matching cost records as maps of matcostinfoid, keycol, keycolid and totalprice (the sum of the
     * record's entry standard costs), the most specific first, keyed by uniqueID. A record matches when
     * it has the param's material and each dimension it fixes (non-zero, non-blank) equals the param's.
     * Params without a match are absent. The type argument selects nothing here.
     */
    public static Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long orgId,
        Long costAccountId, String type) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        Set<Object> materials = new HashSet<>();
        for (Map<String, Object> param : params) {
            materials.add(param.get("material"));
        }
        QFilter filter = new QFilter("material", "in", materials);
        Long costType = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, 0L);
        if (costType != null) {
            filter.and("costtype", "=", costType);
        }
        DataSet ds = QueryServiceHelper.queryDataSet(ImportServiceHelper.class.getName() + ".getMatCost",
            "cad_matcostinfo", "id,material,auxpty,configuredcode,tracknumber,project,lot,keycol,keycolid,"
                + "entryentity.standardcost standardcost",
            filter.toArray(), "id");
        Map<Long, Map<String, Object>> records = new LinkedHashMap<>();
        for (Row row : ds) {
            Map<String, Object> rec = records.computeIfAbsent(row.getLong("id"), id -> {
                Map<String, Object> m = new HashMap<>();
                m.put("id", id);
                m.put("material", row.getLong("material"));
                for (String[] dim : DIMS) {
                    m.put(dim[1], row.get(dim[1]));
                }
                m.put("keycol", row.getString("keycol"));
                m.put("keycolid", row.getLong("keycolid"));
                m.put("totalprice", BigDecimal.ZERO);
                return m;
            });
            if (row.getBigDecimal("standardcost") != null) {
                rec.put("totalprice", ((BigDecimal) rec.get("totalprice")).add(row.getBigDecimal("standardcost")));
            }
        }
        for (Map<String, Object> param : params) {
            List<Map<String, Object>> matches = new ArrayList<>();
            List<Integer> weights = new ArrayList<>();
            for (Map<String, Object> rec : records.values()) {
                int weight = match(rec, param);
                if (weight < 0) {
                    continue;
                }
                int i = 0;
                while (i < weights.size() && weights.get(i) >= weight) {
                    i++;
                }
                Map<String, Object> info = new HashMap<>();
                info.put("matcostinfoid", rec.get("id"));
                info.put("keycol", rec.get("keycol"));
                info.put("keycolid", rec.get("keycolid"));
                info.put("totalprice", rec.get("totalprice"));
                matches.add(i, info);
                weights.add(i, weight);
            }
            if (!matches.isEmpty()) {
                result.put(String.valueOf(param.get("uniqueID")), matches);
            }
        }
        return result;
    }

    /** -1 when the record does not fit the param, else the number of dimensions it fixes. */
    private static int match(Map<String, Object> rec, Map<String, Object> param) {
        if (!Objects.equals(text(rec.get("material")), text(param.get("material")))) {
            return -1;
        }
        int weight = 0;
        for (String[] dim : DIMS) {
            String fixed = text(rec.get(dim[1]));
            if (fixed.isEmpty()) {
                continue;
            }
            if (!fixed.equals(text(param.get(dim[0])))) {
                return -1;
            }
            weight++;
        }
        return weight;
    }

    /** A value as text, where null, 0 and blank are all "". */
    private static String text(Object value) {
        return CalcKeyHelper.isDbDefaultValue(value) ? "" : String.valueOf(value).trim();
    }
}
