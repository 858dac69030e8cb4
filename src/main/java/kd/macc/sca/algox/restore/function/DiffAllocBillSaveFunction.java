/*
 * Builds and saves purchase difference allocation bills from one group of rows, adding entries
 * only for rows whose difference amounts are non-zero. reduce sorts the group by element and
 * sub-element number, resolves the cost center and business status of each row's related cost
 * object, and keeps one bill per dimension combination and business type in billMap. isDiffAmtZero
 * decides which rows count, and saveEntryDiffAmtVal adds their entries. After all rows are read,
 * the bills get numbers from the code rule and are saved in one call; reduce passes no rows to the
 * collector.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

/**
 * 差异金额分摊单生成
 * 只生成差异金额不为0的数据
 *
 */
public class DiffAllocBillSaveFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private DiffCalcDataArgs calcDataArgs;
    /**
     * Keyed by main cost object, then by related cost object; reduce skips any row whose pair is
     * absent, so such rows produce no bill entries.
     */
    private Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap;

    public DiffAllocBillSaveFunction(DiffCalcDataArgs args,
            Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap) {
        this.calcDataArgs = args;
        this.mainJoinSideCostObjectInfoMap = mainJoinSideCostObjectInfoMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Map<String, DynamicObject> billMap = Maps.newHashMapWithExpectedSize(10);
        // Sorting by element and sub-element number makes each bill's entries appear in that
        // order, since entries are appended as rows are read.
        DataSet ds = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[]{"elementnum asc", "subelementnum asc"}, sourceRowMeta);
        try {
        while (ds.hasNext()) {
            Row curRow = ds.next();
            Long material = curRow.getLong(sourceRowMeta.getFieldIndex("material"));
            Long mversion = curRow.getLong(sourceRowMeta.getFieldIndex("mversion"));
            Long auxpty = curRow.getLong(sourceRowMeta.getFieldIndex("auxpty"));
            Long configuredcode = curRow.getLong(sourceRowMeta.getFieldIndex("configuredcode"));
            Long tracknumber = curRow.getLong(sourceRowMeta.getFieldIndex("tracknumber"));
            Long project = curRow.getLong(sourceRowMeta.getFieldIndex("project"));
            String lot = curRow.getString(sourceRowMeta.getFieldIndex("lot"));
            String keycol = curRow.getString(sourceRowMeta.getFieldIndex("keycol"));
            Long keycolid = curRow.getLong(sourceRowMeta.getFieldIndex("keycolid"));
            // A null keycolid is stored on the bill as 0.
            if (keycolid == null) {
                keycolid = 0L;
            }
            Long costobject = curRow.getLong(sourceRowMeta.getFieldIndex("costobject"));
            Long relacostobject = curRow.getLong(sourceRowMeta.getFieldIndex("relacostobject"));

            //批号等辅助属性，可能会导致关联对象是空
            //需要判断  否则空指针
            Map<Long, CalcResultObjectInfo> costobjectInfoMap = mainJoinSideCostObjectInfoMap.get(costobject);
            // Rows whose cost object has no info map, or whose related cost object is not in that
            // map, are skipped entirely.
            if (costobjectInfoMap != null && costobjectInfoMap.containsKey(relacostobject)) {
                //成本中心缓存在成本计算对象下
                Long costcenterId = 0L;
                String bizStatus = "";
                if(costobjectInfoMap.containsKey(relacostobject)) {
                	costcenterId = costobjectInfoMap.get(relacostobject).getCostCenterId();
                	bizStatus = costobjectInfoMap.get(relacostobject).getBizStatus();
                }else if(costobjectInfoMap.containsKey(costobject)) {
                	costcenterId = costobjectInfoMap.get(costobject).getCostCenterId();
                	bizStatus = costobjectInfoMap.get(costobject).getBizStatus();
                }
                Long costelement = curRow.getLong(sourceRowMeta.getFieldIndex("costelement"));
                Long costsubelement = curRow.getLong(sourceRowMeta.getFieldIndex("costsubelement"));
                
                String costadjustids = "";
                // The costadjustids column is optional; a negative index means the row layout
                // lacks it, and the bill then gets no source bill entries.
                int costadjustidIndex = sourceRowMeta.getFieldIndex("costadjustids", false);
                if(costadjustidIndex >= 0) {
                	costadjustids = curRow.getString(costadjustidIndex);
                }

                //关联对象的差异金额
                {
                    boolean isCompZero = isDiffAmtZero(curRow, "comp");
                    if (!isCompZero) {
                        // Key for type 00 bills, fed from the comp-prefixed amounts: all item
                        // dimensions plus the related cost object. The main cost object is not
                        // part of the key, so header values set by setBizInfo come from the first
                        // row that creates the bill, and later rows with the same key only add
                        // entries.
                        String key = String.format("%s@%s@%s@%s@%s@%s@%s@%s@%s@%s", material, mversion, auxpty, configuredcode, tracknumber, project, lot, keycol, relacostobject, "00");
                        DynamicObject dyn = billMap.get(key);
                        if (dyn == null) {
                            dyn = createBill("00", costadjustids);
                            setBizInfo(dyn, material, mversion, auxpty, configuredcode, tracknumber, project, lot, keycol, keycolid, relacostobject, costobject, costcenterId, bizStatus);
                            billMap.put(key, dyn);
                        }
                        saveEntryDiffAmtVal(dyn, curRow, costelement, costsubelement, "comp");
                    }
                }
                {
                    boolean isEndZero = isDiffAmtZero(curRow, "end");
                    if (!isEndZero) {
                        // Same grouping for type 01 bills, fed from the end-prefixed amounts; one
                        // row can add an entry to a 00 bill and another to a 01 bill.
                        String key = String.format("%s@%s@%s@%s@%s@%s@%s@%s@%s@%s", material, mversion, auxpty, configuredcode, tracknumber, project, lot, keycol, relacostobject, "01");
                        DynamicObject dyn = billMap.get(key);
                        if (dyn == null) {
                            dyn = createBill("01", costadjustids);
                            setBizInfo(dyn, material, mversion, auxpty, configuredcode, tracknumber, project, lot, keycol, keycolid, relacostobject, costobject, costcenterId, bizStatus);
                            billMap.put(key, dyn);
                        }
                        saveEntryDiffAmtVal(dyn, curRow, costelement, costsubelement, "end");
                    }
                }
            }
        }
        // Bill numbers are requested in one batch for the organization, one per bill, and handed
        // out in billMap iteration order; if fewer numbers come back, the remaining bills keep the
        // generated string id set in createBill.
        int size = billMap.size();
        if (size > 0) {
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("sca_purchdiffalloc",
                    BusinessDataServiceHelper.newDynamicObject("sca_purchdiffalloc"),
                    String.valueOf(calcDataArgs.getOrgId()), size);
            int index = 0;
            for (DynamicObject dyn : billMap.values()) {
                if (batchNumber.length > index) {
                    dyn.set("billno", batchNumber[index]);
                }
                index++;
            }
        }
        // All bills of the group are saved in one call after numbering; the finally block closes
        // the sorted DataSet whether saving succeeds or fails.
        SaveServiceHelper.save(billMap.values().toArray(new DynamicObject[]{}));
        } finally {
            ds.close();
        }
    }

    /**
     * Returns true when every diff field under the prefix is null or numerically zero; a single
     * non-zero value makes it false.
     */
    private boolean isDiffAmtZero(Row curRow, String keyPre) {
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            BigDecimal val = curRow.getBigDecimal(sourceRowMeta.getFieldIndex(keyPre + field));
            if (val != null && val.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends one entry carrying the element, the sub-element and each diff field value (null as
     * zero), stores their sum as the entry amount and adds it to the bill's running difftotal;
     * e.g. values 3 and -1 give amount 2 and raise difftotal from 5 to 7.
     */
    private void saveEntryDiffAmtVal(DynamicObject dyn, Row curRow, Long costelement, Long costsubelement, String keyPre) {
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        DynamicObject entryrow = entryentity.addNew();
        entryrow.set("element", costelement);
        entryrow.set("subelement", costsubelement);
        BigDecimal sumVal = BigDecimal.ZERO;
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            BigDecimal val = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex(keyPre + field)));
            sumVal = sumVal.add(val);
            entryrow.set(field, val);
        }
        entryrow.set("amount", sumVal);
        dyn.set("difftotal", dyn.getBigDecimal("difftotal").add(sumVal));
    }

    /**
     * Copies the item dimensions to the bill header, storing relacostobject as becostobject and
     * costobject as maincostobject.
     */
    private void setBizInfo(DynamicObject dyn, Long material, Long mversion, Long auxpty,
            Long configuredcode, Long tracknumber, Long project, String lot, String keycol,
            Long keycolid, Long relacostobject, Long costobject, Long costcenterId, String bizStatus) {
        dyn.set("material", material);
        dyn.set("version", mversion);
        dyn.set("auxpty", auxpty);
        dyn.set("configuredcode", configuredcode);
        dyn.set("tracknumber", tracknumber);
        dyn.set("project", project);
        dyn.set("lot", lot);
        dyn.set("keycol", keycol);
        dyn.set("keycolid", keycolid);
        dyn.set("becostobject", relacostobject);
        dyn.set("maincostobject", costobject);
        dyn.set("costcenter", costcenterId);
        dyn.set("costobjbizstatus", bizStatus);
    }

    /**
     * Creates an unsaved bill with a new long id and a generated string id as its bill number,
     * which reduce overwrites when the code rule returns enough numbers. The accounting context
     * comes from calcDataArgs, and difftotal starts at zero so saveEntryDiffAmtVal can add to it.
     */
    private DynamicObject createBill(String biztype, String costadjustids) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("sca_purchdiffalloc");
        dyn.set("id", ID.genLongId());
        dyn.set("billno", ID.genStringId());
        dyn.set("org", calcDataArgs.getOrgId());
        dyn.set("costaccount", calcDataArgs.getCostaccountId());
        dyn.set("period", calcDataArgs.getPeriodId());
        dyn.set("currency", calcDataArgs.getCurrencyId());
        dyn.set("difftotal", BigDecimal.ZERO);
        dyn.set("biztype", biztype);
        // Each non-empty piece of the comma-separated costadjustids becomes a source bill entry of
        // type 00; a trailing comma yields no extra entry, and a non-numeric piece makes
        // Long.valueOf throw NumberFormatException.
        if(!StringUtils.isEmpty(costadjustids)) {
        	String[] arr = costadjustids.split(",");
        	DynamicObjectCollection srcbillEntry = dyn.getDynamicObjectCollection("srcbillentry");
        	for(String str:arr) {
        		if(!StringUtils.isEmpty(str)) {
	        		DynamicObject entry = srcbillEntry.addNew();
	        		entry.set("srcbill", Long.valueOf(str));
	        		entry.set("sourcetype", "00");
        		}
        	}
        }
        // The bill is created with status C and stamped as audited: creation, modification and
        // audit times share one timestamp, and the current user fills creator, modifier and
        // auditor.
        Date date = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();
        dyn.set("billstatus", "C");
        dyn.set("createtime", date);
        dyn.set("auditdate", date);
        dyn.set("modifytime", date);
        dyn.set("creator_id", userId);
        dyn.set("modifier_id", userId);
        dyn.set("auditor_id", userId);
        return dyn;
    }

}
