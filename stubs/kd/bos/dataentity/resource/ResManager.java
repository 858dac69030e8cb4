// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: returns the text it is given.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resKey, String project, Object... args) {
        if (args == null || args.length == 0 || text == null) return text;
        return String.format(text, args);
    }
}
