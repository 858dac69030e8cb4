// Stand-in for the platform's kd.bos.algox.DataSetX: a lazy node of an AlgoX pipeline. Every operation returns a
// new node; nothing runs before JobSession.commit, and each node is evaluated at most once.
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.Output;

public interface DataSetX {
    /** The layout of this node's rows; known when the pipeline is built. */
    RowMeta getRowMeta();

    DataSetX filter(String expr);

    DataSetX select(String... fields);

    /** Appends one column per field, holding the matching constant. */
    DataSetX addFields(Field[] fields, Object[] constValues);

    DataSetX removeFields(String... fields);

    DataSetX orderBy(String[] fields);

    /** Appends the other node's rows by position. */
    DataSetX union(DataSetX other);

    DataSetX map(MapFunction function);

    GroupbyDataSetX groupBy(String... fields);

    JoinDataSetX join(DataSetX right);

    JoinDataSetX leftJoin(DataSetX right);

    JoinDataSetX rightJoin(DataSetX right);

    /** Registers a sink, filled at JobSession.commit. */
    void output(Output output);
}
