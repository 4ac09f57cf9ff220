/*
 * Runs each camera texture frame through the beauty GL thread and returns the processed frame in
 * its place. onFrame first releases the previous output. It then hands the frame to a
 * BeautyFrameTask that runs at the front of the GL handler's queue, and keeps the result as
 * pending. releasePendingFrame releases that last output on the capture thread. Any frame that
 * cannot be processed goes out unchanged: no GL thread, a non-texture buffer, a failure, or a null
 * result.
 */
package app.beauty2;

import android.os.Handler;
import android.util.Log;

import app.beauty.BeautyFrameTask;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import kotlin.jvm.internal.Ref;

import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;

/**
 * The beauty filter on one local video track. Each texture frame is processed on the GL thread;
 * the output frame this processor made is kept until the next frame (or detach), because the
 * track hands it to its sink after this returns.
 */
public final class BeautyFrameProcessor implements LocalVideoTrack.ExternalVideoFrameProcessing {
    private VideoFrame pending;
    private Handler captureHandler;

    @Override
    public VideoFrame onFrame(VideoFrame frame) {
        // The sink is done with the previous output by now (same capture thread).
        VideoFrame previous = takePending();
        if (previous != null) previous.release();
        Handler gl = BeautyGlHolder.glHandler;
        VideoFrame.Buffer buffer = frame.getBuffer();
        // Byte buffers, and frames arriving before the GL thread exists, pass straight through.
        // Reading glHandler never creates the thread.
        if (gl == null || !(buffer instanceof VideoFrame.TextureBuffer)) return frame;
        if (buffer instanceof TextureBufferImpl) {
            synchronized (this) {
                // The handler is remembered so releasePendingFrame can release on the buffer's own
                // thread. Only TextureBufferImpl exposes this handler.
                captureHandler = ((TextureBufferImpl) buffer).getToI420Handler();
            }
        }
        VideoFrame out;
        try {
            // Blocks the capture thread until the GL thread returns the result. invokeAtFront
            // places the task ahead of any queued GL jobs.
            out = (VideoFrame) ThreadUtils.invokeAtFrontUninterruptibly(gl, new BeautyFrameTask(frame, buffer, gl, 1));
        } catch (RuntimeException e) {
            Log.w("WebRtcBeauty", "beauty frame failed — passing the frame through", e);
            return frame;
        }
        if (out == null) return frame;
        // The write is under the lock because releasePendingFrame may take pending from another
        // thread at the same time.
        synchronized (this) {
            pending = out;
        }
        return out;
    }

    /**
     * Releases the kept output frame on the capture thread, after a sink call that may still be
     * using it; without a capture handler it is released here.
     */
    public void releasePendingFrame() {
        Ref.ObjectRef<VideoFrame> ref = new Ref.ObjectRef<>();
        Handler handler;
        synchronized (this) {
            ref.element = pending;
            pending = null;
            handler = captureHandler;
        }
        if (ref.element == null) return;
        // post returns false once the looper has quit. In that case, and when there is no capture
        // handler, the frame is released on the calling thread instead.
        if (handler == null || !handler.post(new DispatchTask(ref, 1))) ref.element.release();
    }

    private synchronized VideoFrame takePending() {
        VideoFrame frame = pending;
        pending = null;
        return frame;
    }
}
