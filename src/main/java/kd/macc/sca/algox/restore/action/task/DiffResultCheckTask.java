/*
 * Runs one named consistency check on the results of cost difference allocation for a single org,
 * cost account and period, and records any mismatch in a task record. execute loads a
 * DiffCheckArgs JSON either from an sca_parparam row or from the "param" entry, then passes it to
 * check, which picks the method named by the "task" entry. Seven of the ten checks first sum the
 * whole period and return 0 when it balances. Only then do they repeat the work per cost center,
 * cost object and sub-element, add a record entry through getItemId, and save an
 * sca_checkreportdetail row whose id equals that entry id. diffInAmtCheck and diffReportCheck
 * write only the record entry, and every check returns how many warning items it wrote.
 */
package kd.macc.sca.algox.restore.action.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.restore.DiffReportItemEnum;
import kd.macc.sca.algox.restore.common.TaskRecordEntryRow;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 差异分摊计算结果检查
 */
public class DiffResultCheckTask extends AbstractTask {
    /**
     * Shared by every check to log elapsed times and whether each summary pass found a difference.
     */
    private static final Log logger = LogFactory.getLog(DiffResultCheckTask.class);
    /**
     * Upper bound used by most detail loops: they stop once seq exceeds 2000, so at most 2001 rows
     * (seq 0 to 2000) go into one sca_checkreportdetail.
     */
    private static final int MAX_ERROR_SIZE = 2000;

    /**
     * Scheduler entry point. The arguments are parsed before the task name is read, so a bad
     * payload fails even when no task is given. Any exception raised while reading or parsing is
     * rethrown as KDBizException carrying only the original message.
     */
    @Override
    public void execute(RequestContext request, Map<String, Object> paramMap) throws KDException {
        DiffCheckArgs dataArgs = null;
        try {
            String json = null;
            // A "paramId" entry takes precedence over "param". The JSON is then read from the
            // param_tag column of the first sca_parparam row with that id; if no row matches, json
            // stays null.
            if (paramMap.containsKey("paramId")){
                // The cast expects a boxed Long. Any other type throws ClassCastException, which
                // the catch below turns into KDBizException.
                Long paramId = (Long) paramMap.get("paramId");
                DynamicObjectCollection dyns = QueryServiceHelper.query("sca_parparam","type,param_tag",
                        new QFilter("id","=",paramId).toArray());
                if (!dyns.isEmpty()){
                    json =  dyns.get(0).getString("param_tag");
                }
            } else {
                json = (String) paramMap.get("param");
            }
            // The whole argument object comes from this one JSON string, so every org, period,
            // date and record id used by the checks originates here.
            dataArgs = JSON.parseObject(json,DiffCheckArgs.class);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // With no "task" entry the job ends quietly after parsing, and no check runs.
        Object task = paramMap.get("task");
        if (task == null){
            return;
        }
        check(dataArgs,task.toString());
    }

    /**
     * Runs exactly one check chosen by name and returns its warning count: 0 when consistent, 1
     * for most checks, and up to 4 for diffMergeDataCheck. Each branch logs the time elapsed since
     * start, which is the same start value handed to the check for the record entry's duration.
     */
    public int check(DiffCheckArgs dataArgs,String task){
        int warnSize = 0;
        long start = System.currentTimeMillis();
        switch (task){
            // This branch assigns with "=" and the others use "+=". Because warnSize starts at 0
            // and only one branch runs, both forms give the same result.
            case "downDiffprePeriodAndCurPeriodCheck":
                warnSize = downDiffprePeriodAndCurPeriodCheck(dataArgs,start);
                logger.info("检查期初下阶差异的与上期期末是否一致-耗时：{}",System.currentTimeMillis()-start);
                break;
            case "diffInAmtCheck":
                warnSize += diffInAmtCheck(dataArgs,start);
                logger.info("检查本期生成的下阶差异（从标准成本差异单获取）与下阶差异•本期投入是否一致-耗时：{}",System.currentTimeMillis()-start);
                break;
            case "downDiffAllocFactCheck":
                warnSize += downDiffAllocFactCheck(dataArgs,start);
                logger.info("检查下阶差异•本期差异转出与差异分配单（完工）金额是否一致-耗时：{}",System.currentTimeMillis()-start);
                break;
            case "downDiffAllocInCheck":
                warnSize += downDiffAllocInCheck(dataArgs,start);
                logger.info("检查下阶差异•期末在产品与差异分配单（在制）金额是否一致-耗时：{}",System.currentTimeMillis()-start);
                break;
            case "downDiffCalcCheck":
                warnSize += downDiffCalcCheck(dataArgs,start);
                logger.info("检查“期初在产品+本期投入=本期差异转出+期末在产品”-耗时：{}",System.currentTimeMillis()-start);
                break;
            case "diffPrePeriodAndCurPeriodCheck":
                warnSize += diffPrePeriodAndCurPeriodCheck(dataArgs,start);
                logger.info("检查期初与上期期末是否一致-耗时：{}",System.currentTimeMillis()-start);
                break;
            case "diffMergeDataCheck":
                warnSize += diffMergeDataCheck(dataArgs,start);
                logger.info("检查“本期完工=计算结果单•本期完工+未吸收费用差异•本期完工+下阶差异•本期差异转出”-耗时：{}",System.currentTimeMillis()-start);
                break;
            case "diffResultActCheck":
                warnSize += diffResultActCheck(dataArgs,start);
                logger.info("检查实际成本“期初在产品+本期投入=本期完工+期末在产品”-耗时：{}",System.currentTimeMillis()-start);
                break;
            case "diffFactDataCheck":
                warnSize += diffFactDataCheck(dataArgs,start);
                logger.info(" 检查本期完工实际成本“分项成本合计=综合成本合计”-耗时：{}",System.currentTimeMillis()-start);
                break;
            case "diffReportCheck":
                warnSize += diffReportCheck(dataArgs,start);
                logger.info("检查差异分摊对数报表-耗时：{}",System.currentTimeMillis()-start);
                break;
            // An unrecognised task name runs nothing and returns 0, with no log line.
            default:
                break;
        }
        return warnSize;
    }

    /** 检查本期生成的下阶差异（从标准成本差异单获取）与下阶差异•本期投入是否一致
     * 标准成本差异单.本期生成的下阶差异 = sum(差异分摊结果.下阶差异•本期投入）
     * @param dataArgs
     * @param start
     */
    private int diffInAmtCheck(DiffCheckArgs dataArgs ,long start) {
        
        // 材料分配 -> 物料使用汇总单分录 -> 成本记录分录 -> 标准成本差异单（biztype='B'）的下阶调整金额 adjustamt
        QFilter qFilter= new QFilter("org", "=", dataArgs.getOrgId());
        // Every query in this method is scoped to the org from the arguments. The first three also
        // take the cost account and period, while the usage collection query relies on the
        // book-date range instead.
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        qFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        qFilter.and(new QFilter("appnum","=", "sca"));
        // Keeps only material allocations whose allocstatus is "2". Their matcollect reference is
        // the key used to join the usage collection entries below.
        qFilter.and(new QFilter("allocstatus","=", "2"));
        // OrmInput only describes the query. Rows are read when the AlgoX session commits, which
        // is why all five inputs are declared before the session is created.
        OrmInput matAllocDs = new OrmInput("getMatAlloc", "sca_matalloc", "matcollect matcollectid,material", qFilter.toArray());

        QFilter coqFilter= new QFilter("org", "=", dataArgs.getOrgId());
        coqFilter.and(new QFilter("bookdate", ">=", dataArgs.getStartDate()));
        coqFilter.and(new QFilter("bookdate", "<=", dataArgs.getEndDate()));
        // Only usage collection bills with billstatus 'C' inside the period's book-date range take
        // part. Entries from other bills drop out of the inner join below.
        coqFilter.and(new QFilter("billstatus","=", 'C'));
        OrmInput matcollectDs = new OrmInput("matcollect", "sca_matusecollect", "entryentity.id AS matusecolectentryid,entryentity.sourcebillentryid AS sourcebillentryid", coqFilter.toArray());
        
        QFilter costRFilter= new QFilter("calorg", "=", dataArgs.getOrgId());
        costRFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        costRFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        costRFilter.and(new QFilter("bookdate", ">=", dataArgs.getStartDate()));
        costRFilter.and(new QFilter("bookdate", "<=", dataArgs.getEndDate()));
        // Limits cost records to calbilltype "OUT". bizbillentryid on these entries is matched
        // against the usage entry's sourcebillentryid.
        costRFilter.and(new QFilter("calbilltype","=", "OUT"));
        OrmInput costRecordDs = new OrmInput("getCalCostRecord", "cal_costrecord_subentity", "id AS recordid,entry.id rentryid,entry.bizbillentryid AS bizbillentryid", costRFilter.toArray());

        //标准成本差异单：下阶差异调整金额，按成本记录分录ID关联
        QFilter diffFilter= new QFilter("biztype", "=", "B");
        // Standard cost difference bills with biztype "B" supply adjustamt. They are linked back
        // through invbillentryid, aliased rentryid so it lines up with the cost record entry id.
        diffFilter.and(new QFilter("calorg", "=", dataArgs.getOrgId()));
        diffFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        diffFilter.and(new QFilter("bookdate", ">=", dataArgs.getStartDate()));
        diffFilter.and(new QFilter("bookdate", "<=", dataArgs.getEndDate()));
        OrmInput diffDs = new OrmInput("getCalCostRecord", "cal_stdcostdiffbill", "entryentity.invbillid AS recordid,entryentity.invbillentryid AS rentryid,entryentity.adjustamt adjustamt", diffFilter.toArray());

        //过滤计算结果单下阶投入的数据
        QFilter downFilter = new QFilter("org", "=", dataArgs.getOrgId());
        downFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        downFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        // type2 "5" selects the lower-level difference rows of the difference calculation result;
        // material2 becomes the grouping key for the comparison.
        downFilter.and(new QFilter("entryentity2.type2","=","5"));
        OrmInput diffInDs = new OrmInput("loadSubElementMfgFeeal", "sca_diffcalcresult", "entryentity2.material2 material,entryentity2.curramt2 as curramt,entryentity2.curractcostupamt2 as curractamt", downFilter.toArray());
        //求差异值
        JobSession session = AlgoX.createSession("diffInCheck");
        DataSetX matAllocDsX = session.fromInput(matAllocDs);
        DataSetX matcollectDsX =session.fromInput(matcollectDs);
        DataSetX costRecordDsX = session.fromInput(costRecordDs);
        DataSetX diffDsX = session.fromInput(diffDs);
        DataSetX diffInDsX = session.fromInput(diffInDs);
        // Inner join: an allocation without a matching usage collection entry is dropped. Those
        // that match carry sourcebillentryid forward to the cost record lookup.
        DataSetX resultDsx = matAllocDsX.join(matcollectDsX).on( "matcollectid","matusecolectentryid").select(matAllocDsX.getRowMeta().getFieldNames(), new String[]{"sourcebillentryid"});
        // Left join keeps allocations that have no OUT cost record, with rentryid left null. They
        // then find no difference bill and add nothing to the sum.
        resultDsx = resultDsx.leftJoin(costRecordDsX).on( "sourcebillentryid","bizbillentryid").select(resultDsx.getRowMeta().getFieldNames(), new String[]{"rentryid"});
        // A cost record entry matched by several difference bill entries yields one row per match,
        // and each adjustamt counts in the per-material sum.
        resultDsx = resultDsx.leftJoin(diffDsX).on( "rentryid","rentryid").select(resultDsx.getRowMeta().getFieldNames(), new String[]{"adjustamt"});

        // Collapses the adjustment chain to one adjustamt per material, the value from the
        // standard cost difference bills.
        resultDsx = resultDsx.groupBy(new String[]{"material"}).sum("adjustamt");

        // Adds a zero actamt so this side has the same measure columns as the calculation-result
        // side before the union.
        resultDsx = resultDsx.addFields(new Field[]{new Field("actamt", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO});
        diffInDsX = diffInDsX.addFields(new Field[]{new Field("actamt", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO});
        // Rows pass through DiffResultCheckMapFunction before actamt is summed per material. Any
        // change to how actamt is derived belongs in that function.
        diffInDsX = diffInDsX.map(new DiffResultCheckMapFunction());
        diffInDsX = diffInDsX.groupBy(new String[]{"material"}).sum("actamt");
        // A zero adjustamt on this side means the union below carries each measure from only one
        // source, so the per-material sum puts them side by side.
        diffInDsX = diffInDsX.addFields(new Field[]{new Field("adjustamt", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO});

        // Stacks both per-material sets. A material present on only one side still produces one
        // row after the next grouping.
        resultDsx = DataSetXHelper.union(resultDsx, diffInDsX);
        // Example: material M with adjustamt 50 on the bill side and actamt 45 on the result side
        // gives one row with adjustamt 50 and actamt 45.
        resultDsx = resultDsx.groupBy(new String[]{"material"}).sum("adjustamt").sum("actamt");
        DataSetOutput result = new DataSetOutput(resultDsx.getRowMeta());
        resultDsx.output(result);
        try {
            // Runs the job with a two-hour limit. A failure or timeout is logged with its stack
            // trace and rethrown, so the task fails instead of reporting no difference.
            session.commit(2, TimeUnit.HOURS);
        } catch (Exception e){
            logger.error("差异分摊-入方差异比对：",e);
            throw e;
        }
        DataSet resultDs = session.readDataSet(result.getId());
        // Missing sums become 0.0 so that the subtraction in the next filter never meets a null.
        resultDs = resultDs.select("material,case when adjustamt is null then 0.0 else adjustamt end adjustamt,case when actamt is null then 0.0 else actamt end actamt");
        // Exact comparison with no tolerance. Using the example above, 50 - 45 = 5 keeps M as a
        // mismatch.
        resultDs = resultDs.filter("adjustamt-actamt<>0");
        // When every material agrees, the method returns before any record entry is created.
        if(resultDs.isEmpty()){
            return 0;
        }
        // Only emptiness matters here. The rows are not listed, so the data set is closed before
        // the record entry is written.
        resultDs.close();
        String curItem = ResManager.loadKDString("检查本期生成的下阶差异（从标准成本差异单获取）与下阶差异•本期投入是否一致","DiffResultCheckTask_0","macc-sca-algox",new Object[0]);
        String detail = ResManager.loadKDString("本期生成的下阶差异与下阶差异•本期投入存在差异。","DiffResultCheckTask_1","macc-sca-algox",new Object[0]);
        // Records one warning item with a summary text only. This check creates no
        // sca_checkreportdetail, so the record entry is the whole result.
        getItemId(curItem,detail,dataArgs.getTaskRecordId(),start);
        return 1;
    }

    /** 分项成本合计=综合成本合计
     * 计算结果单 .合计 = SUM（计算结果单 .分项成本合计）
     *
     * @param dataArgs
     * @param start
     */
    private int diffFactDataCheck(DiffCheckArgs dataArgs ,long start) {
        // Compares, per cost center and cost object, the sum of all cost components against the
        // single completed actual amount held in entryentity1.
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        qFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        //过滤计算结果单本期完工的数据
        qFilter.and(new QFilter("entryentity.datatype","=","1"));
        // Completed entries (datatype "1") add pdcompanount plus diff to compamt. Each source sets
        // the other measure to 0.0 so the four can be unioned.
        String resultFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject," +
                "entryentity.pdcompanount+entryentity.diff compamt,0.0 diffcompamt";
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", resultFields, qFilter.toArray(), null);
        //过滤计算结果单未吸收费用差异的数据
        QFilter absoubFilter = new QFilter("org", "=", dataArgs.getOrgId());
        absoubFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        absoubFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        absoubFilter.and(new QFilter("unabsorbentry.mfgtype","=","5"));

        // Unabsorbed cost rows with mfgtype "5" add their mfgpddiffamt to compamt, keyed by the
        // manufacturing object's cost center.
        String absoubFields = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject," +
                "unabsorbentry.mfgpddiffamt compamt,0.0 diffcompamt";
        DataSet absoubDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", absoubFields, absoubFilter.toArray(), null);

        //过滤计算结果单下阶投入的数据
        QFilter downFilter = new QFilter("org", "=", dataArgs.getOrgId());
        downFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        downFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        downFilter.and(new QFilter("entryentity2.type2","=","5"));
        // For lower-level rows, actual minus standard completed amount is taken, keyed through
        // relacostobject2 rather than the row's own cost object.
        String downFields = "entryentity2.relacostobject2.costcenter costcenter,entryentity2.relacostobject2 costobject," +
                "entryentity2.compactcostupamt2-entryentity2.compamt2 as compamt";
        DataSet downDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", downFields, downFilter.toArray(), null);
        // The lower-level rows are pre-summed per key before the zero diffcompamt column is added,
        // so the later union sees one row per key from this source.
        downDataSet = downDataSet.groupBy(new String[]{"costcenter","costobject"}).sum("compamt").finish();
        downDataSet = downDataSet.select("costcenter,costobject,compamt,0.0 diffcompamt");
        //过滤计算结果单完工结算差异的数据
        QFilter compFilter = new QFilter("org", "=", dataArgs.getOrgId());
        compFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        compFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        // Completion rows with type1 "5" supply the comparison side: their actual completed amount
        // goes into diffcompamt with compamt 0.0.
        compFilter.and(new QFilter("entryentity1.type1","=","5"));
        String compFields = "entryentity1.relacostobject1.costcenter," +
                "entryentity1.relacostobject1 costobject,0.0 compamt,entryentity1.compactcostupamt1 as diffcompamt";
        DataSet compDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", compFields, compFilter.toArray(), null);
        // All four inputs list cost center, cost object, compamt and diffcompamt in the same
        // order, which the union relies on to stack them.
        DataSet resultDs =  resultDataSet.union(new DataSet[]{absoubDataSet,downDataSet,compDataSet});
        // Grouping merges the four sources. A key missing from some sources still gets one row,
        // and the null guards below turn absent sums into zero.
        DataSet compareDs = resultDs.groupBy(new String[]{"costcenter","costobject"}).sum("compamt")
                .sum("diffcompamt").finish();
        compareDs = compareDs.select("costcenter,costobject,case when compamt is null then 0.0 else compamt end compamt," +
                "case when diffcompamt is null then 0.0 else diffcompamt end diffcompamt");
        // Differences up to 0.01 in either direction are accepted. Example: compamt 100.005
        // against 100.00 passes, while 100.02 against 100.00 is reported.
        compareDs = compareDs.filter("abs(compamt-diffcompamt)>0.01");
        if (compareDs.isEmpty()){
            return 0;
        }

        String curItem = ResManager.loadKDString("检查本期完工实际成本“分项成本合计=综合成本合计”","DiffResultCheckTask_2",
                "macc-sca-algox",new Object[0]);
        String detail = ResManager.loadKDString("本期完工实际成本“分项成本合计=综合成本合计” 存在差异","DiffResultCheckTask_3",
                "macc-sca-algox",new Object[0]);
        // The record entry is written before the detail rows are built. Its id is reused as the
        // detail document id, which ties the two together.
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq=0;
        // There is no orderBy here, so detail rows appear in whatever order the grouping produced.
        for (Row row : compareDs) {
            // Checked before adding, so seq values 0 to 2000 are written and the loop stops once
            // seq reaches 2001.
            if (seq > MAX_ERROR_SIZE){
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter",row.getLong("costcenter"));
            newEntry.set("costobject",row.getLong("costobject"));
            // Shows both totals with trailing zeros removed, and tipSubStr keeps at most 250
            // characters of the formatted text.
            newEntry.set("checkdetail", this.tipSubStr(String.format(ResManager.loadKDString(
                    "不满足本期完工实际成本“分项成本合计为【%1$s】=综合成本合计为【%2$s】”。","DiffResultCheckTask_4",
                    "macc-sca-algox",new Object[0]), getBigDecimalStr(row.getBigDecimal("compamt")), getBigDecimalStr(row.getBigDecimal("diffcompamt")))));
            // seq doubles as the entry's sequence and the loop counter, so the first detail row is
            // numbered 0.
            newEntry.set("seq",seq++);
        }
        // All collected detail rows are saved together in one call after the loop.
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**“期初在产品+本期投入=本期完工+期末在产品”
     * @param dataArgs
     * @param start
     */
    private int diffResultActCheck(DiffCheckArgs dataArgs, long start) {
        //先汇总检查是否平衡
        String sqlSelect = "entryentity1.subelement1 subelement,entryentity1.startactcostupamt1 as startamt," +
                "entryentity1.curractcostupamt1 as curramt," +
                "entryentity1.compactcostupamt1 as compamt,entryentity1.endactcostupamt1 as endamt";
        // Summary pass: sums the four actual-cost columns of entryentity1 rows with type1 "5" over
        // the whole period and checks that opening plus input equals completed plus closing.
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        qFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));

        qFilter.and(new QFilter("entryentity1.type1","=","5"));
        DataSet currDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, qFilter.toArray(), null);

        //比较差异值
        DataSet compareDs = currDataSet.groupBy(null).sum("startamt").sum("curramt").sum("compamt")
                .sum("endamt").finish();
        // groupBy(null) returns at most one row. Null sums, as when no rows match, become 0.0 and
        // the check passes.
        compareDs = compareDs.select("case when startamt is null then 0.0 else startamt end startamt,case when curramt is null then 0.0 else curramt end curramt," +
                "case when compamt is null then 0.0 else compamt end compamt,case when endamt is null then 0.0 else endamt end endamt");
        // Example: opening 100, input 50, completed 120, closing 30 gives 100 + 50 - 120 - 30 = 0,
        // so the row is dropped and the method returns 0.
        compareDs = compareDs.filter("startamt+curramt-compamt-endamt!=0");
        // The result is only tested for emptiness. On a difference it is closed and the detail
        // pass queries the data again.
        if(compareDs.isEmpty()) {
            logger.info("diffResultActCheck-nodiff");
            return 0;
        } else {
            logger.info("diffResultActCheck-hasdiff");
            compareDs.close();
        }

        // The detail pass adds costcenter, costobject and sub-element. Rows are grouped on these
        // three so each imbalance can be pinned to a sub-element.
        sqlSelect = "costcenter,costobject,entryentity1.subelement1 subelement,entryentity1.startactcostupamt1 as startamt," +
                "entryentity1.curractcostupamt1 as curramt,entryentity1.compactcostupamt1 as compamt," +
                "entryentity1.endactcostupamt1 as endamt";
        qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        qFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));

        // The detail pass reads type1 "1" rows, while the summary read type1 "5". If the summary
        // is unbalanced but no type "1" group is, the method returns 0 and records nothing.
        qFilter.and(new QFilter("entryentity1.type1","=","1"));
        currDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, qFilter.toArray(), null);
        //明细检查有差异的数据
        compareDs = currDataSet.groupBy(new String[]{"costcenter","costobject","subelement"}).sum("startamt")
                .sum("curramt").sum("compamt").sum("endamt").finish();
        // Null guards again let the balance filter treat a missing column as zero.
        compareDs = compareDs.select("costcenter,costobject,subelement,case when startamt is null then 0.0 else startamt end startamt," +
                "case when curramt is null then 0.0 else curramt end curramt,case when compamt is null then 0.0 else compamt end compamt,"+
                "case when endamt is null then 0.0 else endamt end endamt");
        compareDs = compareDs.filter("startamt+curramt-compamt-endamt!=0");
        if (compareDs.isEmpty()){
            return 0;
        }
        String curItem = ResManager.loadKDString("检查实际成本“期初在产品+本期投入=本期完工+期末在产品”","DiffResultCheckTask_5",
                "macc-sca-algox",new Object[0]);
        String detail = ResManager.loadKDString("“期初在产品+本期投入=本期完工+期末在产品”存在差异","DiffResultCheckTask_6",
                "macc-sca-algox",new Object[0]);
        // The record entry exists from this point, even though detail rows are only saved at the
        // end of the method.
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        // Joins sub-element number and name so each message can name the sub-element. The next
        // ordering then groups messages by cost center, cost object and sub-element number.
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq=0;
        // At most 2001 detail rows are written, as the seq test runs before each add.
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE){
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter",row.getLong("costcenter"));
            newEntry.set("costobject",row.getLong("costobject"));
            // The six placeholders are filled in order: sub-element number, name, then opening,
            // input, completed and closing amounts, each formatted by getBigDecimalStr.
            newEntry.set("checkdetail", this.tipSubStr(String.format(ResManager.loadKDString(
                    "【实际成本】【%1$s/%2$s】不满足“期初在产品【%3$s】+本期投入【%4$s】=本期完工【%5$s】+期末在产品【%6$s】”。",
                    "DiffResultCheckTask_7","macc-sca-algox",new Object[0]),
                    row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("startamt")),
                    getBigDecimalStr(row.getBigDecimal("curramt")), getBigDecimalStr(row.getBigDecimal("compamt")), getBigDecimalStr(row.getBigDecimal("endamt")))));
            newEntry.set("seq",seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**
     * “本期完工”=“计算结果单•本期完工”+“计算结果单•费用差异•本期完工”+“计算结果单•完工结算差异”+“下阶差异•本期差异转出”
     * 期初在产品=计算结果单•期初在产品+计算结果单•费用差异•期初在产品+下阶差异•期初在产品
     * 本期投入=计算结果单•本期投入+计算结果单•费用差异•本期投入+下阶差异•本期投入
     * 期末在产品=计算结果单•期末在产品 + 计算结果单•费用差异•期末在产品+下阶差异•期末在产品
     *
     * @param dataArgs
     * @param startTime
     * @return
     */
    private int diffMergeDataCheck(DiffCheckArgs dataArgs,long startTime) {
        //查询计算结果单汇总数据
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        // Summary pass of the merge check: builds four one-row totals (result bill, unabsorbed
        // cost, lower-level difference, completion difference) and compares the first three
        // against the fourth for each of the four stages.
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        qFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        // Only the datatype "99" and "98" entries of the result bill are summed in this pass; the
        // detail pass uses datatype "1".
        qFilter.and(new QFilter("entryentity.datatype","in",new String[]{"99", "98"}));
        // The completed figure of the result bill includes its diff column, so completion
        // differences are already counted on this side.
        String resultFields = "entryentity.pdstartamount startamt,entryentity.pdcurramount curramt," +
                "entryentity.pdcompanount+entryentity.diff compamt,entryentity.pdendamount endamt" ;
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", resultFields, qFilter.toArray(), null);
        // groupBy(null) collapses each source to a single total row before the union, which keeps
        // the final grouping small.
        resultDataSet = resultDataSet.groupBy(null).sum("startamt").sum("curramt").sum("compamt").sum("endamt").finish();
        // Each source fills its own four columns and sets the other twelve to 0.0. All four
        // sources list the same sixteen columns in the same order so union can stack them.
        resultDataSet = resultDataSet.select("startamt,curramt,compamt,endamt,0.0 startunjoinamt,0.0 currunjoinamt,0.0 compunjoinamt,0.0 endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");
        //过滤计算结果单未吸收费用的数据
        QFilter absoubFilter = new QFilter("org", "=", dataArgs.getOrgId());
        absoubFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        absoubFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        // Unabsorbed cost rows of mfgtype "5" contribute their opening, input, completed
        // (mfgpddiffamt) and closing amounts to the unjoin columns.
        absoubFilter.and(new QFilter("unabsorbentry.mfgtype","=","5"));
        String absoubFields = "unabsorbentry.mfgpdendamt endunjoinamt,unabsorbentry.mfgpddiffamt compunjoinamt," +
                "unabsorbentry.mfgpdcurramt currunjoinamt,unabsorbentry.mfgpdstartamt startunjoinamt";
        DataSet absoubDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", absoubFields, absoubFilter.toArray(), null);
        // Sums the unabsorbed amounts into one row. As with the other sources, an empty source
        // still comes out as at most one row with null sums, which the guards below turn into
        // zero.
        absoubDataSet = absoubDataSet.groupBy(null).sum("startunjoinamt").sum("currunjoinamt")
                .sum("compunjoinamt").sum("endunjoinamt").finish();
        absoubDataSet = absoubDataSet.select("0.0 startamt,0.0 curramt,0.0 compamt,0.0 endamt," +
               "startunjoinamt,currunjoinamt,compunjoinamt,endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");

        //过滤计算结果单下阶差异的数据
        QFilter downFilter = new QFilter("org", "=", dataArgs.getOrgId());
        downFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        downFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        // Requires an existing lower-level entry as well as type2 "5".
        downFilter.and(new QFilter("entryentity2.id",">",0L));
        downFilter.and(new QFilter("entryentity2.type2","=","5"));
        // Each lower-level figure is actual minus standard for that stage. Example:
        // startactcostupamt2 120 and startamt2 100 give downstartamt 20.
        String downFields = "entryentity2.startactcostupamt2-entryentity2.startamt2 as downstartamt," +
                "entryentity2.curractcostupamt2-entryentity2.curramt2 as downcurramt," +
                "entryentity2.compactcostupamt2-entryentity2.compamt2 as downcompamt," +
                "entryentity2.endactcostupamt2-entryentity2.endamt2 as downendamt";
        DataSet downDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", downFields, downFilter.toArray(), null);
        downDataSet = downDataSet.groupBy(null).sum("downstartamt").sum("downcurramt")
                .sum("downcompamt").sum("downendamt").finish();
        downDataSet = downDataSet.select("0.0 startamt,0.0 curramt,0.0 compamt,0.0 endamt,0.0 startunjoinamt,0.0 currunjoinamt,0.0 compunjoinamt,0.0 endunjoinamt,downstartamt,downcurramt,downcompamt,downendamt,0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");

        //过滤计算结果单完工结算差异的数据
        QFilter compFilter = new QFilter("org", "=", dataArgs.getOrgId());
        compFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        compFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        // Completion rows with type1 "5" give the target side of the equation, one actual amount
        // per stage.
        compFilter.and(new QFilter("entryentity1.type1","=","5"));
        String compFields = "entryentity1.startactcostupamt1 as compstartamt," +
                "entryentity1.curractcostupamt1 as compcurramt," +
                "entryentity1.compactcostupamt1 as compcompamt," +
                "entryentity1.endactcostupamt1 as compendamt";
        DataSet compDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", compFields, compFilter.toArray(), null);
        compDataSet = compDataSet.groupBy(null).sum("compstartamt").sum("compcurramt")
                .sum("compcompamt").sum("compendamt").finish();
        compDataSet = compDataSet.select("0.0 startamt,0.0 curramt,0.0 compamt,0.0 endamt,0.0 startunjoinamt,0.0 currunjoinamt,0.0 compunjoinamt,0.0 endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,compstartamt,compcurramt,compcompamt,compendamt");
        //union 合并四个数据集
        DataSet resultDs =  resultDataSet.union(new DataSet[]{absoubDataSet,downDataSet,compDataSet});
        //比较差异值
        DataSet  compareDs = resultDs.groupBy(null).sum("startamt").sum("curramt").sum("compamt").sum("endamt")
                .sum("startunjoinamt").sum("currunjoinamt").sum("compunjoinamt").sum("endunjoinamt")
                .sum("downstartamt").sum("downcurramt").sum("downcompamt").sum("downendamt")
                .sum("compstartamt").sum("compcurramt").sum("compcompamt").sum("compendamt").finish();
        // After the null guards every stage column is a number, so the arithmetic below never
        // meets a null.
        compareDs = compareDs.select("case when startamt is null then 0.0 else startamt end startamt,case when curramt is null then 0.0 else curramt end curramt," +
                "case when compamt is null then 0.0 else compamt end compamt,case when endamt is null then 0.0 else endamt end endamt," +
                "case when startunjoinamt is null then 0.0 else startunjoinamt end startunjoinamt,case when currunjoinamt is null then 0.0 else currunjoinamt end currunjoinamt," +
                "case when compunjoinamt is null then 0.0 else compunjoinamt end compunjoinamt,case when endunjoinamt is null then 0.0 else endunjoinamt end endunjoinamt," +
                "case when downstartamt is null then 0.0 else downstartamt end downstartamt,case when downcurramt is null then 0.0 else downcurramt end downcurramt," +
                "case when downcompamt is null then 0.0 else downcompamt end downcompamt,case when downendamt is null then 0.0 else downendamt end downendamt," +
                "case when compstartamt is null then 0.0 else compstartamt end compstartamt,case when compcurramt is null then 0.0 else compcurramt end compcurramt," +
                "case when compcompamt is null then 0.0 else compcompamt end compcompamt,case when compendamt is null then 0.0 else compendamt end compendamt");

        // For each stage, result + unabsorbed + lower-level - completion is computed. Example for
        // the opening stage: 100 + 5 + 20 - 125 = 0.
        compareDs = compareDs.select("startamt+startunjoinamt+downstartamt-compstartamt start,curramt+currunjoinamt+downcurramt-compcurramt curr,compamt+compunjoinamt+downcompamt-compcompamt com,endamt+endunjoinamt+downendamt-compendamt end");
        // Keeps the single row only if any of the four stage differences is not exactly zero.
        compareDs = compareDs.filter(" start!=0 or curr!=0 or com!=0 or end!=0");
        // An empty result here means all four stages balance exactly, and no record entry is
        // written.
        if (compareDs.isEmpty()){
            logger.info("diffMergeDataCheck-nodiff");
            return 0;
        } else {
            BigDecimal start = BigDecimal.ZERO;
            BigDecimal curr = BigDecimal.ZERO;
            BigDecimal com = BigDecimal.ZERO;
            BigDecimal end = BigDecimal.ZERO;
            BigDecimal sum = BigDecimal.ZERO;
            // A tolerance of 1.0 applied to each stage difference on its own.
            BigDecimal diff = new BigDecimal("1.0");
            // At most one row exists after the total grouping, so the loop leaves the four stage
            // differences of that row in the variables.
            for (Row row : compareDs) {
                 start = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("start"));
                 curr = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("curr"));
                 com = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("com"));
                 end = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("end"));
                 // sum is the overall balance start + curr - com - end. It must be exactly zero
                 // for the tolerance to apply. Example: start 0.5, curr -0.5, com 0, end 0 gives
                 // sum 0 with every stage within 1, so no difference; start 1.5, curr -1.5 also
                 // gives sum 0 but fails the per-stage limit.
                 sum = start.add(curr).subtract(com).subtract(end);
            }
            //总体平衡且各项差额均不超过1时视为无差异
            if (sum.compareTo(BigDecimal.ZERO) == 0 &&
                    start.abs().compareTo(diff) <=0 &&curr.abs().compareTo(diff) <=0
                    &&  com.abs().compareTo(diff) <=0  &&  end.abs().compareTo(diff) <=0 ){
                // The rounding-level difference is logged with its four values and treated as
                // consistent.
                logger.info("diffMergeDataCheck-nodiff,start={},curr={},com={},end={}",start,curr,com,end);
                return 0;
            } else {
                logger.info("diffMergeDataCheck-hasdiff,start={},curr={},com={},end={}",start,curr,com,end);
            }
        }
        // Detail pass: the same four sources are grouped by cost center, cost object and
        // sub-element, with different row filters on some sources.
        qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        qFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        // Detail rows from the result bill use datatype "1", not the "99"/"98" totals read by the
        // summary.
        qFilter.and(new QFilter("entryentity.datatype","=","1"));
        resultFields = "entryentity.obj.costcenter costcenter,entryentity.obj costobject,entryentity.subelement subelement," +
                "entryentity.pdstartamount startamt,entryentity.pdcurramount curramt," +
                "entryentity.pdcompanount+entryentity.diff compamt,entryentity.pdendamount endamt" ;
        resultDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", resultFields, qFilter.toArray(), null);
        // Each source is summed per key before the union, so the final grouping merges at most
        // four rows per key.
        resultDataSet = resultDataSet.groupBy(new String[]{"costcenter", "costobject","subelement"}).sum("startamt").sum("curramt").sum("compamt").sum("endamt").finish();
        resultDataSet = resultDataSet.select("costcenter,costobject,subelement,startamt," +
                "curramt,compamt,endamt,0.0 startunjoinamt,0.0 currunjoinamt," +
                "0.0 compunjoinamt,0.0 endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");


        //过滤计算结果单未吸收费用的数据
        absoubFilter = new QFilter("org", "=", dataArgs.getOrgId());
        absoubFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        absoubFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        // Unabsorbed rows must carry a sub-element, so each can be keyed and later named through
        // the sub-element lookup.
        absoubFilter.and(new QFilter("unabsorbentry.mfgsubelement",">",0L));
        // In the detail pass, unabsorbed rows use mfgtype "1" instead of "5", and mfgprotype "B"
        // rows are left out.
        absoubFilter.and(new QFilter("unabsorbentry.mfgtype","=","1"));
        absoubFilter.and(new QFilter("unabsorbentry.mfgprotype","!=","B"));
        absoubFields = "unabsorbentry.mfgobj.costcenter costcenter,unabsorbentry.mfgobj costobject,unabsorbentry.mfgsubelement subelement," +
                "unabsorbentry.mfgpdendamt endunjoinamt,unabsorbentry.mfgpddiffamt compunjoinamt," +
                "unabsorbentry.mfgpdcurramt currunjoinamt,unabsorbentry.mfgpdstartamt startunjoinamt";
        absoubDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_calcresult", absoubFields, absoubFilter.toArray(), null);
        absoubDataSet = absoubDataSet.groupBy(new String[]{"costcenter", "costobject","subelement"}).sum("startunjoinamt").sum("currunjoinamt")
                .sum("compunjoinamt").sum("endunjoinamt").finish();
        absoubDataSet = absoubDataSet.select("costcenter,costobject,subelement,0.0 startamt,0.0 curramt," +
                "0.0 compamt,0.0 endamt,startunjoinamt,currunjoinamt,compunjoinamt,endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");

        //过滤计算结果单下阶差异的数据
        downFilter = new QFilter("org", "=", dataArgs.getOrgId());
        downFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        downFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        // The lower-level filter matches the summary pass, so the detail uses the same rows, keyed
        // through relacostobject2 and subelement2.
        downFilter.and(new QFilter("entryentity2.id",">",0L));
        downFilter.and(new QFilter("entryentity2.type2","=","5"));
        // costcenter here is read from the difference result header, while costobject comes from
        // the entry's related cost object.
        downFields = "costcenter,entryentity2.relacostobject2 costobject,entryentity2.subelement2 subelement," +
                "entryentity2.startactcostupamt2-entryentity2.startamt2 as downstartamt," +
                "entryentity2.curractcostupamt2-entryentity2.curramt2 as downcurramt," +
                "entryentity2.compactcostupamt2-entryentity2.compamt2 as downcompamt," +
                "entryentity2.endactcostupamt2-entryentity2.endamt2 as downendamt";
        downDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", downFields, downFilter.toArray(), null);
        downDataSet = downDataSet.groupBy(new String[]{"costcenter","costobject","subelement"}).sum("downstartamt").sum("downcurramt")
                .sum("downcompamt").sum("downendamt").finish();
        downDataSet = downDataSet.select("costcenter,costobject,subelement,0.0 startamt,0.0 curramt,0.0 compamt,0.0 endamt,0.0 startunjoinamt," +
                "0.0 currunjoinamt,0.0 compunjoinamt,0.0 endunjoinamt,downstartamt,downcurramt,downcompamt,downendamt," +
                "0.0 compstartamt,0.0 compcurramt,0.0 compcompamt,0.0 compendamt");

        //过滤计算结果单完工结算差异的数据
        compFilter = new QFilter("org", "=", dataArgs.getOrgId());
        compFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        compFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        // Completion rows in the detail pass use type1 "1", while the summary used "5".
        compFilter.and(new QFilter("entryentity1.type1","=","1"));
        compFields = "costcenter,entryentity1.relacostobject1 costobject,entryentity1.subelement1 subelement," +
                "entryentity1.startactcostupamt1 as compstartamt," +
                "entryentity1.curractcostupamt1 as compcurramt," +
                "entryentity1.compactcostupamt1 as compcompamt," +
                "entryentity1.endactcostupamt1 as compendamt";
        compDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "sca_diffcalcresult", compFields, compFilter.toArray(), null);
        compDataSet = compDataSet.groupBy(new String[]{"costcenter","costobject","subelement"}).sum("compstartamt").sum("compcurramt")
                .sum("compcompamt").sum("compendamt").finish();
        compDataSet = compDataSet.select("costcenter,costobject,subelement,0.0 startamt,0.0 curramt,0.0 compamt,0.0 endamt,0.0 startunjoinamt," +
                "0.0 currunjoinamt,0.0 compunjoinamt,0.0 endunjoinamt,0.0 downstartamt,0.0 downcurramt,0.0 downcompamt,0.0 downendamt,compstartamt,compcurramt,compcompamt,compendamt");
        //union 合并四个数据集
        resultDs =  resultDataSet.union(new DataSet[]{absoubDataSet,downDataSet,compDataSet});
        // One row per cost center, cost object and sub-element, with all sixteen measures summed
        // across the four sources. Absent sources leave nulls, which the next select replaces with
        // 0.0.
        compareDs = resultDs.groupBy(new String[]{"costcenter","costobject","subelement"})
                .sum("startamt").sum("curramt").sum("compamt").sum("endamt")
                .sum("startunjoinamt").sum("currunjoinamt").sum("compunjoinamt").sum("endunjoinamt")
                .sum("downstartamt").sum("downcurramt").sum("downcompamt").sum("downendamt")
                .sum("compstartamt").sum("compcurramt").sum("compcompamt").sum("compendamt").finish();

        //比较差异值有效值
        compareDs = compareDs.select("costcenter,costobject,subelement,case when startamt is null then 0.0 else startamt end startamt," +
                "case when curramt is null then 0.0 else curramt end curramt," +
                "case when compamt is null then 0.0 else compamt end compamt," +
                "case when endamt is null then 0.0 else endamt end endamt," +
                "case when startunjoinamt is null then 0.0 else startunjoinamt end startunjoinamt," +
                "case when currunjoinamt is null then 0.0 else currunjoinamt end currunjoinamt," +
                "case when compunjoinamt is null then 0.0 else compunjoinamt end compunjoinamt," +
                "case when endunjoinamt is null then 0.0 else endunjoinamt end endunjoinamt," +
                "case when downstartamt is null then 0.0 else downstartamt end downstartamt," +
                "case when downcurramt is null then 0.0 else downcurramt end downcurramt," +
                "case when downcompamt is null then 0.0 else downcompamt end downcompamt," +
                "case when downendamt is null then 0.0 else downendamt end downendamt," +
                "case when compstartamt is null then 0.0 else compstartamt end compstartamt," +
                "case when compcurramt is null then 0.0 else compcurramt end compcurramt," +
                "case when compcompamt is null then 0.0 else compcompamt end compcompamt," +
                "case when compendamt is null then 0.0 else compendamt end compendamt");
        // copy() gives each of the first three stage filters its own feed of compareDs. The fourth
        // filter takes compareDs itself, so the four checks work on the same grouped data
        // independently.
        DataSet startCompDs = compareDs.copy().filter("startamt+startunjoinamt+downstartamt-compstartamt!=0");
        DataSet currCompDs = compareDs.copy().filter("curramt+currunjoinamt+downcurramt-compcurramt!=0");
        DataSet compCompDs = compareDs.copy().filter("compamt+compunjoinamt+downcompamt-compcompamt!=0");
        // Exact comparisons with no tolerance, unlike the summary pass. A key whose difference was
        // within 1.0 in total can still be listed here.
        DataSet endCompDs = compareDs.filter("endamt+endunjoinamt+downendamt-compendamt!=0");

        // Counts the stages with at least one mismatching key, giving a result from 0 to 4.
        int warnSize = 0;
        // Each failing stage gets its own record entry and its own detail document, because
        // getItemId is called once per stage.
        if (!startCompDs.isEmpty()){
            warnSize ++;
            String curItem = ResManager.loadKDString("检查“期初在产品=计算结果单•期初在产品+未吸收费用差异•期初在产品+下阶差异•期初在产品”","DiffResultCheckTask_8","macc-sca-algox",new Object[0]);
            String detail = ResManager.loadKDString("“期初在产品=计算结果单•期初在产品+未吸收费用差异•期初在产品+下阶差异•期初在产品”存在差异","DiffResultCheckTask_9","macc-sca-algox",new Object[0]);
            // startTime is the value check received, so each stage's recorded duration includes
            // the time taken by earlier stages in this method.
            long itemId = getItemId(curItem,detail,dataArgs.getTaskRecordId(),startTime);
            startCompDs = relaSubElementData(startCompDs);
            startCompDs = startCompDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
            DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
            DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
            int seq=0;
            for (Row row : startCompDs) {
                // The opening and completed stages stop after seq 2000, while the input and
                // closing stages use a cap of 10000.
                if (seq > MAX_ERROR_SIZE) {
                    break;
                }
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter",row.getLong("costcenter"));
                newEntry.set("costobject",row.getLong("costobject"));
                newEntry.set("checkdetail", tipSubStr(String.format(ResManager.loadKDString(
                        "【实际成本】【%1$s/%2$s】不满足“期初在产品【%3$s】=计算结果单•期初在产品【%4$s】+未吸收费用差异•期初在产品【%5$s】+下阶差异•期初在产品【%6$s】”。",
                        "DiffResultCheckTask_10","macc-sca-algox",new Object[0])
                        , row.getString("subelementNo"),row.getString("subelementName"),
                        getBigDecimalStr(row.getBigDecimal("compstartamt")),getBigDecimalStr(row.getBigDecimal("startamt")),getBigDecimalStr(row.getBigDecimal("startunjoinamt")),getBigDecimalStr(row.getBigDecimal("downstartamt")))));
                newEntry.set("seq",seq++);
            }
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }

        if (!currCompDs.isEmpty()){
            warnSize ++;
            String curItem = ResManager.loadKDString("检查“本期投入=计算结果单•本期投入+未吸收费用差异•本期投入+下阶差异•本期投入”","DiffResultCheckTask_11","macc-sca-algox",new Object[0]);
            String detail = ResManager.loadKDString("“本期投入=计算结果单•本期投入+未吸收费用差异•本期投入+下阶差异•本期投入”存在差异","DiffResultCheckTask_12","macc-sca-algox",new Object[0]);
            long itemId = getItemId(curItem,detail,dataArgs.getTaskRecordId(),startTime);
            currCompDs = relaSubElementData(currCompDs);
            currCompDs = currCompDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
            DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
            DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
            int seq=0;
            for (Row row : currCompDs) {
                // Input-stage cap: up to 10001 detail rows (seq 0 to 10000).
                if (seq > 10000) {
                    break;
                }
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter",row.getLong("costcenter"));
                newEntry.set("costobject",row.getLong("costobject"));
                newEntry.set("checkdetail",tipSubStr(String.format(ResManager.loadKDString(
                        "【实际成本】【%1$s/%2$s】不满足“本期投入【%3$s】=计算结果单•本期投入【%4$s】+未吸收费用差异•本期投入【%5$s】+下阶差异•本期投入【%6$s】”。",
                        "DiffResultCheckTask_13","macc-sca-algox",new Object[0])
                        ,row.getString("subelementNo"),row.getString("subelementName"),getBigDecimalStr(row.getBigDecimal("compcurramt")),getBigDecimalStr(row.getBigDecimal("curramt")),
                                 getBigDecimalStr(row.getBigDecimal("currunjoinamt")),getBigDecimalStr(row.getBigDecimal("downcurramt")))));
                newEntry.set("seq",seq++);
            }
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }

        // The completion comparison pairs the completion difference amount with the result bill
        // figure, which already includes the diff column.
        if (!compCompDs.isEmpty()){
            warnSize ++;
            String curItem = ResManager.loadKDString("检查“本期完工=计算结果单•本期完工+计算结果单•完工结算差异+未吸收费用差异•本期完工+下阶差异•本期差异转出”","DiffResultCheckTask_14","macc-sca-algox",new Object[0]);
            String detail = ResManager.loadKDString("“本期完工=计算结果单•本期完工+计算结果单•完工结算差异+未吸收费用差异•本期完工+下阶差异•本期差异转出”存在差异","DiffResultCheckTask_15","macc-sca-algox",new Object[0]);
            long itemId = getItemId(curItem,detail,dataArgs.getTaskRecordId(),startTime);
            compCompDs = relaSubElementData(compCompDs);
            compCompDs = compCompDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
            DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
            DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
            int seq=0;
            for (Row row : compCompDs) {
                if (seq > MAX_ERROR_SIZE) {
                    break;
                }
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter",row.getLong("costcenter"));
                newEntry.set("costobject",row.getLong("costobject"));
                newEntry.set("checkdetail",tipSubStr(String.format(ResManager.loadKDString(
                        "【实际成本】【%1$s/%2$s】不满足“本期完工【%3$s】=计算结果单•本期完工和完工结算差异【%4$s】+未吸收费用差异•本期完工【%5$s】+下阶差异•本期差异转出【%6$s】”。",
                        "DiffResultCheckTask_16","macc-sca-algox",new Object[0])
                        , row.getString("subelementNo"),row.getString("subelementName"),getBigDecimalStr(row.getBigDecimal("compcompamt")),
                        getBigDecimalStr(row.getBigDecimal("compamt")),getBigDecimalStr(row.getBigDecimal("compunjoinamt")),
                        getBigDecimalStr(row.getBigDecimal("downcompamt")))));
                newEntry.set("seq",seq++);
            }
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }

        // The closing-stage branch saves its detail and returns warnSize. Because this is the last
        // check, returning here or after gives the same value.
        if (!endCompDs.isEmpty()){
            warnSize ++;
            String curItem = ResManager.loadKDString("检查“期末在产品=计算结果单•期末在产品+未吸收费用差异•期末在产品+下阶差异•期末在产品”","DiffResultCheckTask_17","macc-sca-algox",new Object[0]);
            String detail = ResManager.loadKDString("“期末在产品=计算结果单•期末在产品+未吸收费用差异•期末在产品+下阶差异•期末在产品”存在差异","DiffResultCheckTask_18","macc-sca-algox",new Object[0]);
            long itemId = getItemId(curItem,detail,dataArgs.getTaskRecordId(),startTime);
            endCompDs = relaSubElementData(endCompDs);
            endCompDs = endCompDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
            DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
            DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
            int seq=0;
            for (Row row : endCompDs) {
                // Closing-stage cap: up to 10001 detail rows, as in the input stage.
                if (seq > 10000) {
                    break;
                }
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter",row.getLong("costcenter"));
                newEntry.set("costobject",row.getLong("costobject"));
                newEntry.set("checkdetail",tipSubStr(String.format(ResManager.loadKDString(
                        "【实际成本】【%1$s/%2$s】不满足“期末在产品【%3$s】=计算结果单•期末在产品【%4$s】+未吸收费用差异•期末在产品【%5$s】+下阶差异•期末在产品【%6$s】”。",
                        "DiffResultCheckTask_19","macc-sca-algox",new Object[0]),
                        row.getString("subelementNo"),row.getString("subelementName")
                        ,getBigDecimalStr(row.getBigDecimal("compendamt"))
                        ,getBigDecimalStr(row.getBigDecimal("endamt")),
                        getBigDecimalStr(row.getBigDecimal("endunjoinamt")),
                        getBigDecimalStr(row.getBigDecimal("downendamt")))));
                newEntry.set("seq",seq++);
            }
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
            return warnSize;
        }
        return warnSize;
    }

    /**
     * Checks that each opening actual cost of this period equals the closing actual cost of the
     * previous period. Summary pass first, then per cost center, cost object and sub-element.
     */
    private int diffPrePeriodAndCurPeriodCheck(DiffCheckArgs dataArgs, long start) {
        //先汇总检查本期期初与上期期末是否一致
        String sqlSelect = "0.0 as endamt,entryentity1.startactcostupamt1 startamt" ;
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        // This base filter has no period condition. Each query below appends its own period and
        // non-zero condition as extra filters in the array.
        qFilter.and(new QFilter("entryentity1.type1","=","5"));
        // Current-period rows carry startamt and a zero endamt. Rows whose opening amount is zero
        // are excluded by the query itself.
        DataSet currDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter,new QFilter("period", "=", dataArgs.getPeriodId())
                ,new QFilter("entryentity1.startactcostupamt1", "!=", BigDecimal.ZERO)}, null);

        //比较差异值
        sqlSelect = "entryentity1.endactcostupamt1 as endamt,0.0 startamt" ;
        // Previous-period rows supply endamt from the period in getPrePeriodId. This only works
        // when that id is set in the arguments.
        DataSet preDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter,new QFilter("period", "=", dataArgs.getPrePeriodId())
                ,new QFilter("entryentity1.endactcostupamt1", "!=", BigDecimal.ZERO)}, null);
        // Union works because both sides list endamt then startamt, with the missing side filled
        // by 0.0.
        DataSet resultDs =  currDataSet.union(preDataSet);
        // Example: current openings total 500 and previous closings total 480; the filter below
        // sees 500 - 480 = 20 and the detail pass runs.
        DataSet compareDs = resultDs.groupBy(null).sum("endamt").sum("startamt").finish();
        compareDs = compareDs.select("case when endamt is null then 0.0 else endamt end endamt,case when startamt is null then 0.0 else startamt end startamt");
        compareDs = compareDs.filter("startamt-endamt!=0");
        if(compareDs.isEmpty()) {
            logger.info("diffPrePeriodAndCurPeriodCheck-nodiff");
            return 0;
        } else {
            logger.info("diffPrePeriodAndCurPeriodCheck-hasdiff");
            compareDs.close();
        }

        sqlSelect = "costcenter,costobject,entryentity1.subelement1 as subelement,0.0 as endamt," +
                "entryentity1.startactcostupamt1 startamt" ;
        // The detail pass rebuilds the base filter with type1 "1" in place of "5", adding cost
        // center, cost object and sub-element as keys.
        qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        qFilter.and(new QFilter("entryentity1.type1","=","1"));
        currDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter,new QFilter("period", "=", dataArgs.getPeriodId())
                ,new QFilter("entryentity1.startactcostupamt1", "!=", BigDecimal.ZERO)}, null);

        //比较差异值
        sqlSelect = "costcenter,costobject,entryentity1.subelement1 as subelement,entryentity1.endactcostupamt1 as endamt," +
                "0.0 startamt" ;
        preDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter,new QFilter("period", "=", dataArgs.getPrePeriodId())
                ,new QFilter("entryentity1.endactcostupamt1", "!=", BigDecimal.ZERO)}, null);
        resultDs =  currDataSet.union(preDataSet);

        // A key present in only one period gets zero on the other side after the null guard, so it
        // is reported with its whole amount as the difference.
        compareDs = resultDs.groupBy(new String[]{"costcenter", "costobject","subelement"}).sum("endamt").sum("startamt").finish();
        compareDs = compareDs.select("costcenter,costobject,subelement,case when endamt is null then 0.0 else endamt end endamt," +
                "case when startamt is null then 0.0 else startamt end startamt");
        compareDs = compareDs.filter("startamt-endamt!=0");
        if (compareDs.isEmpty()){
            return 0;
        }

        String curItem = ResManager.loadKDString("检查期初成本与上期期末是否一致。","DiffResultCheckTask_20","macc-sca-algox",new Object[0]);
        String detail = ResManager.loadKDString("期初成本与上期期末存在差异。","DiffResultCheckTask_21","macc-sca-algox",new Object[0]);
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        // Sub-element numbers are looked up only for the failing keys, after the record entry is
        // written.
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq=0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE){
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter",row.getLong("costcenter"));
            newEntry.set("costobject",row.getLong("costobject"));
            newEntry.set("checkdetail", this.tipSubStr(String.format(ResManager.loadKDString(
                    "【实际成本】【%1$s/%2$s】期初在产品为【%3$s】，上期期末在产品为【%4$s】存在差异。",
                    "DiffResultCheckTask_22","macc-sca-algox",new Object[0]), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("startamt")),
                    getBigDecimalStr(row.getBigDecimal("endamt")))));
            newEntry.set("seq",seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**
     * “本期完工”=“期初在产品”+“本期投入”-“期末在产品”
     * @param dataArgs
     * @param start
     */
    private int downDiffCalcCheck(DiffCheckArgs dataArgs, long start) {
        //查询当期下阶差异是否平衡
        String sqlSelect = "entryentity2.startactcostupamt2-entryentity2.startamt2 as startamt,entryentity2.curractcostupamt2-entryentity2.curramt2 as curramt,entryentity2.compactcostupamt2-entryentity2.compamt2 as compamt,entryentity2.endactcostupamt2-entryentity2.endamt2 as endamt" ;
        // Checks that the lower-level difference rolls forward: opening + input = released +
        // closing, where each figure is actual minus standard from entryentity2.
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        qFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));

        // Only type2 "5" rows take part, in both the summary and the detail pass.
        qFilter.and(new QFilter("entryentity2.type2","=","5"));
        DataSet currDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, qFilter.toArray(), null);

        //比较差异值
        DataSet compareDs = currDataSet.groupBy(null).sum("startamt").sum("curramt").sum("compamt").sum("endamt").finish();
        compareDs = compareDs.select("case when startamt is null then 0.0 else startamt end startamt,case when curramt is null then 0.0 else curramt end curramt," +
                "case when compamt is null then 0.0 else compamt end compamt,case when endamt is null then 0.0 else endamt end endamt");
        // Example: opening 20, input 30, released 35, closing 15 gives 20 + 30 - 35 - 15 = 0 and
        // passes. Any non-zero result, however small, is reported.
        compareDs = compareDs.filter("startamt+curramt-compamt-endamt!=0");
        if(compareDs.isEmpty()) {
            logger.info("downDiffCalcCheck-nodiff");
            return 0;
        } else {
            logger.info("downDiffCalcCheck-hasdiff");
            compareDs.close();
        }

        // The detail query repeats the same four differences with cost center, cost object and
        // sub-element as keys, using the same filter as the summary.
        sqlSelect = "costcenter,costobject,entryentity2.subelement2 as subelement,entryentity2.startactcostupamt2-entryentity2.startamt2 as startamt,entryentity2.curractcostupamt2-entryentity2.curramt2 as curramt,entryentity2.compactcostupamt2-entryentity2.compamt2 as compamt,entryentity2.endactcostupamt2-entryentity2.endamt2 as endamt" ;
        qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        qFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));

        qFilter.and(new QFilter("entryentity2.type2","=","5"));
        currDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, qFilter.toArray(), null);
        //明细检查有差异的数据
        compareDs = currDataSet.groupBy(new String[]{"costcenter", "costobject","subelement"}).sum("startamt").sum("curramt").sum("compamt").sum("endamt").finish();
        // Null guards make a missing stage count as zero in the balance formula.
        compareDs = compareDs.select("costcenter,costobject,subelement,case when startamt is null then 0.0 else startamt end startamt," +
                "case when curramt is null then 0.0 else curramt end curramt," +
                "case when compamt is null then 0.0 else compamt end compamt," +
                "case when endamt is null then 0.0 else endamt end endamt");
        compareDs = compareDs.filter("startamt+curramt-compamt-endamt!=0");
        if (compareDs.isEmpty()){
            return 0;
        }
        String curItem = ResManager.loadKDString("检查下阶差异“期初在产品+本期投入=本期差异转出+期末在产品”","DiffResultCheckTask_23",
                "macc-sca-algox",new Object[0]);
        String detail = ResManager.loadKDString("“期初在产品+本期投入=本期差异转出+期末在产品”存在差异","DiffResultCheckTask_24",
                "macc-sca-algox",new Object[0]);
        // From this point the record entry is saved, and the detail rows follow under its id.
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq=0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE){
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter",row.getLong("costcenter"));
            newEntry.set("costobject",row.getLong("costobject"));
            // The message lists opening, input, released and closing differences in the same order
            // as the balance formula.
            newEntry.set("checkdetail", this.tipSubStr(String.format(ResManager.loadKDString(
                    "【差异总额】【%1$s/%2$s】不满足“期初在产品【%3$s】+本期投入【%4$s】=本期差异转出【%5$s】+期末在产品【%6$s】”。",
                    "DiffResultCheckTask_25","macc-sca-algox",new Object[0]), row.getString("subelementNo"), row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("startamt")),
                    getBigDecimalStr(row.getBigDecimal("curramt")), getBigDecimalStr(row.getBigDecimal("compamt")), getBigDecimalStr(row.getBigDecimal("endamt")))));
            newEntry.set("seq",seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /** 下阶差异•期末在产品 = 差异分配单（在制）的分配金额
     * @param dataArgs
     * @param start
     */
    private int downDiffAllocInCheck(DiffCheckArgs dataArgs, long start) {
        //查询已审核差异分配单（在制）的分配金额
        String selectFields = "entryentity.amount allocAmount,0.0 as calcAmount";
        // Compares the lower-level closing work-in-progress difference against the amounts on
        // audited allocation bills (billstatus "C") of biztype "01".
        QFilter filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        filter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("biztype", "=", "01"));//在制
        DataSet matDs = QueryServiceHelper.queryDataSet(
                "queryMatAllocDataSet", "sca_purchdiffalloc", selectFields, filter.toArray(), "");

        //查询下阶差异结果的期末在产品金额
        String reaultSelectFields = "0.0 allocAmount,entryentity2.endactcostupamt2-entryentity2.endamt2 calcAmount";
        // The result side reads type2 "5" rows of the difference calculation result for the same
        // org, cost account and period.
        QFilter resultFilter = new QFilter("org", "=", dataArgs.getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        resultFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        resultFilter.and(new QFilter("entryentity2.type2","=","5"));
        DataSet calcResultDs = QueryServiceHelper.queryDataSet(
                "queryCalResult", "sca_diffcalcresult", reaultSelectFields, resultFilter.toArray(), "");
        // Rows whose closing difference is exactly zero are dropped before the union. They would
        // add nothing to the sums and only enlarge the data set.
        calcResultDs = calcResultDs.filter("calcAmount!=0");
        // Both sides list allocAmount then calcAmount, each filling the other with 0.0, so the
        // union lines them up.
        DataSet resultDs = matDs.union(calcResultDs);
        // Example: allocation entries total 300 and closing differences total 290; the filter
        // below keeps 300 - 290 = 10 and the detail pass runs.
        DataSet compareDs = resultDs.groupBy(null).sum("allocAmount").sum("calcAmount").finish();
        compareDs = compareDs.select("case when allocAmount is null then 0.0 else allocAmount end allocAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        compareDs = compareDs.filter("allocAmount-calcAmount!=0");
        if(compareDs.isEmpty()) {
            logger.info("downDiffAllocInCheck-nodiff");
            return 0;
        } else {
            logger.info("downDiffAllocInCheck-hasdiff");
            compareDs.close();
        }

        // The allocation side is keyed by costcenter, becostobject and the entry sub-element, so
        // it can be matched with the result side's relacostobject2 and subelement2.
        selectFields = "costcenter,becostobject costobject,entryentity.subelement subelement,entryentity.amount allocAmount,0.0 as calcAmount";
        filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        filter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("biztype", "=", "01"));//在制
        matDs = QueryServiceHelper.queryDataSet(
                "queryMatAllocDataSet", "sca_purchdiffalloc", selectFields, filter.toArray(), "");

        //按成本中心、成本对象、子要素查询下阶差异结果的期末在产品金额
        reaultSelectFields = "entryentity2.relacostobject2.costcenter costcenter,entryentity2.relacostobject2 costobject,entryentity2.subelement2 subelement,0.0 allocAmount,entryentity2.endactcostupamt2-entryentity2.endamt2 calcAmount";
        resultFilter = new QFilter("org", "=", dataArgs.getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        resultFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        resultFilter.and(new QFilter("entryentity2.type2","=","5"));
        calcResultDs = QueryServiceHelper.queryDataSet(
                "queryCalResult", "sca_diffcalcresult", reaultSelectFields, resultFilter.toArray(), "");
        calcResultDs = calcResultDs.filter("calcAmount!=0");
        // A key found on only one side shows the other amount as zero after the null guard, so it
        // is reported in full.
        resultDs = matDs.union(calcResultDs);
        compareDs = resultDs.groupBy(new String[]{"costcenter", "costobject","subelement"}).sum("allocAmount").sum("calcAmount").finish();
        compareDs = compareDs.select("costcenter,costobject,subelement,case when allocAmount is null then 0.0 else allocAmount end allocAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        // The comparison is exact, with no tolerance.
        compareDs = compareDs.filter("allocAmount-calcAmount!=0");
        if (compareDs.isEmpty()){
            return 0;
        }

        String curItem = ResManager.loadKDString("检查下阶差异•期末在产品与差异分配单（在制）金额是否一致。","DiffResultCheckTask_26","macc-sca-algox",new Object[0]);
        String detail = ResManager.loadKDString("下阶差异•期末在产品与差异分配单（在制）金额存在差异。","DiffResultCheckTask_27","macc-sca-algox",new Object[0]);
        // The record entry is saved here, before the detail document built under the same id.
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq=0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE){
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter",row.getLong("costcenter"));
            newEntry.set("costobject",row.getLong("costobject"));
            // The message shows the result-side amount first and the allocation amount second,
            // which is the reverse of their column order.
            newEntry.set("checkdetail", this.tipSubStr(String.format(ResManager.loadKDString(
                    "【差异总额】【%1$s/%2$s】下阶差异•期末在产品为【%3$s】，差异分配单（在制）为【%4$s】，存在差异。",
                    "DiffResultCheckTask_28","macc-sca-algox",new Object[0]),
                    row.getString("subelementNo"),row.getString("subelementName"),
                    getBigDecimalStr(row.getBigDecimal("calcAmount")),getBigDecimalStr(row.getBigDecimal("allocAmount")))));
            newEntry.set("seq",seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /** 下阶差异•本期差异转出 = 差异分配单（完工）的分配金额
     * @param dataArgs
     * @param start
     */
    private int downDiffAllocFactCheck(DiffCheckArgs dataArgs, long start) {
        //查询已审核差异分配单（完工）的差异合计
        String selectFields = "difftotal allocAmount,0.0 as calcAmount";
        // Compares the lower-level released difference against audited allocation bills of biztype
        // "00". The summary uses the header difftotal and the detail uses entry amounts.
        QFilter filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        filter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        filter.and(new QFilter("billstatus", "=", "C"));
        // "00" marks the completion allocation bills, against "01" in the closing work-in-progress
        // check.
        filter.and(new QFilter("biztype", "=", "00"));//完工
        DataSet matDs = QueryServiceHelper.queryDataSet(
                "queryMatAllocDataSet", "sca_purchdiffalloc", selectFields, filter.toArray(), "");

        //查询下阶差异结果的本期差异转出金额
        String reaultSelectFields = "0.0 allocAmount,entryentity2.compactcostupamt2-entryentity2.compamt2 calcAmount";
        QFilter resultFilter = new QFilter("org", "=", dataArgs.getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        resultFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        resultFilter.and(new QFilter("entryentity2.type2","=","5"));
        DataSet calcResultDs = QueryServiceHelper.queryDataSet(
                "queryCalResult", "sca_diffcalcresult", reaultSelectFields, resultFilter.toArray(), "");
        // Zero released differences are removed before the union, as in the closing check.
        calcResultDs = calcResultDs.filter("calcAmount!=0");
        DataSet resultDs = matDs.union(calcResultDs);
        // Example: difftotal 400 against released differences totalling 400 leaves 0 after the
        // filter, so the method returns 0 with no record entry.
        DataSet compareDs = resultDs.groupBy(null).sum("allocAmount").sum("calcAmount").finish();
        compareDs = compareDs.select("case when allocAmount is null then 0.0 else allocAmount end allocAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        compareDs = compareDs.filter("allocAmount-calcAmount!=0");
        if(compareDs.isEmpty()) {
            logger.info("downDiffAllocFactCheck-nodiff");
            return 0;
        } else {
            logger.info("downDiffAllocFactCheck-hasdiff");
            compareDs.close();
        }

        //按成本中心、成本对象、子要素查询差异分配单（完工）的分配金额
        selectFields = "costcenter,becostobject costobject,entryentity.subelement subelement,entryentity.amount allocAmount,0.0 as calcAmount";
        // The detail query rebuilds the allocation filter with the same status and biztype, now
        // with cost center, cost object and sub-element keys.
        filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        filter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("biztype", "=", "00"));//完工
        matDs = QueryServiceHelper.queryDataSet(
                "queryMatAllocDataSet", "sca_purchdiffalloc", selectFields, filter.toArray(), "");

        //按成本中心、成本对象、子要素查询下阶差异结果的本期差异转出金额
        reaultSelectFields = "entryentity2.relacostobject2.costcenter costcenter,entryentity2.relacostobject2 costobject,entryentity2.subelement2 subelement,0.0 allocAmount,entryentity2.compactcostupamt2-entryentity2.compamt2 calcAmount";
        resultFilter = new QFilter("org", "=", dataArgs.getOrgId());
        resultFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        resultFilter.and(new QFilter("period", "=", dataArgs.getPeriodId()));
        // The detail phase reads type2 = "5", the same rows as the summary. The summary
        // also uses the header difftotal, whereas the detail uses entry amounts. A total mismatch
        // can therefore end with no detail rows, in which case the method returns 0 without
        // recording anything.
        resultFilter.and(new QFilter("entryentity2.type2","=","5"));
        calcResultDs = QueryServiceHelper.queryDataSet(
                "queryCalResult", "sca_diffcalcresult", reaultSelectFields, resultFilter.toArray(), "");
        calcResultDs = calcResultDs.filter("calcAmount!=0");
        resultDs = matDs.union(calcResultDs);
        // One row per key carrying both sides' sums, which the next steps null-guard and compare
        // exactly.
        compareDs = resultDs.groupBy(new String[]{"costcenter", "costobject","subelement"}).sum("allocAmount").sum("calcAmount").finish();
        compareDs = compareDs.select("costcenter,costobject,subelement,case when allocAmount is null then 0.0 else allocAmount end allocAmount,case when calcAmount is null then 0.0 else calcAmount end calcAmount");
        compareDs = compareDs.filter("allocAmount-calcAmount!=0");
        if (compareDs.isEmpty()){
            return 0;
        }

        String curItem = ResManager.loadKDString("检查下阶差异•本期差异转出与差异分配单（完工）金额是否一致。","DiffResultCheckTask_29",
                "macc-sca-algox",new Object[0]);
        String detail = ResManager.loadKDString("下阶差异•本期差异转出与差异分配单（完工）金额存在差异。","DiffResultCheckTask_30",
                "macc-sca-algox",new Object[0]);
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq=0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE){
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter",row.getLong("costcenter"));
            newEntry.set("costobject",row.getLong("costobject"));
            // As in the closing check, the released difference comes first in the message and the
            // allocation amount second.
            newEntry.set("checkdetail", this.tipSubStr(String.format(ResManager.loadKDString(
                    "【差异总额】【%1$s/%2$s】下阶差异•本期差异转出为【%3$s】，差异分配单（完工）为【%4$s】，存在差异。",
                    "DiffResultCheckTask_31","macc-sca-algox",new Object[0]),
                    row.getString("subelementNo"),row.getString("subelementName"),
                    getBigDecimalStr(row.getBigDecimal("calcAmount")),getBigDecimalStr(row.getBigDecimal("allocAmount")))));
            newEntry.set("seq",seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**
     *   下阶差异•期初在产品=下阶差异•上期期末在产品
     * @param dataArgs
     * @param start
     */
    private int downDiffprePeriodAndCurPeriodCheck(DiffCheckArgs dataArgs, long start) {
        //先汇总检查本期期初与上期期末是否一致
        String sqlSelect = "0.0 as endamt,entryentity2.startactcostupamt2-entryentity2.startamt2 startamt" ;
        // Checks that this period's opening lower-level difference equals the previous period's
        // closing one. Each figure is actual minus standard from type2 "5" rows.
        QFilter qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        qFilter.and(new QFilter("entryentity2.type2","=","5"));
        // Unlike the actual-cost period check, neither period query filters out zero amounts. Zero
        // rows simply add nothing to the sums.
        DataSet currDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter,new QFilter("period", "=", dataArgs.getPeriodId())}, null);

        //比较差异值
        sqlSelect = "entryentity2.endactcostupamt2-entryentity2.endamt2 as endamt,0.0 startamt" ;
        // The previous period comes from getPrePeriodId. The base filter is shared with the
        // current-period query, and each adds only its own period condition.
        DataSet preDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter,new QFilter("period", "=", dataArgs.getPrePeriodId())}, null);
        DataSet resultDs =  currDataSet.union(preDataSet);
        // groupBy() with no keys collapses both periods into one total row, like groupBy(null) in
        // the other checks.
        DataSet compareDs = resultDs.groupBy().sum("endamt").sum("startamt").finish();
        compareDs = compareDs.select("case when endamt is null then 0.0 else endamt end endamt,case when startamt is null then 0.0 else startamt end startamt");
        // Example: opening differences 60 against previous closing 60 gives 0 and returns; 60
        // against 55 leaves 5 and moves on to the detail pass.
        compareDs = compareDs.filter("startamt-endamt!=0");
        if(compareDs.isEmpty()) {
            logger.info("downDiffprePeriodAndCurPeriodCheck-nodiff");
            return 0;
        }  else {
            logger.info("downDiffprePeriodAndCurPeriodCheck-hasdiff");
            compareDs.close();
        }

        // The detail pass uses the same type2 "5" filter, now keyed by cost center, cost object
        // and sub-element.
        sqlSelect = "costcenter,costobject,entryentity2.subelement2 as subelement,0.0 as endamt," +
                "entryentity2.startactcostupamt2-entryentity2.startamt2 startamt" ;
        qFilter = new QFilter("org", "=", dataArgs.getOrgId());
        qFilter.and(new QFilter("costaccount", "=", dataArgs.getCostaccountId()));
        qFilter.and(new QFilter("entryentity2.type2","=","5"));
        currDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter,new QFilter("period", "=", dataArgs.getPeriodId())}, null);

        //明细比较差异值
        sqlSelect = "costcenter,costobject,entryentity2.subelement2 as subelement,entryentity2.endactcostupamt2-entryentity2.endamt2 as endamt," +
                "0.0 startamt" ;
        preDataSet = QueryServiceHelper.queryDataSet(
                "loadSubElementMfgFeeal", "sca_diffcalcresult", sqlSelect, new QFilter[]{qFilter,new QFilter("period", "=", dataArgs.getPrePeriodId())}, null);
        resultDs =  currDataSet.union(preDataSet);
        // A key with only a previous-period closing amount, or only a current opening, is kept
        // with the missing side as zero.
        compareDs = resultDs.groupBy(new String[]{"costcenter", "costobject","subelement"}).sum("endamt").sum("startamt").finish();
        compareDs = compareDs.select("costcenter,costobject,subelement,case when endamt is null then 0.0 else endamt end endamt," +
                "case when startamt is null then 0.0 else startamt end startamt");
        // The comparison is exact, so any non-zero difference per key is listed.
        compareDs = compareDs.filter("startamt-endamt!=0");
        if (compareDs.isEmpty()){
            return 0;
        }

        String curItem = ResManager.loadKDString("检查期初下阶差异金额与上期期末是否一致","DiffResultCheckTask_32",
                "macc-sca-algox",new Object[0]);
        String detail = ResManager.loadKDString("期初下阶差异金额，与上期期末存在差异","DiffResultCheckTask_33",
                "macc-sca-algox",new Object[0]);
        // One record entry per run of this check, followed by a single detail document.
        long itemId = getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
        compareDs = relaSubElementData(compareDs);
        compareDs = compareDs.orderBy(new String[]{"costcenter", "costobject", "subelementNo"});
        DynamicObject checkDetail = createCheckDetailDyn(itemId, curItem, dataArgs);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq=0;
        for (Row row : compareDs) {
            if (seq > MAX_ERROR_SIZE){
                break;
            }
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("entrycostcenter",row.getLong("costcenter"));
            newEntry.set("costobject",row.getLong("costobject"));
            newEntry.set("checkdetail", this.tipSubStr(String.format(ResManager.loadKDString(
                    "【%1$s/%2$s】期初下阶差异为【%3$s】，上期期末下阶差异为【%4$s】存在差异。"
                    ,"DiffResultCheckTask_34","macc-sca-algox",new Object[0]), row.getString("subelementNo"), row.getString("subelementName"),
                    getBigDecimalStr(row.getBigDecimal("startamt")), getBigDecimalStr(row.getBigDecimal("endamt")))));
            newEntry.set("seq",seq++);
        }
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        return 1;
    }

    /**
     * 转为去除末尾0的字符串，null时返回0
     * @param val
     * @return
     */
    private String getBigDecimalStr(BigDecimal val){
        // A null amount is shown as "0", since null sums can still reach the messages.
        if (val == null){
            return "0";
        }
        // Example: 12.3400 becomes "12.34" and 100.00 becomes "100". toPlainString prevents the
        // exponent form that stripTrailingZeros alone would give (1E+2).
        return val.stripTrailingZeros().toPlainString();
    }

    /**
     * Appends one warning entry to the task record and returns its new id. Callers use that id as
     * the id of their sca_checkreportdetail, which links the entry to its detail document.
     */
    private long getItemId(String curItem,String detail,long taskrecordId,long start) {
        // The record is read through the cache, and its entry count decides the new entry's
        // sequence. It must already exist, because getDynamicObjectCollection is called on the
        // loaded record.
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(taskrecordId,"sca_taskrecord");
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        // One globally generated id serves as both the entry id and the detail config, so the
        // entry points at the detail document with the same id.
        long itemId = DB.genGlobalLongId();
        // The new entry goes after the entries present on the loaded record. Example: a record
        // with 4 entries gets seq 5.
        int seq = entrys.size() + 1;
        TaskRecordEntryRow recordRow = new TaskRecordEntryRow();
        recordRow.setEntryId(itemId);
        recordRow.setId(taskrecordId);
        recordRow.setSeq(seq);
        recordRow.setDetailConfig(itemId);
        recordRow.setSubName(curItem);
        // Every entry written by this class gets status "3" and a start time of now.
        recordRow.setSubStatus("3");
        recordRow.setSubStartTime(new Date());
        recordRow.setDetail(ResManager.loadKDString("详情","DiffResultCheckTask_35","macc-sca-algox",new Object[0]));
        // The summary text is stored only when non-empty, so a null or blank detail leaves the
        // sub-parameter unset.
        if (!StringUtils.isEmpty(detail)){
            recordRow.setSubParam(detail);
        }
        // Duration is measured from the start the caller passed in, which is when check began.
        recordRow.setSubTime(System.currentTimeMillis()-start);
        // Saved as a TaskRecordEntryRow entity on its own, without reloading or saving the parent
        // record.
        SaveServiceHelper.save(OrmUtils.getDataEntityType(TaskRecordEntryRow.class),new Object[]{recordRow});
        return itemId;
    }

    /**
     * 新建检查详情数据实体
     *
     * @param itemId
     * @param curItem
     * @param dataArgs
     * @return
     */
    private DynamicObject createCheckDetailDyn(long itemId, String curItem, DiffCheckArgs dataArgs) {
        // Builds an unsaved detail document. The caller adds detail rows to its "entryentity"
        // collection and saves it; nothing is stored until that save.
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkreportdetail");
        // Using the record entry id as the document id means the pair can be found from either
        // side.
        checkDetail.set("id", itemId);
        checkDetail.set("org", dataArgs.getOrgId());
        checkDetail.set("costaccount", dataArgs.getCostaccountId());
        checkDetail.set("period", dataArgs.getPeriodId());
        checkDetail.set("currency", dataArgs.getCurrencyId());
        checkDetail.set("item", curItem);
        // calcdate uses the platform's server time rather than the local clock used for the record
        // entry.
        checkDetail.set("calcdate", TimeServiceHelper.now());
        return checkDetail;
    }

    /**
     * 截取子字符串
     * @param tip
     * @return
     */
    private String tipSubStr(String tip){
        // Keeps at most the first 250 characters of a message. StringUtils.substring returns null
        // for null input and leaves shorter text unchanged.
        return StringUtils.substring(tip,0,250);
    }


    /**
     * 关联生要素成本项目数据
     * @param ds
     * @return
     */
    private DataSet relaSubElementData(DataSet ds){
        // Reads every sub-element with no filter each time it is called, giving id, number and
        // name for the join below.
        DataSet subElementDs = QueryServiceHelper.queryDataSet("queryCalResult", "cad_subelement", "id, number subelementNo,name subelementName", null,"");
        // Left join keeps every input row and adds subelementNo and subelementName. A sub-element
        // id with no match leaves both new columns null, and the input columns keep their order.
        return ds.leftJoin(subElementDs).on("subelement", "id").select(ds.getRowMeta().getFieldNames(),new String[]{"subelementNo","subelementName"}).finish();
    }

    /**
     * 差异分摊对数检查
     * @param dataArgs
     * @param start
     * @return
     */
    private int diffReportCheck(DiffCheckArgs dataArgs, long start) {
        // Report-level reconciliation per material: allocation, finish-difference and
        // unabsorbed-difference amounts on one side, adjustment amounts from standard cost
        // difference bills on the other.
        QFilter filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and("costaccount","=",dataArgs.getCostaccountId());
        filter.and("period","=",dataArgs.getPeriodId());
        // Only biztype "00" allocation bills take part, and unlike the other allocation checks
        // there is no billstatus condition here.
        filter.and("biztype","=","00");
        // Each source is keyed by the material master id reached through its cost object, so
        // amounts from different bills of one material add up together.
        DataSet downDs = QueryServiceHelper.queryDataSet("diffalloc","sca_purchdiffalloc",
                "becostobject.material.masterid material,entryentity.amount allamt,0.0 adjustamt",filter.toArray(),null);

        QFilter fifilter = new QFilter("org", "=", dataArgs.getOrgId());
        fifilter.and("costaccount","=",dataArgs.getCostaccountId());
        fifilter.and("period","=",dataArgs.getPeriodId());
        // Finish-difference bills add their entry amounts to allamt and 0.0 to adjustamt.
        DataSet finishDs = QueryServiceHelper.queryDataSet("finish","sca_finishdiffbill",
             "costobject.material.masterid material,entryentity.amount allamt,0.0 adjustamt",fifilter.toArray(),null);

        QFilter abfilter = new QFilter("org", "=", dataArgs.getOrgId());
        abfilter.and("costaccount","=",dataArgs.getCostaccountId());
        abfilter.and("period","=",dataArgs.getPeriodId());
        // Unabsorbed-difference bills contribute in the same way, with entry amounts in allamt.
        DataSet absoubDs = QueryServiceHelper.queryDataSet("unabsorb","sca_unabsorbdiff",
                "costobject.material.masterid material,entryentity.amount allamt,0.0 adjustamt",abfilter.toArray(),null);

        // The adjustment side is filtered by calorg and the book-date range, not by period.
        QFilter adjustfilter = new QFilter("calorg", "=", dataArgs.getOrgId());
        adjustfilter.and("costaccount","=",dataArgs.getCostaccountId());
        adjustfilter.and("bookdate",">=",dataArgs.getStartDate());
        adjustfilter.and("bookdate","<=",dataArgs.getEndDate());
        // Only bills with biztype "A", srcsys "B" and createtype "W", "Y" or "Z" count as
        // adjustments.
        adjustfilter.and("biztype","=","A");
        adjustfilter.and("srcsys","=","B");
        // The in condition takes a set of the three creation types, so a bill with any of them is
        // included.
        adjustfilter.and("createtype","in",Sets.newHashSet(new String[]{"W","Y","Z"}));
        DataSet adjustDs = QueryServiceHelper.queryDataSet("adjuest","cal_stdcostdiffbill","entryentity.material.masterid material,0.0 allamt,entryentity.adjustamt adjustamt",adjustfilter.toArray(),null);
        // All four sources list material, allamt and adjustamt in the same order, so union can
        // stack them.
        DataSet resultDs = downDs.union(new DataSet[]{ finishDs,absoubDs,adjustDs});
        // Example: a material with allocation 70, finish 20 and unabsorbed 10 has allamt 100;
        // adjustments of 100 balance it, while 95 leaves it as a mismatch.
        DataSet ds = resultDs.groupBy(new String[]{"material"}).sum("allamt").sum("adjustamt").finish();
        // There is no null guard here, so a group whose sum is null is not turned into zero before
        // comparing.
        ds = ds.filter("allamt-adjustamt!=0");
        // Only the presence of a mismatch matters. The rows are closed unread, and the user is
        // sent to the reconciliation report for details.
        if (!ds.isEmpty()){
            ds.close();
            // The item title comes from DiffReportItemEnum rather than from the resource strings
            // the other checks use.
            String curItem = DiffReportItemEnum.getName(DiffReportItemEnum.CHECKCALCRESULT.getValue());
            String detail = ResManager.loadKDString("差异分摊对数报表，存在异常数据，请联查差异分摊对数报表。","DiffResultCheckTask_36","macc-sca-algox",new Object[0]);
            // Writes just the record entry; no sca_checkreportdetail document is created for this
            // check.
            getItemId(curItem, detail, dataArgs.getTaskRecordId(), start);
            return 1;
        }
        return 0;
    }
}
