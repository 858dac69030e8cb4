/*
 * Runs the cost reduction legality check items for one run and reads their stored results back.
 * doCheck parses the run's JSON parameter and builds one CalcCheckContext shared by every item:
 * org, cost account, period dates, manufacturing org and the parent/child material pairs of the
 * period's calc results. It creates each item class through its no-argument constructor, maps a
 * failure to the item's configured result and saves one result object per item under the run's
 * check result id. The two report methods load those objects by the same id, so until doCheck has
 * saved they return empty text or zero counts.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.sca.algox.calc.input.CalcMaterial;
import kd.macc.sca.algox.constants.RestoreCheckResultProp;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.restore.check.RestoreNestMatCheck;

/**
 * The legality check of cost reduction: runs its check items through the check framework on the run's org,
 * cost account, period and manufacturing org, stores one result per item (sca_restorecheckresult, under the
 * run's check result id) and counts the items that did not pass. The material tree of the period's calc
 * results is handed to the checks as "LegalCheckLvlMats".
 */
public final class ReductCheckHelper {

    private static final Log logger = LogFactory.getLog(ReductCheckHelper.class);

    /** Entity of the check results, one object per check item of a run. */
    public static final String CHECK_RESULT_ENTITY = "sca_restorecheckresult";

    /** Result of a passed item. */
    public static final String RESULT_PASS = "1";

    /** Result of an item that failed and stops the calculation. */
    public static final String RESULT_NOPASS = "2";

    /** Result of an item that failed as a reminder only. */
    public static final String RESULT_REMIND = "3";

    /** The check items of cost reduction and what their failure gives. */
    private static final Map<Class<? extends AbstractSingleCalcCheckAction>, String> CHECK_ITEMS = new LinkedHashMap<>();

    static {
        // The value is the result stored when the item fails; a passing item always gets
        // RESULT_PASS. The insertion order of this LinkedHashMap is the order in which items run
        // and their results are built.
        CHECK_ITEMS.put(RestoreNestMatCheck.class, RESULT_NOPASS);
    }

    /**
     * Field of the result object that groups the results of one run; loadResults filters on it.
     */
    private static final String CHECKRESULTID = "checkresultid";

    private ReductCheckHelper() {
    }

    /**
     * Runs the check items on the parameters (the JSON of the run with the keys org, period, costaccount,
     * prdorg); sets the check result id (a new one when unset) and the counts of not passed and reminded
     * items on the run.
     */
    public static void doCheck(String paramJson, CostRecoveryParams crParams) {
        // A key missing from the JSON gives 0 through longValue, and a key holding a list uses its
        // first element, so an org of [100, 200] gives 100.
        JSONObject param = JSON.parseObject(paramJson);
        long orgId = longValue(param, "org");
        long costAccountId = longValue(param, "costaccount");
        long periodId = longValue(param, "period");
        long prdOrgId = longValue(param, "prdorg");

        // An id already on the run is reused; a null or 0 id gets a fresh one here, before any
        // result is built, since every saved result and the log line carry it.
        if (crParams.getCheckResultId() == null || crParams.getCheckResultId() == 0L) {
            crParams.setCheckResultId(ID.genLongId());
        }
        CalcCheckContext context = new CalcCheckContext();
        context.setOrgId(orgId);
        context.setCostAccountId(costAccountId);
        context.setPeriodId(periodId);
        // When the period gives no dates, the context keeps its start and end dates unset.
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(periodId);
        if (dates != null) {
            context.setPeriodStartDate(dates[0]);
            context.setPeriodEndDate(dates[1]);
        }
        // A prdorg of 0 or a missing prdorg leaves the set empty; getLegalCheckLvlMats applies the
        // same test to decide whether to filter by manufacturing org.
        Set<Long> manuOrgIds = new HashSet<>();
        if (prdOrgId > 0L) {
            manuOrgIds.add(prdOrgId);
        }
        context.setManuOrgIds(manuOrgIds);
        // The material pairs are queried once here and reach every check item through the shared
        // context params.
        context.getParams().put("LegalCheckLvlMats",
            getLegalCheckLvlMats(orgId, costAccountId, periodId, prdOrgId, crParams.getAppnum()));

        int noPassCount = 0;
        int remindCount = 0;
        List<DynamicObject> results = new ArrayList<>(CHECK_ITEMS.size());
        for (Map.Entry<Class<? extends AbstractSingleCalcCheckAction>, String> item : CHECK_ITEMS.entrySet()) {
            long start = System.currentTimeMillis();
            SingleCalcCheckContext single;
            try {
                // Each item gets a new instance made by its no-argument constructor; a class whose
                // constructor cannot be reached or fails aborts the whole check with
                // IllegalStateException, and because saving comes after the loop, nothing of this
                // run is stored.
                single = item.getKey().getDeclaredConstructor().newInstance().check(context);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // On failure, an item mapped to RESULT_NOPASS adds to noPassCount and any other mapped
            // value adds to remindCount; with the one item registered, a failing
            // RestoreNestMatCheck gives 1 not passed and 0 reminded.
            String result = RESULT_PASS;
            if (!single.isPass()) {
                result = item.getValue();
                if (RESULT_NOPASS.equals(result)) {
                    noPassCount++;
                } else {
                    remindCount++;
                }
            }
            // The elapsed time covers creating and running the item, not building its result
            // object.
            results.add(newResult(crParams.getCheckResultId(), item.getKey().getSimpleName(), result, single,
                paramJson, System.currentTimeMillis() - start));
        }
        // Every result is saved in one call after all items have run, so an exception in any item
        // leaves none of this run's results stored.
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        logger.info("成本还原合法性检查：{} 未通过 {}，提醒 {}", crParams.getCheckResultId(), noPassCount, remindCount);
        crParams.setCheckNoPassCount(noPassCount);
        crParams.setCheckRemindCount(remindCount);
        // The fail count is the sum of both, e.g. 1 not passed and 2 reminded give 3.
        crParams.setCheckfailCount(noPassCount + remindCount);
    }

    /**
     * "notPassMsg": the summaries and details of the items of the check run that did not pass.
     */
    public static Map<String, String> getCostReductCalcReportEntryFailInfo(Long checkResultId) {
        // Items are joined by ';', each summary directly followed by its detail text; two failed
        // items A with detail "x\n" and B with none give "Ax\n;B". Reminded and passed items are
        // left out, and an unknown or 0 id gives an empty string under the key.
        StringBuilder msg = new StringBuilder();
        for (DynamicObject result : loadResults(checkResultId)) {
            if (RESULT_NOPASS.equals(result.getString(RestoreCheckResultProp.RESULT))) {
                if (msg.length() > 0) {
                    msg.append(';');
                }
                msg.append(result.getString(RestoreCheckResultProp.CHECKDESC));
                String detail = result.getString(RestoreCheckResultProp.RESULTDESC);
                if (detail != null && !detail.isEmpty()) {
                    msg.append(detail);
                }
            }
        }
        Map<String, String> info = new HashMap<>(2);
        info.put("notPassMsg", msg.toString());
        return info;
    }

    /**
     * The numbers of items of the check run that did not pass (item1) and that only remind (item2).
     */
    public static Tuple<Integer, Integer> getCostReductCalcReportEntryFailCount(Long checkResultId) {
        // Passed items, and any value other than the two failure codes, count toward neither; a
        // null or 0 id gives (0, 0).
        int noPass = 0;
        int remind = 0;
        for (DynamicObject result : loadResults(checkResultId)) {
            String value = result.getString(RestoreCheckResultProp.RESULT);
            if (RESULT_NOPASS.equals(value)) {
                noPass++;
            } else if (RESULT_REMIND.equals(value)) {
                remind++;
            }
        }
        return new Tuple<>(noPass, remind);
    }

    /**
     * The parent/child material pairs of the period's calc results (sca_calcresult, or aca_calcresult for
     * actual cost), one CalcMaterial per pair: the child with its parent and number.
     */
    private static Set<CalcMaterial> getLegalCheckLvlMats(long orgId, long costAccountId, long periodId,
            long prdOrgId, String appnum) {
        // Filters on org, cost account and period, and on manufacturing org only when prdorg is
        // positive, matching how doCheck fills manuOrgIds.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        if (prdOrgId > 0L) {
            filter.and("costobject.manuorg.id", "=", prdOrgId);
        }
        String entity;
        String select;
        // An appnum of "aca" reads the actual cost entity, where the parent is the material of the
        // entry's related cost object; any other value, null included, reads sca_calcresult with
        // its extra entry conditions.
        if ("aca".equals(appnum)) {
            entity = "aca_calcresult";
            filter.and("entryentity.submaterial", ">", 0L);
            select = "entryentity.relacostobject.material AS material,entryentity.submaterial AS submaterial";
        } else {
            entity = "sca_calcresult";
            filter.and("entryentity.datatype", "=", "1");
            filter.and("entryentity.material", ">", 0L);
            filter.and("entryentity.subelement.type", "=", "001");
            select = "entryentity.obj.material AS material,entryentity.material AS submaterial";
        }
        // distinct() drops repeated (material, submaterial) rows before they are read.
        DataSet ds = QueryServiceHelper.queryDataSet(ReductCheckHelper.class.getName(), entity, select,
            filter.toArray(), null).distinct();
        Map<String, long[]> pairs = new LinkedHashMap<>();
        Set<Long> materialIds = new HashSet<>();
        try {
            for (Row row : ds) {
                long material = longOf(row.getLong("material"));
                long submaterial = longOf(row.getLong("submaterial"));
                // A row with either side null or 0 is skipped, since a pair needs both ids.
                if (material == 0L || submaterial == 0L) {
                    continue;
                }
                // The key "parent@child" keeps one pair per combination in first-seen order, e.g.
                // 100 and 200 give "100@200"; only child ids are collected for the number lookup.
                pairs.put(material + "@" + submaterial, new long[] {material, submaterial});
                materialIds.add(submaterial);
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row throws.
            ds.close();
        }
        Map<Long, String> numbers = new HashMap<>();
        // The lookup is skipped for an empty id set, so no "in" filter is built without values.
        if (!materialIds.isEmpty()) {
            for (DynamicObject mat : QueryServiceHelper.query("bd_material", "id,number",
                new QFilter[] {new QFilter("id", "in", materialIds)})) {
                numbers.put(mat.getLong("id"), mat.getString("number"));
            }
        }
        Set<CalcMaterial> mats = new LinkedHashSet<>();
        for (long[] pair : pairs.values()) {
            CalcMaterial mat = new CalcMaterial();
            mat.setParentId(pair[0]);
            mat.setMaterialId(pair[1]);
            String number = numbers.get(pair[1]);
            // A child whose number was not found falls back to its id as text, e.g. 200 becomes
            // "200".
            mat.setMaterialNumber(number == null ? String.valueOf(pair[1]) : number);
            mats.add(mat);
        }
        return mats;
    }

    /**
     * Builds one unsaved result object; CNSMTIME is the elapsed milliseconds measured by doCheck.
     */
    private static DynamicObject newResult(Long checkResultId, String item, String result,
            SingleCalcCheckContext single, String param, long cnsmTime) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(CHECK_RESULT_ENTITY);
        dyn.set(CHECKRESULTID, checkResultId);
        dyn.set(RestoreCheckResultProp.ITEM, item);
        dyn.set(RestoreCheckResultProp.RESULT, result);
        dyn.set(RestoreCheckResultProp.CHECKDESC, single.getCheckResult());
        // Each detail line is followed by a newline, so an item without details stores an empty
        // string.
        StringBuilder detail = new StringBuilder();
        for (CalcCheckDetailResultInfo info : single.getCheckDetailResult()) {
            detail.append(info.getCheckDetailResult()).append('\n');
        }
        dyn.set(RestoreCheckResultProp.RESULTDESC, detail.toString());
        dyn.set(RestoreCheckResultProp.PARAM, param);
        dyn.set(RestoreCheckResultProp.CALCDATE, new Date());
        dyn.set(RestoreCheckResultProp.CNSMTIME, cnsmTime);
        return dyn;
    }

    private static List<DynamicObject> loadResults(Long checkResultId) {
        // A null or 0 id returns an empty list without querying.
        if (checkResultId == null || checkResultId == 0L) {
            return new ArrayList<>();
        }
        // Only the four fields that the report methods read are loaded.
        DynamicObject[] results = BusinessDataServiceHelper.load(CHECK_RESULT_ENTITY,
            "item,result,checkdesc,resultdesc", new QFilter[] {new QFilter(CHECKRESULTID, "=", checkResultId)});
        List<DynamicObject> list = new ArrayList<>(results.length);
        for (DynamicObject result : results) {
            list.add(result);
        }
        return list;
    }

    /**
     * A missing key, null value or empty list gives 0, and a list gives its first element; any
     * other value's text must parse as a long, so "1.5" or "12a" throws NumberFormatException.
     */
    private static long longValue(JSONObject json, String key) {
        Object value = json.get(key);
        if (value instanceof List) {
            value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /**
     * Maps a null column to 0, which the caller then skips.
     */
    private static long longOf(Long value) {
        return value == null ? 0L : value;
    }

}
