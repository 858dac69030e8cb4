// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: aggregates added by sum/max change this
// object and return it; finish() gives the group fields followed by one column per aggregate.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    DataSet finish();
}
