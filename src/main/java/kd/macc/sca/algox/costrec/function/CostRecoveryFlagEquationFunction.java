/*
 * Within each group, rows are grouped by parent path, the keytreepath up to its last "@". Each row
 * is marked as a leaf when no row has its path as parent path. isFlagEquation starts at 1 on every
 * row. For each row with a positive proActAmt, its whole sibling group is set to 0 when every
 * sibling's chosen actual amount is zero, and to 1 otherwise. The actual amount is taken from the
 * transfer or finish column depending on isPurIns. All rows are then emitted in their original
 * order.
 */
package kd.macc.sca.algox.costrec.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;

/**
 * 标记是否需要校验等式
 */
public class CostRecoveryFlagEquationFunction extends GroupReduceFunction {

    /**
     * Layout of both the input and the emitted rows, since flags are written into the existing
     * isLeaf and isFlagEquation columns.
     */
    private RowMeta srcMeta;
    private boolean isPurIns; //true 取 actAmountForTrans，false 取 actAmountForFinish

    public RowMeta getSrcMeta() {
        return srcMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcMeta;
    }

    public CostRecoveryFlagEquationFunction(RowMeta srcMeta, boolean isPurIns) {
        this.srcMeta = srcMeta;
        this.isPurIns = isPurIns;
    }

    private static final long serialVersionUID = 1L;

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collect) {
        DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[]{
                "materialId", "level", "treepath", "keytreepath", "subMaterialId"
        }, srcMeta);
        // 单据行分组，转为RowX列表
        List<RowX> rowxs = new ArrayList<>(64);
        while (dataset.hasNext()){
            Row row = dataset.next();
            RowX rowx = new RowX(srcMeta.getFieldCount());
            for (int i = 0; i < srcMeta.getFieldCount(); i++) {
                rowx.set(i, row.get(i));
            }
            rowxs.add(rowx);
        }
        dataset.close();
        Iterator<RowX> it = rowxs.iterator();
        List<RowX> saveList = Lists.newArrayListWithExpectedSize(64);
        // Keys are parent paths, so every keytreepath must contain "@" or the substring call
        // throws.
        Map<String, List<RowX>> parentSetMap = Maps.newHashMapWithExpectedSize(16);
        while (it.hasNext()) {
            RowX row = it.next();
            String keytreepath = row.getString(srcMeta.getFieldIndex("keytreepath"));
            String tmpTree = keytreepath.substring(0, keytreepath.lastIndexOf("@"));
            List<RowX> list = parentSetMap.computeIfAbsent(tmpTree, p->Lists.newArrayList());
            list.add(row);
            // Default before any sibling check so a later row cannot overwrite a group's 0.
            row.set(srcMeta.getFieldIndex("isFlagEquation"), 1);
            saveList.add(row);
        }
        String actKey = isPurIns?"actAmountForTrans":"actAmountForFinish";
        for (RowX row : saveList) {
            String keytreepath = row.getString(srcMeta.getFieldIndex("keytreepath"));
            // A row with at least one child, meaning some row's parent path equals its own path,
            // gets isLeaf 0.
            if (parentSetMap.containsKey(keytreepath)){
                row.set(srcMeta.getFieldIndex("isLeaf"), 0);
            }else{
                row.set(srcMeta.getFieldIndex("isLeaf"), 1);
            }
            // proActAmt must be non-null because compareTo is called on it directly. Rows with a
            // zero or negative total do not trigger the sibling check.
            if (row.getBigDecimal(srcMeta.getFieldIndex("proActAmt")).compareTo(BigDecimal.ZERO)>0){
                extractedProcess(parentSetMap, actKey, keytreepath);
            }
        }
        for (RowX row : saveList) {
            collect.collect(row);
        }
    }

    /**
     * The group always exists for rows from saveList, since each row was filed under its own
     * parent path. Nulls count as zero: siblings with amounts 0 and null both get 0, while one
     * sibling of 5 gives the whole group 1. The outcome depends only on the group, so repeated
     * calls from several siblings give the same flags.
     */
    private void extractedProcess(Map<String, List<RowX>> parentSetMap, String actKey, String treepath) {
        String tmpTree = treepath.substring(0, treepath.lastIndexOf("@"));
        if (parentSetMap.get(tmpTree) != null){
            List<RowX> subRowList = parentSetMap.get(tmpTree);
            boolean isAllZero = true;
            for (RowX subRow : subRowList) {
                BigDecimal tmpBig = BigDecimalUtils.getBigDecimalOrZero(subRow.getBigDecimal(srcMeta.getFieldIndex(actKey)));
                if (tmpBig.compareTo(BigDecimal.ZERO) != 0){
                    isAllZero = false;
                }
            }
            if (isAllZero){
                for (RowX subRow : subRowList) {
                    subRow.set(srcMeta.getFieldIndex("isFlagEquation"), 0);
                }
            }else {
                for (RowX subRow : subRowList) {
                    subRow.set(srcMeta.getFieldIndex("isFlagEquation"), 1);
                }
            }
        }
    }
}
