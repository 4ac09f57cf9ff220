/*
 * Stands in for a native crash component that arrives later through a Firebase Deferred. The
 * constructor registers a tag-0 CallbackDispatcher, which stores the provided object in
 * currentDelegate once it becomes available. Until then getSessionController returns NO_OP and the
 * boolean queries return false; afterwards all three forward to the delegate. openSession never
 * consults the delegate; it queues an l_2 task on the deferred provider instead.
 */
package app.callbacks;

import C2.l_2;

import android.util.Log;

import com.google.firebase.inject.Deferred;

import java.util.concurrent.atomic.AtomicReference;

import m4.A0_2;

public final class NativeComponentProvider {
    /**
     * Shared fallback returned by getSessionController while no delegate exists.
     */
    public static final NoOpNativeSession NO_OP = new NoOpNativeSession();
    /**
     * Stays null until the deferred provider fires; the atomic reference lets readers on other
     * threads see the delegate once it is set.
     */
    public final AtomicReference currentDelegate = new AtomicReference(null);
    public final Deferred deferredProvider;

    public NativeComponentProvider(Deferred p_2Var) {
        this.deferredProvider = p_2Var;
        CallbackDispatcher callbackDispatcher = new CallbackDispatcher(this, 0);
        this.deferredProvider.whenAvailable(callbackDispatcher);
    }

    public final NativeComponent getSessionController(String str) {
        NativeComponentProvider delegate = (NativeComponentProvider) this.currentDelegate.get();
        if (delegate == null) {
            return NO_OP;
        }
        return delegate.getSessionController(str);
    }

    public final boolean isReady() {
        NativeComponentProvider delegate = (NativeComponentProvider) this.currentDelegate.get();
        return delegate != null && delegate.isReady();
    }

    public final boolean hasSession(String str) {
        NativeComponentProvider delegate = (NativeComponentProvider) this.currentDelegate.get();
        return delegate != null && delegate.hasSession(str);
    }

    public final void openSession(String str, long j, A0_2 a0_2) {
        String message;
        l_2 openTask;
        message = "Deferring native open session: " + str;
        if (Log.isLoggable("FirebaseCrashlytics", 2)) {
            Log.v("FirebaseCrashlytics", message, null);
        }
        openTask = new l_2(str, j, a0_2);
        // Deferred.whenAvailable runs the task once the provider is present, or right away if it
        // already is, so opening a session neither waits for nor checks currentDelegate.
        this.deferredProvider.whenAvailable(openTask);
    }
}
