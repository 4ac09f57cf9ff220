// Stand-in for androidx.activity's ComponentActivity internals that belverix reads (its lifecycle, executor, context helper, stores).
package belverix;

import android.app.Activity;
import android.os.Bundle;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.contextaware.ContextAwareHelper;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;

public class HostActivity extends Activity implements LifecycleOwner {
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    public final PendingRunnableHolder pendingRunnable = new PendingRunnableHolder(this);
    public final ContextAwareHelper dispatcherHolder = new ContextAwareHelper();
    private ViewModelStore store;
    private OnBackPressedDispatcher onBackPressedDispatcher;

    public HostActivity() {
        lifecycleRegistry.addObserver(new BackLifecycleObserver(this, 0));
        lifecycleRegistry.addObserver(new BackLifecycleObserver(this, 1));
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public ViewModelStore getStore() {
        // The store is made on first call with no checks, while ComponentActivity throws
        // IllegalStateException before the activity is attached to its Application and reuses a
        // store kept across configuration changes.
        if (store == null) {
            store = new ViewModelStore();
        }
        return store;
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        if (onBackPressedDispatcher == null) {
            onBackPressedDispatcher = (OnBackPressedDispatcher) new BackInvokeSupplier(this, 3).invoke();
        }
        return onBackPressedDispatcher;
    }

    /** The back dispatcher's fallback: the Activity's own back action, never an override. */
    public static void onBackPressedFallback(HostActivity host) {
        host.superBack();
    }

    final void superBack() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dispatcherHolder.dispatchOnContextAvailable(this);
        super.onCreate(savedInstanceState);
        // Events are pushed to the registry directly here, while ComponentActivity injects
        // ReportFragment to dispatch them.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
