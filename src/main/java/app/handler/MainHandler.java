package app.handler;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {

    public MainHandler() {
        // The main looper is fetched but not used; this handler binds to the calling thread's looper.
        Looper.getMainLooper();
    }


    /**
     * Binds to the given looper, so messages are handled on that looper's thread.
     */
    public MainHandler(Looper looper) {
        super(looper);
    }


    public MainHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
