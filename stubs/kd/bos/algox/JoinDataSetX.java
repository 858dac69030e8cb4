// Stand-in for the platform's result of kd.bos.algox.DataSetX.join/leftJoin/rightJoin (the project never names
// this type): collects the key pairs, then select gives the joined DataSetX.
package kd.bos.algox;

public interface JoinDataSetX {
    JoinDataSetX on(String leftField, String rightField);

    /** Items may carry an alias ("pursInQty proPursInQty"); each name is resolved on its own side. */
    DataSetX select(String[] leftFields, String[] rightFields);
}
