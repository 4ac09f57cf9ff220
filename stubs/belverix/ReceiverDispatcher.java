// Stand-in for a library dispatcher (R8-renamed) holding work to run once: dispatchPending runs it and clears it.
package belverix;

import java.util.ArrayList;

public class ReceiverDispatcher {
    public final ArrayList<Runnable> pending = new ArrayList<>();

    public static void dispatchPending(ReceiverDispatcher dispatcher) {
        ArrayList<Runnable> work;
        synchronized (dispatcher.pending) {
            work = new ArrayList<>(dispatcher.pending);
            dispatcher.pending.clear();
        }
        for (Runnable runnable : work) {
            runnable.run();
        }
    }
}
