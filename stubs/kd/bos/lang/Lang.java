// Stand-in for the platform's kd.bos.lang.Lang.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
