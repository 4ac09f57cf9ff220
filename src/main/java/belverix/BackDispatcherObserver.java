/*
 * Links the activity's platform OnBackInvokedDispatcher to the back-press dispatcher when the
 * activity's lifecycle reports ON_CREATE; every other event is ignored.
 */
package belverix;

import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class BackDispatcherObserver implements LifecycleEventObserver {
    public final OnBackPressedDispatcher backCallback;
    public final HostActivity activity;

    public BackDispatcherObserver(OnBackPressedDispatcher backCallback, HostActivity activity) {
        this.backCallback = backCallback;
        this.activity = activity;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            OnBackInvokedDispatcher dispatcher = this.activity.getOnBackInvokedDispatcher();
            // The platform dispatcher is read from the activity each time ON_CREATE arrives, not
            // when this observer is built.
            this.backCallback.setOnBackInvokedDispatcher(dispatcher);
        }
    }
}
