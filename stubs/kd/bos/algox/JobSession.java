// Stand-in for the platform's kd.bos.algox.JobSession: builds a lazy AlgoX pipeline from inputs, runs its outputs
// at commit and hands back what a DataSetOutput received.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public interface JobSession {
    /** Several inputs give the union of their rows (by position, laid out as the first). */
    DataSetX fromInput(Input... inputs);

    /** Evaluates every output registered in this session, in order; failures come out as AlgoException. */
    void commit(int timeout, TimeUnit unit);

    /** The rows written to the DataSetOutput with this id by the last commit. */
    DataSet readDataSet(String outputId);
}
