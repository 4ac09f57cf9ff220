// Stand-in for a library result handler (R8-renamed): gets the controller's task once it completes.
package workflow;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public class TaskResultHandler {
    public final TaskController controller;
    public final Executor callbackExecutor;
    /** The completed task, set on callbackExecutor. */
    public volatile Task<Object> completed;

    public TaskResultHandler(TaskController controller, Executor callbackExecutor) {
        this.controller = controller;
        this.callbackExecutor = callbackExecutor;
    }
}
