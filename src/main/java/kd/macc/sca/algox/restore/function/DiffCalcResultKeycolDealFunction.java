/*
 * Collapses each group into one row that holds the first row's identifying ids, plus the sum of
 * subcurrqty for each calckeycol value as a JSON string. The output schema is built on the first
 * request and reused, and reduce sizes and fills its row from that schema.
 */
package kd.macc.sca.algox.restore.function;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class DiffCalcResultKeycolDealFunction extends GroupReduceFunction{

	private static final long serialVersionUID = 1L;
	/**
	 * Built lazily by getResultRowMeta and cached for later calls.
	 */
	private RowMeta rowMeta = null;
	@Override
	public RowMeta getResultRowMeta() {
		if(rowMeta != null){
			return rowMeta;
		}
		rowMeta = new RowMeta(new Field[]
				{
				new Field("costobject",DataType.LongType)
				,new Field("relacostobject",DataType.LongType)
				,new Field("subelement",DataType.LongType)
				,new Field("material",DataType.LongType)
				,new Field("mversion",DataType.LongType)
				,new Field("auxpty",DataType.LongType)
				,new Field("keycolid",DataType.LongType)
				,new Field("keycolStr",DataType.StringType)
		});
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		RowX colRow = new RowX(getResultRowMeta().getFieldCount());
		RowX baseRow = null;
		Iterator<RowX> iterator = iterable.iterator();
		int i = 0 ;
		// Running subcurrqty total per calckeycol id, with null quantities counted as zero. For
		// example, rows (1, 2), (1, 3) and (2, 4) give 1→5 and 2→4, and this map becomes
		// keycolStr.
		Map<Long,BigDecimal> calckeyColMap = new HashMap<>();
		while(iterator.hasNext()){
			RowX curRow = iterator.next();
			Long calckeycolid = curRow.getLong(sourceRowMeta.getFieldIndex("calckeycol"));
			BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("subcurrqty"))); 
			BigDecimal sumQty = calckeyColMap.get(calckeycolid);
			if(sumQty!=null){
				qty = qty.add(sumQty);
			}
			calckeyColMap.put(calckeycolid, qty);
			if(i ==0){
				// Ids are copied from the first row only; the other rows contribute just their
				// quantities.
				baseRow = curRow;
			}
			i++;
		}
		// An empty group emits nothing.
		if(baseRow == null){
			return;
		}
		colRow.set(getResultRowMeta().getFieldIndex("costobject"),getLongValue(baseRow, "costobject"));
		colRow.set(getResultRowMeta().getFieldIndex("relacostobject"),getLongValue(baseRow, "relacostobject"));
		colRow.set(getResultRowMeta().getFieldIndex("subelement"),getLongValue(baseRow, "subelement"));
		colRow.set(getResultRowMeta().getFieldIndex("material"),getLongValue(baseRow, "material"));
		colRow.set(getResultRowMeta().getFieldIndex("mversion"),getLongValue(baseRow, "mversion"));
		colRow.set(getResultRowMeta().getFieldIndex("auxpty"),getLongValue(baseRow, "auxpty"));
		colRow.set(getResultRowMeta().getFieldIndex("keycolid"),getLongValue(baseRow, "keycolid"));
		colRow.set(getResultRowMeta().getFieldIndex("keycolStr"),JSONObject.toJSONString(calckeyColMap));
		collector.collect(colRow);
	}

	/**
	 * Maps a null value to 0, so the output id columns never hold null.
	 */
	private Long getLongValue(RowX row,String key){
		Long val = row.getLong(sourceRowMeta.getFieldIndex(key));
		if(val ==  null){
			return 0L;
		}
		return val;
	}
}
