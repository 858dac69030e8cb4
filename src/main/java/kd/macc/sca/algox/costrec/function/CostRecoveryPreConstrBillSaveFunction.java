/*
 * Turns one group of cost-recovery rows into up to three saved bills: a cost recovery bill
 * ("sca_costrecovry"), a hidden half-product structure bill ("sca_halfprdhide") and a front
 * half-product structure bill ("sca_halfprdstructure"). reduce copies the group into a list and
 * takes header values from its first row. A first pass totals the level-1 summary rows and groups
 * the detail rows by key. A second pass builds the entries, the per-unit values and per-parent
 * sums, after which leaf flags are set and each bill is saved if it has entries. getActAmount,
 * getActQty and getMatUnitPrecision supply per-row values, and matToBaseUnitMap caches unit data
 * for the life of the instance.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.EntityHelper;

/**
 * Group reducer that writes its results through SaveServiceHelper and never calls the collector.
 */
public class CostRecoveryPreConstrBillSaveFunction extends GroupReduceFunction {

  private static final long serialVersionUID = -1956456673757226285L;

  private RowMeta srcMeta;

  private CostRecoveryParams crParams;

  /**
   * Keyed by calculation org id; each set holds keys built by
   * CostRecCalcHelper.getKeyIdStr(material, calckeycol). A product whose key is in its org's set
   * does not get its front structure bill saved.
   */
  private Map<Long, Set<String>> userModifyMaterialIdSetMap;

  /**
   * Cache of (base unit id, precision) per sub-material id, filled by getMatUnitPrecision. A
   * material that cannot be loaded is also cached, as (0L, precision), so each id is resolved at
   * most once per instance.
   */
  private Map<Long, Tuple2<Long, Integer>> matToBaseUnitMap =
      Maps.newHashMapWithExpectedSize(10);

  /**
   * Maps a calculation org id to a cost account id. reduce uses the account to find the currency
   * and, from that, the amount scale. An org with no entry gives a null account id.
   */
  private Map<Long, Long> keyCalOrgIdValCostAccountIdMap;

  public CostRecoveryPreConstrBillSaveFunction(
      RowMeta srcMeta,
      CostRecoveryParams crParams,
      Map<Long, Set<String>> userModifyMaterialIdSetMap,
      Map<Long, Long> keyCalOrgIdValCostAccountIdMap) {
    this.srcMeta = srcMeta;
    this.crParams = crParams;
    this.userModifyMaterialIdSetMap = userModifyMaterialIdSetMap;
    this.keyCalOrgIdValCostAccountIdMap = keyCalOrgIdValCostAccountIdMap;
  }

  public RowMeta getSrcMeta() {
    return srcMeta;
  }

  public void setSrcMeta(RowMeta srcMeta) {
    this.srcMeta = srcMeta;
  }

  /**
   * Same meta as the source rows, although reduce emits no rows.
   */
  @Override
  public RowMeta getResultRowMeta() {
    return srcMeta;
  }

  /**
   * Stamps bill status "C", one shared current time into the create, audit and modify times, and
   * the request user into creator, modifier and auditor. Long.parseLong throws if the context user
   * id is not numeric.
   */
  public void setCommonFields(DynamicObject dyo) {
    Date date = TimeServiceHelper.now();
    Long userId = Long.parseLong(RequestContext.get().getUserId());

    dyo.set("billstatus", "C");
    dyo.set("createtime", date);
    dyo.set("auditdate", date);
    dyo.set("modifytime", date);

    dyo.set("creator_id", userId);
    dyo.set("modifier_id", userId);
    dyo.set("auditor_id", userId);
  }

  @Override
  public void reduce(Iterable<RowX> iterable, Collector collector) {
    // The group's rows become a dataset with srcMeta and the listed fields. The later comment
    // notes the result is sorted top to bottom and left to right. The code depends on this order:
    // header values come from the first row, and parents must come before their descendants for
    // the path exclusion below to work.
    DataSet dataset =
        DataSetXHelper.getDsFromAlgoxRows(
            iterable,
            new String[]{
                "subEntryType",
                "materialId",
                "level",
                "treepath",
                "keytreepath",
                "subMaterialId",
                "elementId",
                "subElementId",
            },
            srcMeta);

    List<RowX> rowxs = new ArrayList<>(64);

    while (dataset.hasNext()) {
      Row row = dataset.next();

      // Each row is copied into a RowX as wide as srcMeta, so the data stays usable after the
      // dataset is closed and can be updated in place, as actAmount is later.
      RowX rowx = new RowX(srcMeta.getFieldCount());

      for (int i = 0; i < srcMeta.getFieldCount(); i++) {
        rowx.set(i, row.get(i));
      }

      rowxs.add(rowx);
    }
    dataset.close();

    Iterator<RowX> it = rowxs.iterator();
    // 已排序，从上到下，从左到右
    Set<String> preHalfNotContainsPath = Sets.newHashSetWithExpectedSize(10);

    // The three bills are filled side by side and receive the same account, org, currency,
    // material and storage-org values.
    DynamicObject preHalfbill = BusinessDataServiceHelper.newDynamicObject("sca_halfprdhide");
    DynamicObject preHalfbillFront = BusinessDataServiceHelper.newDynamicObject("sca_halfprdstructure");
    DynamicObject costRecoveryBill = BusinessDataServiceHelper.newDynamicObject("sca_costrecovry");
    // The front bill gets its number from EntityHelper; the other two get generated string ids.
    preHalfbillFront.set("billno",EntityHelper.getBillNumber("sca_halfprdstructure"));

    // 设置单据公共字段
    this.setCommonFields(preHalfbill);
    this.setCommonFields(costRecoveryBill);
    this.setCommonFields(preHalfbillFront);

    costRecoveryBill.set("billno", ID.genStringId());
    preHalfbill.set("billno", ID.genStringId());
    costRecoveryBill.set("calcreport", crParams.getCalcReportId());

    // These totals come only from level-1 summary rows (subEntryType 0). They become the cost
    // recovery header amounts and the values of the product entry.
    BigDecimal totalAmount = BigDecimal.ZERO;
    BigDecimal totalFinAmount = BigDecimal.ZERO;
    BigDecimal totalPreAmount = BigDecimal.ZERO;
    BigDecimal totalTransInAmount = BigDecimal.ZERO;
    BigDecimal totalPursInAmount = BigDecimal.ZERO;

    // 用于半成品前段结构，合计为父节点
    BigDecimal unitTotalAmount = BigDecimal.ZERO;

    // Header values are read only from the first row of the group; if the group is empty, these
    // zero defaults remain.
    Long materialId = 0L;
    Long materialVerId = 0L;
    Long materialAuxPropId = 0L;
    Long calckeycolId = 0L;

    Long calOrgId = 0L;
    Long invOrgId = 0L;

    BigDecimal preProQty = BigDecimal.ZERO;
    BigDecimal proQty = BigDecimal.ZERO;
    BigDecimal proTransInQty = BigDecimal.ZERO;
    BigDecimal proPursInQty = BigDecimal.ZERO;

    // 每行数据都要，子集的这一行能多行
    List<RowX> allRowX = Lists.newArrayList();
    // key diffPath+@+diffSubElem+@+is_abs,包含委外/产成品入库
    Map<String, List<RowX>> subEntryMap = Maps.newHashMapWithExpectedSize(64);

    int index = 0;
    while (it.hasNext()) {
      RowX row = it.next();
      // The first row in sorted order supplies the product identity, the orgs and the four product
      // quantities.
      if (index == 0) {
        // 头部
        materialId = row.getLong(srcMeta.getFieldIndex("materialId"));
        materialVerId = row.getLong(srcMeta.getFieldIndex("materialVerId"));
        materialAuxPropId = row.getLong(srcMeta.getFieldIndex("materialAuxPropId"));
        calckeycolId = row.getLong(srcMeta.getFieldIndex("calckeycolId"));

        calOrgId = row.getLong(srcMeta.getFieldIndex("calOrgId"));
        invOrgId = row.getLong(srcMeta.getFieldIndex("invOrgId"));

        preProQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preProQty")));
        proQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proQty")));
        proTransInQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proTransInQty")));
        proPursInQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("proPursInQty")));
      }
      int subEntryType = row.getInteger(srcMeta.getFieldIndex("subEntryType"));
      // Type 0 is a summary row and is the only type kept in allRowX. Amounts here are scaled with
      // crParams.getAmtScale(), while the second pass uses the scale of the cost account currency.
      if (subEntryType == 0) {
        // 费用汇总行，最后一层还要设置单据头部的总金额
        BigDecimal preAmount =
            BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preAmount")))
                .setScale(crParams.getAmtScale(), BigDecimal.ROUND_HALF_UP);
        BigDecimal finAmount =
            BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmount")))
                .setScale(crParams.getAmtScale(), BigDecimal.ROUND_HALF_UP);
        BigDecimal transInAmt =
            BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("transInAmt")))
                .setScale(crParams.getAmtScale(), BigDecimal.ROUND_HALF_UP);
        BigDecimal pursInAmt =
            BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pursInAmt")))
                .setScale(crParams.getAmtScale(), BigDecimal.ROUND_HALF_UP);
        // The value is stored in the row's actAmount field. The second pass recomputes it with
        // getActAmount and does not read this field.
        BigDecimal actAmount = getActAmount(row);
        row.set(srcMeta.getFieldIndex("actAmount"), actAmount);

        int level = row.getInteger(srcMeta.getFieldIndex("level"));
        // Only level-1 rows feed the header totals. Rows at deeper levels are still added to
        // allRowX and get entries.
        if (level == 1) {
          totalAmount = totalAmount.add(actAmount);
          totalFinAmount = totalFinAmount.add(finAmount);
          totalPreAmount = totalPreAmount.add(preAmount);
          totalTransInAmount = totalTransInAmount.add(transInAmt);
          totalPursInAmount = totalPursInAmount.add(pursInAmt);
        }

        allRowX.add(row);
      } else if (subEntryType == 11 || subEntryType == 22) {
        // 单据头部也可能重复
        String key =
            row.getLong(srcMeta.getFieldIndex("materialId"))
                + "@"
                + row.getLong(srcMeta.getFieldIndex("materialVerId"))
                + "@"
                + row.getLong(srcMeta.getFieldIndex("materialAuxPropId"))
                + "@"
                + row.getLong(srcMeta.getFieldIndex("calckeycolId"));

        // Type 11 and 22 rows are keyed by product material, version, aux property and calckeycol,
        // for example "1001@0@0@5". The product entry rebuilds the same key to attach them as
        // sub-entries.
        List<RowX> list = subEntryMap.computeIfAbsent(key, p -> Lists.newArrayList());
        list.add(row);
      } else {
        // 产品自身结构的子明细有可能会重复
        if (subEntryType == 1 || subEntryType == 2) {
          // Type 1 and 2 rows are keyed by keytreePath@subElementId@isUnAbsorbd, the key the
          // second pass rebuilds for each summary row. Rows of any other non-summary type are
          // dropped.
          String keytreePath = row.getString(srcMeta.getFieldIndex("keytreePath"));
          String subElementId = row.getString((srcMeta.getFieldIndex("subElementId")));
          String isUnAbsorbd = row.getString(srcMeta.getFieldIndex("isUnAbsorbd"));

          String key = keytreePath + "@" + subElementId + "@" + isUnAbsorbd;
          List<RowX> list = subEntryMap.computeIfAbsent(key, p -> Lists.newArrayList());
          list.add(row);
        }
      }

      index++;
    }

    Long costAccountId = keyCalOrgIdValCostAccountIdMap.get(calOrgId);
    Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(costAccountId);
    // This scale, taken from the account currency, is used for every entry amount and header
    // amount below.
    int amtScale = CurrencyHelper.getAmtSacleByCurrencyId(currencyId);

    preHalfbill.set("costaccount_id", costAccountId);
    preHalfbillFront.set("costaccount_id", costAccountId);
    costRecoveryBill.set("costaccount_id", costAccountId);

    preHalfbill.set("org_id", calOrgId);
    preHalfbillFront.set("org_id", calOrgId);
    costRecoveryBill.set("org_id", calOrgId);

    // A manufacturing org id of 0 means none was given. In that case a fallback from the inventory
    // org is tried after the loop.
    if (crParams.getManuOrgId() != 0L) {
      preHalfbill.set("prdorg_id", crParams.getManuOrgId());
      preHalfbillFront.set("prdorg_id", crParams.getManuOrgId());
      costRecoveryBill.set("manuorg_id", crParams.getManuOrgId());
    }
    preHalfbill.set("currency_id", currencyId);
    preHalfbillFront.set("currency_id", currencyId);
    costRecoveryBill.set("currency_id", currencyId);

    // Both structure bills use the next period; the cost recovery bill uses the current period.
    preHalfbill.set("period_id", crParams.getNextPeriodId());
    preHalfbillFront.set("period_id", crParams.getNextPeriodId());
    costRecoveryBill.set("period_id", crParams.getPeriodId());

    costRecoveryBill.set("caltime", TimeServiceHelper.now());

    // 可能有遗漏值，直接在父集全部加上
    Map<String, BigDecimal[]> parentSetMap = Maps.newHashMapWithExpectedSize(16);
    // 每行的层级与序号
    index = 0;
    // index counts only rows that are not skipped. index + 1 becomes seq in all three bills, so
    // the entries a row produces share one sequence number.
    for (RowX row : allRowX) {
      // 前期数量
      BigDecimal preQty =
          BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preQty")));

      // 本期数量
      BigDecimal finQty =
          BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finQty")));
      BigDecimal transInQty =
          BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("transInQty")));
      BigDecimal pursInQty =
          BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pursInQty")));

      // 本期实耗数量
      BigDecimal actQty = this.getActQty(row);

      // 前期金额
      BigDecimal preAmount =
          BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preAmount")))
              .setScale(amtScale, BigDecimal.ROUND_HALF_UP);


      // 本期金额
      BigDecimal finAmount =
          BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmount")))
              .setScale(amtScale, BigDecimal.ROUND_HALF_UP);
      BigDecimal transInAmt =
          BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("transInAmt")))
              .setScale(amtScale, BigDecimal.ROUND_HALF_UP);
      BigDecimal pursInAmt =
          BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("pursInAmt")))
              .setScale(amtScale, BigDecimal.ROUND_HALF_UP);

      // 本期实耗材金额
      BigDecimal actAmount = this.getActAmount(row);

      // A row whose actual quantity, actual amount and period amount are all zero produces no
      // entries and adds nothing to parentSetMap. A parent whose children are all skipped
      // therefore counts as a leaf.
      if ((BigDecimal.ZERO.compareTo(actQty) == 0)
          && (BigDecimal.ZERO.compareTo(actAmount) == 0)
          && (BigDecimal.ZERO.compareTo(finAmount) == 0)) {
        //该行实耗数量、实耗金额、本期金额均为0-不生成单据分录
        continue;
      }

      Long subMaterialId = row.getLong(srcMeta.getFieldIndex("subMaterialId"));
      Tuple2<Long, Integer> matbaseUnit = getMatUnitPrecision(row, subMaterialId);
      //获取母件的总数量，包含所有类型
      BigDecimal preTotalQty = preProQty.add(proQty).add(proTransInQty).add(proPursInQty);

      BigDecimal unitQty = BigDecimal.ZERO;
      BigDecimal unitAmt = BigDecimal.ZERO;

      // Example: actQty 30 and preTotalQty 12 at precision 2 give unitQty 2.50. actAmount 100
      // gives 8.3333333333, then rounded to the price scale. A negative unitQty is clamped to
      // zero, but unitAmt is not clamped. Both stay zero when preTotalQty is zero.
      if (preTotalQty.compareTo(BigDecimal.ZERO) != 0) {
        unitQty = actQty.divide(preTotalQty, matbaseUnit.t2, RoundingMode.HALF_UP);
        unitQty = (unitQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unitQty);

        unitAmt = actAmount.divide(preTotalQty, 10, RoundingMode.HALF_UP)
            .setScale(crParams.getPriceSaveScale(), RoundingMode.HALF_UP);
      }

      // Every row that is not skipped gets a cost recovery entry, whatever its unit values are.
      DynamicObject costRecoveryEntry = costRecoveryBill.getDynamicObjectCollection("entryentity").addNew();
      costRecoveryEntry.set("element_id", row.getLong(srcMeta.getFieldIndex("elementId")));

      Long subElementId = row.getLong(srcMeta.getFieldIndex("subElementId"));
      costRecoveryEntry.set("subelement_id", subElementId);

      int level = row.getInteger(srcMeta.getFieldIndex("level"));
      costRecoveryEntry.set("level", row.getInteger(srcMeta.getFieldIndex("level")));

      String treePath = row.getString(srcMeta.getFieldIndex("treepath"));
      String keytreePath = row.getString(srcMeta.getFieldIndex("keytreepath"));

      costRecoveryEntry.set("treePath", treePath);
      costRecoveryEntry.set("keytreepath", keytreePath);

      costRecoveryEntry.set("submaterial_id", subMaterialId);
      costRecoveryEntry.set("submaterialver_id", row.getLong(srcMeta.getFieldIndex("subMertialVerId")));
      costRecoveryEntry.set("submaterialauxprop_id", row.getLong(srcMeta.getFieldIndex("subMerialAuxPropId")));
      costRecoveryEntry.set("subcalckeycol_id", row.getLong(srcMeta.getFieldIndex("subCalckeycolId")));

      String isUnAbsorbd = row.getString(srcMeta.getFieldIndex("isUnAbsorbd"));
      costRecoveryEntry.set("isunabsorb", isUnAbsorbd);

      // 表头总实耗金额，不一定等于本期投入
      BigDecimal amountCoeff = BigDecimal.ZERO;
      // This row's share of the level-1 total. For example, 25 / 200 gives 0.1250000000. It is
      // computed for rows at every level and stays zero when the total is zero.
      if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
        amountCoeff = actAmount.divide(totalAmount, 10, RoundingMode.HALF_UP);
      }

      // Rows with a non-zero unit quantity or amount go into the hidden bill, unless their path
      // lies under an excluded node.
      if ((BigDecimal.ZERO.compareTo(unitQty) != 0) || (BigDecimal.ZERO.compareTo(unitAmt) != 0)) {
        boolean isNotAdd = false;
        // Excluded paths end with "@", so the prefix test matches only whole segments. An
        // exclusion "A@1@" covers "A@1@7" but not "A@12".
        for (String path : preHalfNotContainsPath) {
          if (keytreePath.startsWith(path)) {
            isNotAdd = true;
            break;
          }
        }

        if (!isNotAdd) {
          DynamicObject preHalfEntry = preHalfbill.getDynamicObjectCollection("entryentity").addNew();

          preHalfEntry.set("qty", unitQty);
          preHalfEntry.set("amount", unitAmt);
          preHalfEntry.set("seq", index + 1);

          preHalfEntry.set("element_id", row.getLong(srcMeta.getFieldIndex("elementId")));
          preHalfEntry.set("subelement_id", subElementId);

          preHalfEntry.set("level", level);

          preHalfEntry.set("treePath", treePath);
          preHalfEntry.set("keytreePath", keytreePath);

          preHalfEntry.set("submaterial_id", subMaterialId);
          preHalfEntry.set("submaterialversion_id", row.getLong(srcMeta.getFieldIndex("subMertialVerId")));
          preHalfEntry.set("submaterialauxprop_id", row.getLong(srcMeta.getFieldIndex("subMerialAuxPropId")));
          preHalfEntry.set("subcalckeycol_id", row.getLong(srcMeta.getFieldIndex("subCalckeycolId")));
          preHalfEntry.set("isunabsorb", isUnAbsorbd);

          preHalfEntry.set("amountcoeff", amountCoeff);
        }
      }
      else {
        // 该节点与其子孙节点排除
        preHalfNotContainsPath.add(keytreePath + "@");
      }

      if (level == 1) {
        unitTotalAmount = unitTotalAmount.add(unitAmt);
      }

      // Amounts are already at amtScale; the extra setScale leaves their value unchanged.
      costRecoveryEntry.set("preQty", preQty);
      costRecoveryEntry.set("preAmount", preAmount.setScale(amtScale, RoundingMode.HALF_UP));

      costRecoveryEntry.set("qty", finQty);
      costRecoveryEntry.set("amount", finAmount.setScale(amtScale, RoundingMode.HALF_UP));

      costRecoveryEntry.set("transinqty", transInQty);
      costRecoveryEntry.set("transinamount", transInAmt.setScale(amtScale, RoundingMode.HALF_UP));

      costRecoveryEntry.set("purqty", pursInQty);
      costRecoveryEntry.set("puramount", pursInAmt.setScale(amtScale, RoundingMode.HALF_UP));

      costRecoveryEntry.set("actqty", actQty);
      costRecoveryEntry.set("actamount", actAmount.setScale(amtScale, RoundingMode.HALF_UP));

      costRecoveryEntry.set("seq", index + 1);

      // 设置前期结构折算单
      if (level == 1) {
        // The front bill takes only level-1 rows with a non-zero unit quantity or amount. It does
        // not check the exclusion set.
        if (!((BigDecimal.ZERO.compareTo(unitQty) == 0) && (BigDecimal.ZERO.compareTo(unitAmt) == 0))) {
          DynamicObject preHalfFrontEntry = preHalfbillFront.getDynamicObjectCollection("entryentity").addNew();
          preHalfFrontEntry.set("element_id", row.getLong(srcMeta.getFieldIndex("elementId")));
          preHalfFrontEntry.set("subelement_id", row.getLong(srcMeta.getFieldIndex("subElementId")));

          preHalfFrontEntry.set("materielunit_id", matbaseUnit.t1);
          // When the last "@" segment of treePath is "0", the sub-material fields of the front
          // entry are left unset.
          String[] pathArr = treePath.split("@");
          if (!"0".equals(pathArr[pathArr.length - 1])) {
            preHalfFrontEntry.set("submaterial_id", subMaterialId);
            preHalfFrontEntry.set("submaterialversion_id",row.getLong(srcMeta.getFieldIndex("subMertialVerId")));
            preHalfFrontEntry.set("submaterialauxprop_id",row.getLong(srcMeta.getFieldIndex("subMerialAuxPropId")));
            preHalfFrontEntry.set("subcalckeycol_id",row.getLong(srcMeta.getFieldIndex("subCalckeycolId")));
          }
          preHalfFrontEntry.set("isunabsorb", isUnAbsorbd);
          preHalfFrontEntry.set("qty", unitQty);
          preHalfFrontEntry.set("amount", unitAmt);
          preHalfFrontEntry.set("tmptotalamt", actAmount);
          preHalfFrontEntry.set("seq",index + 1);

        }
      }

      if (level > 1) {
        // The parent key drops the last segment, so "A@B@C" gives "A@B". A path with no "@" would
        // make substring throw, so level-2-and-deeper paths must contain one.
        String tmpTree = keytreePath.substring(0, keytreePath.lastIndexOf("@"));
        if (parentSetMap.get(tmpTree) == null) {
          BigDecimal[] bgs = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
          parentSetMap.put(tmpTree, bgs);
        }

        BigDecimal[] bgs = parentSetMap.get(tmpTree);
        // Always non-null, because the block above creates the entry when it is missing.
        if (bgs != null) {
          bgs[0] = bgs[0].add(finAmount);
          bgs[1] = bgs[1].add(transInAmt);
          bgs[2] = bgs[2].add(pursInAmt);

          parentSetMap.put(tmpTree, bgs);
        }
      }

      index++;

      // Same key format as the first pass, so the type 1 and 2 detail rows of this summary row are
      // found here.
      String key = keytreePath + "@" + subElementId + "@" + isUnAbsorbd;

      List<RowX> subEntryList = subEntryMap.get(key);
      if (subEntryList != null && subEntryList.size() > 0) {
        for (int j = 0; j < subEntryList.size(); j++) {
          RowX subRow = subEntryList.get(j);

          int subEntryType = subRow.getInteger(srcMeta.getFieldIndex("subEntryType"));
          // 对应到实体，属于子分录行
          DynamicObject subEntry = costRecoveryEntry.getDynamicObjectCollection("subentryentity").addNew();
          // Type 1 becomes transfer type "A", using transOutOrgId and the transfer-in fields. Type
          // 2 becomes "B", using salesCalOrgId and the purchase-in fields.
          if (subEntryType == 1) {
            // 调出组织为转出组织，周期为期间
            subEntry.set("subtransorg", subRow.getLong(srcMeta.getFieldIndex("transOutOrgId")));
            subEntry.set("subtransqty", subRow.getBigDecimal(srcMeta.getFieldIndex("transInQty")));
            subEntry.set("subtransamount", subRow.getBigDecimal(srcMeta.getFieldIndex("transInAmt")));
            subEntry.set("subperiod", subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
            subEntry.set("subtranstype", "A");
          } else if (subEntryType == 2) {
            // 销售核算组织为转出组织，周期为期间
            subEntry.set("subtransorg", subRow.getLong(srcMeta.getFieldIndex("salesCalOrgId")));
            subEntry.set("subtransqty", subRow.getBigDecimal(srcMeta.getFieldIndex("pursInQty")));
            subEntry.set("subtransamount", subRow.getBigDecimal(srcMeta.getFieldIndex("pursInAmt")));
            subEntry.set("subperiod", subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
            subEntry.set("subtranstype", "B");
          }
        }
      }
    }

    BigDecimal headActQty = preProQty.add(proQty).add(proTransInQty).add(proPursInQty);

    // 设置 前提结构隐藏单
    preHalfbill.set("material_id", materialId);
    preHalfbillFront.set("material_id", materialId);
    costRecoveryBill.set("material_id", materialId);

    preHalfbill.set("storageorgunit_id", invOrgId);
    preHalfbillFront.set("storageorgunit_id", invOrgId);
    costRecoveryBill.set("storageorgunit_id", invOrgId);

    // 未指定生产组织时，按库存组织查找生产组织
    if (!CadEmptyUtils.isEmpty(invOrgId) && crParams.getManuOrgId() == 0L) {
      List<Long> produceLists = OrgUnitServiceHelper.getFromOrgs("05", invOrgId, "04", true);
      if (!CollectionUtils.isEmpty(produceLists)) {
        preHalfbill.set("prdorg_id", produceLists.get(0));
        preHalfbillFront.set("prdorg_id", produceLists.get(0));
        costRecoveryBill.set("manuorg_id", produceLists.get(0));
      }
    }

    preHalfbill.set("materialversion_id", materialVerId);
    preHalfbillFront.set("materialversion_id", materialVerId);
    costRecoveryBill.set("materialver_id", materialVerId);

    preHalfbill.set("auxprop_id", materialAuxPropId);
    preHalfbillFront.set("auxprop_id", materialAuxPropId);
    costRecoveryBill.set("auxprop_id", materialAuxPropId);

    preHalfbill.set("calckeycol_id", calckeycolId);
    preHalfbillFront.set("calckeycol_id", calckeycolId);
    costRecoveryBill.set("calckeycol_id", calckeycolId);

    // 设置单据头为 父集
    costRecoveryBill.set("headpreqty", preProQty);
    costRecoveryBill.set("headqty", proQty);
    costRecoveryBill.set("headtotalqty", headActQty);
    costRecoveryBill.set("headtransinqty", proTransInQty);
    costRecoveryBill.set("headpurqty", proPursInQty);
    // The totals were built from amounts scaled with crParams.getAmtScale() and are rescaled here
    // to the currency scale.
    costRecoveryBill.set("headamount", totalFinAmount.setScale(amtScale, RoundingMode.HALF_UP));
    costRecoveryBill.set("headpreamt", totalPreAmount.setScale(amtScale, RoundingMode.HALF_UP));
    costRecoveryBill.set("headtotalamt", totalAmount.setScale(amtScale, RoundingMode.HALF_UP));
    costRecoveryBill.set("headtransinamt", totalTransInAmount.setScale(amtScale, RoundingMode.HALF_UP));
    costRecoveryBill.set("headpuramt", totalPursInAmount.setScale(amtScale, RoundingMode.HALF_UP));

    // 记录半成品总金额
    preHalfbill.set("totalamount", unitTotalAmount);
    // Sum of unitAmt over level-1 rows. This includes level-1 rows that did not get a front entry,
    // although their unitAmt is zero.
    preHalfbillFront.set("totalamount", unitTotalAmount);

    // 设置父子集
    if (preHalfbill.getDynamicObjectCollection("entryentity").size() > 0) {
      // Any hidden-bill entry whose keytreePath is a parent key in parentSetMap is flagged
      // non-leaf; all others are flagged leaf.
      DynamicObjectCollection doColl = preHalfbill.getDynamicObjectCollection("entryentity");
      for (DynamicObject dynamicObject : doColl) {
        String keytreePath = dynamicObject.getString("keytreePath");

        if (parentSetMap.containsKey(keytreePath)) {
          dynamicObject.set("isleaf", '0');
        } else {
          dynamicObject.set("isleaf", '1');
        }
      }

      SaveServiceHelper.save(new DynamicObject[] {preHalfbill});
    }

    // 至少保存一条记录才算有效的用户保存数据
    Set<String> userModifyMaterialIdSet = null;
    // A null result means no products of this org are marked as user-modified.
    userModifyMaterialIdSet = userModifyMaterialIdSetMap.get(calOrgId);
    // The front bill is saved only if it has entries and the product's material/calckeycol key is
    // not in the user-modified set. A structure marked there is left as it is.
    if (preHalfbillFront.getDynamicObjectCollection("entryentity").size() > 0) {
      String matKey =
          CostRecCalcHelper.getKeyIdStr(
              preHalfbillFront.getLong("material_id"), preHalfbillFront.getLong("calckeycol_id"));
      if (userModifyMaterialIdSet == null || !userModifyMaterialIdSet.contains(matKey)) {
        preHalfbillFront.set("ismodify", '0');
        SaveServiceHelper.save(new DynamicObject[] {preHalfbillFront});
      }
    }

    // Only a cost recovery bill with at least one component entry is saved. It also gets a product
    // entry at level 0 with seq 0.
    if (costRecoveryBill.getDynamicObjectCollection("entryentity").size() > 0) {
      // 成本还原单增加母件分录
      DynamicObject costRecoveryProductEntry =
          costRecoveryBill.getDynamicObjectCollection("entryentity").addNew();

      costRecoveryProductEntry.set("seq", 0);
      costRecoveryProductEntry.set("level", 0);

      // 产品标记为特殊的层级 为 0
      costRecoveryProductEntry.set("treePath", materialId);
      costRecoveryProductEntry.set("keytreePath", CostRecCalcHelper.getKeyIdStr(materialId, calckeycolId));

      costRecoveryProductEntry.set("submaterial_id", materialId);
      costRecoveryProductEntry.set("submaterialver_id", materialVerId);
      costRecoveryProductEntry.set("submaterialauxprop_id", materialAuxPropId);
      costRecoveryProductEntry.set("subcalckeycol_id", calckeycolId);
      costRecoveryProductEntry.set("preQty", preProQty);
      // The product entry takes the header totals without rescaling them to amtScale.
      costRecoveryProductEntry.set("preAmount", totalPreAmount);
      costRecoveryProductEntry.set("qty", proQty);

      costRecoveryProductEntry.set("amount", totalFinAmount);

      costRecoveryProductEntry.set("transinqty", proTransInQty);
      costRecoveryProductEntry.set("transinamount", totalTransInAmount);

      costRecoveryProductEntry.set("purqty", proPursInQty);
      costRecoveryProductEntry.set("puramount", totalPursInAmount);

      costRecoveryProductEntry.set("actqty", headActQty);
      costRecoveryProductEntry.set("actamount", totalAmount);

      // 设置子明细
      String key = materialId + "@" + materialVerId + "@" + materialAuxPropId + "@" + calckeycolId;
      // Same key format as the type 11 and 22 grouping in the first pass, built from the header
      // values.
      if (subEntryMap.get(key) != null && subEntryMap.get(key).size() > 0) {
        List<RowX> subEntryList = subEntryMap.get(key);
        for (int j = 0; j < subEntryList.size(); j++) {
          RowX subRow = subEntryList.get(j);
          int subEntryType = subRow.getInteger(srcMeta.getFieldIndex("subEntryType"));

          // 对应到实体，属于子分录行
          DynamicObject subEntry = costRecoveryProductEntry.getDynamicObjectCollection("subentryentity").addNew();
          // Type 11 becomes "A" with the product transfer-in fields; type 22 becomes "B" with the
          // product purchase-in fields.
          if (subEntryType == 11) {
            // 调出组织为转出组织，周期为期间
            subEntry.set("subtransorg", subRow.getLong(srcMeta.getFieldIndex("transOutOrgId")));
            subEntry.set("subtransqty", subRow.getBigDecimal(srcMeta.getFieldIndex("proTransInQty")));
            subEntry.set("subtransamount", subRow.getBigDecimal(srcMeta.getFieldIndex("proTransInAmt")));
            subEntry.set("subperiod", subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
            subEntry.set("subtranstype", "A");
          } else if (subEntryType == 22) {
            // 销售核算组织为转出组织，周期为期间
            subEntry.set("subtransorg", subRow.getLong(srcMeta.getFieldIndex("salesCalOrgId")));
            subEntry.set("subtransqty", subRow.getBigDecimal(srcMeta.getFieldIndex("proPursInQty")));
            subEntry.set("subtransamount", subRow.getBigDecimal(srcMeta.getFieldIndex("proPursInAmt")));
            subEntry.set("subperiod", subRow.getBigDecimal(srcMeta.getFieldIndex("periodId")));
            subEntry.set("subtranstype", "B");
          }
        }
      }

      //设置父子集合
      DynamicObjectCollection doColl = costRecoveryBill.getDynamicObjectCollection("entryentity");
      for (DynamicObject dynamicObject : doColl) {
        // The level-0 product entry is always a non-leaf and is not looked up in parentSetMap.
        if (dynamicObject.getInt("level") == 0) {
          dynamicObject.set("isleaf", '0');
          continue;
        }
        String keytreePath = dynamicObject.getString("keytreePath");
        //非叶子节点
        if (parentSetMap.containsKey(keytreePath)) {
          dynamicObject.set("isleaf", '0');
          //默认常规种类非叶子节点
          dynamicObject.set("transleaf", '0');
          dynamicObject.set("pursleaf", '0');
          // A parent still counts as a leaf for any flow whose child sum is zero, and each flow is
          // judged on its own. Example: children with finAmount sum 0 and transIn sum 50 give
          // isleaf '1' and transleaf '0'.
          BigDecimal[] bgs = parentSetMap.get(keytreePath);

          //本期投入父集为0
          BigDecimal subFinSum = bgs[0];
          if ((subFinSum != null) && (BigDecimal.ZERO.compareTo(subFinSum) == 0)) {
            dynamicObject.set("isleaf", '1');
          }

          //调入父集为0
          BigDecimal subTransSum = bgs[1];
          if ((subTransSum != null) && (BigDecimal.ZERO.compareTo(subTransSum) == 0)) {
            dynamicObject.set("transleaf", '1');
          }

          //委外父集为0
          BigDecimal subPursSum = bgs[2];
          if ((subPursSum != null) && (BigDecimal.ZERO.compareTo(subPursSum) == 0)) {
            dynamicObject.set("pursleaf", '1');
          }

        } else {
          //叶子节点
          dynamicObject.set("isleaf", '1');
          dynamicObject.set("transleaf", '1');
          dynamicObject.set("pursleaf", '1');
        }
      }

      // The save happens after the product entry and all leaf flags are in place.
      SaveServiceHelper.save(new DynamicObject[] {costRecoveryBill});
    }
  }

  /**
   * Returns (base unit id, precision) for a sub-material. It checks the cache first, then the
   * row's baseunit field, then the material loaded from cache, and finally (0L, precision). The
   * default precision of 10 is replaced by crParams.getMatPricise() when set. Otherwise the
   * precision comes from the row or the material record.
   */
  private Tuple2<Long, Integer> getMatUnitPrecision(RowX row, Long subMaterialId) {
    if (matToBaseUnitMap.containsKey(subMaterialId)) {
      return matToBaseUnitMap.get(subMaterialId);
    }

    int pricise = 10;
    if (crParams.getMatPricise() != null) {
      pricise = crParams.getMatPricise();
    }

    // The lookup passes false, and only a positive index is used; a baseunit value the helper
    // treats as empty falls through to loading the material.
    int baseunitIndex = sourceRowMeta.getFieldIndex("baseunit", false);
    if (baseunitIndex > 0 && !CadEmptyUtils.isEmpty(row.getLong(baseunitIndex))) {
      Long baseUnit = row.getLong(baseunitIndex);
      if (!CadEmptyUtils.isEmpty(baseUnit)) {
        if (crParams.getMatPricise() == null) {
          // The row's precision field is used only when crParams supplies no precision.
          pricise = row.getInteger(sourceRowMeta.getFieldIndex("precision"));
        }
        Tuple2<Long, Integer> matPrici = new Tuple2(baseUnit, pricise);
        matToBaseUnitMap.put(subMaterialId, matPrici);
        return matPrici;
      }
    }

    // The material record gives the base unit id and, when crParams has no precision, the base
    // unit precision.
    DynamicObject subMaterialObj = BusinessDataServiceHelper.loadSingleFromCache(subMaterialId, "bd_material");
    if (subMaterialObj != null) {
      if (crParams.getMatPricise() == null) {
        pricise = subMaterialObj.getInt("baseunit.precision");
      }
      Tuple2<Long, Integer> matPrici = new Tuple2(subMaterialObj.getLong("baseunit.id"), pricise);
      matToBaseUnitMap.put(subMaterialId, matPrici);
      return matPrici;
    }

    // An unloadable material is cached with unit id 0L so later rows skip the lookup.
    matToBaseUnitMap.put(subMaterialId, new Tuple2(0L, pricise));
    return matToBaseUnitMap.get(subMaterialId);
  }

  /**
   * Returns the first non-zero amount among purchase, transfer and finished goods, in that order.
   * For example, purchase 0 and transfer 40 give 40. A negative purchase amount is non-zero and
   * wins. If all three are zero, the result is zero.
   */
  private BigDecimal getActAmount(RowX row) {
    BigDecimal actAmount =
        BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForPurs")));
    if (actAmount.compareTo(BigDecimal.ZERO) != 0) {
      return actAmount;
    }

    actAmount =
        BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForTrans")));
    if (actAmount.compareTo(BigDecimal.ZERO) != 0) {
      return actAmount;
    }

    // 产成品入库
    actAmount =
        BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForFinish")));
    return actAmount;
  }

  /**
   * Picks the quantity by the same rule and order as getActAmount, using the qty fields instead of
   * the amount fields.
   */
  private BigDecimal getActQty(RowX row) {
    BigDecimal actQty =
        BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForPurs")));
    if (actQty.compareTo(BigDecimal.ZERO) != 0) {
      return actQty;
    }

    actQty =
        BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForTrans")));
    if (actQty.compareTo(BigDecimal.ZERO) != 0) {
      return actQty;
    }

    // 产成品入库
    actQty =
        BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForFinish")));
    return actQty;
  }

}
