// Stand-in for webview_flutter's removeStrongReference callback: logs a failure.
package webview;

import android.util.Log;

import java.util.function.Consumer;

public class RemovalCallback implements Consumer<Throwable> {
    public final long identifier;

    public RemovalCallback(long identifier) {
        this.identifier = identifier;
    }

    /** failure is null on success. */
    @Override
    public void accept(Throwable failure) {
        if (failure != null) {
            Log.e("PigeonInstanceManager", "Failed to remove Dart strong reference with identifier: " + identifier, failure);
        }
    }
}
