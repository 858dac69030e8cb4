/*
 * Runs material allocation for one group of material use collection entries and emits the outcome
 * as JSON. reduce gathers the entry ids and the group id from the rows. It then builds a select
 * list of fixed fields, costing dimension extension fields, and extension fields shared with
 * sca_matalloc. It queries sca_matusecollect for those entries and hands the bills to
 * ScaMatAllocHelper.toAllocSubMethod, which fills an AllocResult. Each group yields exactly one
 * output row holding that result serialized with fastjson.
 */
package kd.macc.sca.algox.alloc.function;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.alloc.ScaMatAllocHelper;

public class ScaMatAllocFunction  extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	/**
	 * Must hold "org" and "costaccountId" as Long values, which reduce casts directly; the whole
	 * map is also passed on to the allocation helper.
	 */
	private Map<String,Object> costAccountMap;
	/**
	 * Output has a single string column, json.
	 */
	private RowMeta rowMeta = new RowMeta(new String[] {"json" },
            new DataType[] {DataType.StringType });
    public ScaMatAllocFunction(Map<String,Object> costAccountMap) {
        this.costAccountMap = costAccountMap;
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
	@Override
	public void reduce(Iterable<RowX> it, Collector coll) {
	    List<Long> entryIds = new ArrayList<Long>(1024);
        int groupId=0;
        int index=0;
		for (RowX rowX : it) {
		    // Column 0 is the entry id. Column 1, the group id, is read from the first row only,
		    // so all rows of a group are taken to share it.
		    entryIds.add(rowX.getLong(0));
		    if(index == 0){
		        groupId=rowX.getInteger(1);
		    }
		    index++;
		}
		// Costing dimension key columns configured for this organization and cost account under
		// "sca"; the extension columns below are derived from them.
		Set<String> calcKeys = CalcKeycolHelper.getCostaccountKeyCols((Long)costAccountMap.get("org"),(Long)costAccountMap.get("costaccountId"),"sca");
		List<String> extCalcKeys = CalcKeycolHelper.getExtendKeyCol(calcKeys);
		StringBuilder extSelFields = new StringBuilder();
        // Entry fields are aliased to flat names such as entryid, seq and material, so each
        // returned row carries header and entry values side by side.
        extSelFields.append("id, billno,"
                + "bookdate, bizdate, org, manuorg, costcenter, biztype,srcbiztype, appnum, sourcebillid, srcauditdate, auditdate,"
                + "entryentity.id As entryid, entryentity.seq As seq, entryentity.material As material, entryentity.material.baseunit As baseunit, "
                + "entryentity.material.group As materialgroup, "
                + "entryentity.matversion AS matversion,"
                + "entryentity.auxpty AS auxpty,"
                + "entryentity.qty AS qty, "
                + "entryentity.warehouse AS warehouse, "
                + "entryentity.location AS location,"
                + "entryentity.outinvtype AS outinvtype,"
                + "entryentity.costobject AS costobject, "
                + "entryentity.unit AS unit,"
                + "entryentity.sourcebillentryid AS sourcebillentryid,"
                + "entryentity.isrework AS isrework,"
                + "entryentity.configuredcode AS configuredcode,"
                + "entryentity.tracknumber AS tracknumber,"
                + "entryentity.project AS project,"
                + "entryentity.lotcoderule AS lotcoderule,"
                + "entryentity.subproductnum AS subproductnum");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("sca_matusecollect");
        //追加核算维度的扩展字段
        if (!CadEmptyUtils.isEmpty(extCalcKeys)) {
            for (String extKey : extCalcKeys) {
                extSelFields.append(CalcKeycolHelper.getEntityUseFields(entityType, extKey));
            }
        }
        //遍历需要用到的字段
        Map<String, IDataEntityProperty> allMatAllocField = getExtFieldMap();
        if(!CadEmptyUtils.isEmpty(allMatAllocField)) {
            for (Map.Entry<String, IDataEntityProperty> entry : allMatAllocField.entrySet()) {
                // Fields already added as costing dimension extensions are skipped so none is
                // selected twice.
                if (!extCalcKeys.contains(entry.getKey())) {
                    extSelFields.append(CalcKeycolHelper.getEntityUseFields(entityType, entry.getKey()));
                }
            }
        }
	    
        // Only the entries of this group are loaded.
        QFilter entityIdFilter = new QFilter("entryentity.id","in", entryIds);
	    DynamicObjectCollection bills = QueryServiceHelper.query("sca_matusecollect", extSelFields.toString(),entityIdFilter.toArray());
	    AllocResult res = new AllocResult();
	    // The reason map starts empty for the helper to fill.
	    res.setReasonMap(new HashMap<>());
	    ScaMatAllocHelper.toAllocSubMethod(bills, costAccountMap,groupId, res,calcKeys);

        RowX colRow = new RowX(rowMeta.getFieldCount());
        // The whole AllocResult is serialized, so it leaves this step as one string per group.
        colRow.set(rowMeta.getFieldIndex("json"), JSON.toJSONString(res));
        coll.collect(colRow);

	}
	// 取材料分配与材料耗用归集共有且类型一致的扩展字段
	    private static Map<String, IDataEntityProperty> getExtFieldMap(){
	        // Both entities' field maps are filtered with removeIf. Collection fields keep only
	        // those whose parent's string form is "sca_matusecollect", and allocation fields are
	        // then matched against what remains.
	        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("sca_matusecollect");
	        Map<String, IDataEntityProperty> allMatCollectField = entityType.getAllFields();
	        //删除不是需要的字段
	        allMatCollectField.entrySet().removeIf(entry -> !CadEmptyUtils.equals(entry.getValue().getParent().toString(),"sca_matusecollect"));
	        MainEntityType matAllocEntityType = MetadataServiceHelper.getDataEntityType("sca_matalloc");
	        Map<String, IDataEntityProperty> allMatAllocField = matAllocEntityType.getAllFields();
            //删除不是需要的字段
	        allMatAllocField.entrySet().removeIf(entry -> {
	               // An allocation field survives only if its name contains "_", a collection
	               // field of that name survived above, its own parent's string form is
	               // "sca_matalloc", and both fields have the same property type; every other
	               // field is removed.
	               if(entry.getKey().contains("_")&&allMatCollectField.containsKey(entry.getKey())){
	                   if(!CadEmptyUtils.equals(entry.getValue().getParent().toString(),"sca_matalloc")){
	                       return true;
                       }else {
                           if(allMatCollectField.containsKey(entry.getKey())){
                               if (allMatCollectField.get(entry.getKey()).getPropertyType() != entry.getValue().getPropertyType()) {
                                   return true;
                               }else{
                                   return false;
                               }
                           }
                       }
                   }else{
	                   return true;
                   }
                    return false;
                }
            );
            return allMatAllocField;
	    }

}
