// Stand-in for Remote Config's merged lambda (tag 9): hands the active rollouts to a subscriber on the handler's executor.
package A0;

import app.callbacks.RolloutsStateUpdater;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import J4.B_2;

public final class M_2 implements OnSuccessListener {
    public final Object a;
    public final Object b;
    public final Object c;

    /**
     * tag is ignored here, unlike the merged lambda, whose body depends on it.
     */
    public M_2(Object handler, Object task, Object subscriber, int tag) {
        this.a = handler;
        this.b = task;
        this.c = subscriber;
    }

    @Override
    public void onSuccess(Object config) {
        B_2 handler = (B_2) a;
        RolloutsStateUpdater subscriber = (RolloutsStateUpdater) c;
        d5.d_2 state = (d5.d_2) ((Task) b).getResult();
        if (state != null) {
            handler.E.execute(() -> subscriber.updateRolloutState(state));
        }
    }
}
