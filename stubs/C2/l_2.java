// Stand-in for Crashlytics' deferred open-session lambda: opens the session on the native component once it arrives.
package C2;

import app.callbacks.NativeComponentProvider;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import m4.A0_2;

public final class l_2 implements Deferred.DeferredHandler {
    public final String sessionId;
    public final long startedAt;
    public final A0_2 sessionData;

    public l_2(String sessionId, long startedAt, A0_2 sessionData) {
        this.sessionId = sessionId;
        this.startedAt = startedAt;
        this.sessionData = sessionData;
    }

    @Override
    public void handle(Provider provider) {
        ((NativeComponentProvider) provider.get()).openSession(sessionId, startedAt, sessionData);
    }
}
