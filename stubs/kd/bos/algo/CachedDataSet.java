// Stand-in for the platform's kd.bos.algo.CachedDataSet: rows kept under an id.
package kd.bos.algo;

public interface CachedDataSet {
    String getCacheId();
}
