// Stand-in for the platform's kd.bos.algox.AlgoX: entry point of the AlgoX job engine. Here the engine runs
// in process, on the calling thread, over the in-memory DataSet.
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSessionImpl(name);
    }
}
