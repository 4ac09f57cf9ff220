// Stand-in for media3's SystemHandlerWrapper: posts runnables to its Handler.
package util;

import android.os.Handler;

public class HandlerPoster {
    public final Handler handler;

    public HandlerPoster(Handler handler) {
        this.handler = handler;
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
