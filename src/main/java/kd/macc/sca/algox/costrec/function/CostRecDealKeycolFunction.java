/*
 * Assigns each row of a group a keycol value built from its material and its cost dimensions.
 * reduce creates one cache per group and passes every row through map. map picks the dimensions:
 * the configured calcKeys, merged with the row's own caldimension list when appnum is "aca", minus
 * any fields named in noupdatecalfields. It then collects their values and looks the resulting key
 * up in the cache before asking CalcKeyHelper to build it. Rows leave in the layout they arrived
 * in, with keycol and possibly materialAuxPropId rewritten.
 */
package kd.macc.sca.algox.costrec.function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;

import org.apache.commons.lang3.StringUtils;

public class CostRecDealKeycolFunction extends GroupReduceFunction {
	
	private static final long serialVersionUID = 1L;
	
	private String appnum   = "";
	private Set<String>    calcKeys = null; 
	private List<String>   extKeycols = null; 
	
	public CostRecDealKeycolFunction(String appnum,Set<String> calcKeys,List<String> extKeycols){
		super();
		this.appnum = appnum;
		this.calcKeys = calcKeys;
		this.extKeycols = extKeycols;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
	
	public RowX map(RowX sourceRow,Map<String,String> keyColMap) {
		// The configured keys are copied, so the removals below never alter the shared calcKeys
		// set.
		Set<String> cbDims = new TreeSet<String>(calcKeys);
		if("aca".equals(appnum)){
			String keyCols = sourceRow.getString(this.sourceRowMeta.getFieldIndex("caldimension"));
	        Set<String> calDims = CalcKeycolHelper.getKeySet(keyCols);
	        cbDims = CalcKeycolHelper.dealFeycolMerge(calcKeys, calDims);
		} 
		
		// The two-argument lookup is tested against zero, so a layout without this column skips
		// the filter instead of reading the field.
		if(sourceRowMeta.getFieldIndex("noupdatecalfields",false) >= 0) {//不更新字段过滤
			String noupdatecalfields = sourceRow.getString(this.sourceRowMeta.getFieldIndex("noupdatecalfields"));
			if(StringUtils.isNotEmpty(noupdatecalfields)) {
				Set<String> nullFields = CostRecCalcHelper.getNotUpdateFields(noupdatecalfields);
				cbDims.removeAll(nullFields);
			}
			
		}
		// A TreeMap orders its keys, so rows with equal values give the same text whatever order
		// the dimensions came in, e.g. {lot=5, material=101}.
		Map<String,Object> values = new TreeMap<String,Object>();// 取出所有keycol编码
		values.put("material", sourceRow.get(this.sourceRowMeta.getFieldIndex("materialId")));
		for (String key : cbDims) {
			if("auxpty".equals(key)) {
				values.put("auxproperty", sourceRow.get(this.sourceRowMeta.getFieldIndex("materialAuxPropId")));
			}else {
				values.put(key, sourceRow.get(this.sourceRowMeta.getFieldIndex(key)));
			}
		}
		// When auxpty is not a dimension, the row's auxiliary property id is overwritten with 0L
		// in the emitted row, although it took no part in the key.
		if(!cbDims.contains("auxpty")) {
			sourceRow.set(this.sourceRowMeta.getFieldIndex("materialAuxPropId"), 0L);
		}
		
		String valKey = values.toString();
		// Rows with identical dimension values reuse the cached keycol; only a miss calls
		// getCalcKeycol and stores its result.
		String keycol = keyColMap.get(valKey);
		if (keycol == null){
	        keycol = CalcKeyHelper.getCalcKeycol(values, extKeycols);
	        keyColMap.put(valKey, keycol);
        }
		sourceRow.set(this.sourceRowMeta.getFieldIndex("keycol"), keycol);
		return sourceRow;
    }
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		// The cache lives for one group only; each reduce call starts with an empty map.
		Map<String,String> keyColMap = new HashMap<String,String>(10);
		for(RowX row:iterable) {
			collector.collect(map(row,keyColMap));
		}
	}
	
	

}
