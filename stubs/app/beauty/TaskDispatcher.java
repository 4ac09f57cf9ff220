// Stand-in for firebase-common's DelegatingScheduledExecutorService: schedules onto a delegate executor.
package app.beauty;

import java.util.concurrent.ExecutorService;

public class TaskDispatcher {
    /** The delegate that runs submitted work. */
    public final ExecutorService executor;

    public TaskDispatcher(ExecutorService executor) {
        this.executor = executor;
    }
}
