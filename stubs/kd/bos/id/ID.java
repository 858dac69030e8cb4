// Stand-in for the platform's kd.bos.id.ID: ids from the store's one counter.
package kd.bos.id;

public final class ID {
    private ID() {
    }

    public static long genLongId() {
        return standin.Store.get().newId();
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
