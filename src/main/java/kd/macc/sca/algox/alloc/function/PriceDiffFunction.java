/*
 * Allocates material price differences to collection objects by their material use and records the
 * results as sca_pricediffalloc bills. For each input row, doAlloc looks up an out rate by
 * material, version and auxiliary property and sets intoamt to the not-transferred amount times
 * that rate. allocIntoAmt then splits intoamt over cost center and cost object pairs in proportion
 * to use quantity, giving the rounding remainder to the pair with the largest quantity. saveDB
 * appends one entry per pair to existing bills for the same organization, cost account, period and
 * material, and creates a bill for each pair that has none. Only rows that were allocated are
 * collected, carrying their new intoamt; setAllocParam must be called before reduce.
 */
package kd.macc.sca.algox.alloc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.alloc.input.PriceDiffAllocParam;
import kd.macc.sca.algox.utils.CadEmptyUtils;

/**
 * 材料价差按归集对象的材料使用量分配
 */
@Deprecated
public class PriceDiffFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies the out rates, the use quantities per pair, and the precision, currency and period
     * used throughout.
     */
    private PriceDiffAllocParam allocParam;

    public PriceDiffAllocParam getAllocParam() {
        return this.allocParam;
    }

    public void setAllocParam(PriceDiffAllocParam allocParam) {
        this.allocParam = allocParam;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
      for (RowX rowX : iterable) {
        if(doAlloc(rowX)){
          // The collected row is the input row itself, updated in place with intoamt.
          collector.collect(rowX);
        }
      }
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


    private boolean doAlloc(RowX row) {

      StringBuilder matkey = new StringBuilder();
      matkey.append(row.getString(getFieldIndex("materialid"))).append("@");
      matkey.append(row.getString(getFieldIndex("mversionid"))).append("@");
      matkey.append(row.getString(getFieldIndex("auxptyid")));

      // The rate key has three parts; element and subelement are not in it, so rows for the same
      // material, version and auxiliary property share one rate.
      BigDecimal outRate = this.allocParam.getCalcOutRateInfos().get(matkey.toString());
      if(outRate == null){
        // Rows without a rate are neither allocated nor collected.
        return false;
      }

      BigDecimal noIntoAmt = row.getBigDecimal(getFieldIndex("nointoamt"));
      // For example, 1000 × 0.3333 at precision 2 gives 333.30.
      BigDecimal intoAmt =  noIntoAmt.multiply(outRate).setScale(this.allocParam.getPrecision(), BigDecimal.ROUND_HALF_UP);
      row.set(getFieldIndex("intoamt"), intoAmt);//分配转入金额

      boolean isSuccess = allocIntoAmt(row, matkey.toString());
      return isSuccess;
    }

    private boolean allocIntoAmt(RowX row,String matkey) {
      // Use quantities are keyed by cost center and cost object joined by "@", the form that
      // saveDB and getFilters split back apart.
      Map<String, BigDecimal> costObjectUseQtyMap = this.allocParam.getCostObjectUseMatQtyMap().get(matkey);
      if(CadEmptyUtils.isEmpty(costObjectUseQtyMap)){
        return false ;
      }
      BigDecimal totalUseQty = BigDecimal.ZERO ; // 数量总和
      BigDecimal maxusetQty = BigDecimal.ZERO; // 使用最大数量
      String maxCostObject  = null ; // 使用最大归集对象
      for(Map.Entry<String, BigDecimal> entry: costObjectUseQtyMap.entrySet()){
        BigDecimal value = entry.getValue();
        totalUseQty = totalUseQty.add(value);
        // The null check makes the first entry the initial maximum even when its quantity is zero
        // or negative; the strict comparison keeps the earlier of two equal quantities.
        if(maxCostObject == null || maxusetQty.compareTo(value) < 0){
          maxusetQty = value;
          maxCostObject = entry.getKey();
        }
      }
      // A zero total would make the division below fail, so the row is reported as not allocated
      // and nothing is saved.
      if(BigDecimal.ZERO.compareTo(totalUseQty) == 0){
        return false;
      }
      BigDecimal unAllocedAmt = row.getBigDecimal(getFieldIndex("intoamt") );//未分配金额
      Map<String, BigDecimal> allocResult = new HashMap<String, BigDecimal>(16);// 分配结果
      BigDecimal allocedAmt = BigDecimal.ZERO;//已分配金额
      for(Map.Entry<String, BigDecimal> entry: costObjectUseQtyMap.entrySet()){

          //分配公式：转入差异金额*材料使用量/总使用量
          BigDecimal useQty = entry.getValue();
          // Each share is rounded on its own, so the shares may not add up to intoamt; for
          // example, 100.00 over quantities 1, 1 and 1 gives 33.33 each, 99.99 in all.
          BigDecimal currAllocAmt =  unAllocedAmt.multiply(useQty).divide(totalUseQty, this.allocParam.getPrecision(),BigDecimal.ROUND_HALF_UP);
          allocedAmt = allocedAmt.add(currAllocAmt);
          allocResult.put(entry.getKey(), currAllocAmt);
      }
      // The remainder, 0.01 in that example, goes to the largest user, whose share becomes 33.34,
      // so the shares total exactly intoamt.
      BigDecimal diffAmt = unAllocedAmt.subtract(allocedAmt);
      //把分配尾差给使用量最大的归集对象
      allocResult.put(maxCostObject, allocResult.get(maxCostObject).add(diffAmt));
      saveDB(row,allocResult);

      return true;
    }

    private void saveDB(RowX row,Map<String, BigDecimal> allocResult) {
      //已存在的归集对象
      List<QFilter> filters = getFilters(row,allocResult.keySet());
      // Finds existing bills that match the row's organization, cost account, period and material
      // and one of the cost center and cost object pairs; at most 10000 keys are returned.
      List<Object> pks = QueryServiceHelper.queryPrimaryKeys("sca_pricediffalloc", filters.toArray(new QFilter[0]), null, 10000);
      DynamicObject[] pricediffallocs = null;
      if(!CadEmptyUtils.isEmpty(pks)){
        // Each matched bill gets one new entry for this row's element and subelement.
        pricediffallocs = BusinessDataServiceHelper.load(pks.toArray(), (DynamicObjectType)EntityMetadataCache.getDataEntityType("sca_pricediffalloc"));
        for (DynamicObject pricediffalloc : pricediffallocs) {
          String costCenterId =  pricediffalloc.getString("costCenter.id");
          String costObjectId = pricediffalloc.getString("costObject.id");
          DynamicObjectCollection entrys = pricediffalloc.getDynamicObjectCollection("entryentity");//费用分摊分录
          DynamicObject entry = entrys.addNew();
          entry.set("element",row.get(getFieldIndex("elementid")));
          entry.set("subelement",row.get(getFieldIndex("subelementid")));
          // Removing the pair from allocResult both reads its amount and leaves only pairs without
          // a bill for the creation step below.
          entry.set("amount",allocResult.remove(costCenterId+"@"+costObjectId));
        }
        // Existing bills are saved before any new ones are built.
        SaveServiceHelper.save(pricediffallocs);
      }

      //新增的归集对象
      if(!CadEmptyUtils.isEmpty(allocResult)){
        // Each remaining pair becomes its own bill holding a single entry.
        List<DynamicObject> newPricediffallocs = new ArrayList<DynamicObject>(10);
        for(Map.Entry<String, BigDecimal> entrySet: allocResult.entrySet()){
          // Index 0 is the cost center and index 1 the cost object.
          String[] ccAndCoInfos = entrySet.getKey().split("@");
          BigDecimal allocAmt   = entrySet.getValue();
          DynamicObject newPricediffalloc =  BusinessDataServiceHelper.newDynamicObject("sca_pricediffalloc");

          // The bill number is "NO." followed by a generated string id.
          newPricediffalloc.set("billno", "NO." + ID.genStringId());
          newPricediffalloc.set("org", row.get(getFieldIndex("orgid")));
          newPricediffalloc.set("costaccount", row.get(getFieldIndex("costaccountid")));
          newPricediffalloc.set("costcenter", ccAndCoInfos[0]);
          newPricediffalloc.set("currency",this.allocParam.getCurrencyId());
          newPricediffalloc.set("period", this.allocParam.getPeriodId());
          newPricediffalloc.set("createtype", row.get(getFieldIndex("createtype")));
          newPricediffalloc.set("costobject", ccAndCoInfos[1]);
          newPricediffalloc.set("material", row.get(getFieldIndex("materialid")));
          newPricediffalloc.set("auxpty", row.get(getFieldIndex("auxptyid")));
          newPricediffalloc.set("matversion", row.get(getFieldIndex("mversionid")));

          DynamicObjectCollection entrys = newPricediffalloc.getDynamicObjectCollection("entryentity");//费用分摊分录
          DynamicObject entry = entrys.addNew();
          entry.set("element",row.get(getFieldIndex("elementid")));
          entry.set("subelement",row.get(getFieldIndex("subelementid")));
          entry.set("amount",allocAmt);

          newPricediffallocs.add(newPricediffalloc);

        }
        SaveServiceHelper.save(newPricediffallocs.toArray(new DynamicObject[0]));
      }
    }

    /**
     * Builds the query filters for saveDB. Fixed equality conditions cover the row's dimensions
     * and the parameter's period, and one further condition ORs together, per cost center, that
     * center with any of its cost objects.
     */
    private List<QFilter> getFilters(RowX row,Set<String> costobjectInfos) {

      // Groups cost objects by cost center so each center needs one in-condition; for example,
      // keys A@1 and A@2 give A mapped to {1, 2}.
      Map<String, Set<String>> costenterAndCostObjects = new HashMap<String, Set<String>>(16);
      for (String costobjectInfo : costobjectInfos) {
        String[] costceterAndCostObject = costobjectInfo.split("@");
        if (costenterAndCostObjects.containsKey(costceterAndCostObject[0])) {
          costenterAndCostObjects.get(costceterAndCostObject[0]).add(costceterAndCostObject[1]);
        } else {
          Set<String> costObjectids = new HashSet<String>(16);
          costObjectids.add(costceterAndCostObject[1]);
          costenterAndCostObjects.put(costceterAndCostObject[0], costObjectids);
        }
      }

      List<QFilter> filters = new ArrayList<QFilter>();
      filters.add(new QFilter("org", "=", row.getLong(getFieldIndex("orgid"))));
      filters.add(new QFilter("costaccount", "=", row.getLong(getFieldIndex("costaccountid"))));
      filters.add(new QFilter("period", "=", this.allocParam.getPeriodId()));
      filters.add(new QFilter("material", "=", row.getLong(getFieldIndex("materialid"))));
      filters.add(new QFilter("auxpty", "=", row.getLong(getFieldIndex("auxptyid"))));
      filters.add(new QFilter("matversion", "=", row.getLong(getFieldIndex("mversionid"))));

      // An always-false seed, so the OR chain matches only the listed pairs, and with no pairs it
      // matches nothing.
      QFilter ccAndcoFilter = new QFilter("1","!=","1");
      for (Map.Entry<String, Set<String>> costenterAndCostObject : costenterAndCostObjects.entrySet()){
        QFilter tempFilter= new QFilter("costcenter","=",costenterAndCostObject.getKey());
        tempFilter.and(new QFilter("costobject","in",costenterAndCostObject.getValue()));
        ccAndcoFilter.or(tempFilter);
      }
      filters.add(ccAndcoFilter);
      return filters;
    }

    /**
     * Indexes come from the result row meta, so input rows must use the same column layout.
     */
    private int getFieldIndex(String fieldName) {
      return getResultRowMeta().getFieldIndex(fieldName);
    }

  }
