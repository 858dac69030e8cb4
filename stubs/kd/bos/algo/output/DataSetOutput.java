// Stand-in for the platform's kd.bos.algo.output.DataSetOutput: an AlgoX sink whose rows are read back by id
// (JobSession.readDataSet). The id exists from construction on.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput implements Output {
    private final String id = "dsout-" + UUID.randomUUID();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
