/*
 * Groups of cost rows come in, and each row's actual completion amount (preAmount + finAmount) and
 * quantity (preQty + finQty) are computed. Rows whose four figures are all zero are dropped, and
 * the level-1 amounts are summed into a completion total. CostRecoveryDiffCalculateHelper then
 * aligns child amounts to their parents. Each surviving row then gets its unit consumption
 * quantity and amount, dividing by the starting plus completed product quantity read from the
 * first kept row, and its share of the completion total. The rows are emitted in place with the
 * source layout.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.DataSetXHelper;

/**
 *@ClassName CostRecoveryCalculateFunction
 *@Desc 成本还原：按分组计算子件实际消耗数量、金额及单位消耗
 */
public class CostRecoveryCalculateFunction extends GroupReduceFunction {

   private static final long serialVersionUID = -1956456673757226285L;

   /**
    * Layout of both the input rows and the emitted rows, so every column read or written here,
    * such as preAmount, unitQty or amountCoeff, must exist in it.
    */
   private RowMeta srcMeta;
   /**
    * Supplies the cost account id, from which the currency and its amount scale are derived, and
    * the price scale applied to unitAmt.
    */
   private CostRecoveryParams crParams;

   public CostRecoveryCalculateFunction(RowMeta srcMeta, CostRecoveryParams crParams) {
      this.srcMeta = srcMeta;
      this.crParams = crParams;
   }

   public RowMeta getSrcMeta() {
      return srcMeta;
   }

   public void setSrcMeta(RowMeta srcMeta) {
      this.srcMeta = srcMeta;
   }

   /**
    * The result layout is the source layout because rows are updated in place and emitted, not
    * rebuilt.
    */
   @Override
   public RowMeta getResultRowMeta() {
      return srcMeta;
   }

   @Override
   public void reduce(Iterable<RowX> iterable, Collector collector) {
      DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[]{
            "materialId", "level", "treepath", "keytreepath", "subMaterialId"
      }, srcMeta);
      // 子件消耗金额校正 单据行分组，获取单据明细金额及数量
      List<RowX> rowxs = new ArrayList<>(64);
      // Each Row is copied into a new RowX so the computed columns can be written back into it;
      // the dataset is closed once all rows are copied.
      while (dataset.hasNext()) {
         Row row = dataset.next();
         RowX rowx = new RowX(srcMeta.getFieldCount());
         for (int i = 0; i < srcMeta.getFieldCount(); i++) {
            rowx.set(i, row.get(i));
         }
         rowxs.add(rowx);
      }
      dataset.close();
      Iterator<RowX> it = rowxs.iterator();
      Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(crParams.getCostAccountId());
      BigDecimal totalAmount = BigDecimal.ZERO;
      int amtScale = CurrencyHelper.getAmtSacleByCurrencyId(currencyId);
      BigDecimal preProQty = BigDecimal.ZERO;
      BigDecimal proQty = BigDecimal.ZERO;
      List<RowX> allRowX = Lists.newArrayListWithExpectedSize(64);
      while (it.hasNext()) {
         RowX row = it.next();
         // Amounts are rounded to the currency's amount scale before they are added.
         // RoundingMode.HALF_UP.ordinal() is 4, the value of the legacy BigDecimal.ROUND_HALF_UP
         // constant, so this is half-up rounding.
         BigDecimal preAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preAmount"))).setScale(amtScale,RoundingMode.HALF_UP.ordinal());
         BigDecimal finAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmount"))).setScale(amtScale,RoundingMode.HALF_UP.ordinal());
         BigDecimal actAmount = preAmount.add(finAmount).setScale(amtScale,RoundingMode.HALF_UP.ordinal());
         row.set(srcMeta.getFieldIndex("actAmountForFinish"), actAmount);
         BigDecimal preQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("preQty")));
         BigDecimal finQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finQty")));
         BigDecimal actQty = preQty.add(finQty);
         row.set(srcMeta.getFieldIndex("actQtyForFinish"), actQty);
         // All-zero rows are left out here so they take part neither in the level-1 total nor in
         // the parent/child reconciliation.
         if (BigDecimal.ZERO.compareTo(actQty) == 0 && BigDecimal.ZERO.compareTo(actAmount) == 0
                 && BigDecimal.ZERO.compareTo(finQty) == 0 && BigDecimal.ZERO.compareTo(finAmount) == 0) {
            continue;
         }
         // The level must be non-null, since it is unboxed to int. Only level-1 rows feed
         // totalAmount; for example, two level-1 rows of 300 and 100 give 400.
         int level = row.getInteger(srcMeta.getFieldIndex("level"));
         if (level == 1) {
            totalAmount = totalAmount.add(actAmount);
         }
         allRowX.add(row);
      }

      //校正每个物料的成本差异信息
      CostRecoveryDiffCalculateHelper.diffCalculate(allRowX, amtScale, srcMeta,
              CostRecoveryDiffCalculateHelper.FINISH_TYPE);

      //最终结果行
      List<RowX> saveRowX = Lists.newArrayListWithExpectedSize(64);

      // index rises only after a row passes the zero check. Rows skipped before it still overwrite
      // preProQty and proQty, so both finally come from the first surviving row and are reused for
      // every later row.
      int index = 0;
      for (RowX row : allRowX) {
         if (index == 0) {
            // 期初单位 未完工品数量+在产品数量
            preProQty = row.getBigDecimal(srcMeta.getFieldIndex("preProQty"))
                    == null ? BigDecimal.ZERO :
                    row.getBigDecimal(srcMeta.getFieldIndex("preProQty"));
            proQty = row.getBigDecimal(
                    srcMeta.getFieldIndex("proQty")) == null ? BigDecimal.ZERO :
                    row.getBigDecimal(srcMeta.getFieldIndex("proQty"));
         }
         // 实际消耗（完工）数量
         BigDecimal actQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actQtyForFinish"))).setScale(10, RoundingMode.HALF_UP.ordinal());
         // 实际消耗（完工）金额
         BigDecimal actAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("actAmountForFinish"))).setScale(amtScale, RoundingMode.HALF_UP.ordinal());
         // 完工领用金额
         BigDecimal finAmount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finAmount")));
         // 完工领用数量
         BigDecimal finQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(srcMeta.getFieldIndex("finQty")));
         //0数量，0金额不需要后续的逻辑
         if (BigDecimal.ZERO.compareTo(actQty) == 0 && BigDecimal.ZERO.compareTo(actAmount) == 0
                 && BigDecimal.ZERO.compareTo(finQty) == 0 && BigDecimal.ZERO.compareTo(finAmount) == 0) {
            // This check runs again because diffCalculate may have turned a row's actual amount
            // and quantity into zero; such a row is not emitted.
            continue;
         }

         // 期初单位+完工入库数
         BigDecimal preTotalQty = preProQty.add(proQty);
         // Example: preProQty 10 and proQty 40 give 50, so actQty 25 gives unitQty 0.5000000000
         // and actAmount 100 gives unitAmt 2 at the price scale. When the sum is 0, both stay 0
         // instead of dividing by zero.
         BigDecimal unitQty = BigDecimal.ZERO; // 子件单位消耗数量
         BigDecimal unitAmt = BigDecimal.ZERO; // 子件单位消耗金额
         if (preTotalQty.compareTo(BigDecimal.ZERO) != 0) {
            // 子件单位消耗数量 = actQty/期初单位+完工入库数
            unitQty = actQty.divide(preTotalQty, 10, RoundingMode.HALF_UP);
            // 子件单位消耗金额 = actAmount/期初单位+完工入库数
            unitAmt = actAmount.divide(preTotalQty, 10, RoundingMode.HALF_UP).setScale(crParams.getPriceScale(), RoundingMode.HALF_UP);
         }
         // 期初单位+完工入库数
         row.set(srcMeta.getFieldIndex("proActQty"), preTotalQty);
         // 完工总金额
         row.set(srcMeta.getFieldIndex("proActAmt"), totalAmount);
         // 子件单位消耗数量
         row.set(srcMeta.getFieldIndex("unitQty"), unitQty);
         // 子件单位消耗金额
         row.set(srcMeta.getFieldIndex("unitAmt"), unitAmt);
         // 消耗金额占比 = actAmount/完工总金额
         BigDecimal amountCoeff = BigDecimal.ZERO;
         // Example: actAmount 100 against a totalAmount of 400 gives 0.2500000000. When
         // totalAmount is 0, the coefficient stays 0.
         if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
            amountCoeff = actAmount.divide(totalAmount, 10, RoundingMode.HALF_UP);
         }
         row.set(srcMeta.getFieldIndex("amountCoeff"), amountCoeff);
         // The rounded values are written back so the emitted quantity has 10 decimals and the
         // emitted amount has the currency's amount scale.
         row.set(srcMeta.getFieldIndex("actQtyForFinish"), actQty);
         row.set(srcMeta.getFieldIndex("actAmountForFinish"), actAmount);
         index++;
         saveRowX.add(row);
      }
      // Rows are emitted only after every row of the group has been computed.
      for (RowX rowX : saveRowX) {
         collector.collect(rowX);
      }
   }
}
