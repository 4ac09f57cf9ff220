// Stand-in for Flutter's serial task queue (DartMessenger): queued runnables drained one at a time on its executor.
package serial;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class SerialTaskQueue {
    public final Executor executor;
    public final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    public final AtomicBoolean running = new AtomicBoolean(false);

    public SerialTaskQueue(Executor executor) {
        this.executor = executor;
    }
}
