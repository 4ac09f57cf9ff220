// Stand-in for a library task controller (R8-renamed): a Play services task source and the executor it continues on.
package workflow;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

public class TaskController {
    public final TaskCompletionSource<Object> completionSource = new TaskCompletionSource<>();
    public final Executor executor;

    public TaskController(Executor executor) {
        this.executor = executor;
    }
}
