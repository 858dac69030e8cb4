// Stand-in for the platform's kd.bos.algo.util.bitset.BitSetFactory.
package kd.bos.algo.util.bitset;

public class BitSetFactory {
    public static LongBitSet createLong() {
        return new LongBitSet();
    }
}
