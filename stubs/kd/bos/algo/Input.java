// Stand-in for the platform's kd.bos.algo.Input: a source of rows for an AlgoX job (marker).
package kd.bos.algo;

public interface Input {
}
