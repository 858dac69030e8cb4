// Stand-in for the platform's kd.bos.algo.JoinDataSet: an inner or left outer join being set up.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftItems, String[] rightItems);

    JoinDataSet select(String[] items);

    DataSet finish();
}
