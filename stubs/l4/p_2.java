// Stand-in for Crashlytics' UserMetadata: the session's rollouts (f), its disk-write worker (b.b) and the rollouts it wrote.
package l4;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public final class p_2 {
    public final o_2 f = new o_2();
    public final Workers b;
    public final List<List> writtenRollouts = new CopyOnWriteArrayList<>();

    public p_2(Executor diskWrite) {
        this.b = new Workers(new Worker(diskWrite));
    }

    public static final class Workers {
        public final Worker b;

        Workers(Worker diskWrite) {
            this.b = diskWrite;
        }
    }

    public static final class Worker {
        private final Executor executor;

        Worker(Executor executor) {
            this.executor = executor;
        }

        public void a(Runnable task) {
            executor.execute(task);
        }
    }
}
