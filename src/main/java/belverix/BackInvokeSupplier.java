package belverix;

import A0.N_2;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.FullyDrawnReporter;
import androidx.activity.OnBackPressedDispatcher;
import androidx.navigationevent.DirectNavigationEventInput;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Lazily creates one of the activity's back-handling objects, selected by {@code kind}.
 */
public final class BackInvokeSupplier implements Function0 {
    public final int kind;
    public final HostActivity owner;

    public BackInvokeSupplier(HostActivity host, int kind) {
        this.kind = kind;
        this.owner = host;
    }

    @Override
    public final Object invoke() {
        // kind selects the object built: 0 reports fully drawn, 1 builds the fully-drawn reporter,
        // 2 builds and adds the direct back input, and any other value builds the back dispatcher.
        int kind = this.kind;
        HostActivity host = this.owner;
        switch (kind) {
            case 0: {
                host.reportFullyDrawn();
                return Unit.INSTANCE;
            }
            case 1: {
                // The nested kind-0 supplier calls reportFullyDrawn each time it is invoked.
                return new FullyDrawnReporter(host.pendingRunnable, new BackInvokeSupplier(host, 0));
            }
            case 2: {
                DirectNavigationEventInput callbacks = new DirectNavigationEventInput();
                host.getOnBackPressedDispatcher().getEventDispatcher$activity().addInput(callbacks);
                return callbacks;
            }
            default: {
                OnBackPressedDispatcher callback = new OnBackPressedDispatcher(new BelveRixRunnable(host, 1));
                // Below API 33 the holder is returned without being registered.
                if (Build.VERSION.SDK_INT >= 33) {
                    // Registration has to happen on the main thread
                    if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                        // Off the main thread, the registration is posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new N_2(26, host, callback));
                    } else {
                        host.lifecycleRegistry.addObserver(new BackDispatcherObserver(callback, host));
                    }
                }
                return callback;
            }
        }
    }
}
