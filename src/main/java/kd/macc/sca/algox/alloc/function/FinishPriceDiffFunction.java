/*
 * Spends the grouped transfer-in amounts against the entries of the price-difference bills loaded
 * for args, then saves those bills. The rows are first reduced to a map from a five-part key to an
 * amount. The key joins material, version, auxiliary property, element and subelement with "@".
 * Each bill entry builds the same key and draws from that map, so one amount is used up across
 * entries in bill and entry order. setArgs must run before reduce, because both the bill query and
 * the written period come from args, and nothing is collected as output.
 */
package kd.macc.sca.algox.alloc.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.PriceDiffHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 按分配转入金额回写价差单分录的转入金额与转入状态
 */
@Deprecated
public class FinishPriceDiffFunction extends GroupReduceFunction{

  private static final long serialVersionUID = 1680369598024856764L;

  private CalcDataArgs args;
  
  public void setArgs(CalcDataArgs args) {
      this.args = args;
  }

  @Override
  public void reduce(Iterable<RowX> iterable, Collector collector) {
    // Holds the remaining transfer-in amount per key; it shrinks as entries consume it, and a key
    // is removed once its amount is used up.
    Map<String,BigDecimal> intoAmtInfos = new HashMap<String, BigDecimal>();
    for (RowX row : iterable) {
      StringBuilder matkey = new StringBuilder();
      matkey.append(row.getString(getFieldIndex("materialid"))).append("@");
      matkey.append(row.getString(getFieldIndex("mversionid"))).append("@");
      matkey.append(row.getString(getFieldIndex("auxptyid"))).append("@");
      matkey.append(row.getString(getFieldIndex("elementid"))).append("@");
      matkey.append(row.getString(getFieldIndex("subelementid")));
      // Only the first row seen for a key sets its amount; later rows with the same key are
      // ignored.
      if(!intoAmtInfos.containsKey(matkey.toString())){
        intoAmtInfos.put(matkey.toString(), row.getBigDecimal(getFieldIndex("intoamt")));
      }
    }

    DynamicObject[] priceDiffBills = PriceDiffHelper.getPriceDiffBills(this.args);
    if (CadEmptyUtils.isEmpty(priceDiffBills)) {
      // With no bills, the gathered amounts are discarded and nothing is saved.
      return;
    }

    for (DynamicObject priceDiffBill : priceDiffBills) {
      DynamicObjectCollection entrys = priceDiffBill.getDynamicObjectCollection("entryentity");
      for (DynamicObject entry : entrys) {
        StringBuilder matkey = new StringBuilder();
        matkey.append(entry.getString("material.masterid")).append("@");
        // A missing version or auxiliary property is written as "0" in the key.
        matkey.append(entry.getString("version.id") == null?"0":entry.getString("version.id")).append("@");
        matkey.append(entry.getString("auxpty.id") == null?"0":entry.getString("auxpty.id")).append("@");
        matkey.append(entry.getString("element.id")).append("@");
        matkey.append(entry.getString("subelement.id"));
        BigDecimal intoAmt =  intoAmtInfos.get(matkey.toString());
        // Outstanding amount of the entry: the adjusted amount less what has already been taken
        // in.
        BigDecimal unIntoAmt = (entry.getBigDecimal("adjustamt").subtract(entry.getBigDecimal("intoamount")));
        // Entries whose key has no remaining amount are left untouched, including their
        // lastperiod.
        if (unIntoAmt == null || intoAmt == null) {
          continue;
        }
        // 未转入差异金额比分配转入差异金额小：全部转入，剩余金额留给后续分录
        if (unIntoAmt.abs().compareTo(intoAmt.abs()) < 0) {
          entry.set("intoamount", unIntoAmt.add(entry.getBigDecimal("intoamount")));
          entry.set("lastintoamt", unIntoAmt);
          // Example: with 100 remaining and an entry outstanding 60, the entry takes 60, gets
          // status "2", and the key keeps 40. A later entry outstanding 70 then takes 40, gets
          // status "1", and the key is removed.
          intoAmtInfos.put(matkey.toString(), intoAmt.subtract(unIntoAmt));
          entry.set("intostatus", "2");
        }
        // 相等
        if (unIntoAmt.abs().compareTo(intoAmt.abs()) == 0) {
          entry.set("intoamount", unIntoAmt.add(entry.getBigDecimal("intoamount")));
          entry.set("lastintoamt", unIntoAmt);
          intoAmtInfos.remove(matkey.toString());
          entry.set("intostatus", "2");
        }
        // Exactly one of the three branches runs, because all of them compare the local unIntoAmt
        // and intoAmt, which no branch reassigns. Comparisons use absolute values, while the
        // amounts themselves are added and subtracted with their sign.
        if (unIntoAmt.abs().compareTo(intoAmt.abs()) > 0) {
          entry.set("intoamount", intoAmt.add(entry.getBigDecimal("intoamount")));
          entry.set("lastintoamt", intoAmt);
          intoAmtInfos.remove(matkey.toString());
          // Status "1" marks an entry whose outstanding amount was only partly covered.
          entry.set("intostatus", "1");
        }
        // Set only for entries that matched a key.
        entry.set("lastperiod", this.args.getPeriodId());
      }
    }
    // Every loaded bill is saved, including bills with no matching entry.
    SaveServiceHelper.save(priceDiffBills);
  }

  @Override
  public RowMeta getResultRowMeta() {
    Field[] fields = new Field[] {
                  new Field("orgid", DataType.LongType),
                  new Field("costaccountid", DataType.LongType),
                  new Field("createtype", DataType.StringType),
                  new Field("materialid", DataType.LongType),
                  new Field("mversionid", DataType.LongType),
                  new Field("auxptyid", DataType.LongType),
                  new Field("elementid", DataType.LongType),
                  new Field("subelementid", DataType.LongType),
                  new Field("nointoamt", DataType.BigDecimalType),
                  new Field("intoamt", DataType.BigDecimalType)};
    return new RowMeta(fields);
  }

  /**
   * Indexes come from the result row meta, so input rows must use the same column layout.
   */
  private int getFieldIndex(String fieldName) {
    return getResultRowMeta().getFieldIndex(fieldName);
  }

}
