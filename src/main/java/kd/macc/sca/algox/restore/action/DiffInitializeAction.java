/*
 * Fills and checks the diff-calculation input arguments from the cost account before the
 * calculation runs. The account's calc org, cost type and calc policy are loaded once into
 * costAcctObj, and each step then reads it or the args. The org must be settled first, because the
 * period query and the factory-to-cost-type map both use args.getOrgId(). Period, currency, check
 * way and the factory map are set for every task type. The default element, debug filter and batch
 * sizes are only set for the DiffCalc task type, and they go on the context as well as the args.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.restore.DiffCalcTaskType;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaDebugHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 差异分摊计算-参数初始化Action
 */
public class DiffInitializeAction extends AbstractDiffCalcAction {

    /** 分批执行SQL批次大小 */
    private static final int DEFAULT_BATCH_SIZE = 2000;

    /**
     * Lower bound applied to each of the three batch sizes read in initBatchSize.
     */
    private static final int BATCH_BATCH_MIN_SIZE = 5;
    private static final String DBPARAM_SCA_DIFF_BATCHSIZE = "scaDiffBatchSize";
    private static final String DBPARAM_SCA_DIFF_DIFFALLOCBATCHSIZE = "scaDiffAllocBSize";
    private static final String DBPARAM_SCA_DIFF_DIFFCHECKNOAUD = "scaDiffCheckNoAud";
    private static final String DBPARAM_SCA_DIFF_DIFFCHECK = "scaDiffDataCheck";

    /** 成本对象处理批次大小 */
    private static final int DEFAULT_CB_BATCH_SIZE = 10000;
    private static final String DBPARAM_SCA_DIFF_COSTOBJSIZE = "sca_diffcostobjsize";

    /**
     * Set at the start of doExecute; every init method reads and writes it, so none may run before
     * that assignment.
     */
    private DiffCalcDataArgs args;
    /**
     * May be null when the account is not found; checkAndInitOrg and checkAndInitCurrency then
     * treat its ids as 0L.
     */
    private DynamicObject costAcctObj;

    @Override
    protected void doExecute() {
        args = getContext().getInputArgs();

        // A null id and an id of 0 are both rejected before anything is loaded.
        if(args.getCostaccountId() == null
                || Long.compare(0L, args.getCostaccountId()) == 0)
            throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入成本账簿参数值。", "DiffInitializeAction_0", "macc-sca-algox"));

        //按账簿获取核算组织和当前期间
        List<String> selectFields = new ArrayList<>(4);
        selectFields.add("calorg");
        selectFields.add("costtype");
        selectFields.add("calpolicy");

        // Building a sub-entity type from the listed fields limits the loaded account to calorg,
        // costtype and calpolicy.
        MainEntityType subCostAcctType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount", selectFields);
        costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(args.getCostaccountId(), subCostAcctType);//账簿

        // Order matters: checkAndInitOrg may fill args.orgId, which the period query and
        // initEnableFactory then use.
        checkAndInitOrg();
        checkAndInitPeriod();
        checkAndInitCurrency();
        initCheckWay();
        initEnableFactory();

        if(getContext().getTaskType() == DiffCalcTaskType.DiffCalc) {
            initDefaultElementInfo();
            initEnableFactory();
            initDebugInfo();
            initBatchSize();
        }
    }

    /**
     * Reads the tuning parameters with defaults, raises any size below 5 to 5, and copies them to
     * the context. For example, scaDiffBatchSize set to 3 becomes 5, and left unset it stays 2000.
     * The boolean flags here are only ever switched on, never off.
     */
    private void initBatchSize() {
        int batchSize = CadBgParamUtils.getCadParamForInt(DBPARAM_SCA_DIFF_BATCHSIZE, DEFAULT_BATCH_SIZE);
        int diffAllocSize = CadBgParamUtils.getCadParamForInt(DBPARAM_SCA_DIFF_DIFFALLOCBATCHSIZE, DEFAULT_CB_BATCH_SIZE);
        int diffCalcResultSize = CadBgParamUtils.getCadParamForInt(DBPARAM_SCA_DIFF_COSTOBJSIZE, DEFAULT_CB_BATCH_SIZE);
        String checkNotAudit = CadBgParamUtils.getCadBgParamForString(DBPARAM_SCA_DIFF_DIFFCHECKNOAUD,"true");
        String diffCheck = CadBgParamUtils.getCadBgParamForString(DBPARAM_SCA_DIFF_DIFFCHECK,"false");
        int diffAllocMatSize= CadBgParamUtils.getCadParamForInt("diffAllocMatQuSize", 300);
        String diffcostadjbatch= CadBgParamUtils.getCadBgParamForString("diffCostadjBatch","false");
        getContext().setDiffAllocSaveCadjId("1".equals(CadBgParamUtils.getScmParamForString("diffAllocSaveCadjId", "0")));
        getContext().setDiffAllocDealUAlloc("1".equals(CadBgParamUtils.getScmParamForString("diffAllocDealUAlloc", "0")));
        getContext().setDiffAllocMatQuSize(diffAllocMatSize);
        // Inverted: diffCheckNotAudit becomes true only when scaDiffCheckNoAud is the exact string
        // "false". The default "true" leaves the flag unchanged.
        if("false".equals(checkNotAudit))
            getContext().setDiffCheckNotAudit(true);
        if("true".equals(diffcostadjbatch))
            getContext().setDiffCostadjBatch(true);
        if(batchSize < BATCH_BATCH_MIN_SIZE)
            batchSize = BATCH_BATCH_MIN_SIZE;
        getContext().setBatchExecuteSize(batchSize);

        if(diffAllocSize < BATCH_BATCH_MIN_SIZE)
            diffAllocSize = BATCH_BATCH_MIN_SIZE;
        getContext().setDiffallocBatchSize(diffAllocSize);

        // The result batch size is clamped here but only stored on the context after the diffCheck
        // flag is set.
        if(diffCalcResultSize < BATCH_BATCH_MIN_SIZE)
            diffCalcResultSize = BATCH_BATCH_MIN_SIZE;

        if("true".equals(diffCheck))
            getContext().setDiffCheck(true);


        getContext().setDiffCalcResultBatchSize(diffCalcResultSize);
    }

    /**
     * With multi-factory enabled, each manufacturing org under the accounting org maps to its cost
     * type. Without it, one entry keyed 0L holds the account-level cost type. Orgs with no cost
     * type are left out, and a new map replaces the old one on each call.
     */
    private void initEnableFactory() {
        //当前成本核算范围是否启用了工厂
        args.setEnableFactory(CostAccountHelper.isEnableMulFactory(args.getCostaccountId()));
        Map<Long, Long> manuorgToCosttypeMap = Maps.newHashMapWithExpectedSize(10);
        if(args.isEnableFactory()) {
            List<Long> manuOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", args.getOrgId(), true);//取OrgId的所有下级组织全集（包括子级下级）

            for (Long manuOrg : manuOrgs) {
                Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(args.getCostaccountId(), args.getOrgId(), manuOrg);
                if(!CadEmptyUtils.isEmpty(costtypeId)) {
                    manuorgToCosttypeMap.put(manuOrg, costtypeId);
                }
            }
        } else {
            Long costtypeId = CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(args.getCostaccountId(), args.getOrgId(), 0L);
            if(!CadEmptyUtils.isEmpty(costtypeId)) {
                manuorgToCosttypeMap.put(0L, costtypeId);
            }
        }
        args.setManuorgToCosttypeMap(manuorgToCosttypeMap);
    }

    /**
     * Takes the first sub-element of type 001 marked as default, then the element of its first
     * detail row. If no row is found at either step, the matching id in args is left unchanged.
     */
    private void initDefaultElementInfo(){
        QFilter eleFilter = new QFilter("type", "=", "001");
        eleFilter.and("defaultvalue", "=", Boolean.TRUE);//是否默认值: 是
        DynamicObject[] dyo = BusinessDataServiceHelper.load("cad_subelement", "id" , eleFilter.toArray());
        //默认子要素
        if(dyo.length > 0) {
            args.setDefSubElementId(dyo[0].getLong("id"));

            eleFilter = new QFilter("subelement.id", "=", args.getDefSubElementId());
            dyo = BusinessDataServiceHelper.load("cad_elementdetail", "element.id" , eleFilter.toArray());
            if(dyo.length > 0) {
                //要素
                args.setDefElementId(dyo[0].getLong("element.id"));
            }
        }
    }

    private void initDebugInfo(){
        if(getContext().getTaskType() == DiffCalcTaskType.DiffCalc) {
            String debugString = ScaDebugHelper.getDebugKeyword("sca_differencecalcwizards");
            if(StringUtils.isNotEmpty(debugString)){
                // A keyword such as "material=1001" sets column material and value 1001. Text
                // without "=" is ignored, and in "a=b=c" the part after the second "=" is dropped.
                String[] ss = debugString.split("=");
                if(ss.length > 1){
                    args.setDebugColName(ss[0]);
                    args.setDebugColValue(ss[1]);
                }
            }
        }
    }

    /**
     * There are four cases. If the account has no calc org, args must already carry a non-zero
     * org, which is kept. If args has no org, it takes the account's org. Equal orgs pass, and
     * different orgs throw.
     */
    private void checkAndInitOrg() {
        Long calOrgId = costAcctObj == null ? 0L : costAcctObj.getLong("calorg.id");
        if(CadEmptyUtils.isEmpty(calOrgId)) {
            if(args.getOrgId() == null
                    || Long.compare(0L, args.getOrgId()) == 0)
                throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。", "DiffInitializeAction_1", "macc-sca-algox"));
            else
                return;
        }

        if(CadEmptyUtils.isEmpty(args.getOrgId())) {
            args.setOrgId(calOrgId);
        }else {
            if(Long.compare(args.getOrgId(), calOrgId) == 0) {
                return;
            }else {
                throw new IllegalArgumentException(
                        String.format(
                                ResManager.loadKDString("执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。", "DiffInitializeAction_2", "macc-sca-algox"),
                                args.getOrgId(),
                                calOrgId));

            }
        }
    }

    /**
     * Uses the period marked current for this org and account in cal_sysctrlentity, or 0 if no row
     * exists.
     */
    private void checkAndInitPeriod() {
        QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", args.getCostaccountId());
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.currentperiod currentperiod", new QFilter[] { qfOrg, qfCostAccount } );

        long currentPeriod = 0L;
        if(sysCtrlEntity != null)
            currentPeriod = sysCtrlEntity.getLong("currentperiod");

        if(CadEmptyUtils.isEmpty(args.getPeriodId())) {
            // 入参期间为空，则用当前期间
            args.setPeriodId(currentPeriod);
        }else {
            // A passed period equal to the current one keeps any dates passed with it. A different
            // period is replaced by the current one, and its start date is cleared so the dates
            // are reloaded for that period.
            if(currentPeriod == args.getPeriodId()) {
                // 入参期间和核算组织当前期间一致
            }else {
                // 入参期间和核算组织不一致，按核算组织当前期间计算
                args.setPeriodId(currentPeriod);
                args.setStartDate(null);
            }
        }
        // A null start date reloads both the begin and end dates, so an end date passed with the
        // args is overwritten.
        if(args.getStartDate() == null) {
            //获取期间信息
            DynamicObject period = PeriodHelper.getPeriod(args.getPeriodId());
            //期间的开始日期
            args.setStartDate(period.getDate("begindate"));
            //期间的结束日期
            args.setEndDate(period.getDate("enddate"));
        }

        // 上期期间
        args.setPrePeriodId(PeriodHelper.getPrePeriodId(args.getPeriodId()));
    }

    private void checkAndInitCurrency() {
        // With no currency passed in, the currency comes from the account's calc policy. If the
        // account has no policy, the method returns early and the precisions stay unset.
        if (CadEmptyUtils.isEmpty(args.getCurrencyId())) {
            Long calpolicy = costAcctObj == null ? 0L : costAcctObj.getLong("calpolicy.id");
            if (calpolicy == null || Long.compare(0L, calpolicy) == 0) {
                return;
            }
            DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                    new QFilter[]{
                            new QFilter("id", "=", calpolicy) } );
            args.setCurrencyId(result.getLong("currency"));
        }
        if(args.getCurrencyId() != null){
            // Amount and price precision always come from the currency record, whether the
            // currency was passed in or derived above.
            DynamicObject dyo = CurrencyHelper.getCurrency(args.getCurrencyId());
            args.setAmtPrecision(dyo.getInt("amtprecision"));
            args.setPricePrecision(dyo.getInt("priceprecision"));
        }
    }

    private void initCheckWay() {
        // The check task gets check way 0, and every other task type gets 1.
        if(getContext().getTaskType() == DiffCalcTaskType.DiffCalcCheck) {
            args.setCheckWay(0);
        } else {
            args.setCheckWay(1);
        }

    }

}
