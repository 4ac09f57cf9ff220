// Stand-in for an R8-merged library callback class chosen by kind: 5 runs an ExecutorTask's step, 22 continues a
// Play services task unchanged, 23 hands the completed task to its TaskResultHandler.
package callback;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import dispatch.ExecutorTask;
import workflow.TaskResultHandler;

public class IndexedCallback implements Runnable, Continuation<Object, Task<Object>>, OnCompleteListener<Object> {
    public final Object target;

    public IndexedCallback(Object target, int kind) {
        this.target = target;
    }

    @Override
    public void run() {
        ((ExecutorTask) target).action.run();
    }

    @Override
    public Task<Object> then(Task<Object> task) {
        return task;
    }

    @Override
    public void onComplete(Task<Object> task) {
        ((TaskResultHandler) target).completed = task;
    }
}
