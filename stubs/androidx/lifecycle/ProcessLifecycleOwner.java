// Stand-in for lifecycle-process's ProcessLifecycleOwner with the counters and flags its delayed pause/stop task
// reads as fields B..G (private in the real class, so lifecycle-process stays off the class path).
package androidx.lifecycle;

public class ProcessLifecycleOwner implements LifecycleOwner {
    /** Started activities. */
    public int B;
    /** Resumed activities. */
    public int C;
    /** ON_PAUSE already sent. */
    public boolean D = true;
    /** ON_STOP already sent. */
    public boolean E = true;
    public final LifecycleRegistry G = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return G;
    }
}
