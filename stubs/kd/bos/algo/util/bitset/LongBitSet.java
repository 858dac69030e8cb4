// Stand-in for the platform's kd.bos.algo.util.bitset.LongBitSet: a set of long values.
package kd.bos.algo.util.bitset;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class LongBitSet implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Set<Long> bits = new HashSet<>();

    public void set(long v) {
        bits.add(v);
    }

    /** The values in ascending order (how the launcher prints a set). */
    @Override
    public String toString() {
        return new java.util.TreeSet<>(bits).toString();
    }
}
