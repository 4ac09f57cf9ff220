/*
 * Creates the single beauty GL thread on first use and publishes its handler for frame processing.
 * getGlHandler is synchronized, so concurrent callers never start two threads. The EGL setup runs
 * on the new thread itself, because a context is current only on the thread that made it current.
 */
package app.beauty2;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.cloudwebrtc.webrtc.utils.EglUtils;

import org.webrtc.EglBase;
import org.webrtc.ThreadUtils;

/**
 * Owns the beauty GL thread: a HandlerThread with an EGL context (shared with flutter_webrtc's
 * root context, so camera and output textures are visible to both) made current on a dummy
 * pbuffer surface. The thread lives for the process once made.
 */
public final class BeautyGlHolder {
    public static final BeautyGlHolder instance = new BeautyGlHolder();
    /** The GL thread's handler; null until getGlHandler() has made it. Reading it makes nothing. */
    public static volatile Handler glHandler;
    /**
     * Holds the EGL base for as long as the thread lives.
     */
    private EglBase eglBase;

    /** Returns the GL handler, making the thread and its EGL context first; null when EGL fails. */
    public synchronized Handler getGlHandler() {
        Handler handler = glHandler;
        if (handler != null) return handler;
        HandlerThread thread = new HandlerThread("WebRtcBeautyGL");
        thread.start();
        handler = new Handler(thread.getLooper());
        try {
            // invokeAtFrontUninterruptibly blocks until the lambda has run on the new thread. If
            // the lambda throws, the exception is thrown again here.
            eglBase = ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
                EglBase egl = EglBase.create(EglUtils.getRootEglBaseContext(), EglBase.CONFIG_PIXEL_BUFFER);
                try {
                    egl.createDummyPbufferSurface();
                    egl.makeCurrent();
                } catch (RuntimeException e) {
                    // Without this release, a context whose surface setup failed would be left
                    // behind.
                    egl.release();
                    throw e;
                }
                return egl;
            });
        } catch (RuntimeException e) {
            // The caller answers false and may try again later.
            Log.e("WebRtcBeauty", "GL thread setup failed", e);
            // The failed thread is stopped, so a later retry does not leave an idle looper behind.
            thread.quit();
            return null;
        }
        // glHandler is published only after EGL setup succeeds, so a non-null glHandler always has
        // a current context on its thread.
        glHandler = handler;
        return handler;
    }
}
