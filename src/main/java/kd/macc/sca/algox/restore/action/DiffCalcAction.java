/*
 * Computes standard-cost differences for one material level at a time in two phases, each run as
 * an AlgoX job. diffTransOutDeal gathers the differences held on cost objects, splits them over
 * finished-goods receipts and their cost records, subtracts amounts already on vouchers and sends
 * the results to the cost accounting service through CalServiceHelper. diffallocDeal allocates
 * material and purchase differences to consuming cost objects, saves allocation bills and
 * calculation result rows, and reports how many were saved. Both methods load inputs through
 * DiffCalcDataInputFactory, chain DataSetX steps with logDataSetX after most stages, register
 * outputs, commit with a two-hour limit and only then read results. Shared state such as the
 * result id map and the allocation standard map lives in getContext().
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.function.DiffAllocActAmtCalcSumFunction;
import kd.macc.sca.algox.restore.function.DiffAllocBillSaveFunction;
import kd.macc.sca.algox.restore.function.DiffAllocCostAdustIdCollectFunction;
import kd.macc.sca.algox.restore.function.DiffAllocInCostCalcSumFunction;
import kd.macc.sca.algox.restore.function.DiffAllocMainJoinAllocSumFunction;
import kd.macc.sca.algox.restore.function.DiffAllocMatBillStdCalcFunction;
import kd.macc.sca.algox.restore.function.DiffAllocPubMatAllocFunction;
import kd.macc.sca.algox.restore.function.DiffAllocResultSumDealFunction;
import kd.macc.sca.algox.restore.function.DiffAllocSubCalcResultSaveFunction;
import kd.macc.sca.algox.restore.function.DiffCommonDifftypeTranFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutCalcRadioFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutDealRightJoinFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutDealVouDataFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutDealVoucherAmtFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutReworkFilterFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutTransDiffTypeFunction;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * Relies on inherited members (getContext, logger, logDataSet, logDataSetX, getMaterialCodeMap)
 * for context, logging and material code lookup; the two overridden entry points are called once
 * per material level.
 */
public class DiffCalcAction extends DiffCalcBaseAction
{
    /**
     * Group key for the transfer-out sums: purchase allocations and cost object differences are
     * both summed on it so their rows can be unioned and merged, and the ratio step groups on the
     * same five fields.
     */
    private static final String[] DIFF_TRANSOUT_GROUP_FIELDS = {"createtype", "costobject", "product", "element", "subelement"};

    /**
     * Moves this level's cost object differences out onto the finished-goods receipts. Rework runs
     * use only the purchase allocation rows; normal runs add finish and unabsorbed differences.
     * The merged amounts are split over receipts, matched to cost records, reduced by voucher
     * amounts and finally sent by transOutCostDiffInfo. It returns early without creating a
     * session when a rework run has no purchase allocations.
     */
    @Override
    protected void diffTransOutDeal(DiffCalcDataArgs args, List<MaterialCodeDto> calMats, List<List<String>> preNestMatGroups, boolean isRework, DebugInfoMsgHandler msgHander, int level)
    {
        // One timer covers data preparation and the AlgoX run; it is reset after commit so the
        // last log line measures only the call that sends results.
        long start = System.currentTimeMillis();

        // Material ids of this level; every factory query below is restricted to them.
        Set<Long> calMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(calMats);
        // Stays null when the context has no extra material dimension; every later use of matDimDs
        // or matDimDsX is guarded by the same condition.
        DataSet matDimDs = null;
        if (getContext().isContainsMaterialOtherDim()) {
            matDimDs = DiffCalcHelper.getDimMatDsFromLvl(calMats);
        }

        // Finished-goods receipts of this level; it is logged, its source entry ids are read, and
        // it is wrapped as a session input, all from this one DataSet.
        DataSet factDs = DiffCalcDataInputFactory.getTransOutMatFactDs(args, calMatIds);
        logDataSet(factDs, ResManager.loadKDString("\u672c\u5c42\u7684\u5b8c\u5de5\u5165\u5e93\uff1a", "DiffCalcAction_11", "macc-sca-algox"), msgHander);
        // Source bill entry ids of the receipts, used to load exactly the cost records that the
        // join on sourcebillentry needs.
        Set<Long> sourceEntryIds = ScaCalcHelper.getLongIdSetFromDs(factDs, "sourcebillentry", true);
        // split type parameter: 0 or 1
        boolean isSplitType = CadBgParamUtils.getCadParamForInt("diffCalcSplitType", 0) == 1;

        // Purchase difference allocations; in a rework run this is the only source of difference
        // amounts.
        DataSet purAllocDs = DiffCalcDataInputFactory.getPurchDiffAllocElementInfo(args, calMatIds);
        logDataSet(purAllocDs, ResManager.loadKDString("\u5dee\u5f02\u5206\u914d\u5355\uff08\u5b8c\u5de5\uff09\uff1a", "DiffCalcAction_12", "macc-sca-algox"), msgHander);

        // Left null for rework runs; both inputs are read and wrapped into the session only when
        // isRework is false.
        OrmInput finishDiffDs = null;
        OrmInput unAbsoubDiffDs = null;
        if(!isRework) {
            finishDiffDs = DiffCalcDataInputFactory.getFinishDiffElementInfo(args, calMatIds, isSplitType);
            unAbsoubDiffDs = DiffCalcDataInputFactory.getUnAbsorbDiffElementInfo(args, calMatIds, isSplitType);
        }

        // A rework run has nothing to move without purchase allocations, so it stops here before
        // the cost record query and the session are set up.
        if (isRework && purAllocDs.isEmpty()) {
            return;
        }
        // Cost records keyed by the receipts' source entry ids; their columns are appended to the
        // difference rows in the left join further down.
        OrmInput costrecordDs = DiffCalcDataInputFactory.getCalCostRecordInfoByBizEntryId(args, sourceEntryIds);
        logger.info("\u5dee\u5f02\u5206\u644a-\u5dee\u5f02\u8f6c\u51fa-{}\u5c42-\u51c6\u5907\u6570\u636e\u8017\u65f6\uff1a{}", level, System.currentTimeMillis() - start);
        // Every DataSetX below belongs to this session; nothing runs until session.commit, so the
        // steps up to it only describe the job.
        JobSession session = AlgoX.createSession("DiffCalcAction-diffTransout");

        DataSetX costobjectDiffDsDsX = null;
        DataSetX factDsX = session.fromInput(new DataSetInput(factDs));
        DataSetX purAllocDsX = session.fromInput(new DataSetInput(purAllocDs));
        DataSetX costrecordDsx = session.fromInput(costrecordDs);
        DataSetX matDimDsX = null;
        if (getContext().isContainsMaterialOtherDim()) {
            matDimDsX = session.fromInput(new DataSetInput(matDimDs));
        }
        DataSetX finishDiffDsX = null;
        DataSetX unAbsoubDiffDsX = null;
        if(!isRework) {
            finishDiffDsX = session.fromInput(finishDiffDs);
            finishDiffDsX = logDataSetX(finishDiffDsX, ResManager.loadKDString("\u5b8c\u5de5\u7ed3\u7b97\u5dee\u5f02\u6570\u636e\uff1a", "DiffCalcAction_36", "macc-sca-algox"), msgHander);
            unAbsoubDiffDsX = session.fromInput(unAbsoubDiffDs);
            unAbsoubDiffDsX = logDataSetX(unAbsoubDiffDsX, ResManager.loadKDString("\u672a\u5438\u6536\u5dee\u5f02\u6570\u636e\uff1a", "DiffCalcAction_37", "macc-sca-algox"), msgHander);
        }

        // With extra material dimensions, purchase allocations are narrowed to the dimension rows
        // of this level by joining with matDimDsX on the configured level dimensions.
        if(getContext().isContainsMaterialOtherDim() && matDimDsX != null){
            matDimDsX = logDataSetX(matDimDsX, ResManager.loadKDString("\u7ef4\u5ea6\u6570\u636e\uff1a", "DiffCalcAction_45", "macc-sca-algox"), msgHander);
            purAllocDsX = DiffCalcHelper.joinDimMatDsXToFilterDs(purAllocDsX, matDimDsX, getContext().getDiffMatLvlDim());
            purAllocDsX = logDataSetX(purAllocDsX, ResManager.loadKDString("\u8fc7\u6ee4\u7ef4\u5ea6\u540e\u7684\u5dee\u5f02\u5206\u914d\u5355\u6570\u636e\uff1a", "DiffCalcAction_46", "macc-sca-algox"), msgHander);
        }

        // With nested groups from earlier levels, allocations are regrouped per createtype, cost
        // object and material and filtered by DiffTransOutReworkFilterFunction, which receives the
        // groups in dimension form, the level dimension and the rework flag.
        if (!CadEmptyUtils.isEmpty(preNestMatGroups)) {
            List<List<String>> preNestMatDimGroups = DiffCalcHelper.getLvlNestGroupDimList(preNestMatGroups, getMaterialCodeMap(), getContext().getDiffMatLvlDim());
            // Prints the dimension groups only when a debug column value is set on the arguments.
            if (StringUtils.isNotEmpty(args.getDebugColValue())) {
                msgHander.dealInfoMsg(String.format("preNestMatDimGroups\uff1a  %s%n", preNestMatDimGroups));
            }
            // filter allocations between nested material groups
            purAllocDsX = purAllocDsX.groupBy(new String[]{"createtype", "costobject", "material"}).reduceGroup(new DiffTransOutReworkFilterFunction(preNestMatDimGroups, getContext().getDiffMatLvlDim(), isRework, args.getDebugColValue(), msgHander));
            purAllocDsX = logDataSetX(purAllocDsX, String.format(ResManager.loadKDString("\u5d4c\u5957\u7ec4\u4e4b\u95f4\u8fc7\u6ee4\uff1a%s","DiffCalcAction_47","macc-sca-algox"),isRework), msgHander);
        }

        // Rework uses the filtered purchase allocations as they are. Otherwise finish and
        // unabsorbed differences are dimension-filtered, mapped by
        // DiffTransOutTransDiffTypeFunction, unioned, padded with the DIFF_FIELD_ARR columns,
        // mapped by DiffCommonDifftypeTranFunction and projected to the group fields plus
        // difference fields, so their shape matches the summed purchase allocations they are
        // unioned with.
        if(isRework){
            costobjectDiffDsDsX = purAllocDsX;
        }else{
            if(getContext().isContainsMaterialOtherDim() && matDimDsX != null){
                finishDiffDsX = DiffCalcHelper.joinDimMatDsXToFilterDs(finishDiffDsX, matDimDsX, getContext().getDiffMatLvlDim());
            }
            finishDiffDsX = finishDiffDsX.map(new DiffTransOutTransDiffTypeFunction());

            if(getContext().isContainsMaterialOtherDim() && matDimDsX != null){
                unAbsoubDiffDsX = DiffCalcHelper.joinDimMatDsXToFilterDs(unAbsoubDiffDsX, matDimDsX, getContext().getDiffMatLvlDim());
            }
            // The finish and unabsorbed rows are unioned only when the unabsorbed input exists.
            if(unAbsoubDiffDsX != null) {
                unAbsoubDiffDsX = unAbsoubDiffDsX.map(new DiffTransOutTransDiffTypeFunction());
                costobjectDiffDsDsX = DataSetXHelper.union(finishDiffDsX, unAbsoubDiffDsX);
            }
            costobjectDiffDsDsX = logDataSetX(costobjectDiffDsDsX, ResManager.loadKDString("\u672c\u9636\u5dee\u5f02\u6570\u636e\uff1a", "DiffCalcAction_13", "macc-sca-algox"), msgHander);

            // The difference columns are added as BigDecimal fields before the type mapping fills
            // them, so the select below finds every column of DIFF_FIELD_ARR.
            costobjectDiffDsDsX = DataSetXHelper.addBigDecimalFields(costobjectDiffDsDsX, DiffCalcHelper.DIFF_FIELD_ARR);
            costobjectDiffDsDsX = costobjectDiffDsDsX.map(new DiffCommonDifftypeTranFunction("", "amount"));
            costobjectDiffDsDsX = costobjectDiffDsDsX.select(DiffCalcHelper.stringArrUnion(DIFF_TRANSOUT_GROUP_FIELDS, DiffCalcHelper.DIFF_FIELD_ARR));

            // Purchase allocations are summed on the same five keys and unioned with the cost
            // object differences; both sides now share the group fields plus DIFF_FIELD_ARR.
            purAllocDsX = DataSetXHelper.groupBySum(purAllocDsX, DIFF_TRANSOUT_GROUP_FIELDS, DiffCalcHelper.DIFF_FIELD_ARR);
            costobjectDiffDsDsX = DataSetXHelper.union(purAllocDsX, costobjectDiffDsDsX);
        }
        costobjectDiffDsDsX = logDataSetX(costobjectDiffDsDsX, ResManager.loadKDString("\u5dee\u5f02\u6570\u636e\uff1a", "DiffCalcAction_14", "macc-sca-algox"), msgHander);
        // Collapses the union into one row per createtype, cost object, product, element and sub
        // element; e.g. a purchase row of 30 and a finish row of -10 on the same key become a
        // single row of 20.
        costobjectDiffDsDsX = DataSetXHelper.groupBySum(costobjectDiffDsDsX, DIFF_TRANSOUT_GROUP_FIELDS, DiffCalcHelper.DIFF_FIELD_ARR);
        costobjectDiffDsDsX = logDataSetX(costobjectDiffDsDsX, ResManager.loadKDString("\u6c47\u603b\u5dee\u5f02\u91d1\u989d\uff1a", "DiffCalcAction_15", "macc-sca-algox"), msgHander);

        // join the finished-goods receipts: sourcebill, sourcebillentry and qty
        DataSetX costobjectDiffAndFactDsx = costobjectDiffDsDsX
                .leftJoin(factDsX)
                .on("costobject", "costobject")
                .select(costobjectDiffDsDsX.getRowMeta().getFieldNames(), new String[]{"sourcebill", "sourcebillentry", "qty"});

        costobjectDiffAndFactDsx = logDataSetX(costobjectDiffAndFactDsx, ResManager.loadKDString("\u5173\u8054\u5b8c\u5de5\u5165\u5e93\u5355\uff1a", "DiffCalcAction_16", "macc-sca-algox"), msgHander);

        // Adds comp-prefixed difference columns; the ratio step comes next, and isCompAmtZero and
        // setDiffAmt later read only these comp columns.
        costobjectDiffAndFactDsx = DataSetXHelper.addBigDecimalFields(costobjectDiffAndFactDsx, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"));

        // All receipt rows of one difference key reach DiffTransOutCalcRadioFunction together,
        // which gets the arguments and computes the transfer-out share for each receipt row.
        costobjectDiffAndFactDsx = costobjectDiffAndFactDsx
                .groupBy(new String[]{"createtype", "costobject", "product", "element", "subelement"})
                .reduceGroup(new DiffTransOutCalcRadioFunction(args));
        costobjectDiffAndFactDsx = logDataSetX(costobjectDiffAndFactDsx, ResManager.loadKDString("\u8f6c\u51fa\u6bd4\u4f8b\u8ba1\u7b97\uff1a", "DiffCalcAction_17", "macc-sca-algox"), msgHander);

        // Left join from receipt entry to cost record on sourcebillentry = srcbillentryid; rows
        // without a receipt or without a matching record keep a null id, which the two filters
        // below use to split the rows.
        costobjectDiffAndFactDsx = costobjectDiffAndFactDsx
                .leftJoin(costrecordDsx)
                .on("sourcebillentry", "srcbillentryid")
                .select(costobjectDiffAndFactDsx.getRowMeta().getFieldNames(), costrecordDsx.getRowMeta().getFieldNames());
        costobjectDiffAndFactDsx = logDataSetX(costobjectDiffAndFactDsx,  ResManager.loadKDString("\u6210\u672c\u5bf9\u8c61\u5dee\u5f02-\u5173\u8054\u6838\u7b97\u6210\u672c\u8bb0\u5f55\uff1a","DiffCalcAction_38","macc-sca-algox"), msgHander);
        // rows with a matching cost record
        DataSetX costRecordCalcInDsx = costobjectDiffAndFactDsx.filter("id is not null");
        // rows without a matching cost record
        DataSetX notCostRecordCalcInDsx = costobjectDiffAndFactDsx.filter("id is null");

        // Voucher deduction runs only in normal runs and only when the factory returns cost
        // adjustment data for this level.
        if (!isRework) {
            DataSetX costadjustDsx = DiffCalcDataInputFactory.getCostAdjustTranoutData(args, calMatIds, session);
            if (costadjustDsx != null) {
                String[] vouDiffFields = getCostAdjustVouFields();
                // Voucher amounts use the excomp prefix so they stay apart from the comp amounts
                // they are later subtracted from.
                String[] vouAmtDiffFields = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "excomp");
                // Sums voucher amounts per createtype, entry, cost object, element and sub
                // element, so each voucher key joins at most one row.
                costadjustDsx = DataSetXHelper.groupBySum(costadjustDsx, new String[]{"createtype", "rentryid", "costobjectId", "relement", "rsubelement"}, vouAmtDiffFields);
                costadjustDsx = logDataSetX(costadjustDsx, ResManager.loadKDString("\u5dee\u5f02\u8f6c\u51fa-\u5df2\u751f\u6210\u51ed\u8bc1\u7684\u5dee\u5f02\uff1a", "DiffCalcAction_39", "macc-sca-algox"), msgHander);
                // Rows with a cost record are matched to vouchers by cost record entry; rows
                // without one are matched by cost object.
                costRecordCalcInDsx = costRecordCalcInDealVou(costRecordCalcInDsx, costadjustDsx, vouDiffFields, msgHander);
                notCostRecordCalcInDsx = notcostRecordCalcInDealVou(notCostRecordCalcInDsx, costadjustDsx, vouDiffFields, msgHander);
            }
        }

        // Both outputs are registered before commit so the job produces them; their ids are how
        // the results are read back afterwards.
        final DataSetOutput costRecordCalcInResultSet = new DataSetOutput(costRecordCalcInDsx.getRowMeta());
        final DataSetOutput notCostRecordCalcInResultSet = new DataSetOutput(notCostRecordCalcInDsx.getRowMeta());
        costRecordCalcInDsx.output(costRecordCalcInResultSet);
        notCostRecordCalcInDsx.output(notCostRecordCalcInResultSet);
        try {
            // Runs the whole job with a two-hour limit; any failure is logged and rethrown, so
            // nothing is sent to the accounting service.
            session.commit(2, TimeUnit.HOURS);
            logger.info("\u5dee\u5f02\u5206\u644a-\u5dee\u5f02\u8f6c\u51fa-{}\u5c42algx\u8ba1\u7b97\uff1a{}", level, System.currentTimeMillis() - start);
            start = System.currentTimeMillis();
        } catch (Exception e) {
            logger.error("\u5dee\u5f02\u8f6c\u51fa\u6bd4\u4f8b\u8ba1\u7b97\u51fa\u9519\uff1a", e);
            throw e;
        }

        // The results are read from the session only after a successful commit.
        final DataSet costRecordCalcInDs = session.readDataSet(costRecordCalcInResultSet.getId());
        final DataSet notCostRecordCalcInDs = session.readDataSet(notCostRecordCalcInResultSet.getId());

        // Sends both result sets; cost object ids of the rows without a cost record are also
        // recorded on args.
        transOutCostDiffInfo(args, costRecordCalcInDs, notCostRecordCalcInDs, msgHander);
        logger.info("\u5dee\u5f02\u5206\u644a-\u5dee\u5f02\u8f6c\u51fa-{}\u5c42\u8c03\u7528\u8f6c\u51fa\u8017\u65f6\uff1a{}", level, System.currentTimeMillis() - start);
    }

    /**
     * Deducts amounts already posted to vouchers from rows that have a cost record.
     */
    private DataSetX costRecordCalcInDealVou(DataSetX costRecordCalcInDsx, DataSetX costadjustDsx, String[] vouDiffFields, DebugInfoMsgHandler msgHander) {
        // Left join keeps every difference row and appends the voucher fields that match on entry,
        // sub element and createtype.
        DataSetX costRecordCalcInLeftDsx = costRecordCalcInDsx.leftJoin(costadjustDsx)
                .on("entryid", "rentryid")
                .on("subelement", "rsubelement")
                .on("createtype", "createtype")
                .select(costRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields);
        // Right join with the filter on costobject null keeps only voucher rows with no difference
        // row; matched voucher rows are already in the left join, so the filter prevents counting
        // them twice.
        DataSetX costRecordCalcInRightDsx = costRecordCalcInDsx.rightJoin(costadjustDsx)
                .on("entryid", "rentryid")
                .on("subelement", "rsubelement")
                .on("createtype", "createtype")
                .select(costRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields)
                .filter("costobject is null");
        // The union acts as a full outer join of difference rows and voucher rows.
        costRecordCalcInDsx = costRecordCalcInLeftDsx.union(costRecordCalcInRightDsx);
        // DiffTransOutDealRightJoinFunction is given rentryid and entryid, the key pair of this
        // join, before rows are grouped on entryid, rentryid and createtype.
        costRecordCalcInDsx = costRecordCalcInDsx.map(new DiffTransOutDealRightJoinFunction("rentryid", "entryid"));
        // DiffTransOutDealVouDataFunction reduces each entry and createtype group;
        // DiffTransOutDealVoucherAmtFunction then reduces the comp amounts by the voucher amounts.
        costRecordCalcInDsx = costRecordCalcInDsx.groupBy(new String[]{"entryid", "rentryid", "createtype"}).reduceGroup(new DiffTransOutDealVouDataFunction());
        costRecordCalcInDsx = logDataSetX(costRecordCalcInDsx, ResManager.loadKDString("\u5dee\u5f02\u8f6c\u51fa\u5173\u8054\u5df2\u751f\u6210\u51ed\u8bc1\u7684\u91d1\u989d\uff1a","DiffCalcAction_40","macc-sca-algox"), msgHander);
        costRecordCalcInDsx = costRecordCalcInDsx.map(new DiffTransOutDealVoucherAmtFunction());
        costRecordCalcInDsx = logDataSetX(costRecordCalcInDsx, ResManager.loadKDString("\u5dee\u5f02\u8f6c\u51fa\u5173\u8054\u6263\u51cf\u5df2\u751f\u6210\u51ed\u8bc1\u7684\u91d1\u989d\uff1a","DiffCalcAction_41","macc-sca-algox"), msgHander);

        return costRecordCalcInDsx;
    }

    /**
     * Same full-outer pattern as costRecordCalcInDealVou for rows without a cost record, but the
     * key is costobject = costobjectId because these rows have no cost record entry; the filter on
     * costobject null again keeps only unmatched voucher rows.
     */
    private DataSetX notcostRecordCalcInDealVou(DataSetX notCostRecordCalcInDsx, DataSetX costadjustDsx, String[] vouDiffFields, DebugInfoMsgHandler msgHander) {
        DataSetX notCostRecordCalcInLeftDsx = notCostRecordCalcInDsx.leftJoin(costadjustDsx)
                .on("costobject", "costobjectId")
                .on("subelement", "rsubelement")
                .on("createtype", "createtype")
                .select(notCostRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields);
        DataSetX notCostRecordCalcInRightDsx = notCostRecordCalcInDsx.rightJoin(costadjustDsx)
                .on("costobject", "costobjectId")
                .on("subelement", "rsubelement")
                .on("createtype", "createtype")
                .select(notCostRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields)
                .filter("costobject is null");
        notCostRecordCalcInDsx = notCostRecordCalcInLeftDsx.union(notCostRecordCalcInRightDsx);
        // Key pair given to the mapping is costobjectId and costobject, the join key of this path.
        notCostRecordCalcInDsx = notCostRecordCalcInDsx.map(new DiffTransOutDealRightJoinFunction("costobjectId", "costobject"));
        // Grouping is on costobject and costobjectId only, so one group holds every createtype and
        // sub element of a cost object, unlike the entry-level grouping of the cost record path.
        notCostRecordCalcInDsx = notCostRecordCalcInDsx.groupBy(new String[]{"costobject", "costobjectId"}).reduceGroup(new DiffTransOutDealVouDataFunction());
        notCostRecordCalcInDsx = logDataSetX(notCostRecordCalcInDsx, ResManager.loadKDString("\u5dee\u5f02\u8f6c\u51fa-\u672a\u5206\u644a\u5dee\u5f02\u5173\u8054\u5df2\u751f\u6210\u51ed\u8bc1\u7684\u91d1\u989d\uff1a","DiffCalcAction_42","macc-sca-algox"), msgHander);
        notCostRecordCalcInDsx = notCostRecordCalcInDsx.map(new DiffTransOutDealVoucherAmtFunction());
        notCostRecordCalcInDsx = logDataSetX(notCostRecordCalcInDsx, ResManager.loadKDString("\u5dee\u5f02\u8f6c\u51fa-\u672a\u5206\u644a\u5dee\u5f02\u6263\u51cf\u5df2\u751f\u6210\u51ed\u8bc1\u7684\u91d1\u989d\uff1a","DiffCalcAction_43","macc-sca-algox"), msgHander);

        return notCostRecordCalcInDsx;
    }


    private String[] getCostAdjustVouFields(){
        List<String> vouDiffFields = DiffCalcHelper.fieldsAddPreToList(DiffCalcHelper.DIFF_FIELD_ARR, "excomp");
        vouDiffFields.add("rentryid");
        vouDiffFields.add("costobjectId");
        vouDiffFields.add("relement");
        vouDiffFields.add("rsubelement");
        return vouDiffFields.toArray(new String[0]);
    }

    /**
     * Builds the parameter maps for rows with a cost record first. When they exceed 5000, they are
     * sent and the set cleared before the rows without a record are added; the rest goes in one
     * final call. With 7000 record rows and 300 others there are two calls (7000, then 300); with
     * 4000 and 300 there is one call of 4300. An empty set is never sent.
     */
    private void transOutCostDiffInfo(DiffCalcDataArgs args, DataSet costRecordCalcInDs, DataSet notCostRecordCalcInDs, DebugInfoMsgHandler msgHander) {
        Set<Map<String, Object>> stdCostDiffBillSet = getDiffTransOutParam(args, costRecordCalcInDs);
        // send large batches before adding the rows without cost records
        if (!stdCostDiffBillSet.isEmpty() && stdCostDiffBillSet.size() > 5000) {
            logger.info("\u5dee\u5f02\u5206\u644a-\u5dee\u5f02\u8f6c\u51fa\u53c2\u6570\u4e2a\u6570-1\uff1a{}", stdCostDiffBillSet.size());
            CalServiceHelper.transOutCostDiffInfoToCalSystem(args, stdCostDiffBillSet);
            stdCostDiffBillSet.clear();
        }

        if (!notCostRecordCalcInDs.isEmpty()) {
            // Cost object ids of the rows without a cost record go into args' unallocated set,
            // even for cost objects whose rows are later skipped for zero amounts.
            Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(notCostRecordCalcInDs, "costobject", true);
            stdCostDiffBillSet.addAll(getDiffTransOutParamByNotFact(args, notCostRecordCalcInDs, costobjectIds, msgHander));
            args.getUnAllocDiffCostobjectIds().addAll(costobjectIds);
        }

        if (!stdCostDiffBillSet.isEmpty()) {
            logger.info("\u5dee\u5f02\u5206\u644a-\u5dee\u5f02\u8f6c\u51fa\u53c2\u6570\u4e2a\u6570-2\uff1a{}", stdCostDiffBillSet.size());
            CalServiceHelper.transOutCostDiffInfoToCalSystem(args, stdCostDiffBillSet);
        }
    }

    /**
     * Enriches rows without a cost record with cost object columns and maps production orders to
     * bill data, then builds one parameter map per row through the overload below.
     */
    private Set<Map<String, Object>> getDiffTransOutParamByNotFact(DiffCalcDataArgs args, DataSet calcInDataSet, Set<Long> costobjectIds, DebugInfoMsgHandler msgHander) {
        String[] compDiffAmtArr = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp");
        DataSet costobjectDs = DiffCalcDataInputFactory.getCostobjectDs(costobjectIds);
        // A copy is taken before the join so the probill ids can still be read from the cost
        // object rows after costobjectDs has been joined.
        DataSet calcInCopyDataSet = costobjectDs.copy();
        // Left join on costobject = id keeps every difference row; cost objects that were not
        // found leave the appended columns null.
        calcInDataSet = calcInDataSet
                .leftJoin(costobjectDs)
                .on("costobject", "id")
                .select(DiffCalcHelper.stringArrUnion(new String[]{"costobject", "product", "element", "subelement", "createtype"}, compDiffAmtArr),
                        new String[]{"manuorg", "costcenter", "probill", "material", "mversion", "auxpty", "baseunit", "configuredcode", "tracknumber", "project", "lot",
                                "billno", "srcbillnumber", "srcbillrow"})
                .finish();
        logDataSet(calcInDataSet, ResManager.loadKDString("\u672a\u5206\u644a\u7684\u5dee\u5f02\uff1a", "DiffCalcAction_18", "macc-sca-algox"), msgHander);
        // Only non-empty production order ids are gathered, so getMftOrder is not called when no
        // cost object has one.
        Set<Long> probills = Sets.newHashSetWithExpectedSize(10);
        for (final Row row : calcInCopyDataSet) {
            final Long probillId = row.getLong("probill");
            if (!CadEmptyUtils.isEmpty(probillId)) {
                probills.add(probillId);
            }
        }

        // The value array order is billtype, inwardept, warehouse, location; the builder reads
        // indexes 0 to 3 in that order, with inwardept going to storageorgunit.
        Map<Long, Object[]> probillToBillInfoMap = Maps.newHashMapWithExpectedSize(10);
        if (!probills.isEmpty()) {
            DataSet probillDs = DiffCalcDataInputFactory.getMftOrder(probills);
            for (final Row row : probillDs) {
                Long entryId = row.getLong("entryid");
                Long warehouse = row.getLong("warehouse");
                Long billtype = row.getLong("billtype");
                Long inwardept = row.getLong("inwardept");
                Long location = row.getLong("location");
                Object[] params = new Object[]{billtype, inwardept, warehouse, location};
                probillToBillInfoMap.put(entryId, params);
            }
        }
        return getDiffTransOutParamByNotFact(args, calcInDataSet, probillToBillInfoMap);
    }

    /**
     * One parameter map per row that has a material and at least one non-zero comp amount. Missing
     * order data gives 0L for billtype, storageorgunit, warehouse and location. The source fields
     * point at the cost object itself (srcbillid, srcbizentityobject cad_costobject,
     * srcbillentryid 0). The result is a set of HashMaps, which compare by content, so two rows
     * that produce identical maps count once.
     */
    private Set<Map<String, Object>> getDiffTransOutParamByNotFact(DiffCalcDataArgs args, DataSet calcInDataSet, Map<Long, Object[]> probillToBillInfoMap) {
        Set<Map<String, Object>> stdCostDiffBillSet = Sets.newHashSetWithExpectedSize(16);
        for (final Row row : calcInDataSet) {
            Long costobject = row.getLong("costobject");
            Long probill = row.getLong("probill");
            // Rows without a material cannot become a cost entry, so they are logged with the cost
            // object id and skipped.
            if(CadEmptyUtils.isEmpty(row.getLong("material"))) {
                logger.error("costobject is null,costobject:{}", costobject);
                continue;
            }

            // Rows whose comp amounts are all zero or null carry nothing to move and are skipped.
            if (isCompAmtZero(row)) {
                continue;
            }
            // billtype, storage org, warehouse, location of the production order
            Object[] params = probillToBillInfoMap.get(probill);
            Map<String, Object> stdCostDiffBill = new HashMap<>(16);
            // isupdatecost false is set only on this path; the cost record path leaves the key
            // out.
            stdCostDiffBill.put("isupdatecost", false);
            stdCostDiffBill.put("calorg", args.getOrgId());
            stdCostDiffBill.put("costaccount", args.getCostaccountId());
            stdCostDiffBill.put("period", args.getPeriodId());
            stdCostDiffBill.put("billtype", params == null ? 0L : params[0]);
            stdCostDiffBill.put("biztype", "A");
            stdCostDiffBill.put("cstype", "bd_supplier");
            stdCostDiffBill.put("createtype", row.getString("createtype"));
            // Business and booking dates are both the start of the day of the period end date.
            stdCostDiffBill.put("bizdate", DateUtils.getDayStartTime(args.getEndDate()));
            stdCostDiffBill.put("bookdate", DateUtils.getDayStartTime(args.getEndDate()));
            stdCostDiffBill.put("currency", args.getCurrencyId());
            stdCostDiffBill.put("material", row.getLong("material"));
            stdCostDiffBill.put("storageorgunit", params == null ? 0L : params[1]);
            stdCostDiffBill.put("mversion", row.getLong("mversion"));
            stdCostDiffBill.put("assist", row.getLong("auxpty"));
            stdCostDiffBill.put("baseunit", row.getLong("baseunit"));
            stdCostDiffBill.put("warehouse", params == null ? 0L : params[2]);
            stdCostDiffBill.put("location", params == null ? 0L : params[3]);
            stdCostDiffBill.put("lot", row.getString("lot"));
            stdCostDiffBill.put("invtype", 688884005529250816L);
            stdCostDiffBill.put("invstatus", 691928582720825344L);
            stdCostDiffBill.put("ownertype", "bos_org");
            stdCostDiffBill.put("owner", args.getOrgId());
            stdCostDiffBill.put("project", row.getLong("project"));
            stdCostDiffBill.put("invbizentityobject", "cal_costrecord_subentity");
            stdCostDiffBill.put("configuredcode", row.getLong("configuredcode"));
            stdCostDiffBill.put("tracknumber", row.getLong("tracknumber"));
            stdCostDiffBill.put("costelement", row.getLong("element"));
            stdCostDiffBill.put("costsubelement", row.getLong("subelement"));
            stdCostDiffBill.put("noupdatecalfields", " ");
            // Puts the non-zero comp amounts under their difference field names and their total as
            // adjustamt.
            setDiffAmt(stdCostDiffBill, row);
            stdCostDiffBill.put("billsrctype", "D");
            stdCostDiffBill.put("srcbillid", costobject);
            stdCostDiffBill.put("srcbillnum", row.getString("srcbillnumber"));
            stdCostDiffBill.put("srcentryseq", row.getString("srcbillrow"));
            stdCostDiffBill.put("srcbillentryid", 0L);
            stdCostDiffBill.put("srcbizentityobject", "cad_costobject");
            stdCostDiffBill.put("ecostcenter", row.getLong("costcenter"));
            stdCostDiffBill.put("srcsys", "B");
            stdCostDiffBillSet.add(stdCostDiffBill);
        }
        return stdCostDiffBillSet;
    }

    /**
     * One parameter map per row that has a cost record: inventory, owner, bill and entry fields
     * are copied from the joined cost record columns, cost element and sub element come from the
     * difference row, and the comp amounts are added by setDiffAmt.
     */
    @SuppressWarnings("deprecation")
    private Set<Map<String, Object>> getDiffTransOutParam(DiffCalcDataArgs args, DataSet calcInDataSet) {
        Set<Map<String, Object>> stdCostDiffBillSet = Sets.newHashSetWithExpectedSize(16);

        // The entity metadata is looked up once, before the loop, rather than per row.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        IDataEntityProperty property = entityType.findProperty("ynzy_costcenter");
        final int costcenterIndex = calcInDataSet.getRowMeta().getFieldIndex("ynzy_costcenter",false);
        for (final Row row : calcInDataSet) {
            // An empty srcbillentryid means the left join found no cost record, so the row is
            // logged with its receipt entry and skipped.
            if (CadEmptyUtils.isEmpty(row.getLong("srcbillentryid"))) {
                logger.error("costrecordInfos is null,billentryid:{}", row.getLong("sourcebillentry"));
                continue;
            }

            if (isCompAmtZero(row)) {
                continue;
            }
            Map<String, Object> stdCostDiffBill = new HashMap<>(16);
            stdCostDiffBill.put("calorg", args.getOrgId());
            stdCostDiffBill.put("costaccount", args.getCostaccountId());
            stdCostDiffBill.put("period", args.getPeriodId());
            stdCostDiffBill.put("billtype", row.getLong("billtype"));
            stdCostDiffBill.put("biztype", "A");
            stdCostDiffBill.put("cstype", "bd_supplier");
            stdCostDiffBill.put("createtype", row.getString("createtype"));
            stdCostDiffBill.put("bizdate", DateUtils.getDayStartTime(args.getEndDate()));
            stdCostDiffBill.put("bookdate", DateUtils.getDayStartTime(args.getEndDate()));
            stdCostDiffBill.put("currency", args.getCurrencyId());
            stdCostDiffBill.put("material", row.getLong("material"));
            stdCostDiffBill.put("storageorgunit", row.getLong("storageorgunit"));
            stdCostDiffBill.put("mversion", row.getLong("mversion"));
            stdCostDiffBill.put("assist", row.getLong("auxpty"));
            stdCostDiffBill.put("lot", row.getString("lot"));
            stdCostDiffBill.put("baseunit", row.getLong("baseunit"));
            stdCostDiffBill.put("warehouse", row.getLong("warehouse"));
            stdCostDiffBill.put("location", row.getLong("location"));
            stdCostDiffBill.put("invtype", row.getLong("invtype"));
            stdCostDiffBill.put("invstatus", row.getLong("invstatus"));
            stdCostDiffBill.put("ownertype", row.get("ownertype"));
            stdCostDiffBill.put("owner", row.getLong("owner"));
            stdCostDiffBill.put("project", row.getLong("project"));
            stdCostDiffBill.put("adminorg", row.getLong("adminorg"));
            stdCostDiffBill.put("invbillnum", row.getString("billno"));
            stdCostDiffBill.put("inventryseq", row.getString("seq"));
            stdCostDiffBill.put("invbillid", row.getLong("id"));
            stdCostDiffBill.put("invbillentryid", row.getLong("entryid"));
            stdCostDiffBill.put("invbizentityobject", "cal_costrecord_subentity");
            stdCostDiffBill.put("configuredcode", row.getLong("configuredcode"));
            stdCostDiffBill.put("tracknumber", row.getLong("tracknumber"));
            stdCostDiffBill.put("costelement", row.getLong("element"));
            stdCostDiffBill.put("costsubelement", row.getLong("subelement"));
            stdCostDiffBill.put("noupdatecalfields", row.getString("noupdatecalfields"));
            setDiffAmt(stdCostDiffBill, row);
            stdCostDiffBill.put("billsrctype", "D");
            stdCostDiffBill.put("invbiztype", row.getLong("biztype"));
            stdCostDiffBill.put("ecostcenter", row.getLong("ecostcenter"));
            stdCostDiffBill.put("srcsys", "B");
            // ynzy_costcenter is copied only when the entity metadata has that property and the
            // result rows carry the column; the key used is the property's own name.
            if(property != null && costcenterIndex >= 0) {
                stdCostDiffBill.put(property.getName(), row.getLong("ynzy_costcenter"));
            }
            // Each finished map is logged only when a debug column value is set.
            if (StringUtils.isNotEmpty(getContext().getInputArgs().getDebugColValue())) {
                logger.info("stdCostDiffBill:info{}", stdCostDiffBill);
            }
            stdCostDiffBillSet.add(stdCostDiffBill);
        }
        return stdCostDiffBillSet;
    }

    /**
     * Walks every comp-prefixed difference field, treating null as zero. A field is written only
     * if it is non-zero and getDiffTypeField maps it to a target name, and only those amounts are
     * added to adjustamt. E.g. comp amounts 10, -4 and 0 give two entries and adjustamt 6;
     * adjustamt is always written, even when it is zero.
     */
    private void setDiffAmt(Map<String, Object> stdCostDiffBill, Row row){
        BigDecimal adjustamt = BigDecimal.ZERO;
        String[] fields = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp");
        for(String field : fields){
            BigDecimal amount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(field));
            String diffField = DiffCalcHelper.getDiffTypeField(field, "comp");
            if(diffField != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                stdCostDiffBill.put(diffField, amount);
                adjustamt = adjustamt.add(amount);
            }
        }
        stdCostDiffBill.put("adjustamt", adjustamt);
    }

    /**
     * @param row data row
     * @return true if every comp difference amount is zero
     */
    private boolean isCompAmtZero(Row row) {
        // Stops at the first non-zero amount; nulls count as zero, so a row whose comp fields are
        // all null also counts as zero and is skipped by both parameter builders.
        String[] fields = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp");
        for(String field : fields){
            BigDecimal amount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(field));
            if(amount.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allocates this level's differences to cost objects for one batch. It loads material
     * allocations, purchase allocations, cost adjustments, previous results and the lookup data;
     * builds one AlgoX job that merges them, runs the in-process and main/joint allocation, saves
     * allocation bills and saves result rows in batches; commits; then counts the saved rows. With
     * isParallel true the result bills are not generated here.
     */
    @Override
    public void diffallocDeal(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats, DebugInfoMsgHandler msgHander, int batchNo, boolean isParallel) {

        // Doubles as the session name and the log prefix; level 3, batch 2 gives
        // DiffCalc-dalloc_3_2.
        String taskNo = String.format("DiffCalc-dalloc_%s_%s", level, batchNo);
        final long start = System.currentTimeMillis();

        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(curCalMats);
        DataSet dimMatDs = null;
        DataSet matDimCopyDs = null;
        if (getContext().isContainsMaterialOtherDim()) {
            dimMatDs = DiffCalcHelper.getDimMatDsFromLvl(curCalMats);
            // The copy is kept for the AlgoX side, since dimMatDs itself is used in the three
            // dimension filters below.
            matDimCopyDs = dimMatDs.copy();
        }

        DataSet fallPriceData = DiffCalcDataInputFactory.getFallPrice(args, curCalMatIds);
        // Cost records for the level's materials as an array of inputs, built with the context's
        // material batch size.
        Input[] costRecordDs = DiffCalcDataInputFactory.getCalCostRecordInfoByMaterialId(args, curCalMatIds, getContext().getDiffAllocMatQuSize());


        DataSet curMatAllocDs = DiffCalcDataInputFactory.getCurMatAllocData(args, curCalMatIds);
        // Material allocations, end purchase allocations and voucher purchase allocations are each
        // narrowed to the level's dimension rows by the same join.
        if(getContext().isContainsMaterialOtherDim() && dimMatDs!= null) {
            curMatAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curMatAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }
        OrmInput curMatCollectDs = DiffCalcDataInputFactory.getCurMatUseCollectData(args, curCalMatIds);
        logDataSet(curMatAllocDs, ResManager.loadKDString("\u6750\u6599\u5206\u914d\u5355:", "DiffCalcAction_20", "macc-sca-algox"), msgHander);

        DataSet curPurAllocDs = DiffCalcDataInputFactory.getEndPurchDiffAllocDs(args, curCalMatIds);
        if(getContext().isContainsMaterialOtherDim() && dimMatDs!= null) {
            curPurAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curPurAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }
        DataSet curVouPurAllocDs = DiffCalcDataInputFactory.getCurPurchDiffAllocDs(args, curCalMatIds);
        if(getContext().isContainsMaterialOtherDim() && dimMatDs!= null) {
            curVouPurAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curVouPurAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }
        logDataSet(curPurAllocDs, ResManager.loadKDString("\u5dee\u5f02\u5206\u914d\u5355\uff08\u5728\u4ea7\uff09:", "DiffCalcAction_21", "macc-sca-algox"), msgHander);

        // Every cost object touched by any of the three allocation sources; it scopes the
        // main/joint lookup, result generation, equivalents and previous results.
        Set<Long> costobjectIds = getCostobjectIds(curMatAllocDs, curPurAllocDs, curVouPurAllocDs);
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap = ScaCalcHelper.getMainJoinSideCalcResultInfo(args.getOrgId(), args.getCostaccountId(), args.getPeriodId(), args.getPrePeriodId(), costobjectIds, args.getStartDate(), args.getEndDate());
        printObjectInfo(args, mainJoinSideCostObjectInfoMap, msgHander);

        if(!isParallel) {
            long gstart = System.currentTimeMillis();
            int size = DiffCalcHelper.generateCostobjectDiffCalcResult(args, getContext().getCostobjectDiffCalcResultIdMap(), costobjectIds, mainJoinSideCostObjectInfoMap);
            logger.info("\u5dee\u5f02\u5206\u644a-\u7b2c{}\u5c42\u7269\u6599\u751f\u6210\u8ba1\u7b97\u7ed3\u679c\u5355\u6570\u4e3a{}\uff0c\u8017\u65f6\u4e3a{}", taskNo, size, System.currentTimeMillis() - gstart);
        }
        // Loaded once and cached in the context, so later levels and batches reuse the same
        // standards.
        if (getContext().getDiffProAllocStdMap() == null) {
            getContext().setDiffProAllocStdMap(ProAllocStdHelper.getDiffProAllocStdMap(args.getOrgId(), args.getCostaccountId()));
        }
        Map<String, BigDecimal> equivalentMap = ScaCalcHelper.getEquivalentMap(args.getOrgId(), args.getCostaccountId(), null, new ArrayList<>(costobjectIds), true);

        // Previous results of these cost objects and materials; they provide both the opening
        // quantities and amounts and the carried-forward difference rows.
        OrmInput preDiffCalcResultDs = DiffCalcDataInputFactory.getPreDiffCalcResult(args, costobjectIds, curCalMatIds);

        DataSet materialSubElementDs = DiffCalcDataInputFactory.getCostTypeMaterialSubElementMap(args, curCalMatIds);
        logDataSet(materialSubElementDs, ResManager.loadKDString("\u7269\u6599\u5bf9\u5e94\u7684\u5b50\u8981\u7d20\uff1a", "DiffCalcAction_22", "macc-sca-algox"), msgHander);
        OrmInput elementDs = DiffCalcDataInputFactory.getElementDs();

        OrmInput materialBUnitDs = DiffCalcDataInputFactory.getMaterialDs(curCalMatIds);

        logger.info("\u5dee\u5f02\u5206\u644a-\u7b2c{}\u5c42\u51c6\u5907\u6570\u636e\u8017\u65f6\uff1a{}", taskNo, System.currentTimeMillis() - start);
        final long start1 = System.currentTimeMillis();

        // Every DataSetX below belongs to this session; none of it runs until session.commit.
        JobSession session = AlgoX.createSession(taskNo);
        DataSetX curMatAllocDsX = session.fromInput(new DataSetInput(curMatAllocDs));
        DataSetX costAjustDsX = DiffCalcDataInputFactory.getCostAdjustCollData(args, curCalMatIds, session, getContext().getDiffAllocMatQuSize(), getContext().isDiffCostadjBatch());
        DataSetX curPurAllocDsX = session.fromInput(new DataSetInput(curPurAllocDs));
        DataSetX materialBUnitDsX = session.fromInput(materialBUnitDs);
        DataSetX preDiffCalcResultDsX = session.fromInput(preDiffCalcResultDs);
        DataSetX curVouPurAllocDsX = session.fromInput(new DataSetInput(curVouPurAllocDs));
        DataSetX materialSubElementDsX = session.fromInput(new DataSetInput(materialSubElementDs));
        DataSetX elementDsX = session.fromInput(elementDs);
        DataSetX curMatCollectDsX = session.fromInput(curMatCollectDs);

        DataSetX costRecordDsX = session.fromInput(costRecordDs);

        DataSetX matDimDsX = null;
        if (matDimCopyDs != null) {
            matDimDsX = session.fromInput(new DataSetInput(matDimCopyDs));
        }

        // Narrows allocation rows to the identity, quantity and standard cost columns that the
        // later joins and sums need.
        DataSetX curMatAllocNotHadDetailDsX = curMatAllocDsX.select(new String[]{"matallocid", "matallocentryid", "matcollectid", "relacostobject",
                "material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "totalqty", "costcenter",
                "costobject", "manuorg", "qty", "standardcost", "standardamt"});

        // Current quantity and standard amount per material and cost object key: qty is summed
        // into currqty and standardamt into curramt.
        DataSetX matAllocQtyStdDsx = curMatAllocNotHadDetailDsX
                .groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "costobject", "manuorg", "costcenter"})
                .sum("qty", "currqty")
                .sum("standardamt", "curramt");

        if(matDimDsX != null) {
            preDiffCalcResultDsX = DiffCalcHelper.joinDimMatDsXToFilterDs(preDiffCalcResultDsX, matDimDsX, getContext().getDiffMatLvlDim());
        }
        // Opening quantity and amount come from previous rows where costobject equals
        // relacostobject; they are taken before dealPreDiffCalcResultDs, which removes startqty
        // and startamt.
        DataSetX preresultMainStdDsx = preDiffCalcResultDsX
                .filter("costobject=relacostobject")
                .select(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "costobject", "costcenter", "manuorg", "startqty", "startamt"});

        preDiffCalcResultDsX = dealPreDiffCalcResultDs(preDiffCalcResultDsX, materialSubElementDsX, elementDsX);

        // Zero startqty and startamt are added so the current sums line up with the opening rows;
        // grouping then merges them, e.g. current 5 units worth 50 and opening 2 units worth 20
        // become one row with both pairs.
        matAllocQtyStdDsx = DataSetXHelper.addBigDecimalFields(matAllocQtyStdDsx, new String[]{"startqty", "startamt"});
        matAllocQtyStdDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocQtyStdDsx, preresultMainStdDsx);
        matAllocQtyStdDsx = matAllocQtyStdDsx.groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "costobject", "costcenter", "manuorg"}).sum("startqty").sum("startamt").sum("currqty").sum("curramt");

        // Inner join to the use collection entries: allocation rows without a collect entry drop
        // out, and the rest gain the sourcebillentryid used to find their cost adjustments.
        curMatAllocNotHadDetailDsX = curMatAllocNotHadDetailDsX.join(curMatCollectDsX).on("matcollectid", "matusecolectentryid").select(curMatAllocNotHadDetailDsX.getRowMeta().getFieldNames(), new String[]{"sourcebillentryid"});

        costAjustDsX = logDataSetX(costAjustDsX, ResManager.loadKDString("\u5dee\u5f02\u5f52\u96c6\u5355-\u6570\u636e", "DiffCalcAction_19", "macc-sca-algox"), msgHander);

        // Inner join with the cost records on recordid and rentryid adds bizbillid and
        // bizbillentryid; adjustments without a matching record drop out here.
        costAjustDsX = costAjustDsX.join(costRecordDsX).on("recordid", "recordid").on("rentryid", "rentryid").select(costAjustDsX.getRowMeta().getFieldNames(), new String[]{"bizbillid", "bizbillentryid"});

        // Fall price differences are added to the adjustment rows only when there is any fall
        // price data.
        if (fallPriceData != null && !fallPriceData.isEmpty()) {
            DataSetX fallPriceDataX = session.fromInput(new DataSetInput(fallPriceData));
            costAjustDsX = DataSetXHelper.unionIfRowDiff(costAjustDsX, fallPriceDataX);
            costAjustDsX = logDataSetX(costAjustDsX, ResManager.loadKDString("\u5dee\u5f02\u5f52\u96c6\u5355-\u6dfb\u52a0\u8dcc\u4ef7\u5dee\u5f02\u6570\u636e","DiffCalcAction_48","macc-sca-algox"), msgHander);
        }
        // Links each adjustment to the allocation row that consumed the same business entry and
        // appends its ids, element, sub element and curr-prefixed difference amounts.
        DataSetX curMatAllocDiffDsX = curMatAllocNotHadDetailDsX
                .join(costAjustDsX).on("sourcebillentryid", "bizbillentryid")
                .select(curMatAllocNotHadDetailDsX.getRowMeta().getFieldNames(), DiffCalcHelper.stringArrUnion(new String[]{"costadjustid", "adjuestbillno", "costadjustentryid", "costadjustdetailId", "costelement", "costsubelement"}, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr")));

        // Shared-consumption redistribution runs only when the context enables it.
        if(getContext().isDiffAllocDealUAlloc()){
            curMatAllocDiffDsX = matUnionAllocDeal(args, curMatAllocDiffDsX, msgHander);
        }

        DataSetX matDiffCostadjstDsx = null;
        // Adjustment ids are collected here, before matDiffUnionDsx, because its groupBySum drops
        // the costadjustid columns; the collected ids are attached when allocation bills are
        // saved.
        if(getContext().isDiffAllocSaveCadjId()) {
            matDiffCostadjstDsx = curMatAllocDiffDsX
                    .groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "costobject"})
                    .reduceGroup(new DiffAllocCostAdustIdCollectFunction(msgHander));
        }

        curMatAllocDiffDsX = matDiffUnionDsx(curMatAllocDiffDsX, matAllocQtyStdDsx, curPurAllocDsX, materialSubElementDsX, materialBUnitDsX, msgHander);

        curMatAllocDiffDsX = matDiffMainJoinAllocDsx(args, curMatAllocDiffDsX, mainJoinSideCostObjectInfoMap, equivalentMap, msgHander);

        // The bill-saving branch forks from this point, before element and result columns are
        // added, and runs during commit.
        DataSetX saveMatAllocDiffDsx = savePurAllocBill(args, curMatAllocDiffDsX, curVouPurAllocDsX, matDiffCostadjstDsx, elementDsX, mainJoinSideCostObjectInfoMap, msgHander);

        // Adds the element of each sub element for the result rows.
        curMatAllocDiffDsX = curMatAllocDiffDsX
                .leftJoin(elementDsX)
                .on("subelement", "subelement")
                .select(curMatAllocDiffDsX.getRowMeta().getFieldNames(), new String[]{"element"});


        curMatAllocDiffDsX = generateDownDiffDsx(args, curMatAllocDiffDsX, preDiffCalcResultDsX, materialBUnitDsX, msgHander, costobjectIds.size());


        curMatAllocDiffDsX = curMatAllocDiffDsX.groupBy(new String[]{"batchgroupId"}).reduceGroup(new DiffAllocSubCalcResultSaveFunction(getContext().getCostobjectDiffCalcResultIdMap(), args.getPeriodId(), args.getOrgId(), getContext().getBatchExecuteSize()));

        DataSetOutput result = new DataSetOutput(curMatAllocDiffDsX.getRowMeta());
        curMatAllocDiffDsX.output(result);
        // IgnoreOutput makes the bill-saving branch run at commit without its rows being read
        // back.
        saveMatAllocDiffDsx.output(new IgnoreOutput());
        try {
            // Runs the whole allocation job with a two-hour limit; failures are logged and
            // rethrown, so nothing is counted.
            session.commit(2, TimeUnit.HOURS);
            logger.info("\u5dee\u5f02\u5206\u644a-\u7b2c{}\u5c42\u51c6\u5907\u6570\u636e\u8017\u65f6\uff1a{}", taskNo, System.currentTimeMillis() - start1);
        } catch (Exception e) {
            logger.error("\u5dee\u5f02\u5206\u914d\u8ba1\u7b97\u51fa\u9519\uff1a", e);
            throw e;
        }

        DataSet resultDs = session.readDataSet(result.getId());
        int batch = 0;
        int saveSize = 0;
        // Each result row stands for one saved batch, so rows are counted as batches and their
        // size values summed as saved rows.
        for (Row row : resultDs) {
            batch ++;
            saveSize += row.getInteger("size");
        }

        logger.info("\u5dee\u5f02\u5206\u644a-\u7b2c{}\u5c42\u4fdd\u5b58\u6279\u6b21\u6570\u4e3a\uff1a{},\u4fdd\u5b58\u7684\u6570\u636e\uff1a{},\u6210\u672c\u5bf9\u8c61\u6570\uff1a{}", taskNo, batch, saveSize, costobjectIds.size());
    }

    /**
     * Fills the cost element and sub element of the previous results, falling back to the defaults.
     */
    private DataSetX dealPreDiffCalcResultDs(DataSetX preDiffCalcResultDsX, DataSetX materialSubElementDsX, DataSetX elementDsX) {
        // Drops id and the opening quantity and amount, which were already taken for the opening
        // sums, so carried-forward rows do not add them a second time.
        preDiffCalcResultDsX = preDiffCalcResultDsX.removeFields(new String[]{"id", "startqty", "startamt"});
        // Looks up the sub element of each row's material, then the element of that sub element;
        // both joins are left joins, so rows keep going when no match exists.
        preDiffCalcResultDsX = preDiffCalcResultDsX
                .leftJoin(materialSubElementDsX)
                .on("material", "material")
                .select(preDiffCalcResultDsX.getRowMeta().getFieldNames(), new String[]{"subelement"});

        preDiffCalcResultDsX = preDiffCalcResultDsX
                .leftJoin(elementDsX)
                .on("subelement", "subelement")
                .select(preDiffCalcResultDsX.getRowMeta().getFieldNames(), new String[]{"element"});

        // The defaults are read into locals so the serializable map function carries plain values.
        final Long defSubElementId = getContext().getInputArgs().getDefSubElementId();
        final Long defElementId = getContext().getInputArgs().getDefElementId();

        // Keeps the row shape unchanged. When both looked-up ids are non-empty they replace
        // costelement and costsubelement; otherwise the defaults are written only if both are set,
        // and else the row keeps its loaded values.
        preDiffCalcResultDsX = preDiffCalcResultDsX.map(new MapFunction() {

            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                Long subelement = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
                Long element = row.getLong(sourceRowMeta.getFieldIndex("element"));
                if (!CadEmptyUtils.isEmpty(subelement) && !CadEmptyUtils.isEmpty(element)) {
                    row.set(sourceRowMeta.getFieldIndex("costelement"), element);
                    row.set(sourceRowMeta.getFieldIndex("costsubelement"), subelement);
                } else {
                    if (!CadEmptyUtils.isEmpty(defSubElementId) && !CadEmptyUtils.isEmpty(defElementId)) {
                        row.set(sourceRowMeta.getFieldIndex("costelement"), defElementId);
                        row.set(sourceRowMeta.getFieldIndex("costsubelement"), defSubElementId);
                    }
                }
                return row;
            }
        });
        return preDiffCalcResultDsX;
    }

    /**
     * Turns merged allocation rows into result rows: type is fixed to 5, total columns are added,
     * each key is reduced, carried-forward previous rows are unioned in, everything is summed on
     * the full key including element and sub element, standard cost columns are added, actual
     * amounts and batch groups are computed, and the base unit is attached.
     */
    private DataSetX generateDownDiffDsx(DiffCalcDataArgs args, DataSetX matAllocDiffDsx, DataSetX preDiffCalcResultDsX, DataSetX materialBUnitDsX, DebugInfoMsgHandler msgHander, int costobjectSize) {
        matAllocDiffDsx = matAllocDiffDsx.addFields(new Field[]{new Field("type", DataType.StringType)}, new Object[]{"5"});
        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx, DiffCalcHelper.stringArrUnion(new String[]{"totalqty", "totalamt"}, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "total")));

        matAllocDiffDsx = matAllocDiffDsx
                .groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol",
                        "keycolid", "costobject", "relacostobject"})
                .reduceGroup(new DiffAllocResultSumDealFunction());
        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("\u6c47\u603b\u5dee\u5f02(\u5173\u8054\u6807\u51c6\u6210\u672c\u548c\u57fa\u672c\u5355\u4f4d\uff0c\u548c\u4e0a\u671f\u7684\u7d2f\u8ba1\u7ed3\u8f6c)1\uff1a", "DiffCalcAction_31", "macc-sca-algox"), msgHander);

        // Previous results are unioned in after the first reduce, so only the groupBySum below
        // merges them with this period's rows.
        matAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDiffDsx, preDiffCalcResultDsX);
        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("\u6c47\u603b\u5dee\u5f02(\u5173\u8054\u6807\u51c6\u6210\u672c\u548c\u57fa\u672c\u5355\u4f4d\uff0c\u548c\u4e0a\u671f\u7684\u7d2f\u8ba1\u7ed3\u8f6c)2\uff1a", "DiffCalcAction_32", "macc-sca-algox"), msgHander);

        String[] allGroupFields = new String[]{"type", "material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol",
                "keycolid", "costobject", "relacostobject", "costelement", "costsubelement"};

        matAllocDiffDsx = DataSetXHelper.groupBySum(matAllocDiffDsx,
                allGroupFields,
                DiffCalcHelper.stringArrUnion(new String[]{"startqty", "startamt", "currqty", "curramt", "compqty", "compamt", "endqty", "endamt", "totalqty", "totalamt"},
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "total")));

        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx,
                new String[]{"startstdcost", "startactcostupamt", "currstdcost", "curractcostupamt", "compstdcost", "compactcostupamt", "endstdcost", "endactcostupamt", "totalstdcost", "totalactcostupamt"});

        // batchgroupId starts at 0 as a placeholder field for DiffAllocActAmtCalcSumFunction,
        // which receives batchSize.
        matAllocDiffDsx = matAllocDiffDsx.addFields(new Field[] {new Field("batchgroupId", DataType.IntegerType)}, new Object[] {0});
        // One fiftieth of the cost object count, with a floor of 16: 2000 cost objects give 40,
        // 500 give 10, which is raised to 16.
        int batchSize = costobjectSize / 50;
        if (batchSize < 16) {
            batchSize = 16;
        }
        matAllocDiffDsx = matAllocDiffDsx
                .groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol",
                        "keycolid", "costobject", "relacostobject"})
                .reduceGroup(new DiffAllocActAmtCalcSumFunction(args, batchSize));

        matAllocDiffDsx = matAllocDiffDsx.leftJoin(materialBUnitDsX).on("material", "id").select(matAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"baseunit"});
        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("\u6c47\u603b\u5dee\u5f02(\u5173\u8054\u6807\u51c6\u6210\u672c\u548c\u57fa\u672c\u5355\u4f4d\uff0c\u548c\u4e0a\u671f\u7684\u7d2f\u8ba1\u7ed3\u8f6c)3\uff1a", "DiffCalcAction_44", "macc-sca-algox"), msgHander);

        return matAllocDiffDsx;
    }

    /**
     * Builds and saves difference allocation bills. Rows with a sub element, projected to keys
     * plus comp and end amounts, are unioned with voucher purchase allocations and summed per key;
     * adjustment ids are attached when collected, and element and sub element numbers are joined
     * in. Saving is grouped by material, mversion and auxpty; the returned DataSetX matters only
     * because its output is registered.
     */
    private DataSetX savePurAllocBill(DiffCalcDataArgs args, DataSetX matAllocDiffDsx, DataSetX curVouPurAllocDsX, DataSetX matDiffCostadjstDsx, DataSetX elementDsX,
                                      Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap, DebugInfoMsgHandler msgHander)
    {
        DataSetX purAllocDiffDsx = matAllocDiffDsx
                .filter("costsubelement>0")
                .select(DiffCalcHelper.stringArrUnion(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol",
                                "keycolid", "costobject", "relacostobject", "costelement", "costsubelement"},
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end")));

        purAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(purAllocDiffDsx, curVouPurAllocDsX);
        purAllocDiffDsx = DataSetXHelper.groupBySum(purAllocDiffDsx,
                new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol",
                        "keycolid", "costobject", "relacostobject", "costelement", "costsubelement"},
                DiffCalcHelper.stringArrUnion(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end")));

        // The adjustment ids exist only when the context enables collecting them; otherwise no
        // costadjustids column is added.
        if(matDiffCostadjstDsx != null){
            purAllocDiffDsx = purAllocDiffDsx
                    .leftJoin(matDiffCostadjstDsx)
                    .on("material", "material")
                    .on("mversion", "mversion")
                    .on("auxpty", "auxpty")
                    .on("configuredcode", "configuredcode")
                    .on("tracknumber", "tracknumber")
                    .on("project", "project")
                    .on("lot", "lot")
                    .on("keycol", "keycol")
                    .on("costobject", "costobject")
                    .select(purAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"costadjustids"});
        }
        purAllocDiffDsx = logDataSetX(purAllocDiffDsx, ResManager.loadKDString("\u5dee\u5f02\u5206\u914d\u5355\u4fdd\u5b58\u524d\u6570\u636e\uff1a","DiffCalcAction_30","macc-sca-algox"), msgHander);
        purAllocDiffDsx = purAllocDiffDsx
                .leftJoin(elementDsX)
                .on("costsubelement", "subelement")
                .select(purAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"subelementnum", "elementnum"});
        return  purAllocDiffDsx
                .groupBy(new String[]{"material", "mversion", "auxpty"})
                .reduceGroup(new DiffAllocBillSaveFunction(args, mainJoinSideCostObjectInfoMap));
    }

    /**
     * Adds zero comp and end quantity, amount and difference columns, then runs the in-process
     * calculation per material and cost object with the main/joint info, the allocation standards
     * and the equivalents. relacostobject and relaproducttype are added with 0 and a single space,
     * because the groupBySum in matDiffUnionDsx dropped relacostobject, and then the main/joint
     * allocation reduces each group again.
     */
    private DataSetX matDiffMainJoinAllocDsx(DiffCalcDataArgs args, DataSetX matAllocDiffDsx,  Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap, Map<String, BigDecimal> equivalentMap, DebugInfoMsgHandler msgHander) {

        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx,
                DiffCalcHelper.stringArrUnion(new String[]{"compqty", "compamt", "endqty", "endamt"},
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end")));

        matAllocDiffDsx =  matAllocDiffDsx
                .groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol",
                        "keycolid", "costobject"})
                .reduceGroup(new DiffAllocInCostCalcSumFunction(args, mainJoinSideCostObjectInfoMap, getContext().getDiffProAllocStdMap(), equivalentMap, msgHander));
        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("\u5728\u4ea7\u54c1\u8ba1\u7b97\u540e\uff1a","DiffCalcAction_28","macc-sca-algox"),msgHander);
        matAllocDiffDsx = matAllocDiffDsx.addFields(new Field[]{new Field("relacostobject", DataType.LongType), new Field("relaproducttype", DataType.StringType)},
                new Object[]{0L, " "});
        matAllocDiffDsx = matAllocDiffDsx
                .groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol",
                        "keycolid", "costobject"})
                .reduceGroup(new DiffAllocMainJoinAllocSumFunction(args, mainJoinSideCostObjectInfoMap));
        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("\u4e3b\u8054\u5206\u644a\u540e\uff1a","DiffCalcAction_29","macc-sca-algox"),msgHander);

        return matAllocDiffDsx;
    }

    /**
     * Merges adjustment differences, purchase allocations and quantity/standard rows into one row
     * per material, cost object and element key. Curr differences are summed first, which drops
     * the allocation-level columns; zero start columns are added so purchase rows line up. Rows
     * without a positive sub element are then dropped, before the quantity rows are added, because
     * those rows carry no sub element and must survive. Finally the material's sub element, base
     * unit and precision are joined in.
     */
    private DataSetX matDiffUnionDsx(DataSetX matAllocDiffDsx, DataSetX matAllocQtyStdDsx, DataSetX curPurAllocDsX, DataSetX materialSubElementDsX, DataSetX materialBUnitDsX, DebugInfoMsgHandler msgHander) {
        matAllocDiffDsx = DataSetXHelper.groupBySum(matAllocDiffDsx,
                new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "costcenter", "costobject", "manuorg", "costelement", "costsubelement"},
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr"));
        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx,  DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"));
        matAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDiffDsx, curPurAllocDsX);

        matAllocDiffDsx = matAllocDiffDsx.filter("costsubelement>0");

        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx, new String[]{"startqty", "startamt", "currqty", "curramt"});
        matAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDiffDsx, matAllocQtyStdDsx);
        matAllocDiffDsx = matAllocDiffDsx
                .leftJoin(materialSubElementDsX)
                .on("material", "material")
                .select(matAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"subelement"});
        // Grouped on the full key plus the material's sub element; the start and current amounts,
        // quantities and difference fields are passed as the fields to combine, and both remaining
        // options are null.
        matAllocDiffDsx = DataSetXHelper.groupByAndDataDeal(matAllocDiffDsx,
                new String[]{"material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "costcenter", "costobject", "manuorg", "subelement", "costelement", "costsubelement"},
                DiffCalcHelper.stringArrUnion(new String[]{"startamt", "curramt", "startqty", "currqty"}, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"), DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr")),
                null, null);
        matAllocDiffDsx = matAllocDiffDsx.leftJoin(materialBUnitDsX).on("material", "id").select(matAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"baseunit", "precision"});
        matAllocDiffDsx = logDataSetX(matAllocDiffDsx, ResManager.loadKDString("\u6309\u7269\u6599+\u6210\u672c\u5bf9\u8c61+\u5dee\u5f02\u7c7b\u578b\u5408\u5e76\uff1a","DiffCalcAction_27","macc-sca-algox"),msgHander);
        return matAllocDiffDsx;
    }

    private DataSetX matAllocRelaStd(DiffCalcDataArgs args, DataSetX curMatAllocDsX, DataSetX matcostStdDsX) {
        DataSetX actDataSet = curMatAllocDsX.filter("subentryid != 0 and subentryid is not null");
        DataSetX stdDataSet = curMatAllocDsX.filter("subentryid == 0 or subentryid is null");
        DataSetX resultDataSetDsx = stdDataSet
                .leftJoin(matcostStdDsX)
                .on("matcostid", "matcostid")
                .select(new String[]{"matallocid", "matallocentryid", "manuorg", "material", "mversion", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid",
                                "matcostid", "subentryid", "costcenter", "relacostobject", "costobject", "qty", "standardcost", "standardamt"},
                        new String[]{"costelement",  "costsubelement", "substandardcost"});
        resultDataSetDsx = DataSetXHelper.addBigDecimalFields(resultDataSetDsx, new String[]{"substandardamt"});
        resultDataSetDsx = resultDataSetDsx
                .groupBy(new String[]{"matallocid", "matallocentryid", "costobject"})
                .reduceGroup(new DiffAllocMatBillStdCalcFunction(args));
        DataSetX curMatAllocStdDsX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(resultDataSetDsx, actDataSet);
        curMatAllocStdDsX = curMatAllocStdDsX.filter("costelement>0");

        return curMatAllocStdDsX;
    }

    /**
     * Rows already tied to a cost object pass through unchanged; shared rows are grouped per
     * allocation bill, adjustment detail and sub element, redistributed by
     * DiffAllocPubMatAllocFunction, and unioned back.
     */
    private DataSetX matUnionAllocDeal(DiffCalcDataArgs args, DataSetX curMatAllocDiffDsX, DebugInfoMsgHandler msgHander) {
        // rows directly tied to a cost object
        DataSetX directMatAllocDiffDsx = curMatAllocDiffDsX.filter("relacostobject>0");
        // shared consumption rows, allocated separately
        DataSetX publicMatAllocDiffDsx = curMatAllocDiffDsX.filter("relacostobject=0");
        publicMatAllocDiffDsx = publicMatAllocDiffDsx
                .groupBy(new String[]{"matallocid", "costadjustdetailId", "costsubelement"})
                .reduceGroup(new DiffAllocPubMatAllocFunction(args));
        publicMatAllocDiffDsx = logDataSetX(publicMatAllocDiffDsx, ResManager.loadKDString("\u6750\u6599\u8017\u7528\u5206\u914d\u5355\u5171\u8017\u5206\u914d\uff1a","DiffCalcAction_26","macc-sca-algox"), msgHander);
        return directMatAllocDiffDsx.union(publicMatAllocDiffDsx);
    }


    /**
     * Each source is copied before grouping so the DataSets passed in are still used afterwards as
     * session inputs; grouping by costobject first leaves one row per cost object before the ids
     * are read.
     */
    private Set<Long> getCostobjectIds(DataSet curMatAllocDs, DataSet curPurAllocDs, DataSet curVouPurAllocDs) {
        DataSet curMatAllocCopyDs = curMatAllocDs.copy().groupBy(new String[]{"costobject"}).finish();
        Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(curMatAllocCopyDs, "costobject", false);
        DataSet curPurAllocCopyDs = curPurAllocDs.copy().groupBy(new String[]{"costobject"}).finish();
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(curPurAllocCopyDs, "costobject", false));
        DataSet curVouPurAllocCopyDs = curVouPurAllocDs.copy().groupBy(new String[]{"costobject"}).finish();
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(curVouPurAllocCopyDs, "costobject", false));
        return costobjectIds;
    }

    /**
     * Prints the main/joint info of a single cost object only when the debug column is costobject
     * and its value parses as a Long; a parse failure is caught and logged at debug level, so
     * debugging never stops the calculation.
     */
    private void printObjectInfo(DiffCalcDataArgs args, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap, DebugInfoMsgHandler msgHander) {
        if (StringUtils.isNotEmpty(args.getDebugColValue()) && "costobject".equals(args.getDebugColName())) {
            try {
                Long costobjectId = Long.valueOf(args.getDebugColValue());
                Map<Long, CalcResultObjectInfo> detailsMap = mainJoinSideCostObjectInfoMap.get(costobjectId);
                if (detailsMap != null && msgHander != null) {
                    msgHander.dealInfoMsg("\r\nCalcResultObjectInfo-" + detailsMap);
                }
            } catch (Exception ex) {
                if (logger.isDebugEnabled()) {
                    logger.debug("\u5dee\u5f02\u5206\u644a\u8ba1\u7b97-long\u7c7b\u578b\u8f6c\u6362\u95ee\u9898\uff0c\u4e0d\u9700\u8981\u5173\u6ce8 ->{}", ex.getMessage());
                }
            }
        }
    }

}
