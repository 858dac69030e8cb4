/*
 * Unions two data sets that have the same field names, first reordering the right set's columns to
 * follow the left set's field order.
 */
package kd.macc.sca.algox.utils;

import kd.bos.algo.DataSet;

/**
 * DataSet工具
 */
public final class DataSetHelper {

    private DataSetHelper() {
    }

    /**
     * 合并两个字段相同、顺序可不同的DataSet：右侧按左侧的字段顺序取列后再合并。
     */
    public static DataSet union(DataSet left, DataSet right) {
        return left.union(right.select(left.getRowMeta().getFieldNames()));
    }
}
