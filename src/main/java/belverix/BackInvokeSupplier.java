package belverix;

import A0.N_2;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Lazily creates one of the activity's back-handling objects, selected by {@code kind}.
 */
public final class BackInvokeSupplier implements J7.a_2 {
    public final int kind;
    public final HostActivity owner;

    public BackInvokeSupplier(HostActivity host, int kind) {
        this.kind = kind;
        this.owner = host;
    }

    @Override
    public final Object b() {
        // kind selects the object built: 0 reports fully drawn, 1 builds the pending callback, 2
        // builds and adds s1.a_2 callbacks, and any other value builds the back callback holder.
        int kind = this.kind;
        HostActivity host = this.owner;
        switch (kind) {
            case 0: {
                int marker = HostActivity.MARKER;
                host.reportFullyDrawn();
                return y7.k_2.a;
            }
            case 1: {
                // The nested kind-0 supplier calls reportFullyDrawn each time b() is invoked.
                return new PendingBackCallback(host.pendingRunnable, new BackInvokeSupplier(host, 0));
            }
            case 2: {
                int marker = HostActivity.MARKER;
                s1.a_2 callbacks = new s1.a_2();
                host.getRegistryHolder().getRegistry().callbacks.a(callbacks);
                return callbacks;
            }
            default: {
                int marker = HostActivity.MARKER;
                BackCallbackHolder callback = new BackCallbackHolder(new BelveRixRunnable(host, 1));
                // Below API 33 the holder is returned without being registered.
                if (Build.VERSION.SDK_INT >= 33) {
                    // Registration has to happen on the main thread
                    if (!K7.i_2.a(Looper.myLooper(), Looper.getMainLooper())) {
                        // Off the main thread, the registration is posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new N_2(26, host, callback));
                    } else {
                        host.lifecycleRegistry.a(new BackDispatcherObserver(callback, host));
                    }
                }
                return callback;
            }
        }
    }
}
