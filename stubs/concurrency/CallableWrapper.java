// Stand-in for firebase-common's scheduled-callable runner: runs the callable and completes its holder.
package concurrency;

import app.beauty.ResultHolder;

import java.util.concurrent.Callable;

public class CallableWrapper implements Runnable {
    private final Callable<?> callable;
    private final ResultHolder holder;

    public CallableWrapper(int kind, Callable<?> callable, ResultHolder holder) {
        this.callable = callable;
        this.holder = holder;
    }

    @Override
    public void run() {
        try {
            holder.set(callable.call());
        } catch (Exception e) {
            holder.setException(e);
        }
    }
}
