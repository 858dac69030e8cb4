/*
 * Splits each cost object and sub-element group's opening plus input adjustment into a completion
 * share and an ending share, for quantity, amount and every difference field. The reduce method
 * buffers the group and makes its opening and current quantities the same on every row. It then
 * resolves the cost object's main and joint product info and runs map once per row and field. map
 * chooses the split from the settlement status, how many of the main and joint products are
 * finished, and the allocation standard for the cost centre and sub-element. The rows are
 * collected only after every field is filled, and any debug text is sent once per group.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * 差异分摊、调整计算算子（ 完工、期末） 场景：
 * 产品相关：期初+调整+调整 = 完工+期末 单位：成本对象，子要素，维度：期初、投入（调整）、完工、期末
 *
 * <pre>
 * 步骤 ：
 * 1、判断成本对象状态
 * 1.1 是否已经结算，是将“期初+投入(调整)”全部转移到结转产品。
 * 1.2 未结算走下一步
 * 2、判断主联产品是否存在完工
 * 2.1 不存在完工，将期初+投入(调整)全部留存在期末
 * 2.2 存在完工，继续下一步
 *
 * 3、判断主联产都是否是都存在完工
 * 3.1 如果都存在完工，将“期初+投入(调整)”全部转移到结转产品
 *
 * 4、依据分摊标准进行分摊留存计算；
 * </pre>
 *
 */
public class DiffAllocInCostCalcFunction extends GroupReduceFunction {

  private static final long serialVersionUID = 1L;

  /**
   * Supplies the default sub-element, task entry id, cost account id and amount precision used
   * while splitting, and decides whether a cost object is being debugged.
   */
  private DiffCalcDataArgs calcDataArgs;

  /**
   * Keyed by cost object id; each inner map holds the main and joint product infos for that object
   * and must also contain the object itself, or the group is dropped.
   */
  private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap;
  // 分摊、调整标准
  private Map<String, String> diffProAllocStdMap;
  // 主联产品的约当系数
  private Map<String, BigDecimal> equivalentMap;

  /**
   * Receives the debug text built for a group, once, after all its rows are split.
   */
  private DebugInfoMsgHandler msgHander = null;

  @Override
  public RowMeta getResultRowMeta() {
    // Output rows keep the source layout because reduce only fills existing comp and end columns.
    return this.sourceRowMeta;
  }

  public DiffAllocInCostCalcFunction(DiffCalcDataArgs args,
      Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap,
      Map<String, String> diffProAllocStdMap, Map<String, BigDecimal> equivalentMap,
      DebugInfoMsgHandler msgHander) {
    // The maps are kept as passed in and are only read during reduce.
    this.calcDataArgs = args;
    this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
    this.diffProAllocStdMap = diffProAllocStdMap;
    this.equivalentMap = equivalentMap;
    this.msgHander = msgHander;
  }

  @Override
  public void reduce(Iterable<RowX> iterable, Collector collector) {
    // Rows are buffered so quantities can be rewritten across the whole group and rows emitted
    // only after all splits succeed.
    List<RowX> rows = Lists.newArrayList();
    //存期初数量、结存数量
    BigDecimal startqty = BigDecimal.ZERO;
    BigDecimal currqty = BigDecimal.ZERO;
    for (RowX row : iterable) {
      // The last non-zero startqty in the group wins; rows of 0, 0 and 40 give 40, and an all-zero
      // or null group stays 0.
      BigDecimal sqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("startqty"));
      if (sqty!=null && sqty.compareTo(BigDecimal.ZERO)!=0) {
          startqty = sqty;
      }
      BigDecimal cqty = row.getBigDecimal(sourceRowMeta.getFieldIndex("currqty"));
      if (cqty!=null && cqty.compareTo(BigDecimal.ZERO)!=0) {
          currqty = cqty;
      }
        rows.add(row);
    }
    
    // Every row gets the same group quantities, so a row that had none still splits its quantity
    // fields from the shared values.
    for (RowX row : rows) {
    	row.set(sourceRowMeta.getFieldIndex("startqty"), startqty);
    	row.set(sourceRowMeta.getFieldIndex("currqty"), currqty);
    }
    // An empty group emits nothing.
    if (rows.isEmpty()) {
      return;
    }
    // 是否是成本对象调试
    boolean isCostobjectDebug = false;
    StringBuilder debugMsg = null;

    // 成本对象
    Long costobjectId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("costobject"));
    // 成本中心
    Long costcenterId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("costcenter"));
    // 生产组织
    Long manuOrgId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("manuorg"));
    // 子要素
    Long subelementId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("subelement"));

    // A blank sub-element is replaced by the default on every row and in the later standard and
    // equivalent lookups.
    if (CadEmptyUtils.isEmpty(subelementId)) {
      for (RowX row : rows) {
        row.set(sourceRowMeta.getFieldIndex("subelement"), this.calcDataArgs.getDefSubElementId());
      }
      subelementId = this.calcDataArgs.getDefSubElementId();
    }
    isCostobjectDebug = DiffCalcHelper.isCostobjectDebug(calcDataArgs, costobjectId);
    if (isCostobjectDebug) {
      debugMsg = new StringBuilder();
      debugMsg.append(String.format(ResManager.loadKDString("在产品计算：物料=%1$s，子要素=%2$s",
          "DiffAllocInCostCalcFunction_16", "macc-sca-algox", new Object[]{}),
          rows.get(0).getLong(sourceRowMeta.getFieldIndex("material")), subelementId)).append("\n");
    }
    // 获取主、联产品的成本对象数据
    if (!this.mainJoinSideCostObjectInfoMap.containsKey(costobjectId)) {
      // Without main and joint product data the whole group is dropped: an error is recorded and
      // no rows are collected.
      DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
          ResManager.loadKDString("未获取对应的成本对象实体。", "DiffAllocInCostCalcFunction_3",
              "macc-sca-algox", new Object[]{}));
      return;
    }
    Map<Long, CalcResultObjectInfo> costOjbectInfoMap =
        this.mainJoinSideCostObjectInfoMap.get(costobjectId);
    CalcResultObjectInfo costObjectInfo = costOjbectInfoMap.get(costobjectId);
    if (costObjectInfo == null) {
      // The inner map must contain the group's own cost object; otherwise the group is dropped
      // like above.
      DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId,
          ResManager.loadKDString("未获取对应的成本对象实体。", "DiffAllocInCostCalcFunction_3",
              "macc-sca-algox", new Object[]{}));
      return;
    }

    // Each row is split for qty, amt and each difference field; map writes the results into the
    // same row in place.
    for (RowX row : rows) {
    	
      map(row, "qty", manuOrgId, costcenterId, costobjectId, subelementId, costOjbectInfoMap,
          costObjectInfo, isCostobjectDebug, debugMsg);
      map(row, "amt", manuOrgId, costcenterId, costobjectId, subelementId, costOjbectInfoMap,
          costObjectInfo, isCostobjectDebug, debugMsg);
      for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
        map(row, field, manuOrgId, costcenterId, costobjectId, subelementId, costOjbectInfoMap,
            costObjectInfo, isCostobjectDebug, debugMsg);
      }
    }
    if (isCostobjectDebug) {
      this.msgHander.dealInfoMsg(debugMsg.toString());
    }
    for (RowX row : rows) {
      // Rows are emitted only here, so the error returns in this method suppress the whole group.
      collector.collect(row);
    }
  }

  /**
   * Reads start+field and curr+field from the row and writes their sum, split into comp+field and
   * end+field. A settled object, a set with no finished products, or one where all are finished
   * skips the standard lookup. Error paths return the row without writing these fields.
   */
  public RowX map(RowX rowX, String field, Long manoOrgId, Long costcenterId, Long costobjectId,
      Long subelementId, Map<Long, CalcResultObjectInfo> costOjbectInfoMap,
      CalcResultObjectInfo costObjectInfo, boolean isCostobjectDebug, StringBuilder debugMsg) {
    // 期初、投入(调整)、完工、期末
    // 1、判断成本对象状态
    // 1.1 是否已经结算，是将“期初+投入(调整)”全部转移到结转产品。
    // 1.2 未结算走下一步
    // 2、判断主联产品是否存在完工
    // 2.1 不存在完工，将期初+投入(调整)全部留存在期末
    // 2.2 存在完工，继续下一步
    // 3、依据分摊标准进行分摊留存计算；
    // 3.1 分摊标准为全部转移
    // 3.2 分摊标准为全部留存
    // 3.3 分摊标准为约当
    // 3.4 分摊标准为完工
    // 3.5 其他
    BigDecimal comadjustamt = BigDecimal.ZERO;
    BigDecimal endadjustamt = BigDecimal.ZERO;
    BigDecimal startadjustamt = BigDecimalUtils.getBigDecimalOrZero(
    		rowX.getBigDecimal(sourceRowMeta.getFieldIndex("start" + field)));
    BigDecimal curadjustamt = BigDecimalUtils.getBigDecimalOrZero(
    		rowX.getBigDecimal(sourceRowMeta.getFieldIndex("curr" + field)));
    BigDecimal curCalcAmt = startadjustamt.add(curadjustamt);
    // A zero total leaves the comp and end fields as they came in and does no lookups.
    if (curCalcAmt.compareTo(BigDecimal.ZERO) == 0) {
      return rowX;
    }
    // 数量取行上的精度（默认0位），其余取金额精度
    Integer precision = getPrecision(rowX, field);
    // 成本对象结算
    if ("B".equals(costObjectInfo.getBizStatus())) {
      if (isCostobjectDebug && debugMsg != null) {
        debugMsg.append(ResManager.loadKDString("成本核算对象状态为已结算，完工=期初+投入=",
            "DiffAllocInCostCalcFunction_4", "macc-sca-algox", new Object[] {}));
        debugMsg.append(curCalcAmt).append("\n");
      }
      comadjustamt = curCalcAmt;
      return setAllocAmt(rowX, field, comadjustamt, endadjustamt);
    }

    // 不存在完工
    if (!ScaCalcHelper.isHasMainJoinFacted(costOjbectInfoMap)) {
      endadjustamt = curCalcAmt;
      if (isCostobjectDebug && debugMsg != null) {
        debugMsg.append(ResManager.loadKDString("不存在完工，期末=期初+投入=",
            "DiffAllocInCostCalcFunction_5", "macc-sca-algox", new Object[] {}));
        debugMsg.append(curCalcAmt).append("\n");
      }
      return setAllocAmt(rowX, field, comadjustamt, endadjustamt);
      // 主联都存在完工
    } else if (ScaCalcHelper.isMainJoinAllFacted(costOjbectInfoMap)) {
      comadjustamt = curCalcAmt;
      if (isCostobjectDebug && debugMsg != null) {
        debugMsg.append(ResManager.loadKDString("主联全部完工，完工=期初+投入=",
            "DiffAllocInCostCalcFunction_6", "macc-sca-algox", new Object[] {}));
        debugMsg.append(curCalcAmt).append("\n");
      }
      return setAllocAmt(rowX, field, comadjustamt, endadjustamt);
    }

    // 获取差异分摊标准,主联产品分摊标准应该为一致的。
    String allocStd = ProAllocStdHelper.getProAllocStd(diffProAllocStdMap,
        calcDataArgs.getCostaccountId(), costcenterId, subelementId);
    // Without a standard the row is returned unsplit and an error is recorded, but the group is
    // still collected.
    if (StringUtils.isEmpty(allocStd)) {
      DiffCalcHelper.insertCalcErrorInfo(
          calcDataArgs.getTaskEntryId(), costcenterId, ResManager.loadKDString("未获取差异分摊分配标准。",
              "DiffAllocInCostCalcFunction_7", "macc-sca-algox", new Object[] {}));
      return rowX;
    }
    if (isCostobjectDebug && debugMsg != null) {
      debugMsg.append(
          ResManager.loadKDString("差异分摊分配标准：", "DiffAllocInCostCalcFunction_8", "macc-sca-algox",
              new Object[] {}));
      debugMsg.append(allocStd).append("\n");
    }
    // 全部转移
    if ("0".equals(allocStd)) {
      comadjustamt = curCalcAmt;
      // 全部留存
    } else if ("5".equals(allocStd)) {
      comadjustamt = BigDecimal.ZERO;
      // 约当、完工
    } else if ("2".equals(allocStd) || "1".equals(allocStd)) {
      // 计算完工金额=完工数量/（期末数量*约当系数+完工数量）*投入（调整）
      BigDecimal proFinQty = BigDecimal.ZERO;
      BigDecimal proIntrQty = BigDecimal.ZERO;
      // 主要产品的约当系数
      BigDecimal equivalent = BigDecimal.ONE;
      // 取主联产品的完工、期末数量
      if ("2".equals(allocStd)) {
        equivalent = ScaCalcHelper.getCostobjectEquivalent(equivalentMap,
            calcDataArgs.getCostaccountId(), manoOrgId, costcenterId, costobjectId, subelementId);
        if (isCostobjectDebug && debugMsg != null) {
          debugMsg.append(
              ResManager.loadKDString("差异分摊约当系数：", "DiffAllocInCostCalcFunction_9",
                  "macc-sca-algox", new Object[] {}));
          debugMsg.append(equivalent).append("\n");
        }
        // A missing coefficient records an error naming the cost object, or a blank name if the
        // cost object cannot be loaded, and leaves this field unsplit.
        if (equivalent == null) {
          DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costobjectId,
              "cad_costobject", "costcenter,name");
          DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId, String
              .format(ResManager.loadKDString("未获取到成本对象“%s”对应的约当系数。", "DiffAllocInCostCalcFunction_10",
                  "macc-sca-algox", new Object[] {}),
                  costObjectDyo == null ? "" : costObjectDyo.getString("name")));
          return rowX;
        }
      }
      proFinQty = ScaCalcHelper.getMainAndJoinProFinQty(costOjbectInfoMap);
      proIntrQty = ScaCalcHelper.getMainAndJoinProEndQty(costOjbectInfoMap);
      // 包含联产品时：期末在产*约当系数+完工=（SUM（主联产品期末*产品权重））*主产品约当系数+（SUM（主联产品完工*产品权重））
      if (ScaCalcHelper.isContainsJoinProduct(costOjbectInfoMap)) {
        proFinQty = BigDecimal.ZERO;
        proIntrQty = BigDecimal.ZERO;
        for (Map.Entry<Long, CalcResultObjectInfo> entry : costOjbectInfoMap.entrySet()) {
          // 跳过产品类型为B的成本对象
          if ("B".equals(entry.getValue().getProductType())) {
            continue;
          }
          CalcResultObjectInfo costobjectInfo = entry.getValue();
          proFinQty =
              proFinQty.add(costobjectInfo.getFinishQty().multiply(costobjectInfo.getWeight()));
          proIntrQty =
              proIntrQty.add(costobjectInfo.getEndQty().multiply(costobjectInfo.getWeight()));
        }
        if (isCostobjectDebug && debugMsg != null) {
          debugMsg.append(
              ResManager.loadKDString("主联完工数量：", "DiffAllocInCostCalcFunction_11",
                  "macc-sca-algox", new Object[] {}));
          debugMsg.append(proFinQty).append("\n");
          debugMsg.append(
              ResManager.loadKDString("主联期末在产数量：", "DiffAllocInCostCalcFunction_12",
                  "macc-sca-algox", new Object[] {}));
          debugMsg.append(proIntrQty).append("\n");
        }
      }
      // 完工比例
      BigDecimal tmpA = proIntrQty.multiply(equivalent).add(proFinQty);
      // A zero denominator would make division fail, so the error is recorded with cost object and
      // sub-element names and the field is left unsplit.
      if (tmpA.compareTo(BigDecimal.ZERO) == 0) {
        DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costobjectId,
            "cad_costobject", "costcenter,name");
        DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subelementId,
            "cad_subelement", "name");
        DiffCalcHelper.insertCalcErrorInfo(calcDataArgs.getTaskEntryId(), costcenterId, String
            .format(ResManager.loadKDString(" 成本核算对象 ：【%1$s】， 子要素：【%2$s】，期末在产品数量*约当系数+完工入库数量=0。",
                "DiffAllocInCostCalcFunction_13", "macc-sca-algox", new Object[] {}),
                costObjectDyo == null ? "" : costObjectDyo.getString("name"),
                subElementDyo == null ? "" : subElementDyo.getString("name")));
        return rowX;
      }
      // Ten decimals with HALF_UP rounding. Example: finished 30, ending 20, equivalent
      // 0.5 gives tmpA = 20*0.5+30 = 40 and ratio 0.7500000000; a start+input of 100 then yields
      // completion 75.00 and ending 25.00.
      BigDecimal ratio = proFinQty.divide(tmpA, 10, BigDecimal.ROUND_HALF_UP);
      if (isCostobjectDebug && debugMsg != null) {
        debugMsg.append(
            ResManager.loadKDString("完工比例：", "DiffAllocInCostCalcFunction_14", "macc-sca-algox",
                new Object[] {}));
        debugMsg.append(ratio).append("\n");
      }
      // 完工结转金额=完工结转比例*投入（调整）
      comadjustamt = curCalcAmt.multiply(ratio).setScale(precision, BigDecimal.ROUND_HALF_UP);
      if (isCostobjectDebug && debugMsg != null) {
        debugMsg.append(
            ResManager.loadKDString("完工金额：", "DiffAllocInCostCalcFunction_15", "macc-sca-algox",
                new Object[] {}));
        debugMsg.append(comadjustamt).append("\n");
      }
    }
    // Ending is the remainder after the rounded completion, so comp plus end always equals the
    // opening plus input exactly; in the example, 7 minus 5 gives 2.
    endadjustamt = curCalcAmt.subtract(comadjustamt);

    return setAllocAmt(rowX, field, comadjustamt, endadjustamt);
  }

  /**
   * The field suffix is shared by the comp and end columns, so every name passed to map needs both
   * columns in the row layout.
   */
  private RowX setAllocAmt(RowX rowx, String field, BigDecimal comadjustamt,
      BigDecimal endadjustamt) {
    rowx.set(sourceRowMeta.getFieldIndex("comp" + field), comadjustamt);
    rowx.set(sourceRowMeta.getFieldIndex("end" + field), endadjustamt);
    return rowx;
  }

  /**
   * Uses the row's precision column only for qty, defaulting to 0 when null; every other field
   * uses the configured amount precision.
   */
  private Integer getPrecision(RowX row, String field) {
    Integer precision = calcDataArgs.getAmtPrecision();
    if ("qty".equals(field)) {
      precision = row.getInteger(sourceRowMeta.getFieldIndex("precision"));
      if (precision == null) {
        precision = 0;
      }
    }
    return precision;
  }
}
