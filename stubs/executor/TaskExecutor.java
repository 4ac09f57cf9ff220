// Stand-in for a library executor (R8-renamed): runs submitted work on its own single background thread.
package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import task.RetryDispatcher;

public class TaskExecutor implements RetryDispatcher {
    private final ExecutorService service = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "TaskExecutor");
        thread.setDaemon(true);
        return thread;
    });

    public Future<?> submit(Runnable task) {
        return service.submit(task);
    }
}
