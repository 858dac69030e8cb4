/*
 * Collapses each group of rows into one output row that keeps the item dimensions and cost object
 * of the group's first row and lists the distinct cost adjustment ids of all its rows.
 * getResultRowMeta builds the fixed output layout once and reuses it. reduce gathers the ids into
 * a set, copies dimension fields through getLongValue and getStringValue, and joins the ids with
 * getCostadjustIdsStr. A failure while collecting the row is logged and passed to the debug
 * message handler rather than thrown.
 */
package kd.macc.sca.algox.restore.function;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;

/**
 *差异分摊-倒冲分摊按分组收集成本调整单id
 *
 */
public class DiffAllocCostAdustIdCollectFunction extends GroupReduceFunction{
    protected static final Log logger = LogFactory.getLog(DiffAllocCostAdustIdCollectFunction.class);
	

	public DiffAllocCostAdustIdCollectFunction(DebugInfoMsgHandler msgHander) {
		 this.msgHander = msgHander;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * 调试信息处理
	 */
	private DebugInfoMsgHandler msgHander = null;
	
    /**
     * Output layout, built on the first call to getResultRowMeta and cached for later calls.
     */
    private RowMeta rowMeta = null;

    @Override
    public RowMeta getResultRowMeta() {
        if (rowMeta != null) {
            return rowMeta;
        }
        rowMeta = new RowMeta(new Field[]{
                new Field("material", DataType.LongType),
                new Field("mversion", DataType.LongType),
                new Field("auxpty", DataType.LongType),
                new Field("configuredcode", DataType.LongType),
                new Field("tracknumber", DataType.LongType),
                new Field("project", DataType.LongType),
                new Field("lot", DataType.StringType),
                new Field("keycol", DataType.StringType),
                new Field("keycolid", DataType.LongType),
                new Field("costobject", DataType.LongType),
                new Field("costadjustids", DataType.StringType),
        });
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // colRow is sized to the output layout, so its indexes come from getResultRowMeta, while
        // input values are read through sourceRowMeta.
        RowX colRow = new RowX(this.getResultRowMeta().getFieldCount());
        RowX baseRow = null;
        Iterator<RowX> iterator = iterable.iterator();
        int i = 0;
        Set<Long> adjustIds = Sets.newHashSetWithExpectedSize(10);
        while (iterator.hasNext()) {
            RowX curRow = iterator.next();
            Long costadjustid = curRow.getLong(sourceRowMeta.getFieldIndex("costadjustid"));
            // Ids that CadEmptyUtils.isEmpty rejects are left out, and the set drops duplicates
            // across rows.
            if (!CadEmptyUtils.isEmpty(costadjustid))
            adjustIds.add(costadjustid);
            if (i == 0){
                //用首行的其它字段数据
                baseRow = curRow;
            }
            i++;
        }
        // An empty group yields no output row.
        if (baseRow == null){
            return;
        }
        {
            colRow.set(this.getResultRowMeta().getFieldIndex("material"), getLongValue(baseRow,"material"));
            colRow.set(this.getResultRowMeta().getFieldIndex("mversion"), getLongValue(baseRow,"mversion"));
            colRow.set(this.getResultRowMeta().getFieldIndex("auxpty"), getLongValue(baseRow,"auxpty"));
            colRow.set(this.getResultRowMeta().getFieldIndex("configuredcode"), getLongValue(baseRow,"configuredcode"));
            colRow.set(this.getResultRowMeta().getFieldIndex("tracknumber"), getLongValue(baseRow,"tracknumber"));
            colRow.set(this.getResultRowMeta().getFieldIndex("project"), getLongValue(baseRow,"project"));
            colRow.set(this.getResultRowMeta().getFieldIndex("lot"), getStringValue(baseRow,"lot"));
            colRow.set(this.getResultRowMeta().getFieldIndex("keycol"), getStringValue(baseRow,"keycol"));
            colRow.set(this.getResultRowMeta().getFieldIndex("keycolid"), getLongValue(baseRow,"keycolid"));
            colRow.set(this.getResultRowMeta().getFieldIndex("costobject"), getLongValue(baseRow,"costobject"));
            colRow.set(this.getResultRowMeta().getFieldIndex("costadjustids"), getCostadjustIdsStr(adjustIds));
        }
        // The exception is not rethrown; the row's values are serialized to JSON for the debug
        // message.
        try {
			collector.collect(colRow);
		} catch(Exception ex) {
			logger.error("收集数据失败", ex);
			msgHander.dealInfoMsg("ErrorString:" + JSON.toJSONString(colRow.values()));
		}
    }
    
    /**
     * Each id is followed by a comma, in the set's iteration order; ids 11 and 12 give "11,12,"
     * and an empty set gives an empty string.
     */
    private String getCostadjustIdsStr(Set<Long> adjustIds) {
        StringBuilder sb = new StringBuilder();
        for (Long id : adjustIds) {
            sb.append(id).append(",");
        }
        return sb.toString();
    }
    
    /**
     * Null longs become 0 here and null strings become an empty string in getStringValue, so the
     * copied dimension fields of the output row are never null.
     */
    private Long getLongValue(RowX row,String key) {
    	Long val = row.getLong(sourceRowMeta.getFieldIndex(key));
    	if(val==null) {
    		return 0L;
    	}
        return val;
    }
    
    private String getStringValue(RowX row,String key) {
    	String val = row.getString(sourceRowMeta.getFieldIndex(key));
    	if(val==null) {
    		return "";
    	}
        return val;
    }
}
