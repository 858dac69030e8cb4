// Stand-in for the platform's kd.bos.algo.dataset.RowFactory: makes a Row from values by position.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import standin.MemRow;

public class RowFactory {
    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return new MemRow(rowMeta, values);
    }
}
