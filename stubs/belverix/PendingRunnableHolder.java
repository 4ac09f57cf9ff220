// Stand-in for androidx.activity's ReportFullyDrawnExecutor (package-private in ComponentActivity): runs the report on the next frame.
package belverix;

import android.app.Activity;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

import dispatch.DispatchTask;

public final class PendingRunnableHolder implements Executor, Runnable, ViewTreeObserver.OnDrawListener {
    public final Activity activity;
    public Runnable pendingRunnable;

    public PendingRunnableHolder(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void execute(Runnable runnable) {
        pendingRunnable = runnable;
        activity.getWindow().getDecorView().postOnAnimation(new DispatchTask(this, 23));
    }

    @Override
    public void onDraw() {
        Runnable runnable = pendingRunnable;
        if (runnable != null) {
            runnable.run();
            pendingRunnable = null;
        }
        // The draw listener is always removed after one draw, while androidx.activity removes it
        // only once full drawing is reported or its watch time has passed.
        activity.getWindow().getDecorView().post(this);
    }

    @Override
    public void run() {
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
