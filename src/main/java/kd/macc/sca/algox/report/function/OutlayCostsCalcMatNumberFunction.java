/*
 * A row map that fills an empty material number or name with the product number or name of the
 * same row, leaving the rest of the row unchanged.
 */
package kd.macc.sca.algox.report.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.CadEmptyUtils;

public class OutlayCostsCalcMatNumberFunction extends MapFunction {

    private static final long serialVersionUID = -2049293507058819704L;

    /**
     * Layout supplied by the caller, used only to look up field indexes. It must contain the four
     * material and product fields that map reads.
     */
    private RowMeta srcMeta;

    public OutlayCostsCalcMatNumberFunction(RowMeta rowMeta){
        this.srcMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Returns the inherited source layout, since map rewrites values in place and adds no
        // fields.
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        String materialNumber = row.getString(srcMeta.getFieldIndex("materialnumber"));
        if (CadEmptyUtils.isEmpty(materialNumber)) {
            row.set(srcMeta.getFieldIndex("materialnumber"), row.getString(srcMeta.getFieldIndex("productnumber")));
        }
        String materialName = row.getString(srcMeta.getFieldIndex("materialname"));
        if (CadEmptyUtils.isEmpty(materialName)) {
            row.set(srcMeta.getFieldIndex("materialname"), row.getString(srcMeta.getFieldIndex("productname")));
        }
        return row;
    }
}
