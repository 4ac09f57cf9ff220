// Stand-in for flutter_webrtc's FrameCapturer: notes the first frame of a track, then leaves the track from the main
// thread.
package com.cloudwebrtc.webrtc.record;

import android.os.Handler;
import android.os.Looper;

import dispatch.DispatchTask;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public class FrameCapturer implements VideoSink {
    public final VideoTrack videoTrack;
    public boolean gotFrame;

    public FrameCapturer(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
        videoTrack.addSink(this);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (gotFrame) return;
        gotFrame = true;
        // No image is written, while flutter_webrtc's capturer saves this first frame to a file
        // and answers its result before leaving the track.
        new Handler(Looper.getMainLooper()).post(new DispatchTask(this, 20));
    }

    public static void a(FrameCapturer capturer) {
        capturer.videoTrack.removeSink(capturer);
    }
}
