// Stand-in for a library queued job (R8-renamed): its action.
package jobs;

public class QueuedJob {
    public final Runnable action;

    public QueuedJob(Runnable action) {
        this.action = action;
    }
}
