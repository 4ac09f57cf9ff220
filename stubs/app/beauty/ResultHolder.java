// Stand-in for firebase-common's scheduled-future completer: completes once with a value or an error.
package app.beauty;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

public class ResultHolder {
    private final CountDownLatch done = new CountDownLatch(1);
    private Object value;
    private Throwable error;

    /** Completes with no value (a scheduled Runnable has run). */
    public void resolve() {
        set(null);
    }

    public synchronized boolean set(Object result) {
        if (done.getCount() == 0) return false;
        value = result;
        done.countDown();
        return true;
    }

    public synchronized boolean setException(Throwable t) {
        if (done.getCount() == 0) return false;
        error = t;
        done.countDown();
        return true;
    }

    public boolean isDone() {
        return done.getCount() == 0;
    }

    /** Waits for completion; the error comes back as an ExecutionException. */
    public Object get() throws InterruptedException, ExecutionException {
        done.await();
        synchronized (this) {
            if (error != null) throw new ExecutionException(error);
            return value;
        }
    }
}
