// Stand-in for the platform's kd.bos.algo.DataSetBuilder: collects rows, then builds a DataSet.
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Row row);

    DataSet build();
}
