// Stand-in for a library object (R8-renamed) that owns a worker thread started later by a posted task.
package scheduling;

public class ChannelTaskOwner {
    public final Thread thread;

    public ChannelTaskOwner(Thread thread) {
        this.thread = thread;
    }
}
