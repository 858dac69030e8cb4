// Stand-in for the platform's output type of kd.bos.algo.output: where an AlgoX job writes its rows.
package kd.bos.algo.output;

public interface Output {
}
