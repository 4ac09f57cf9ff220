package app.handler;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {

    public MainHandler() {
        // Binds to the main looper whichever thread creates it.
        super(Looper.getMainLooper());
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
