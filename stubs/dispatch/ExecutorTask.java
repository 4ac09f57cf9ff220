// Stand-in for a library task bound to a retrying executor (R8-merged): the executor and the step it hands over.
package dispatch;

import task.RetryDispatcher;

public class ExecutorTask {
    public final RetryDispatcher executor;
    /** The next step; IndexedCallback kind 5 runs it on the executor. */
    public final Runnable action;

    public ExecutorTask(RetryDispatcher executor, Runnable action) {
        this.executor = executor;
        this.action = action;
    }
}
