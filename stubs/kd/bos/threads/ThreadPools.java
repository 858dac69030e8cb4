// Stand-in for the platform's kd.bos.threads.ThreadPools: runs the task at once on the calling thread.
package kd.bos.threads;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
