// Stand-in for the platform's result of kd.bos.algox.DataSetX.groupBy (the project never names this type).
// Used as a DataSetX it holds the group keys plus one column per aggregate (other columns dropped);
// sum and max add an aggregate to this node and return it.
package kd.bos.algox;

public interface GroupbyDataSetX extends DataSetX {
    GroupbyDataSetX sum(String field);

    GroupbyDataSetX sum(String field, String alias);

    GroupbyDataSetX max(String field);

    /** One call of the function per distinct key, in first-seen order. */
    DataSetX reduceGroup(GroupReduceFunction function);
}
