/*
 * Adds this period's cost-update differences to the stored calculation results for the given cost
 * objects. It first reads the updatediff rows of cad_costupdateestablished for the org, period,
 * cost book, optional cost centers and cost objects. It sums them per org@book@center@object@ key
 * and per detail key into a nested map, recording each sum twice, under data type 2 and under data
 * type 1. It then loads the matching sca_calcresult headers and appends one entry per non-zero
 * sum. It refreshes the totals on the caltype 5 entry and saves every loaded header.
 */
package kd.macc.sca.algox.finish;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

public class FinisCalcProcessor {
    /**
     * Outer map key is org@book@center@object@; inner map key is
     * datatype@element@subelement@material@matversion@auxpty@resource@calcbasis, valued at the
     * summed difference.
     */
    protected static void addUpdateDiffToResult(CalcDataArgs args, Set<Object> costObjects) {
        Map<String, Map<String, BigDecimal>> prodCostDiffInfoMap = new HashMap<>();

        List<QFilter> costupdateeQF = new ArrayList<QFilter>();
        // 当前组织
        costupdateeQF.add(new QFilter("productentry.org", "=", args.getOrgId()));
        // 当前会计期间
        costupdateeQF.add(new QFilter("productentry.period", "=", args.getPeriodId()));
        // 当前成本账簿
        costupdateeQF.add(new QFilter("productentry.costaccountbook", "=", args.getCostAcctId()));
        // 成本中心
        if (args.getCostCenterIds() != null) {
            costupdateeQF.add(new QFilter("productentry.costcenter", "in", args.getCostCenterIds()));
        }
        // 成本对象
        costupdateeQF.add(new QFilter("productentry.costobject", "in", costObjects));
        String selectFields = "productentry.org org,productentry.costaccountbook costaccountbook,productentry.costcenter costcenter,productentry.costobject costobject,productentry.calcbasis calcbasis,productentry.procelement.masterid procelement,productentry.procsubelement.masterid procsubelement,productentry.prosubmaterial.masterid prosubmaterial,productentry.promatversion.id promatversion,productentry.proauxpty.id proauxpty,productentry.resource resource,productentry.updatediff updatediff";
        // The try-with-resources closes the DataSet even if grouping throws, before the result
        // table is loaded.
        try (DataSet rows = QueryServiceHelper.queryDataSet("CalcHelper", "cad_costupdateestablished", selectFields, costupdateeQF.toArray(new QFilter[0]), null)) {
        for (Row row : rows) {
            StringBuilder key = new StringBuilder();
            List<String> keyFields = Arrays.asList("org", "costaccountbook", "costcenter", "costobject");
            // The grouping key is org@book@center@object@. The result loop below builds the same layout
            // from the result header, so the two field orders must stay in step or no result will match.
            keyFields.forEach(p -> key.append(row.getString(p)).append("@"));

            // An empty calc basis becomes "0" so the key never ends in an empty segment.
            // String.split drops trailing empty strings, which would leave index 7 missing where the
            // result loop below splits the key.
            String calcBasis = "".equals(row.getString("calcbasis")) ? "0" : row.getString("calcbasis");
            // 差异明细键：数据类型@成本要素@子要素@材料@材料版本@辅助属性@资源@计算依据
            String diffInfoKey = "2@" + row.getString("procelement") + "@" + row.getString("procsubelement") + "@" + row.getString("prosubmaterial") + "@" + row.getString("promatversion") + "@" + row
                .getString("proauxpty") + "@" + row.get("resource") + "@" + calcBasis;


            // 同一差异按数据类型1再记录一份
            String diffInfoKey1 = "1@" + row.getString("procelement") + "@" + row.getString("procsubelement") + "@" + row.getString("prosubmaterial") + "@" + row.getString("promatversion") + "@" + row
                .getString("proauxpty") + "@" + row.get("resource") + "@" + calcBasis;


            // Rows with a zero difference are skipped before grouping, so they create no key and
            // later add no entry.
            BigDecimal diffcost = row.getBigDecimal("updatediff");
            if (BigDecimal.ZERO.compareTo(diffcost) == 0) {
                continue;
            }
            // The type-1 key always mirrors the type-2 key, so only the type-2 key is checked.
            // Example: two rows with the same keys and updatediff 10 and -4 first store 10 under
            // both keys, then store 6 under both.
            if (!prodCostDiffInfoMap.containsKey(key.toString())) {
                Map<String, BigDecimal> diffInfos = new HashMap<>();
                diffInfos.put(diffInfoKey, diffcost);
                diffInfos.put(diffInfoKey1, diffcost);
                prodCostDiffInfoMap.put(key.toString(), diffInfos);
            } else if (!prodCostDiffInfoMap.get(key.toString()).containsKey(diffInfoKey)) {
                prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey, diffcost);
                prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey1, diffcost);
            } else {
                BigDecimal newDiffcost = prodCostDiffInfoMap.get(key.toString()).get(diffInfoKey).add(diffcost);
                prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey, newDiffcost);
                prodCostDiffInfoMap.get(key.toString()).put(diffInfoKey1, newDiffcost);

            }
        }
        }
        // 追加数据到结果表
        costupdateeQF.clear();
        // The filter list is reused for the result query. No cost-center condition is added here,
        // so every result of the listed cost objects is loaded.
        costupdateeQF.add(new QFilter("org", "=", args.getOrgId()));
        // 当前会计期间
        costupdateeQF.add(new QFilter("period", "=", args.getPeriodId()));
        // 当前成本账簿
        costupdateeQF.add(new QFilter("costaccount", "=", args.getCostAcctId()));
        // 成本对象
        costupdateeQF.add(new QFilter("costobject", "in", costObjects));
        String selectedFields = "org,costaccount.id,period.id,costcenter.id,costobject.id,entryentity.element,entryentity.subelement,entryentity.pdstartamount,entryentity.pdendamount,entryentity.datatype,entryentity.caltype,entryentity.difftype,entryentity.material,entryentity.auxpty,entryentity.matversion,entryentity.resource,entryentity.calcbasis,entryentity.pdcurramount,entryentity.pdendamount,entryentity.costupdatediffamt";
        // Only the listed fields are loaded; the same objects are changed in place and saved at
        // the end.
        DynamicObject[] wipCalcResults = BusinessDataServiceHelper.load("sca_calcresult", selectedFields, costupdateeQF.toArray(new QFilter[0]));
        for (DynamicObject wipCalcResult : wipCalcResults) {

            DynamicObjectCollection wipCalcResultEntrys = wipCalcResult.getDynamicObjectCollection("entryentity");
            StringBuilder key = new StringBuilder();
            List<String> keyFields = Arrays.asList("org.id", "costaccount.id", "costcenter.id", "costobject.id");
            keyFields.forEach(p -> key.append(wipCalcResult.getString(p)).append("@"));

            // Results whose header key has no grouped difference get no new entries and are saved
            // as loaded.
            if (prodCostDiffInfoMap.containsKey(key.toString())) {
                Map<String, BigDecimal> diffInfos = prodCostDiffInfoMap.get(key.toString());
                if (diffInfos == null || diffInfos.size() == 0) {
                    continue;
                }

                for (Map.Entry<String, BigDecimal> entrySet : diffInfos.entrySet()) {
                    // Splitting gives the eight segments in key order: index 0 data type, 1
                    // element, 2 subelement, 3 material, 4 material version, 5 aux property, 6
                    // resource, 7 calc basis.
                    String[] diffInfosStrs = entrySet.getKey().split("@");
                    BigDecimal diffcost = entrySet.getValue();
                    if (diffcost == null || BigDecimal.ZERO.compareTo(diffcost) == 0) {
                        continue;
                    }
                    // addNew appends the entry to this header's collection, so it is saved with
                    // the header. The current, end and cost-update amounts all take the same
                    // summed difference.
                    DynamicObject entry = wipCalcResultEntrys.addNew();
                    entry.set("caltype", 3);
                    entry.set("datatype", diffInfosStrs[0]);
                    entry.set("difftype", "3");
                    entry.set("element", diffInfosStrs[1]);
                    entry.set("subelement", diffInfosStrs[2]);
                    entry.set("material", diffInfosStrs[3] == null ? 0L : diffInfosStrs[3]);
                    entry.set("auxpty", diffInfosStrs[5] == null ? 0L : diffInfosStrs[5]);
                    entry.set("matversion", diffInfosStrs[4] == null ? 0L : diffInfosStrs[4]);
                    entry.set("resource", diffInfosStrs[6] == null ? 0L : diffInfosStrs[6]);
                    // Turns "0" back into the empty calc basis it stood for in the cost-update loop above.
                    entry.set("calcbasis", "0".equals(diffInfosStrs[7]) ? "" : diffInfosStrs[7]);

                    entry.set("pdcurramount", diffcost);
                    entry.set("pdendamount", diffcost);
                    entry.set("costupdatediffamt", diffcost);

                }
                // Totals are summed over every entry, old and new. The cost-update total counts
                // only difftype 3, datatype 2 entries, and the end and current totals count every
                // datatype 2 entry. Example: an existing datatype 2 entry with end amount 100 and
                // new entries of 6 under types 2 and 1 give pdendTotalDiff 106; the type-1 copy is
                // left out.
                BigDecimal totalDiff = BigDecimal.ZERO, pdendTotalDiff = BigDecimal.ZERO, pdCurrTotalDiff = BigDecimal.ZERO;
                DynamicObject totalEntry = null;
                for (DynamicObject wipCalcResultEntry : wipCalcResultEntrys) {
                    if ("3".equals(wipCalcResultEntry.getString("difftype"))
                        && "2".equals(wipCalcResultEntry.getString("datatype"))) {
                        totalDiff = totalDiff.add(wipCalcResultEntry.getBigDecimal("costupdatediffamt"));
                    }
                    if ("2".equals(wipCalcResultEntry.getString("datatype"))) {
                        pdendTotalDiff = pdendTotalDiff.add(wipCalcResultEntry.getBigDecimal("pdendamount"));
                        pdCurrTotalDiff = pdCurrTotalDiff.add(wipCalcResultEntry.getBigDecimal("pdcurramount"));
                    }
                    // If several entries have caltype 5, the last one in the collection receives
                    // the totals.
                    if ("5".equals(wipCalcResultEntry.getString("caltype"))) {
                        totalEntry = wipCalcResultEntry;
                    }
                }

                // Without a caltype 5 entry the new detail entries are still added, but no total
                // is written.
                if (totalEntry != null) {
                    totalEntry.set("costupdatediffamt", totalDiff);
                    totalEntry.set("pdendamount", pdendTotalDiff);
                    totalEntry.set("pdcurramount", pdCurrTotalDiff);
                }

            }
        }
        // Saves every loaded header, including those that received no new entries.
        SaveServiceHelper.save(wipCalcResults);
    }

}
