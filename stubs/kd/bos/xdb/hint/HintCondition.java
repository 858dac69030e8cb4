// Stand-in for the platform's kd.bos.xdb.hint.HintCondition: a sharding hint (the stand-in store is not sharded).
package kd.bos.xdb.hint;

public class HintCondition {
    public HintCondition(String field, String cp, Object value) {
    }
}
