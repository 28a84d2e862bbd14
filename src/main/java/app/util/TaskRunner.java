package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the caller's thread: on a shared background thread, or on a given handler.
 */
public final class TaskRunner {
    /**
     * One thread for the process, so a task that blocks delays every task queued after it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TaskRunner");
        // Daemon, so a queued task never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    private TaskRunner() {
    }

    /**
     * Queues the task on the background thread; tasks run one at a time, in the order given.
     */
    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs the task at once when called on the handler's looper, else posts it to the handler.
     */
    public static void runOnHandler(Handler handler, Runnable task) {
        // On the handler's own looper the task runs before this method returns.
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
