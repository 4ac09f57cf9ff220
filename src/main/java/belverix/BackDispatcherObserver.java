package belverix;

import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class BackDispatcherObserver implements LifecycleEventObserver {
    public final BackCallbackHolder backCallback;
    public final HostActivity activity;

    public BackDispatcherObserver(BackCallbackHolder backCallback, HostActivity activity) {
        this.backCallback = backCallback;
        this.activity = activity;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        int marker = HostActivity.MARKER;
        // Registration happens only on ON_CREATE, and no event here unregisters the callback.
        if (event == Lifecycle.Event.ON_CREATE) {
            OnBackInvokedDispatcher dispatcher = this.activity.getOnBackInvokedDispatcher();
            this.backCallback.register(dispatcher);
        }
    }
}
