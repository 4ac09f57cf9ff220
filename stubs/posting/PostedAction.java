// Stand-in for androidx.core's ActivityRecreator posted lambdas (R8-merged): kind 2 unregisters the callbacks from the
// application; kind 1 hands the token to the callbacks, which keep none here.
package posting;

import android.app.Application;

import compat.RecreationCallbacks;

public class PostedAction implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public PostedAction(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        if (kind != 1) {
            ((Application) first).unregisterActivityLifecycleCallbacks((RecreationCallbacks) second);
        }
    }
}
