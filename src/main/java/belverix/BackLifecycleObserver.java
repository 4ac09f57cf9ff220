/*
 * Reacts to lifecycle events in one of three ways chosen by kind, casting owner to the type each
 * branch needs. Kind 0 cancels the decor view's pending input events on ON_STOP. Kind 1 tears down
 * the activity's context state, store and pending runnable on ON_DESTROY. Any other kind sets a
 * flag on ON_START and clears it on ON_STOP. An owner of the wrong type for its kind throws
 * ClassCastException at the first event.
 */
package belverix;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class BackLifecycleObserver implements LifecycleEventObserver {
    public final int kind;
    public final Object owner;

    public BackLifecycleObserver(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (kind) {
            case 0: {
                Activity activity = (HostActivity) owner;
                if (event == Lifecycle.Event.ON_STOP) {
                    Window window = activity.getWindow();
                    // peekDecorView returns null if the decor view was never created, and then
                    // nothing is cancelled.
                    if (window != null) {
                        View decorView = window.peekDecorView();
                        if (decorView != null) {
                            decorView.cancelPendingInputEvents();
                        }
                    }
                }
                break;
            }
            case 1: {
                HostActivity activity = (HostActivity) owner;
                if (event == Lifecycle.Event.ON_DESTROY) {
                    activity.dispatcherHolder.clearAvailableContext();
                    // Across a configuration change the store is kept for the recreated activity,
                    // so it is cleared only on a real destroy.
                    if (!activity.isChangingConfigurations()) {
                        activity.getStore().clear();
                    }
                    PendingRunnableHolder pending = activity.pendingRunnable;
                    Activity pendingActivity = pending.activity;
                    // The pending runnable may be both a posted callback and a draw listener, so
                    // both registrations are removed.
                    pendingActivity.getWindow().getDecorView().removeCallbacks(pending);
                    pendingActivity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(pending);
                }
                break;
            }
            default: {
                B1.e_2 registry = (B1.e_2) owner;
                if (event == Lifecycle.Event.ON_START) {
                    registry.f = true;
                } else if (event == Lifecycle.Event.ON_STOP) {
                    registry.f = false;
                }
            }
        }
    }
}
