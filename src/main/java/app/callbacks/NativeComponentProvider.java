package app.callbacks;

import C2.l_2;

import android.util.Log;

import com.google.firebase.inject.Deferred;

import java.util.concurrent.atomic.AtomicReference;

import m4.A0_2;

/**
 * Forwards to a delegate installed once the deferred component arrives; until then isReady and
 * hasSession return false and getSessionController returns NO_OP.
 */
public final class NativeComponentProvider {
    public static final NoOpNativeSession NO_OP = new NoOpNativeSession();
    public final AtomicReference currentDelegate = new AtomicReference(null);
    public final Deferred deferredProvider;

    public NativeComponentProvider(Deferred deferredProvider) {
        this.deferredProvider = deferredProvider;
        // Tag 0 makes the callback store the delivered component as the delegate.
        CallbackDispatcher callbackDispatcher = new CallbackDispatcher(this, 0);
        this.deferredProvider.whenAvailable(callbackDispatcher);
    }

    public final NativeComponent getSessionController(String sessionId) {
        NativeComponentProvider delegate = (NativeComponentProvider) this.currentDelegate.get();
        if (delegate == null) {
            return NO_OP;
        }
        return delegate.getSessionController(sessionId);
    }

    public final boolean isReady() {
        NativeComponentProvider delegate = (NativeComponentProvider) this.currentDelegate.get();
        return delegate != null && delegate.isReady();
    }

    public final boolean hasSession(String sessionId) {
        NativeComponentProvider delegate = (NativeComponentProvider) this.currentDelegate.get();
        return delegate != null && delegate.hasSession(sessionId);
    }

    public final void openSession(String sessionId, long startedAt, A0_2 sessionData) {
        String message;
        l_2 openTask;
        message = "Deferring native open session: " + sessionId;
        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", message, null);
        }
        openTask = new l_2(sessionId, startedAt, sessionData);
        // The open request waits on the deferred provider instead of needing the delegate now.
        this.deferredProvider.whenAvailable(openTask);
    }
}
