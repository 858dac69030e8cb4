// Stand-in for the platform's kd.bos.algo.output.IgnoreOutput: an AlgoX sink that discards its rows.
package kd.bos.algo.output;

public class IgnoreOutput implements Output {
}
